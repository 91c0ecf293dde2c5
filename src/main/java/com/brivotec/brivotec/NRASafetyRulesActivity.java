/*
 * Shows a safety-rules screen whose title and subtitle are built by joining string resources, with
 * one acknowledge button that leads on to the main menu. onCreate first sets up the shared
 * AppSettings, SoundEffects and SetupProgress instances, then loads the layout, locks landscape
 * full-screen mode and looks up the views. A tap plays the dry-fire sound, marks the check box
 * black and starts the main menu. Leaving by back or forward uses the same fade pair, and onPause
 * pauses sounds.
 */
package com.brivotec.brivotec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NRASafetyRulesActivity extends base.BaseActivity {

    private TextView titleText;
    private TextView subtitleText;
    private TextView acknowledgeText;
    private Button acknowledgeButton;
    private ImageView checkImage;

    /**
     * Starts the main menu with a plain intent and fade transition; this screen is not finished
     * here.
     */
    private void goToMainMenu() {

        Intent intent = new Intent(this, MainMenuActivity.class);
        startActivity(intent);
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    @Override
    public void onBackPressed() {

        // The fade override must follow super.onBackPressed so it applies to the closing
        // transition instead of the default one.
        super.onBackPressed();
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);
        setContentView(R.layout.activity_nra_safety_rules);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        titleText = (TextView)findViewById(R.id.titleTextView);
        subtitleText = (TextView)findViewById(R.id.subtitleTextView);
        acknowledgeButton = (Button)findViewById(R.id.acknowledgeButton);
        acknowledgeText = (TextView)findViewById(R.id.acknowledgeTextView);
        checkImage = (ImageView)findViewById(R.id.checkImageView);

        // Resources are joined with newlines, so the title shows as two lines and the subtitle as
        // three, one per string resource.
        final String title = getResources().getString(R.string.NRASafetyRulesActivity_title1) + "\n" +
                getResources().getString(R.string.NRASafetyRulesActivity_title2);
        final String subtitle = getResources().getString(R.string.NRASafetyRulesActivity_subtitle1) + "\n" +
                getResources().getString(R.string.NRASafetyRulesActivity_subtitle2) + "\n" +
                getResources().getString(R.string.NRASafetyRulesActivity_subtitle3);

        titleText.setText(title);
        subtitleText.setText(subtitle);

        // acknowledge button
        acknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SoundEffects.getInstance relies on SoundEffects.initialize having run in
                // onCreate.
                SoundEffects.getInstance().playDryFire();
                // The check box and label turn black just before navigation starts, so the checked
                // look shows only while the fade runs.
                checkImage.setImageDrawable(getResources().getDrawable(R.drawable.check_box_checked));
                checkImage.setBackgroundTintList(getResources().getColorStateList(R.color.colorBlack));
                acknowledgeText.setTextColor(Color.BLACK);
                goToMainMenu();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing here stops dry-fire playback from carrying on while the screen is hidden.
        SoundEffects.getInstance().pauseSounds();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
