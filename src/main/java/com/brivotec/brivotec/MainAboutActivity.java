/*
 * Runs the landscape, full-screen intro screen: five topic buttons each store a remote config key
 * in pendingVideoUrl and start an asynchronous fetch of the remote JSON. The loaded listener that
 * initController puts on the shared AppSettings singleton then turns that key into a URL and opens
 * the video player. A skip toggle flips the singleton's skip-to-last-practice flag, and it is
 * shown only once the user has recorded hits. The Next button reads that flag to pick the next
 * screen. Because the listener slot is shared, onResume installs it again each time the screen
 * returns.
 */
package com.brivotec.brivotec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import base.BaseActivity;
import imaging.BackgroundFilter;

public class MainAboutActivity extends BaseActivity {

    private SharedPreferences prefs;

    private ImageButton beginnerButton; // Button beginner
    private ImageButton fastButton; // Button fast
    private ImageButton sharpButton; // Button sharp
    private ImageButton cqbButton; // Button cqb
    private ImageButton elrButton; // Button elr
    private ImageButton skipButton; // Skip/Allow to practice at desired range
    private ImageButton nextButton; // Button next
    private AppSettings mainController;
    private TextView skipLine1View,skipLine2View;
    /**
     * Holds a remote config key, not a URL. It is written by the topic button clicks and read only
     * when the config loaded listener fires. Several clicks before one load completes leave the
     * last key clicked, so only that video plays. It stays null until a topic is clicked.
     */
    private String pendingVideoUrl;


