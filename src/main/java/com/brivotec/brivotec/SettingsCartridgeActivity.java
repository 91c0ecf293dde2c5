/*
 * Lets the user choose one of six cartridge types, each shown as a tile layout holding a title
 * text, a title bar and an image button. setupCartridgeItem wires each tile: a tap stores that
 * type, chooses the system from isHardwareSupported, repaints the tiles, dims the tapped button
 * and closes the screen after 250 ms. updateCartridgeHighlights paints every tile gray, then
 * accents the stored type, and disables the CFT tile while the hardware is supported. The legacy
 * button swaps the system for HD hardware and then refreshes itself, the tiles and the logo tint.
 * onResume repaints the tint and tiles so the screen matches the current settings.
 */
package com.brivotec.brivotec;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imaging.BackgroundFilter;

public class SettingsCartridgeActivity extends base.BaseActivity {

    /**
     * The six tile layouts are assigned in onCreate; updateCartridgeHighlights uses all of them,
     * so it must not run before they are set.
     */
    private RelativeLayout layoutGeneric;
    private RelativeLayout layoutLaserTrainer;
    private RelativeLayout layoutNlt;
    private RelativeLayout layoutCft;
    private RelativeLayout layoutDfm;
    private RelativeLayout layoutMbb;
    private ImageButton helpButton;
    private Button legacyPhoneButton;

    private String redHex = "#C00000";
    private String greenHex = "#00C000";
    private String blueHex = "#0000C0";
    private String grayHex = "#808080";

