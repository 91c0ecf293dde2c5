/*
 * Shows two target choices whose labels, images and meaning depend on the saved practice mode.
 * onCreate fetches the shared settings, tints the logo, hides the help button and fills the texts
 * and images from settings.getPracticeMode(). Each button maps the current practice mode to a
 * target type, saves it with setTargetType and opens the target settings dialog with that type and
 * mode. The mode is read again on every tap, so the saved type always matches the mode the
 * settings hold at that moment.
 */
package com.brivotec.brivotec;

import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import base.BaseActivity;
import imaging.BackgroundFilter;

public class SettingsTargetActivity extends BaseActivity {
    private ImageButton helpButton;
    private ImageButton target1Button;
    private ImageButton target2Button;
    private ImageView logoImageView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView target1TextView;
    private TextView target2TextView;
    private AppSettings.PracticeMode practiceMode;
    private AppSettings settings;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings, sounds and setup progress are obtained with this context first. The code below
        // reaches them only through getInstanceOrThrow, getInstance() and requireInstance().
        AppSettings.getInstance(this);

        SoundEffects.initialize(this);

        SetupProgress.getInstance(this);

        setContentView(R.layout.activity_settings_target);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageView backgroundImageView;
        backgroundImageView = findViewById(R.id.backgroundImageView);
        android.graphics.Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.background2);
        background = BackgroundFilter.apply(this, background);
        backgroundImageView.setImageBitmap(background);

        // Fetched before any view setup, because the logo tint, both click handlers and the mode
        // switch below all read it.
        settings = AppSettings.getInstanceOrThrow();

        logoImageView = findViewById(R.id.logo_image_view);
        logoImageView.setColorFilter(settings.getHardwareColor(this));

        titleTextView = findViewById(R.id.titleTextView);
        subtitleTextView = findViewById(R.id.subtitleTextView);

        target1TextView = findViewById(R.id.target1TextView);
        target2TextView = findViewById(R.id.target2TextView);

        target1Button = findViewById(R.id.target1Button);
        target2Button = findViewById(R.id.target2Button);
        helpButton = findViewById(R.id.helpButton);
        // Hidden, so this screen offers no help action.
        helpButton.setVisibility(View.GONE);

        target1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                // Starts as targetUnknown, so a mode without a mapped target still saves and
                // passes a defined value.
                AppSettings.TargetType targetType = AppSettings.TargetType.targetUnknown;

                practiceMode = settings.getPracticeMode();
                // freeTarget and blackSteel map to targetB3, and topScore and quickHit map to
                // target25M. For example, a tap in quickHit saves target25M. Any other mode keeps
                // targetUnknown.
                switch (practiceMode) {
                    case freeTarget:
                    case blackSteel:
                        targetType = AppSettings.TargetType.targetB3;
                        break;
                    case topScore:
                    case quickHit:
                        targetType = AppSettings.TargetType.target25M;
                        break;
                    default:
                        break;
                }

                // Saved before the dialog opens, so the dialog and later screens read the new
                // target type.
                settings.setTargetType(targetType);

                AlertDialogManager.getInstance().showTargetSettings(SettingsTargetActivity.this, targetType, practiceMode);
            }
        });

        target2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundEffects.getInstance().playDryFire();
                AppSettings.TargetType targetType = AppSettings.TargetType.targetUnknown;

                practiceMode = settings.getPracticeMode();
                // Only topScore and quickHit give this button a target, targetB27. In freeTarget
                // or blackSteel a tap here saves targetUnknown and passes it to the dialog.
                switch (practiceMode) {
                    case topScore:
                    case quickHit:
                        targetType = AppSettings.TargetType.targetB27;
                    default:
                        break;
                }

                settings.setTargetType(targetType);

                AlertDialogManager.getInstance().showTargetSettings(SettingsTargetActivity.this, targetType, practiceMode);
            }
        });


        // Labels and images follow the mode read at creation time. quickHit uses the topScore
        // target labels and images with its own subtitle. Any other mode leaves the layout's own
        // texts and images in place.
        practiceMode = settings.getPracticeMode();
        switch (practiceMode) {
            case freeTarget:
                subtitleTextView.setText(R.string.SettingsTargetActivity_subtitleTextView_freeTarget);
                target1TextView.setText(R.string.SettingsTargetActivity_target1TextView_freeTarget);
                target2TextView.setText(R.string.SettingsTargetActivity_target2TextView_freeTarget);

                target1Button.setImageResource(R.drawable.settings_target_2_original);
                target2Button.setImageResource(R.drawable.settings_target_2_available);
                break;

            case blackSteel:
                subtitleTextView.setText(R.string.SettingsTargetActivity_subtitleTextView_blackSteel);
                target1TextView.setText(R.string.SettingsTargetActivity_target1TextView_blackSteel);
                target2TextView.setText(R.string.SettingsTargetActivity_target2TextView_blackSteel);

                target1Button.setImageResource(R.drawable.settings_target_1_original);
                target2Button.setImageResource(R.drawable.settings_target_1_new);
                break;

            case topScore:
                subtitleTextView.setText(R.string.SettingsTargetActivity_subtitleTextView_topScore);
                target1TextView.setText(R.string.SettingsTargetActivity_target1TextView_topScore);
                target2TextView.setText(R.string.SettingsTargetActivity_target2TextView_topScore);

                target1Button.setImageResource(R.drawable.settings_target_3_original);
                target2Button.setImageResource(R.drawable.settings_target_3_available);
                break;

            case quickHit:
                subtitleTextView.setText(R.string.SettingsTargetActivity_subtitleTextView_quickHit);
                target1TextView.setText(R.string.SettingsTargetActivity_target1TextView_topScore);
                target2TextView.setText(R.string.SettingsTargetActivity_target2TextView_topScore);

                target1Button.setImageResource(R.drawable.settings_target_3_original);
                target2Button.setImageResource(R.drawable.settings_target_3_available);
                break;

            default:
                break;
        }
    }

    @Override
    public void onPause() {
        // Sounds are paused whenever this screen leaves the foreground.
        SoundEffects.getInstance().pauseSounds();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
