/*
 * Drill picker screen with four target image buttons, each of which records its practice mode in
 * the shared AppSettings and then opens its own drill activity. onCreate binds the views and click
 * handlers. Each onResume clears the stored billing codes and starts billing, and every
 * onBillingResult callback rebuilds the buttons: resetDrillButtons enables all four and grays the
 * top score and quick hit targets, then a purchase or an active trial restores their color. The
 * same callback refreshes the hit counters, the trial time-left badges and an error line built
 * from the last code of each billing step. A tapped button stays dimmed and disabled until the
 * next billing result resets it.
 */
package com.brivotec.brivotec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import billing.BillingActivity;
import billing.BillingHelper;
import android.support.v4.content.ContextCompat;

/**
 * Extends BillingActivity, which supplies the purchase, trial and enablement checks used below,
 * and implements its listener so that billing results for each step arrive in onBillingResult.
 */
public class DrillSelectActivity extends BillingActivity implements BillingActivity.BillingListener
{
    /**
     * Identifiers for the four drills, listed in the same order the buttons are set up in
     * onCreate.
     */
    protected final static String[] drillNames = {"free-target", "black-steel", "top-score", "quick-hit"};

    /**
     * Assigned once in onCreate. It is read by the click handlers to store the chosen mode and by
     * updateHitsTexts for the counters.
     */
    AppSettings settings;
    /**
     * Looked up lazily in updateHitsTexts rather than in onCreate.
     */
    private TextView hitsTextView;
    private TextView billingStatusTextView;
    /**
     * Latest result code for each billing step, where 0 means no error. All four are reset to 0 on
     * each resume, so the status line reflects only the current billing run.
     */
    private int billingServiceCode = 0;
    private int billingProductsCode = 0;
    private int billingPurchasesCode = 0;
    private int billingConsumeCode = 0;
    private ImageView logoImageView;

    /**
     * Hidden both at setup and on every billing result. Its click asks the billing base class to
     * consume purchases.
     */
    private Button consumeButton;

    private ImageButton freeTargetImageButton;
    private ImageButton blackSteelImageButton;
    private ImageButton topScoreImageButton;
    private ImageButton quickHitImageButton;
    /**
     * Overlays on the two paid drills. resetDrillButtons hides both whenever a billing result
     * arrives.
     */
    private RelativeLayout topScoreCoverLayout;
    private RelativeLayout quickHitCoverLayout;
    private TextView freeTargetTitleTextView;
    private TextView blackSteelTitleTextView;
    private TextView topScoreTitleTextView;
    private TextView quickHitTitleTextView;
    private TextView freeTargetHitsTextView;
    private TextView blackSteelHitsTextView;
    private TextView topScoreHitsTextView;
    private TextView quickHitHitsTextView;
    /**
     * Trial badge pairs. Each icon and text are shown or hidden together by
     * updateRemainingTimeViews.
     */
    private ImageView topScoreRemainingTimeImageView;
    private TextView topScoreRemainingTimeTextView;
    private ImageView quickHitRemainingTimeImageView;
    private TextView quickHitRemainingTimeTextView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // AppSettings is created here with the context so that the getInstanceOrThrow call further
        // down finds an instance.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);
        setContentView(R.layout.activity_drill_select);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        // The top score target bitmap, passed through BackgroundFilter, serves as the screen
        // background.
        backgroundImageView.setImageBitmap(
            imaging.BackgroundFilter.apply(this,
                BitmapFactory.decodeResource(getResources(), R.drawable.topscore_target)));

