/*
 * Shows the start screen for the drill that the shared AppSettings reports as the current practice
 * mode. The screen has a title, a tinted logo, a filtered background, tutorial, about and settings
 * buttons, a hit count, and the remaining trial time for the two timed drills. onCreate wires the
 * views in a fixed order. onResume and the billing session callback refresh the hit count and
 * trial label. The practice button runs startPractice, which either offers a purchase or trial for
 * an unowned timed drill or opens the safety rules screen. An OK result from that screen makes
 * restartActivity open range setup or target settings.
 */
package com.brivotec.brivotec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import billing.BillingActivity;
import billing.SessionManager;
import imaging.BackgroundFilter;

/**
 * Drill start screen: title, tutorial and about links, practice button and remaining trial time.
 */
public class DrillBaseActivity extends BillingActivity implements BillingActivity.SessionListener, VideoPlayerActivity2.VideoListener {

    private TextView titleTextView;
    private TextView tutorialNewTextView;

    /**
     * Shared settings singleton, assigned in initSessionListener and null before that;
     * updateRemainingTime and updateTitle check for null because a callback can reach them first.
     */
    protected AppSettings session;
    protected ImageButton tutorialImageButton;
    protected ImageButton aboutImageButton;
    protected ImageButton practiceImageButton;
    protected ImageButton settingsImageButton;
    private ImageView remainingTimeImageView;
    private TextView remainingTimeTextView;
    /**
     * Taken from SetupProgress.requireInstance in onCreate; the tutorial and about taps use it to
     * mark the intro as passed.
     */
    protected SetupProgress setupProgress;
    private ImageView logoImageView;

    // Set by the Drill{X}Activity subclasses for their drill.
    protected AppSettings.PracticeMode drillType;
    protected DrillSetup drillSetup = new DrillSetup();
    protected Intent settingsIntent;
    protected DrillController drillController;

    /**
     * Empty VideoListener callbacks; this screen does nothing when a video starts or finishes.
     */
    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoFinished(boolean completed) {
    }

    /**
     * Registered through setSessionListener in onCreate. Whatever the error code or session, it
     * only recomputes the trial label from the current purchase and trial state.
     */
    @Override
    public void onSessionChanged(int errorCode, SessionManager.Session session) {

        updateRemainingTime();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one startPractice uses for the safety rules screen. Only RESULT_OK
        // moves on, so leaving that screen with any other result keeps the user here.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                data.getStringExtra("result");

                // Despite its name, restartActivity opens the next screen for the current mode
                // instead of relaunching this one.
                restartActivity();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the fade replaces the default exit animation of the finishing
        // activity.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drill_base);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Creates the settings, sound and setup progress singletons. The later lookups through
        // getInstanceOrThrow, SoundEffects.getInstance and requireInstance need them, so these
        // three calls must come first.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);
        // Registered before session is assigned in initSessionListener. An onSessionChanged that
        // arrives in between is absorbed by the null check in updateRemainingTime.
        setSessionListener(this);
        // This must come after getInstance above, since requireInstance reads the instance that
        // call creates.
        setupProgress = SetupProgress.requireInstance();

        remainingTimeImageView = (ImageView) findViewById(R.id.remainingTimeImageView);
        remainingTimeTextView = (TextView) findViewById(R.id.remainingTimeTextView);

        // Must precede the setup calls below: setupLogo, setupPracticeButton and the click
        // handlers dereference session without a null check.
        initSessionListener();
        setupBackground();
        updateTitle();
        setupLogo();
        setupAboutButton();
        setupTutorialButton();
        setupSettingsButton();
        updateTutorialNew();
        setupPracticeButton();
        updateRemainingTime();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume so the hit count and trial time match what they became while
        // another screen was on top.
        updateHitsText();
        updateRemainingTime();
    }