    private void setupFastButton() {
        fastButton = (ImageButton) this.findViewById(R.id.fastImageButton);
        fastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingVideoUrl = "MainAboutFastVideoUrl";
                mainController.fetchRemoteJsonAsync(); // The loaded listener then plays the video
            }
        });
    }

    private void setupNextButton() {
        nextButton = (ImageButton) this.findViewById(R.id.nextButton);
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is disabled and dimmed at once so that a second tap cannot start a
                // second activity during the transition. onResume restores it.
                nextButton.setEnabled(false);
                nextButton.setAlpha(0.1f);

                Intent intentNext = new Intent(MainAboutActivity.this, NRASafetyRulesActivity.class);

                playClickSound();

                // If skipping is enabled, go straight to the range setup
                if (mainController.isSkipToLastPractice()) {
                    intentNext = new Intent(MainAboutActivity.this, RangeSpecActivity.class);
                }

                startActivity(intentNext);
                overridePendingTransition(R.animator.fade_in, R.animator.fade_out);

            }
        });
    }

    private void playClickSound()
    {
        SoundEffects.getInstance().playDryFire();
    }

    /**
     * videoUrl comes in as a config key. A null key, or a key that getRemoteString cannot resolve,
     * makes the method return quietly. The click sound has already played by then, so the user
     * hears feedback even when no video opens.
     */
    private void playVideo(String videoUrl)
    {
        playClickSound();
        // Play the video
        if (videoUrl ==null){
            return;
        }

        // The parameter is reused: from here on it holds the resolved URL rather than the key.
        videoUrl = mainController.getRemoteString(videoUrl);
        if (videoUrl ==null){
            return;
        }

        try {
            Intent intent = new Intent(MainAboutActivity.this, VideoPlayerActivity.class);
            intent.putExtra(VideoPlayerActivity2.VIDEO_PLAYER_PATH_KEY, videoUrl);
            startActivity(intent);
            overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
        } catch (Exception ex) {
            // A failure to start the player is reported with fixed codes and then swallowed, so
            // the user simply stays on this screen.
            new LHReport().reportRuntimeError(8, 1, null);
        }
    }

    /**
     * Initialize the controller object
     */
    private void initController() {

        // Main application controller
        mainController = AppSettings.getInstanceOrThrow();
        // Assigned on every call, including the calls from onResume, so prefs always refers to the
        // current singleton's preferences.
        prefs = mainController.getPreferences();
        // listener is a single public field on the shared singleton. Assigning it replaces
        // whatever listener another screen set. The anonymous class reads pendingVideoUrl when the
        // callback fires, not when it is installed.
        mainController.listener = new AppSettings.LoadedListener() {
            public void onConfigLoaded() {
                playVideo(pendingVideoUrl);
            }
        };
    };

    private void setupSharpButton() {
        sharpButton = (ImageButton) this.findViewById(R.id.sharpImageButton);
        sharpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingVideoUrl = "MainAboutSharpVideoUrl";
                mainController.fetchRemoteJsonAsync(); // The loaded listener then plays the video
            }
        });
    }

    private void setupSkipButton(){

        skipButton = (ImageButton) this.findViewById(R.id.skipButton);
        // Image alpha 255 shows the skip message and 0 hides it. The button itself stays clickable
        // either way, so the invisible button can still switch skipping on.
        skipButton.setImageAlpha(mainController.isSkipToLastPractice() ? 255 : 0);
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                playClickSound();

                if (mainController.isSkipToLastPractice()) {
                    mainController.setSkipToLastPractice(false);
                    skipButton.setImageAlpha(0);// Hide message
                } else {
                    mainController.setSkipToLastPractice(true);
                    skipButton.setImageAlpha(255);
                }
            }
        });

        skipLine1View = (TextView)this.findViewById(R.id.skipTextViewL1);
        skipLine2View = (TextView)this.findViewById(R.id.skipTextViewL2);

        // A user with 0 hits has no previous practice to skip to. For them the button and both
        // text lines are GONE, so they also take no layout space.
        boolean skipButtonShow = mainController.getHitsTotal() > 0;
        int visibility = skipButtonShow ? View.VISIBLE : View.GONE;

        skipButton.setVisibility(visibility);
        skipLine1View.setVisibility(visibility);
        skipLine2View.setVisibility(visibility);
    }

    /** Set the activity's background */
    private void setupBackground()
    {
        ImageView backgroundImage = (ImageView) this.findViewById(R.id.backgroundImageView);
        Bitmap srcBMP = BitmapFactory.decodeResource(getResources(), R.drawable.about_bg);
        // The filtered result replaces the decoded bitmap, and only the filtered version is shown.
        srcBMP = BackgroundFilter.apply(this, srcBMP);
        backgroundImage.setImageBitmap(srcBMP);
    }

    private void setupBeginnerButton() {
        beginnerButton = (ImageButton) this.findViewById(R.id.beginnerImageButton);
        beginnerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingVideoUrl = "MainAboutHandlingVideoUrl";
                mainController.fetchRemoteJsonAsync(); // The loaded listener then plays the video
            }
        });
    }

    private void setupCqbButton() {
        cqbButton = (ImageButton) this.findViewById(R.id.cqbImageButton);
        cqbButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingVideoUrl = "MainAboutCqbVideoUrl";
                mainController.fetchRemoteJsonAsync(); // The loaded listener then plays the video
            }
        });
    }

    private void setupElrButton() {
        elrButton = (ImageButton) this.findViewById(R.id.elrImageButton);
        elrButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingVideoUrl = "MainAboutElrVideoUrl";
                mainController.fetchRemoteJsonAsync(); // The loaded listener then plays the video
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {

        // Initialise the shared singletons before the activity is created
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);

        // The singletons are touched first so that they exist before the base class's creation
        // runs.
        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main_about);

        // This must run before the setup calls below, because setupSkipButton and every click
        // handler dereference mainController.
        initController();

        // Setup the background elements
        setupBackground();

        // Buttons
        setupBeginnerButton();
        setupFastButton();
        setupSharpButton();
        setupCqbButton();
        setupElrButton();
        setupSkipButton(); // Skip or jump to specific range
        setupNextButton();

        if (mainController != null) {
            // System info is reported once for each creation of the screen, using the controller
            // that initController just fetched.
            new LHReport().reportSystemInfo(mainController);
        }
    }


    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // This undoes the disable and dim that the Next click applies, so the button works again
        // when the user comes back to this screen.
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.0f);
        // Other screens replace the shared config listener, so this screen sets its own again
        // whenever it comes back.
        initController();
    }
}
