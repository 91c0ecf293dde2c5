/*
 * Makes the user accept three safety rules by tapping each rule button before returning a result
 * to the screen that launched it. Each button shows its own check image, sets its flag and then
 * calls checkAllRulesAccepted, which acts only once all three flags are true. That final tap marks
 * the cartridge as loaded in the shared AppSettings, sets RESULT_OK and closes with a fade. Flags
 * start false through resetChecks in onCreate, and tap order does not matter. Leaving by back sets
 * no result, so the caller gets Android's default RESULT_CANCELED.
 */
package com.brivotec.brivotec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

public class SafetyRulesActivity extends base.BaseActivity {
    /**
     * Shared settings instance, assigned in onCreate and used by checkAllRulesAccepted and the
     * logo tint.
     */
    AppSettings appState;
    private ImageView check1ImageView;
    private ImageView check2ImageView;
    private ImageView check3ImageView;
    private Button rule1Button;
    private Button rule2Button;
    private Button rule3Button;
    /**
     * Per-rule acceptance flags; only checkAllRulesAccepted reads them, and only the rule buttons
     * set them to true.
     */
    private boolean ruleOneChecked;
    private boolean ruleTwoChecked;
    private boolean ruleThreeChecked;
    private ImageView logoImageView;

    /**
     * Must run after the three check views are looked up, or setVisibility would hit null fields.
     */
    private void resetChecks() {

        check1ImageView.setVisibility(View.INVISIBLE);
        check2ImageView.setVisibility(View.INVISIBLE);
        check3ImageView.setVisibility(View.INVISIBLE);
        ruleOneChecked = false;
        ruleTwoChecked = false;
        ruleThreeChecked = false;
    }

    /**
     * Example: tapping rule 1 then rule 3 leaves ruleTwoChecked false, so nothing happens; a later
     * tap on rule 2 makes all three true and the screen closes.
     */
    private void checkAllRulesAccepted() {

        if (ruleOneChecked && ruleTwoChecked && ruleThreeChecked) {

            appState.setCartridgeLoaded(true);
            // The result intent carries no extras; the caller can read only the result code.
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
            // The fade override follows finish so the closing transition uses it.
            overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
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
        setContentView(R.layout.activity_safety_rules);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // getInstanceOrThrow comes after the context version above, which creates the instance
        // first.
        appState = AppSettings.getInstanceOrThrow();
        logoImageView = (ImageView) findViewById(R.id.logo_image_view);
        // Tints the logo with the colour AppSettings reports for the current hardware.
        logoImageView.setColorFilter(appState.getHardwareColor(this));


        // Safety rule graphics
        check1ImageView = (ImageView)findViewById(R.id.check1ImageView);
        check2ImageView = (ImageView)findViewById(R.id.check2ImageView);
        check3ImageView = (ImageView)findViewById(R.id.check3ImageView);
        // Hides all checks and clears the flags before any button can be tapped.
        resetChecks();

        // safety rules
        rule1Button = (Button)findViewById(R.id.rule1Button);
        rule1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A repeated tap on an accepted rule sets the same flag again and plays the sound;
                // it changes nothing else.
                SoundEffects.getInstance().playDryFire();
                check1ImageView.setVisibility(View.VISIBLE);
                ruleOneChecked = true;
                // Each handler checks only after setting its own flag, so whichever rule is tapped
                // last closes the screen.
                checkAllRulesAccepted();
            }
        });
        rule2Button = (Button)findViewById(R.id.rule2Button);
        rule2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                check2ImageView.setVisibility(View.VISIBLE);
                ruleTwoChecked = true;
                checkAllRulesAccepted();
            }
        });
        rule3Button = (Button)findViewById(R.id.rule3Button);
        rule3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                check3ImageView.setVisibility(View.VISIBLE);
                ruleThreeChecked = true;
                checkAllRulesAccepted();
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
    }
}
