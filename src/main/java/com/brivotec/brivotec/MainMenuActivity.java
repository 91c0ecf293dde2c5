/*
 * Builds the landscape, full-screen main menu: onCreate makes sure the settings, sound and setup
 * singletons exist, then each setup method binds its views and click handler. Every button plays
 * the dry-fire sound before acting. About, help and partners open a visit-site dialog, the
 * cartridge button opens system settings, and practice opens drill selection only when a system is
 * set. The logo tint follows the stored hardware color and is reapplied on each resume, so a
 * change made elsewhere shows on return.
 */
package com.brivotec.brivotec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import imaging.BackgroundFilter;

public class MainMenuActivity extends base.BaseActivity {

    private ImageButton aboutImageButton;
    private ImageView backgroundImageView;
    private ImageButton cartridgeTypeImageButton;
    private ImageButton helpImageButton;
    private ImageButton partnersImageButton;
    private ImageButton practiceImageButton;
    private ImageView logoImageView;

    private void setupAboutButton() {
        aboutImageButton = (ImageButton) findViewById(R.id.aboutImageButton);
        aboutImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                AlertDialogManager.getInstance().showVisitSite(MainMenuActivity.this, "https://www.vendor.example");
            }
        });
    }

    private void setupBackground() {
        backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);
        // Decodes the wall drawable and shows the result of BackgroundFilter, not the raw bitmap.
        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.brivotec_wall);
        Bitmap filteredBitmap = BackgroundFilter.apply(this, originalBitmap);
        backgroundImageView.setImageBitmap(filteredBitmap);
    }

    private void setupCartridgeButton() {
        cartridgeTypeImageButton = (ImageButton) findViewById(R.id.cartridgeTypeImageButton);
        cartridgeTypeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                Intent intent = new Intent(MainMenuActivity.this, SettingsSystemActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            }
        });
    }

    private void setupHelpButton() {
        helpImageButton = (ImageButton) findViewById(R.id.helpImageButton);
        helpImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                AlertDialogManager.getInstance().showVisitSite(MainMenuActivity.this, "https://www.vendor.example/support");
            }
        });
    }

    private void setupLogo() {
        logoImageView = (ImageView) findViewById(R.id.logoImageView);
        // getInstanceOrThrow depends on onCreate having created the settings singleton first.
        logoImageView.setColorFilter(AppSettings.getInstanceOrThrow().getHardwareColor(this));
    }

    private void setupPartnersButton() {
        partnersImageButton = (ImageButton) findViewById(R.id.partnersImageButton);
        // With no partners URL, the button gets no listener, and both it and its label are removed
        // from the layout with GONE.
        String partnersUrl = AppSettings.getInstanceOrThrow().getPartnersUrl();
        if (partnersUrl != null) {
            partnersImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoundEffects.getInstance().playDryFire();
                    AlertDialogManager.getInstance().showVisitSite(MainMenuActivity.this, partnersUrl);
                }
            });
        } else {
            partnersImageButton.setVisibility(View.GONE);
            View partnersTextView = findViewById(R.id.partnersTextView);
            partnersTextView.setVisibility(View.GONE);
        }
    }

    private void setupPracticeButton() {
        practiceImageButton = (ImageButton) findViewById(R.id.practiceImageButton);
        practiceImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                AppSettings settings = AppSettings.getInstanceOrThrow();
                // Drills need BrivoTec or another system to be set; otherwise the user is sent to
                // set one.
                boolean cartridgePresent = settings.isSystemBrivoTec() || settings.isSystemOther();
                if (cartridgePresent) {
                    Intent intent = new Intent(MainMenuActivity.this, DrillSelectActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                } else {
                    AlertDialogManager.getInstance().showSystemNotSet(MainMenuActivity.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The singletons are created before setContentView and the setup methods, which reach them
        // through getInstance and getInstanceOrThrow.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);
        setContentView(R.layout.activity_main_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // setupLogo must run after the singleton creation above.
        setupBackground();
        setupLogo();
        setupAboutButton();
        setupPartnersButton();
        setupHelpButton();
        setupCartridgeButton();
        setupPracticeButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses sounds from the shared player when the menu leaves the foreground.
        SoundEffects.getInstance().pauseSounds();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the hardware tint so that a hardware color changed while away is shown on
        // return.
        setupLogo();
    }
}