    /**
     * Shows the trial image and text only when the mode is topScore or quickHit and that mode's
     * trial is active. For example, quickHit with an active trial displays
     * getQuickHitTrialTimeLeft(). A freeTarget mode or an ended trial hides both views with GONE,
     * so they take no layout space.
     */
    private void updateRemainingTime() {

        if (session == null) {
            return;
        }

        AppSettings.PracticeMode practiceMode = session.getPracticeMode();
        // With no mode set, the views keep whatever visibility the layout or the previous call
        // gave them.
        if (practiceMode == null) {
            return;
        }

        if (practiceMode == AppSettings.PracticeMode.topScore && isTopScoreTrialActive()) {

            remainingTimeImageView.setVisibility(View.VISIBLE);
            remainingTimeTextView.setVisibility(View.VISIBLE);

            String s = getTopScoreTrialTimeLeft();
            remainingTimeTextView.setText(s);

        } else if (practiceMode == AppSettings.PracticeMode.quickHit && isQuickHitTrialActive()) {

            remainingTimeImageView.setVisibility(View.VISIBLE);
            remainingTimeTextView.setVisibility(View.VISIBLE);

            String s = getQuickHitTrialTimeLeft();
            remainingTimeTextView.setText(s);

        } else {

            remainingTimeImageView.setVisibility(View.GONE);
            remainingTimeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Assigning the listener field replaces any listener set earlier on the shared settings
     * object.
     */
    private void initSessionListener() {

        session = AppSettings.getInstanceOrThrow();
        session.listener = new AppSettings.LoadedListener() {
            @Override
            public void onConfigLoaded() {

                // The views are changed through runOnUiThread so the update happens on the UI
                // thread, whichever thread reports that the config loaded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTutorialNew();
                    }
                });
            }
        };
    }

    /**
     * Chooses the title string from the practice mode, one string per drill.
     */
    private void updateTitle() {

        if (session == null) {
            return;
        }

        AppSettings.PracticeMode practiceMode = session.getPracticeMode();
        int titleResId = 0;
        // titleResId stays 0 for a mode outside these four cases.
        switch (practiceMode) {
            case freeTarget:
                titleResId = R.string.BrivoTecFreeTargetActivity_titleTextView;
                break;
            case blackSteel:
                titleResId = R.string.BrivoTecBlackSteelActivity_titleTextView;
                break;
            case topScore:
                titleResId = R.string.BrivoTecTopScoreActivity_titleTextView;
                break;
            case quickHit:
                titleResId = R.string.BrivoTecQuickHitActivity_titleTextView;
                break;
        }

        titleTextView = findViewById(R.id.titleTextView);
        titleTextView.setText(titleResId);
    }

    private void setupTutorialButton() {
        // Tapping the tutorial button records the setup version, refreshes the "new" badge, then
        // offers the drill's setup page.
        tutorialImageButton = findViewById(R.id.tutorialImageButton);
        tutorialImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                SoundEffects.getInstance().playDryFire();

                // The version is saved first so that updateTutorialNew, called right after, reads
                // needsSetupVersionUpdate as it is after the save. The badge therefore reflects
                // the visit at once.
                session.saveSetupVersion();
                updateTutorialNew();

                AppSettings.PracticeMode practiceMode = session.getPracticeMode();
                String urlString = null;
                switch (practiceMode) {
                    case freeTarget:
                        urlString = "https://www.brivotec.com/android-v4-4/setup-free-target";
                        break;
                    case blackSteel:
                        urlString = "https://www.brivotec.com/android-v4-4/setup-black-steel";
                        break;
                    case topScore:
                        urlString = "https://www.brivotec.com/android-v4-4/setup-top-score";
                        break;
                    case quickHit:
                        urlString = "https://www.brivotec.com/android-v4-4/setup-quick-hit";
                        break;
                }

                // The URL is null only when the mode matches none of the four cases; the offline
                // dialog is shown in place of the site prompt.
                if (urlString == null) {
                    AlertDialogManager.getInstance().showInternetOffline(DrillBaseActivity.this);

                } else {
                    // This marks the intro as passed for whichever mode is current, not only free
                    // target, before the site dialog opens.
                    setupProgress.markFreeTargetIntroPassed();
                    AlertDialogManager.getInstance().showVisitSite(DrillBaseActivity.this, urlString);
                }
            }
        });
    }

    /**
     * True while the saved setup version needs updating. The practice button uses it to decide
     * whether to show the tutorial prompt.
     */
    private boolean isTutorialNew() {
        return session.needsSetupVersionUpdate();
    }

    /**
     * The view is looked up again on each call because this method also runs from the
     * config-loaded callback and the tutorial tap, after onCreate.
     */
    private void updateTutorialNew() {

        tutorialNewTextView = findViewById(R.id.tutorialNewTextView);
        tutorialNewTextView.setVisibility(isTutorialNew() ? View.VISIBLE : View.GONE);
    }

    private void setupAboutButton() {
        // Tapping the about button offers the current mode's about page; it does not touch the
        // setup version.
        aboutImageButton = findViewById(R.id.aboutImageButton);
        aboutImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                SoundEffects.getInstance().playDryFire();

                AppSettings.PracticeMode practiceMode = session.getPracticeMode();
                String urlString = null;
                switch (practiceMode) {
                    case freeTarget:
                        urlString = "https://www.brivotec.com/android-v4-4/about-free-target";
                        break;
                    case blackSteel:
                        urlString = "https://www.brivotec.com/android-v4-4/about-black-steel";
                        break;
                    case topScore:
                        urlString = "https://www.brivotec.com/android-v4-4/about-top-score";
                        break;
                    case quickHit:
                        urlString = "https://www.brivotec.com/android-v4-4/about-quick-hit";
                        break;
                }

                if (urlString == null) {

                    AlertDialogManager.getInstance().showInternetOffline(DrillBaseActivity.this);

                } else {
                    // As with the tutorial tap, the intro is marked passed for any mode before the
                    // site prompt.
                    setupProgress.markFreeTargetIntroPassed();
                    AlertDialogManager.getInstance().showVisitSite(DrillBaseActivity.this, urlString);
                }
            }
        });
    }

    private void setupSettingsButton() {
        settingsImageButton = findViewById(R.id.settingsImageButton);
        settingsImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                SoundEffects.getInstance().playDryFire();

                // Each Drill{X}Activity sets the intent of its drill's settings screen after this
                // setup, so it is read at the tap.
                startActivity(settingsIntent);
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
    }

    /**
     * Purchase prompt for quickHit when it is neither bought nor in an active trial. Positive
     * buys, negative starts the trial, and neutral only plays the sound and closes. The message
     * joins the string array with newlines, one array entry per line.
     */
    private void showPurchaseQuickHitDialog() {

        String dialogTitle = getResources().getString(R.string.DrillBaseActivity_alertDialog_purchaseQuickHit);
        String text = TextUtils.join("\n", getResources().getStringArray(R.array.DrillBaseActivity_alertDialog_purchaseQuickHit));
        String positiveButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_purchaseQuickHit_positiveButton);
        String negativeButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_purchaseQuickHit_negativeButton);
        String neutralButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_purchaseQuickHit_neutralButton);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.launcher);
        builder.setTitle(dialogTitle);
        builder.setMessage(text);
        // Not cancelable, so a back press or an outside tap cannot close it; the user has to pick
        // one of the three buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                SoundEffects.getInstance().playDryFire();

                // The purchase goes through BillingActivity with the shared settings. An object is
                // then built from the quickHit analytics event id.
                purchaseQuickHit(session);
                new Def(session.getAnalyticsEventId(AppSettings.PracticeMode.quickHit));
            }
        });
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                SoundEffects.getInstance().playDryFire();

                // Starting the trial does not open the drill from here; the user taps practice
                // again, and startPractice then sees the active trial.
                startQuickHitTrial(session);
            }
        });
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                SoundEffects.getInstance().playDryFire();
            }
        });
        // Closes any dialog held by AlertDialogManager first, so two dialogs never stack.
        AlertDialogManager.getInstance().dismissDialog();
        builder.show();
    }

    /**
     * Same three-button flow as the quickHit prompt, using the topScore strings, purchase and
     * trial.
     */
    private void showPurchaseTopScoreDialog() {

        String dialogTitle = getResources().getString(R.string.DrillBaseActivity_alertDialog_purchaseTopScore);
        String text = TextUtils.join("\n", getResources().getStringArray(R.array.DrillBaseActivity_alertDialog_purchaseTopScore));
        String positiveButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_purchaseTopScore_positiveButton);
        String negativeButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_purchaseTopScore_negativeButton);
        String neutralButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_purchaseTopScore_neutralButton);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.launcher);
        builder.setTitle(dialogTitle);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                SoundEffects.getInstance().playDryFire();

                purchaseTopScore(session);
                new Def(session.getAnalyticsEventId(AppSettings.PracticeMode.topScore));
            }
        });
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {

                SoundEffects.getInstance().playDryFire();

                startTopScoreTrial(session);
            }
        });
        builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                SoundEffects.getInstance().playDryFire();
            }
        });
        AlertDialogManager.getInstance().dismissDialog();
        builder.show();
    }

    /**
     * Shown when practice is tapped while the tutorial is still marked new. The positive button
     * only closes the dialog, and the negative button goes on to startPractice anyway.
     */
    private void showTutorialNewDialog() {

        String dialogTitle = getResources().getString(R.string.DrillBaseActivity_alertDialog_tutorialNew_title);
        String text = getResources().getString(R.string.DrillBaseActivity_alertDialog_tutorialNew_subtitle);
        String positiveButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_tutorialNew_positiveButton);
        String negativeButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_tutorialNew_negativeButton);
        String neutralButton = getResources().getString(R.string.DrillBaseActivity_alertDialog_tutorialNew_negativeButton);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.nav_icon_tutorial);
        builder.setTitle(dialogTitle);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

                SoundEffects.getInstance().playDryFire();
            }
        });
        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                SoundEffects.getInstance().playDryFire();

                startPractice();
            }
        });
        AlertDialogManager.getInstance().dismissDialog();
        builder.show();
    }

    /**
     * Decodes the bundled background, passes it through BackgroundFilter.apply with this context,
     * and shows the returned bitmap.
     */
    private void setupBackground() {

        ImageView backgroundImageView = findViewById(R.id.backgroundImageView);
        BackgroundFilter backgroundFilter = new BackgroundFilter();
        Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        Bitmap bitmap = BackgroundFilter.apply(this, backgroundBitmap);
        backgroundImageView.setImageBitmap(bitmap);
    }

    /**
     * Builds the label by concatenation: the title string followed by the hit count for the
     * current mode. For example, a title of "Hits: " and a count of 12 gives "Hits: 12".
     */
    private void updateHitsText() {

        TextView textView = findViewById(R.id.hitsTextView);
        textView.setText(getString(R.string.DrillBaseActivity_hitsTitleTextView) +
                session.getHitsForPractice(session.getPracticeMode()));
    }

    /**
     * Tints the logo with the color that the settings report for the connected hardware.
     */
    private void setupLogo() {
        logoImageView = findViewById(R.id.logo_image_view);
        int color = session.getHardwareColor(this);
        logoImageView.setColorFilter(color);
    }

    /**
     * Chooses the next screen after the safety rules for the current mode. If that drill's target
     * is configured, the user goes to RangeSpecActivity; otherwise the user goes to
     * SettingsTargetActivity with the mode passed as an extra.
     */
    private void restartActivity() {
        // Default target, used only when the mode matches none of the cases below.
        Intent intent = new Intent(this, DrillBaseActivity.class);

        AppSettings.PracticeMode practiceMode = session.getPracticeMode();
        switch (practiceMode) {
            case freeTarget:
                FreeTargetSettings freeSettings = new FreeTargetSettings(this);
                if (freeSettings.isTargetConfigured()) {
                    intent = new Intent(this, RangeSpecActivity.class);
                } else {
                    intent = new Intent(this, SettingsTargetActivity.class);
                    // The mode is sent as its enum ordinal. For example, freeTarget sends
                    // freeTarget.ordinal(), and the receiver must map it back through the enum's
                    // order, so reordering the enum changes the meaning of the extra.
                    intent.putExtra("kPracticeKey", AppSettings.PracticeMode.freeTarget.ordinal());
                }
                break;
            case blackSteel:
                BlackSteelSettings blackSettings = new BlackSteelSettings(this);
                if (blackSettings.isTargetConfigured()) {
                    intent = new Intent(this, RangeSpecActivity.class);
                } else {
                    intent = new Intent(this, SettingsTargetActivity.class);
                    intent.putExtra("kPracticeKey", AppSettings.PracticeMode.blackSteel.ordinal());
                }
                break;
            case topScore:
                TopScoreSettings topScoreSettings = new TopScoreSettings(this);
                if (topScoreSettings.isTargetConfigured()) {
                    intent = new Intent(this, RangeSpecActivity.class);
                } else {
                    intent = new Intent(this, SettingsTargetActivity.class);
                    intent.putExtra("kPracticeKey", AppSettings.PracticeMode.topScore.ordinal());
                }
                break;
            case quickHit:
                QuickHitSettings quickHitSettings = new QuickHitSettings(this);
                if (quickHitSettings.isTargetConfigured()) {
                    intent = new Intent(this, RangeSpecActivity.class);
                } else {
                    intent = new Intent(this, SettingsTargetActivity.class);
                    intent.putExtra("kPracticeKey", AppSettings.PracticeMode.quickHit.ordinal());
                }
                break;
        }

        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    /**
     * The click handler shows the tutorial prompt first whenever the tutorial is still new;
     * otherwise it goes straight to startPractice.
     */
    private void setupPracticeButton() {
        practiceImageButton = findViewById(R.id.practiceImageButton);
        practiceImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                SoundEffects.getInstance().playDryFire();

                if (isTutorialNew()) {
                    showTutorialNewDialog();
                } else {
                    startPractice();
                }
            }
        });

        // The two untimed drills share one icon and the two timed drills share another. resId
        // stays 0 for any other mode.
        AppSettings.PracticeMode practiceMode = session.getPracticeMode();
        int resId = 0;
        switch (practiceMode) {
            case freeTarget:
            case blackSteel:
                resId = R.drawable.stage_icon_free_target;
                break;
            case topScore:
            case quickHit:
                resId = R.drawable.timed_drill_icon;
                break;
        }
        practiceImageButton.setImageDrawable(getResources().getDrawable(resId));
    }

    /**
     * A timed drill that is not purchased and has no active trial prompts a purchase if billing is
     * available. If billing is unavailable, control falls to the bottom, which reconnects billing
     * and shows the billing-unavailable dialog. Every other case opens the safety rules. Example:
     * topScore with an active trial skips both timed checks and reaches the safety rules screen.
     */
    private void startPractice() {

        AppSettings.PracticeMode practiceMode = session.getPracticeMode();

        if (practiceMode == AppSettings.PracticeMode.topScore && !isTopScorePurchased() && !isTopScoreTrialActive()) {

            // With billing available, the purchase dialog opens and the method returns. Without
            // billing, control skips to reconnectBilling below.
            if (isBillingAvailable()) {
                showPurchaseTopScoreDialog();
                return;
            }

        } else if (practiceMode == AppSettings.PracticeMode.quickHit && !isQuickHitPurchased() && !isQuickHitTrialActive()) {

            // prompt purchase of quick hit
            if (isBillingAvailable()) {
                showPurchaseQuickHitDialog();
                return;
            }

        } else {

            Intent intent = new Intent(this, SafetyRulesActivity.class);
            // Request code 1 ties this launch to onActivityResult, which calls restartActivity on
            // RESULT_OK.
            startActivityForResult(intent, 1);
            overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            return;
        }

        // Reached only when a timed drill is locked and billing is unavailable. Reconnecting lets
        // a later tap try the purchase dialog again.
        reconnectBilling();
        AlertDialogManager.getInstance().showBillingUnavailable(this);
    }
}
