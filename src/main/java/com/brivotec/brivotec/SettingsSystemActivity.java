/*
 * Shows a choice between an HD cartridge and the other cartridge types, with images and title
 * highlights that follow the saved cartridge type. onCreate fetches the shared settings, and then
 * each button and title setup reads settings.loadCartridgeType() to pick a drawable or color.
 * onResume reruns the same four steps, so the screen shows a choice made on the cartridge screen.
 * Tapping HD stores the HD type only when the hardware reports HD, refreshes the views, marks
 * cartridge setup passed and closes with a fade. Tapping the other button marks setup passed and
 * opens SettingsCartridgeActivity.
 */
package com.brivotec.brivotec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import base.BaseActivity;
import imaging.BackgroundFilter;

public class SettingsSystemActivity extends BaseActivity {
    private String redColor = "#C00000";
    private String grayColor = "#808080";
    private ImageButton helpButton;
    private ImageButton brivotecHdButton;
    private ImageButton genericButton;
    private TextView brivotecHdTextView;
    private TextView genericTextView;
    private AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings, sounds and setup progress are obtained with this context first. Code that runs
        // later reaches them only through the context-free getInstanceOrThrow, getInstance() and
        // requireInstance() accessors.
        AppSettings.getInstance(this);

        SoundEffects.initialize(this);

        SetupProgress.getInstance(this);

        setContentView(R.layout.activity_settings_system);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageView backgroundImageView;
        backgroundImageView = findViewById(R.id.backgroundImageView);
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.background2);
        // The decoded bitmap is replaced by whatever BackgroundFilter.apply returns, and only that
        // result is shown.
        background = BackgroundFilter.apply(this, background);
        backgroundImageView.setImageBitmap(background);

        // This must come before applyLogoTint and every setup or update call below. They all read
        // the settings field, which stays null until this point.
        setupSettings();
        applyLogoTint();

        setupBrivotecHdButton();
        setupGenericButton();

        updateHdTitleBackground();
        updateGenericTitleBackground();

        setupHelpButton();
    }

    /**
     * The HD title gets the accent color only when the saved type is cartridgeTypeHD; every other
     * type, unknown included, gets the dimmed color. The view is looked up again on each call, so
     * onResume and the HD click handler can rerun this method.
     */
    private void updateHdTitleBackground() {
        brivotecHdTextView = findViewById(R.id.brivotecHdTextView);

        switch (settings.loadCartridgeType()) {

            case cartridgeTypeHD:
                brivotecHdTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;
            default:
                brivotecHdTextView.setBackgroundColor(getResources().getColor(R.color.light_dim));
                break;
        }
    }

    private void setupHelpButton() {
        helpButton = findViewById(R.id.helpButton);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoundEffects.getInstance().playDryFire();
                // Opens a dialog that offers an external help page about cartridge types.
                AlertDialogManager.getInstance().showVisitSite(SettingsSystemActivity.this, "https://www.vendor.example/app/cartridge-type");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    private void setupSettings() {
        settings = AppSettings.getInstanceOrThrow();
        settings.listener = new AppSettings.LoadedListener() {
            @Override
            public void onConfigLoaded() {
            }
        };
    }

    /**
     * Waits 250 ms on a Handler created on the UI thread, then finishes with a fade. This keeps
     * the refreshed HD image and titles on screen briefly after the tap.
     */
    private void finishWithFade() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        }, 250);
    }

    @Override
    public void onPause() {
        SoundEffects.getInstance().pauseSounds();
        super.onPause();
    }

    /**
     * Shows the image of the saved type. Each named non-HD type maps to its own drawable, and HD,
     * unknown or any other value falls to system_cart_generic_2. Calling this again replaces the
     * click listener instead of adding one, because a view keeps only one OnClickListener.
     */
    private void setupGenericButton() {
        genericButton = findViewById(R.id.genericButton);
        int imageResource;

        switch (settings.loadCartridgeType()) {

            case cartridgeTypeCFT:
                imageResource = R.drawable.system_cart_cft;
                break;
            case cartridgeTypeDFM:
                imageResource = R.drawable.system_cart_dfm;
                break;
            case cartridgeTypeMBB:
                imageResource = R.drawable.system_cart_mbb;
                break;
            case cartridgeTypeNLT:
                imageResource = R.drawable.system_cart_nlt;
                break;
            case cartridgeTypeLaserTrainer:
                imageResource = R.drawable.system_cart_lasertrainer;
                break;
            case cartridgeTypeGeneric:
                imageResource = R.drawable.system_cart_generic;
                break;
            default:
                imageResource = R.drawable.system_cart_generic_2;
                break;
        }
        genericButton.setImageResource(imageResource);

        genericButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();

                // Setup is marked passed as soon as the tap happens, before the cartridge screen
                // opens.
                SetupProgress.requireInstance().markCartridgeSetupPassed();

                // The button is disabled and faded to 10% so that a second tap cannot launch
                // another cartridge screen. onResume restores both.
                genericButton.setEnabled(false);
                genericButton.setAlpha(0.1f);

                Intent intent = new Intent(SettingsSystemActivity.this, SettingsCartridgeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
    }

    /**
     * Works as the counterpart of the HD title: HD and unknown dim this title, and any other type
     * lights it. With an unknown type both titles are dimmed; with HD only the HD title is lit.
     */
    private void updateGenericTitleBackground() {
        genericTextView = findViewById(R.id.genericTextView);

        switch (settings.loadCartridgeType()) {

            case cartridgeTypeHD:
            case cartridgeTypeUnknown:
                genericTextView.setBackgroundColor(getResources().getColor(R.color.light_dim));
                break;
            default:
                genericTextView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                break;

        }
    }

    /**
     * Picks the red image for the HD type and the gray image for every other type, then installs
     * the HD tap handler.
     */
    private void setupBrivotecHdButton() {
        brivotecHdButton = findViewById(R.id.brivotecHdButton);
        int imageResource;

        switch (settings.loadCartridgeType()) {

            case cartridgeTypeHD:
                imageResource = R.drawable.system_hd_red_3;
                break;
            default:
                imageResource = R.drawable.system_hd_gray_2;
                break;
        }
        brivotecHdButton.setImageResource(imageResource);

        brivotecHdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                // Only hardware that reports HD can select the HD type. Otherwise a dialog is
                // shown and the settings are left unchanged.
                if (settings.isHardwareHD()) {
                    settings.setCartridgeType(AppSettings.CartridgeType.cartridgeTypeHD);
                    settings.setSystemBrivoTec();
                    // The views are refreshed right away, so the new state is visible during the
                    // 250 ms before the fade. The setup calls reinstall equivalent click
                    // listeners.
                    updateHdTitleBackground();
                    updateGenericTitleBackground();
                    setupBrivotecHdButton();
                    setupGenericButton();

                    SetupProgress.requireInstance().markCartridgeSetupPassed();

                    finishWithFade();
                } else {
                    AlertDialogManager.getInstance().showGenericOnly(SettingsSystemActivity.this, settings, false);
                }
            }
        });
    }

    protected void applyLogoTint() {
        ImageView logoImageView = findViewById(R.id.logo_image_view);
        // Tints the logo with the color that settings derives for the detected hardware.
        logoImageView.setColorFilter(settings.getHardwareColor(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the cartridge screen: the generic button its own tap disabled works again, and
        // the images and titles show the type chosen there.
        setupGenericButton();
        setupBrivotecHdButton();
        updateHdTitleBackground();
        updateGenericTitleBackground();
        genericButton.setEnabled(true);
        genericButton.setAlpha(1.0f);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, so the fade set here replaces the default
        // exit animation.
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

}
