/*
 * Lets the user pick a red, green or blue laser colour and then moves on to RangeSpecActivity.
 * Each button's listener does the same steps: play the dry-fire sound, colour its own label, gray
 * the other two labels, save the colour through saveLaserColor, start RangeSpecActivity and finish
 * with a fade. The screen is finished on every pick, so back from the next screen does not return
 * here. The shared singletons are set up in onCreate before any listener can use SoundEffects.
 */
package com.brivotec.brivotec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

public class SettingsLaserActivity extends base.BaseActivity {

    private ImageButton redLaserButton;
    private ImageButton greenLaserButton;
    private ImageButton blueLaserButton;
    private TextView redLaserText;
    private TextView greenLaserText;
    private TextView blueLaserText;

    /**
     * Label background colours, parsed with Color.parseColor on every click; grayHex marks the
     * colours that were not picked.
     */
    private String redHex = "#C00000";
    private String greenHex = "#00C000";
    private String blueHex = "#0000C0";
    private String grayHex = "#808080";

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
        setContentView(R.layout.activity_settings_laser);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        redLaserButton = (ImageButton)findViewById(R.id.redLaserImageButton);
        greenLaserButton = (ImageButton)findViewById(R.id.greenLaserImageButton);
        blueLaserButton = (ImageButton)findViewById(R.id.blueLaserImageButton);
        redLaserText = (TextView)findViewById(R.id.redLaserTextView);
        greenLaserText = (TextView)findViewById(R.id.greenLaserTextView);
        blueLaserText = (TextView)findViewById(R.id.blueLaserTextView);

        redLaserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoundEffects.getInstance().playDryFire();

                if (v.getId() == R.id.redLaserImageButton) {

                    // The label colours are set just before the screen finishes, so they show only
                    // during the fade.
                    redLaserText.setBackgroundColor(Color.parseColor(redHex));
                    greenLaserText.setBackgroundColor(Color.parseColor(grayHex));
                    blueLaserText.setBackgroundColor(Color.parseColor(grayHex));

                    // The chosen color is saved before the camera screen of the saved practice opens.
                    saveLaserColor(BaseSettings.LaserColor.LaserColorRed);
                    // The next screen is started before finish, so it replaces this one rather
                    // than exposing the screen below.
                    Intent intent = new Intent(SettingsLaserActivity.this, RangeSpecActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                }
            }
        });

        greenLaserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoundEffects.getInstance().playDryFire();

                if (v.getId() == R.id.greenLaserImageButton) {

                    // Same steps as the red handler, with the green label highlighted and green
                    // saved.
                    redLaserText.setBackgroundColor(Color.parseColor(grayHex));
                    greenLaserText.setBackgroundColor(Color.parseColor(greenHex));
                    blueLaserText.setBackgroundColor(Color.parseColor(grayHex));

                    saveLaserColor(BaseSettings.LaserColor.LaserColorGreen);
                    Intent intent = new Intent(SettingsLaserActivity.this, RangeSpecActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                }
            }
        });

        blueLaserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoundEffects.getInstance().playDryFire();

                if (v.getId() == R.id.blueLaserImageButton) {

                    // Same steps as the red handler, with the blue label highlighted and blue
                    // saved.
                    redLaserText.setBackgroundColor(Color.parseColor(grayHex));
                    greenLaserText.setBackgroundColor(Color.parseColor(grayHex));
                    blueLaserText.setBackgroundColor(Color.parseColor(blueHex));

                    saveLaserColor(BaseSettings.LaserColor.LaserColorBlue);
                    Intent intent = new Intent(SettingsLaserActivity.this, RangeSpecActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                }
            }
        });

    }

    // The laser colour setting is one for every practice; the camera screen hands it to the
    // detection.
    private void saveLaserColor(BaseSettings.LaserColor color) {
        // A new FreeTargetSettings is built on each call, given the colour and saved before the
        // next screen starts; only the laser colour is changed on it here.
        BaseSettings practice = new FreeTargetSettings(this);
        practice.setLaserColor(color);
        practice.saveSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy calls finish after the superclass teardown.
        finish();
    }

    @Override
    public void onPause() {

        // Sounds are paused before super.onPause, as in the other settings screen.
        SoundEffects.getInstance().pauseSounds();

        super.onPause();
    }

}