    /**
     * The no-argument Handler posts to the thread that creates it, the main thread here. The 250
     * ms delay lets the sound and dimmed button show before the screen fades out.
     */
    private void finishWithDelay() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        }, 250);
    }

    /**
     * The layout must contain views with the ids titleTextView, titleLayout and imageButton.
     * cartridgeType is final so the click listener can capture it.
     */
    private void setupCartridgeItem(RelativeLayout layout, String title, int imageResId, final AppSettings.CartridgeType cartridgeType) {

        TextView titleTextView = (TextView) layout.findViewById(R.id.titleTextView);
        titleTextView.setText(title);
        final ImageButton button = (ImageButton) layout.findViewById(R.id.imageButton);
        button.setImageResource(imageResId);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SoundEffects.getInstance().playDryFire();

                // The type is stored first because updateCartridgeHighlights reads it back through
                // loadCartridgeType.
                AppSettings.getInstanceOrThrow().setCartridgeType(cartridgeType);

                // A supported device selects the other system and an unsupported one selects the
                // BrivoTec system.
                if (AppSettings.getInstanceOrThrow().isHardwareSupported()) {

                    AppSettings.getInstanceOrThrow().setSystemOther();
                }
                else {

                    AppSettings.getInstanceOrThrow().setSystemBrivoTec();
                }

                updateCartridgeHighlights();

                // Disabling blocks a second tap during the 250 ms delay, which would post a second
                // finish.
                button.setEnabled(false);
                // The alpha is set after the repaint because updateCartridgeHighlights restores
                // the selected tile's button to full alpha.
                button.setAlpha(0.1F);

                finishWithDelay();
            }
        });
    }

    /**
     * Repaints in two passes: first every tile is reset to gray with a light-gray, fully opaque
     * button, then the stored type alone gets the accent bar and white button.
     */
    private void updateCartridgeHighlights() {

        int grayColor = Color.parseColor(grayHex);
        int lightGrayColor = getResources().getColor(R.color.colorLightGray);
        int accentColor = getResources().getColor(R.color.colorAccent);
        int whiteColor = getResources().getColor(R.color.colorWhite);
        layoutGeneric.findViewById(R.id.titleLayout).setBackgroundColor(grayColor);
        layoutLaserTrainer.findViewById(R.id.titleLayout).setBackgroundColor(grayColor);
        layoutNlt.findViewById(R.id.titleLayout).setBackgroundColor(grayColor);
        layoutCft.findViewById(R.id.titleLayout).setBackgroundColor(grayColor);
        layoutDfm.findViewById(R.id.titleLayout).setBackgroundColor(grayColor);
        layoutMbb.findViewById(R.id.titleLayout).setBackgroundColor(grayColor);
        layoutGeneric.findViewById(R.id.imageButton).setBackgroundColor(lightGrayColor);
        layoutLaserTrainer.findViewById(R.id.imageButton).setBackgroundColor(lightGrayColor);
        layoutNlt.findViewById(R.id.imageButton).setBackgroundColor(lightGrayColor);
        layoutCft.findViewById(R.id.imageButton).setBackgroundColor(lightGrayColor);
        layoutDfm.findViewById(R.id.imageButton).setBackgroundColor(lightGrayColor);
        layoutMbb.findViewById(R.id.imageButton).setBackgroundColor(lightGrayColor);
        // CFT's alpha is left out here because it depends on hardware support and is set just
        // below.
        layoutGeneric.findViewById(R.id.imageButton).setAlpha(1.0F);
        layoutLaserTrainer.findViewById(R.id.imageButton).setAlpha(1.0F);
        layoutNlt.findViewById(R.id.imageButton).setAlpha(1.0F);
        layoutDfm.findViewById(R.id.imageButton).setAlpha(1.0F);
        layoutMbb.findViewById(R.id.imageButton).setAlpha(1.0F);

        // the CFT type cannot be picked while the hardware is supported
        if (AppSettings.getInstanceOrThrow().isHardwareSupported()) {

            layoutCft.findViewById(R.id.imageButton).setAlpha(0.25F);
            layoutCft.findViewById(R.id.imageButton).setEnabled(false);
        }
        else {

            layoutCft.findViewById(R.id.imageButton).setAlpha(1.0F);
            layoutCft.findViewById(R.id.imageButton).setEnabled(true);
        }

        // A type with no case below leaves every tile in its gray reset state.
        AppSettings.CartridgeType cartridgeType = AppSettings.getInstanceOrThrow().loadCartridgeType();
        switch (cartridgeType) {

            case cartridgeTypeGeneric:

                layoutGeneric.findViewById(R.id.titleLayout).setBackgroundColor(accentColor);
                layoutGeneric.findViewById(R.id.imageButton).setBackgroundColor(whiteColor);
                layoutGeneric.findViewById(R.id.imageButton).setAlpha(1.0F);
                break;

            case cartridgeTypeLaserTrainer:

                layoutLaserTrainer.findViewById(R.id.titleLayout).setBackgroundColor(accentColor);
                layoutLaserTrainer.findViewById(R.id.imageButton).setBackgroundColor(whiteColor);
                layoutLaserTrainer.findViewById(R.id.imageButton).setAlpha(1.0F);
                break;

            case cartridgeTypeNLT:

                layoutNlt.findViewById(R.id.titleLayout).setBackgroundColor(accentColor);
                layoutNlt.findViewById(R.id.imageButton).setBackgroundColor(whiteColor);
                layoutNlt.findViewById(R.id.imageButton).setAlpha(1.0F);
                break;

            // A stored CFT type is drawn at full alpha even when supported hardware has disabled
            // its button above, so it looks selected but cannot be tapped.
            case cartridgeTypeCFT:

                layoutCft.findViewById(R.id.titleLayout).setBackgroundColor(accentColor);
                layoutCft.findViewById(R.id.imageButton).setBackgroundColor(whiteColor);
                layoutCft.findViewById(R.id.imageButton).setAlpha(1.0F);
                break;

            case cartridgeTypeDFM:

                layoutDfm.findViewById(R.id.titleLayout).setBackgroundColor(accentColor);
                layoutDfm.findViewById(R.id.imageButton).setBackgroundColor(whiteColor);
                layoutDfm.findViewById(R.id.imageButton).setAlpha(1.0F);
                break;

            case cartridgeTypeMBB:

                layoutMbb.findViewById(R.id.titleLayout).setBackgroundColor(accentColor);
                layoutMbb.findViewById(R.id.imageButton).setBackgroundColor(whiteColor);
                layoutMbb.findViewById(R.id.imageButton).setAlpha(1.0F);
                break;
        }
    }

    /**
     * With a CFT type the legacy button is hidden. Otherwise it is visible, in accent colour at
     * full alpha when the hardware is supported, or in black at 0.25 alpha when not. Its click
     * listener stays attached either way.
     */
    private void updateLegacyButton() {

        AppSettings.CartridgeType cartridgeType = AppSettings.getInstanceOrThrow().loadCartridgeType();

        // Despite its name, this flag holds isHardwareSupported, not isHardwareHD.
        boolean phoneHDDetected = AppSettings.getInstanceOrThrow().isHardwareSupported();

        if (cartridgeType == AppSettings.CartridgeType.cartridgeTypeCFT) {

            legacyPhoneButton.setVisibility(View.INVISIBLE);
        }
        else {

            if (phoneHDDetected) {

                legacyPhoneButton.setVisibility(View.VISIBLE);
                legacyPhoneButton.setTextColor(getResources().getColor(R.color.colorAccent));
                legacyPhoneButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorAccent));
                legacyPhoneButton.setAlpha(1.0F);
            }
            else {

                legacyPhoneButton.setVisibility(View.VISIBLE);
                legacyPhoneButton.setTextColor(getResources().getColor(R.color.colorBlack));
                legacyPhoneButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorBlack));
                legacyPhoneButton.setAlpha(0.25F);
            }
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);
        setContentView(R.layout.activity_settings_cartridge);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setup background
        ImageView backgroundImageView = (ImageView)findViewById(R.id.backgroundImageView);
        // The green gradient is decoded, then passed through BackgroundFilter before it is shown;
        // the filtered bitmap replaces the decoded one.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gradient_bg_green);
        bitmap = BackgroundFilter.apply(this, bitmap);
        backgroundImageView.setImageBitmap(bitmap);

        // help button
        helpButton = (ImageButton)findViewById(R.id.helpImageButton);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                // Opens a dialog that offers to visit a help page for other cartridge types.
                AlertDialogManager.getInstance().showVisitSite(SettingsCartridgeActivity.this, "https://www.maker.example/app/cartridge-type-other");
            }
        });

        // legacy button
        legacyPhoneButton = (Button) findViewById(R.id.legacyPhoneButton);
        legacyPhoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SoundEffects.getInstance().playDryFire();

                // On non-HD hardware a tap only plays the sound and changes nothing.
                if (AppSettings.getInstanceOrThrow().isHardwareHD()) {

                    // This is the reverse of the tile tap: here supported hardware selects the
                    // system set by setSystemBrivoTec, and unsupported hardware selects the other
                    // one.
                    if (AppSettings.getInstanceOrThrow().isHardwareSupported()) {

                        AppSettings.getInstanceOrThrow().setSystemBrivoTec();
                    }
                    else {

                        AppSettings.getInstanceOrThrow().setSystemOther();
                    }

                    // All three views that read hardware state are refreshed after the system
                    // changes.
                    updateLegacyButton();
                    updateCartridgeHighlights();
                    updateLogoTint();
                }
            }
        });

        // Runs before the tiles are assigned; this works because updateLegacyButton touches only
        // the legacy button.
        updateLegacyButton();

        // setup cfg items
        layoutGeneric = (RelativeLayout)findViewById(R.id.layout11);
        setupCartridgeItem(layoutGeneric, "GENERIC TYPE (COMMON)", R.drawable.cartridge_gen, AppSettings.CartridgeType.cartridgeTypeGeneric);
        layoutLaserTrainer = (RelativeLayout)findViewById(R.id.layout12);
        setupCartridgeItem(layoutLaserTrainer, "LASER TRAINER TYPE", R.drawable.cartridge_lt, AppSettings.CartridgeType.cartridgeTypeLaserTrainer);
        layoutNlt = (RelativeLayout)findViewById(R.id.layout13);
        setupCartridgeItem(layoutNlt, "NLT TYPE", R.drawable.cartridge_nlt, AppSettings.CartridgeType.cartridgeTypeNLT);
        layoutCft = (RelativeLayout)findViewById(R.id.layout21);
        setupCartridgeItem(layoutCft, "CFT TYPE", R.drawable.cartridge_cft, AppSettings.CartridgeType.cartridgeTypeCFT);
        layoutDfm = (RelativeLayout)findViewById(R.id.layout22);
        setupCartridgeItem(layoutDfm, "DFM TYPE", R.drawable.cartridge_dfm, AppSettings.CartridgeType.cartridgeTypeDFM);
        layoutMbb = (RelativeLayout)findViewById(R.id.layout23);
        setupCartridgeItem(layoutMbb, "MBB TYPE", R.drawable.cartridge_mbb, AppSettings.CartridgeType.cartridgeTypeMBB);

        // First paint, run once all six tiles are set up; onResume repaints again right after
        // onCreate.
        updateCartridgeHighlights();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onPause() {

        // Sounds are paused before super.onPause so playback stops as soon as the screen starts to
        // leave.
        SoundEffects.getInstance().pauseSounds();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from another screen may have changed the hardware or cartridge settings, so
        // the tint and tiles are redrawn.
        this.updateLogoTint();
        this.updateCartridgeHighlights();
    }

    /**
     * The logo view is looked up on each call instead of being kept in a field.
     */
    protected void updateLogoTint() {

        ImageView logoImageView = (ImageView) findViewById(R.id.logo_image_view);
        logoImageView.setColorFilter(AppSettings.getInstanceOrThrow().getHardwareColor(this));
    }
}