        settings = AppSettings.getInstanceOrThrow();
        logoImageView = (ImageView) findViewById(R.id.logo_image_view);
        logoImageView.setColorFilter(settings.getHardwareColor(this));
        billingStatusTextView = (TextView) findViewById(R.id.billingStatusTextView);
        // Kept hidden until updateBillingStatus sees a nonzero code.
        billingStatusTextView.setVisibility(View.GONE);
        topScoreCoverLayout = (RelativeLayout) findViewById(R.id.topScoreCoverLayout);
        quickHitCoverLayout = (RelativeLayout) findViewById(R.id.quickHitCoverLayout);
        freeTargetTitleTextView = (TextView) findViewById(R.id.freeTargetTitleTextView);
        blackSteelTitleTextView = (TextView) findViewById(R.id.blackSteelTitleTextView);
        topScoreTitleTextView = (TextView) findViewById(R.id.topScoreTitleTextView);
        quickHitTitleTextView = (TextView) findViewById(R.id.quickHitTitleTextView);
        freeTargetHitsTextView = (TextView) findViewById(R.id.freeTargetHitsTextView);
        blackSteelHitsTextView = (TextView) findViewById(R.id.blackSteelHitsTextView);
        topScoreHitsTextView = (TextView) findViewById(R.id.topScoreHitsTextView);
        quickHitHitsTextView = (TextView) findViewById(R.id.quickHitHitsTextView);
        topScoreRemainingTimeImageView = (ImageView) findViewById(R.id.topScoreRemainingTimeImageView);
        topScoreRemainingTimeTextView = (TextView) findViewById(R.id.topScoreRemainingTimeTextView);
        quickHitRemainingTimeImageView = (ImageView) findViewById(R.id.quickHitRemainingTimeImageView);
        quickHitRemainingTimeTextView = (TextView) findViewById(R.id.quickHitRemainingTimeTextView);
        // resetDrillButtons uses consumeButton without a null guard, so it must be assigned here
        // before any billing result arrives.
        setupConsumeButton();
        setupFreeTargetButton();
        setupBlackSteelButton();
        setupTopScoreButton();
        setupQuickHitButton();
    }

    @Override
    public void onDestroy()
    {
        // Button references are cleared here. If any is null when a billing result arrives,
        // resetDrillButtons calls its setup method again, which looks it up and rebinds its
        // listener.
        freeTargetImageButton = null;
        blackSteelImageButton = null;
        topScoreImageButton = null;
        quickHitImageButton = null;
        hitsTextView = null;
        super.onDestroy();
        finish();
    }

    @Override
    public void onBillingResult(int code, BillingHelper.BillingStep type)
    {
        // Every drill is first put back into its default state. The checks below then lift the
        // gray from paid drills, so this call has to come first or a purchased drill would end up
        // grayed.
        resetDrillButtons();
        // Nothing in this class shows these labels again, so once hidden they stay hidden until
        // the layout is recreated.
        if (isTopScoreEnabled())
            ((TextView)findViewById(R.id.topScoreAdvTextView)).setVisibility(View.INVISIBLE);
        if (isQuickHitEnabled())
            ((TextView)findViewById(R.id.quickHitAdvTextView)).setVisibility(View.INVISIBLE);
        // A purchase or an active trial replaces the grayscale bitmap and light gray title that
        // resetDrillButtons applied with the colored target and the accent title. The button was
        // already enabled by the reset either way.
        if (isTopScorePurchased() || isTopScoreTrialActive())
        {
            topScoreImageButton.setImageResource(R.drawable.topscore_target);
            topScoreTitleTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        if (isQuickHitPurchased() || isQuickHitTrialActive())
        {
            quickHitImageButton.setImageResource(R.drawable.quick_hit_target);
            quickHitTitleTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        updateHitsTexts();
        updateRemainingTimeViews();
        updateBillingStatus(code, type);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Zeroing before startBilling stops codes from an earlier run from keeping the error line
        // visible. Passing this activity registers it as the BillingListener for the new run.
        billingServiceCode = 0;
        billingProductsCode = 0;
        billingPurchasesCode = 0;
        billingConsumeCode = 0;
        startBilling(this);
    }

    /**
     * Capture back key for animation.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Called right after super so the fade pair replaces the default exit animation of the
        // finishing activity.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    /**
     * Converts bitmap to gray scale.
     */
    public static Bitmap toGrayscale(Bitmap bmpOriginal)
    {
        // Draws the source once onto a new ARGB_8888 bitmap of the same size, using a paint whose
        // color matrix has saturation 0. The source bitmap is only read. Alpha is kept, and each
        // pixel becomes a luminance-weighted gray, so pure red (255,0,0) comes out at roughly 54
        // on every channel.
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        // Drawing at 0,0 onto a bitmap of identical width and height covers the whole target, so
        // no transparent border is left.
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    private void updateHitsTexts()
    {
        hitsTextView = (TextView) findViewById(R.id.hitsTextView);
        // Each count is appended straight after its resource prefix with no separator, so any
        // spacing must come from the string resource. The grand total uses the DrillSelectActivity
        // prefix and the per-drill lines use the DrillBaseActivity one.
        String hitsTextViewText = getString(R.string.DrillSelectActivity_hitsTitleTextView) + settings.getHitsTotal();
        hitsTextView.setText(hitsTextViewText);

        String freeTargetHitsString = getString(R.string.DrillBaseActivity_hitsTitleTextView) + settings.getHitsForPractice(AppSettings.PracticeMode.freeTarget);
        String blackSteelHitsString = getString(R.string.DrillBaseActivity_hitsTitleTextView) + settings.getHitsForPractice(AppSettings.PracticeMode.blackSteel);
        String topScoreHitsString = getString(R.string.DrillBaseActivity_hitsTitleTextView) + settings.getHitsForPractice(AppSettings.PracticeMode.topScore);
        String quickHitHitsString = getString(R.string.DrillBaseActivity_hitsTitleTextView) + settings.getHitsForPractice(AppSettings.PracticeMode.quickHit);

        freeTargetHitsTextView.setText(freeTargetHitsString);
        blackSteelHitsTextView.setText(blackSteelHitsString);
        topScoreHitsTextView.setText(topScoreHitsString);
        quickHitHitsTextView.setText(quickHitHitsString);
    }

    private void updateRemainingTimeViews()
    {
        // When no trial is active the views are set to GONE rather than INVISIBLE, so they also
        // give up their layout space.
        if (isTopScoreTrialActive())
        {
            topScoreRemainingTimeImageView.setVisibility(View.VISIBLE);
            topScoreRemainingTimeTextView.setVisibility(View.VISIBLE);
            topScoreRemainingTimeTextView.setText(getTopScoreTrialTimeLeft());
        }
        else
        {
            topScoreRemainingTimeImageView.setVisibility(View.GONE);
            topScoreRemainingTimeTextView.setVisibility(View.GONE);
        }
        if (isQuickHitTrialActive())
        {
            quickHitRemainingTimeImageView.setVisibility(View.VISIBLE);
            quickHitRemainingTimeTextView.setVisibility(View.VISIBLE);
            quickHitRemainingTimeTextView.setText(getQuickHitTrialTimeLeft());
        }
        else
        {
            quickHitRemainingTimeImageView.setVisibility(View.GONE);
            quickHitRemainingTimeTextView.setVisibility(View.GONE);
        }
    }

    private void updateBillingStatus(int code, BillingHelper.BillingStep type)
    {
        // The switch has no default, so a step not listed leaves all four stored codes unchanged
        // while the text is still rebuilt.
        switch (type)
        {
            case billingService:
                billingServiceCode = code;
                break;
            case billingProducts:
                billingProductsCode = code;
                break;
            case billingPurchases:
                billingPurchasesCode = code;
                break;
            case billingConsume:
                billingConsumeCode = code;
                break;
        }
        String status = "Error:" + billingServiceCode + "." + billingProductsCode
            + "." + billingPurchasesCode + "." + billingConsumeCode;
        billingStatusTextView.setText(status);

        // The line is visible as long as any one of the four steps last reported a nonzero code.
        if ((billingServiceCode == 0)
            && (billingProductsCode == 0)
            && (billingPurchasesCode == 0)
            && (billingConsumeCode == 0))
            billingStatusTextView.setVisibility(View.GONE);
        else
            billingStatusTextView.setVisibility(View.VISIBLE);
    }

    private void resetDrillButtons()
    {
        // All four titles start with the accent color. The paid drills are switched to light gray
        // further down.
        freeTargetTitleTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        blackSteelTitleTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        topScoreTitleTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
        quickHitTitleTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));

        // After onDestroy clears the references, this re-finds the button and rebinds its click
        // listener before styling it.
        if (freeTargetImageButton == null)
            setupFreeTargetButton();

        if (freeTargetImageButton != null)
        {
            freeTargetImageButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.basic_target));
            // This re-enables a button that its click handler disabled and dimmed to 0.1 alpha
            // before launching a drill.
            freeTargetImageButton.setEnabled(true);
            freeTargetImageButton.setAlpha(1.0F);
        }

        if (blackSteelImageButton == null)
            setupBlackSteelButton();

        if (blackSteelImageButton != null)
        {
            blackSteelImageButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.black_steel_target));
            blackSteelImageButton.setEnabled(true);
            blackSteelImageButton.setAlpha(1.0F);
        }

        if (topScoreImageButton == null)
            setupTopScoreButton();

        if (topScoreImageButton != null)
        {
            // The drawable set here is immediately replaced by the grayscale bitmap below, so the
            // final state is a gray image with a light gray title. onBillingResult restores the
            // color only for a purchase or an active trial.
            topScoreImageButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.topscore_target));
            topScoreCoverLayout.setVisibility(View.GONE);
            // The button stays clickable even while grayed. Its click handler decides through
            // isTopScoreEnabled whether to launch the drill.
            topScoreImageButton.setEnabled(true);
            topScoreImageButton.setAlpha(1.0F);

            topScoreTitleTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGray));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.topscore_target);
            topScoreImageButton.setImageBitmap(toGrayscale(bitmap));
        }

        if (quickHitImageButton == null)
            setupQuickHitButton();

        if (quickHitImageButton != null)
        {
            quickHitImageButton.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.quick_hit_target));
            quickHitCoverLayout.setVisibility(View.GONE);
            // As with top score, the locked look is only visual. Whether the drill launches is
            // decided inside the click handler.
            quickHitImageButton.setEnabled(true);
            quickHitImageButton.setAlpha(1.0F);

            quickHitTitleTextView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorLightGray));
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.quick_hit_target);
            quickHitImageButton.setImageBitmap(toGrayscale(bitmap));
        }
        consumeButton.setVisibility(View.GONE);
    }

    private void setupFreeTargetButton()
    {
        freeTargetImageButton = (ImageButton) findViewById(R.id.freeTargetImageButton);
        freeTargetImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This handler launches the drill unconditionally. It disables, dims and grays the
                // button first, so repeated taps cannot start a second activity before the
                // transition.
                SoundEffects.getInstance().playDryFire();
                freeTargetImageButton.setEnabled(false); // disable the button to prevent multiple clicks
                freeTargetImageButton.setAlpha(0.1F);

                // Mode is stored on the shared settings before the activity starts, since the
                // practice flow after the drill screen reads it.
                settings.setPracticeMode(AppSettings.PracticeMode.freeTarget);
                freeTargetTitleTextView.setBackgroundColor(ContextCompat.getColor(DrillSelectActivity.this, R.color.colorLightGray));
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.basic_target);
                freeTargetImageButton.setImageBitmap(toGrayscale(bitmap));

                // The fade pair must be set right after startActivity to replace the default
                // transition.
                Intent newActivity = new Intent(DrillSelectActivity.this, DrillFreeTargetActivity.class);
                startActivity(newActivity);
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
    }

    private void setupBlackSteelButton()
    {
        blackSteelImageButton = (ImageButton) findViewById(R.id.blackSteelImageButton);
        blackSteelImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundEffects.getInstance().playDryFire();
                // Unlike free target, the mode is stored before the button is dimmed. Both happen
                // before the drill activity starts, so the practice flow reads blackSteel.
                settings.setPracticeMode(AppSettings.PracticeMode.blackSteel);
                blackSteelTitleTextView.setBackgroundColor(ContextCompat.getColor(DrillSelectActivity.this, R.color.colorLightGray));
                blackSteelImageButton.setEnabled(false); // disable the button to prevent multiple clicks
                blackSteelImageButton.setAlpha(0.1F);
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.black_steel_target);
                blackSteelImageButton.setImageBitmap(toGrayscale(bitmap));
                Intent newActivity = new Intent(DrillSelectActivity.this, DrillBlackSteelActivity.class);
                startActivity(newActivity);
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
    }

    private void setupQuickHitButton()
    {
        quickHitImageButton = (ImageButton) findViewById(R.id.quickHitImageButton);
        quickHitImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundEffects.getInstance().playDryFire();
                // Mode is set even when the drill is locked.
                settings.setPracticeMode(AppSettings.PracticeMode.quickHit);

                // Starts the drill only when enabled; otherwise the tap just plays the sound.
                if (isQuickHitEnabled() == true)
                {
                    // Unlike top score, only the alpha changes here and the image is not grayed.
                    // The button remains disabled until resetDrillButtons runs on the next billing
                    // result.
                    quickHitImageButton.setEnabled(false); // disable the button to prevent multiple clicks
                    quickHitImageButton.setAlpha(0.1F);
                    Intent newActivity = new Intent(DrillSelectActivity.this, DrillQuickHitActivity.class);
                    startActivity(newActivity);
                    overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                }
            }
        });
    }

    private void setupTopScoreButton()
    {
        topScoreImageButton = (ImageButton) findViewById(R.id.topScoreImageButton);
        topScoreImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundEffects.getInstance().playDryFire();
                // The mode is written even when the drill is locked. A locked tap therefore
                // changes the stored practice mode without opening anything.
                settings.setPracticeMode(AppSettings.PracticeMode.topScore);

                // Dimmed button, gray title and image are applied only on the unlocked path, unlike
                // free target and black steel which always apply them.
                if (isTopScoreEnabled() == true)
                {
                    topScoreImageButton.setEnabled(false); // disable the button to prevent multiple clicks
                    topScoreImageButton.setAlpha(0.1F);
                    topScoreTitleTextView.setBackgroundColor(ContextCompat.getColor(DrillSelectActivity.this, R.color.colorLightGray));
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.topscore_target);
                    topScoreImageButton.setImageBitmap(toGrayscale(bitmap));
                    // The fade pair is applied immediately after starting the drill, matching the
                    // other three buttons.
                    Intent newActivity = new Intent(DrillSelectActivity.this, DrillTopScoreActivity.class);
                    startActivity(newActivity);
                    overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                }
            }
        });
    }

    private void setupConsumeButton()
    {
        consumeButton = (Button) findViewById(R.id.consumeButton);
        consumeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SoundEffects.getInstance().playDryFire();
                // Purchase consumption is delegated to the inherited consumePurchases. Its outcome
                // is reported through onBillingResult under the billingConsume step.
                consumePurchases();
            }
        });
        // Hidden at startup. resetDrillButtons hides it again on every billing result.
        consumeButton.setVisibility(View.GONE);
    }


}
