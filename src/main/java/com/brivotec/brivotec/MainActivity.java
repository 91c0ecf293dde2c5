/*
 * Runs the landscape, full-screen start screen. onCreate binds the views and starts a worker
 * thread that loads settings and fetches a remote config. When that config arrives with a versions
 * list, the UI thread shows the update banner, the edition banner, the ads button, the ads video
 * and the what's-new dialog, in that order. Each onResume re-enables the next button and runs the
 * camera permission check; once permission is held, that check probes the camera for HD support
 * and tints the logo and help controls to match. The next button needs camera permission, then
 * either runs the in-app review flow or goes straight to About; both review outcomes end in
 * openAbout.
 */
package com.brivotec.brivotec;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;

public class MainActivity extends VideoPlayerActivity2 implements VideoPlayerActivity2.VideoListener {

    static {
        // Loads the native library when the class is initialised, before any instance exists; if
        // the library is missing, class loading fails with an UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    TextView copyrightTextView;

    /**
     * Assigned on the loader thread in loadDataInBackground; onCreate only creates the singleton
     * without storing it, and onVideoFinished reads the singleton directly rather than this field.
     */
    private SetupProgress setupProgress;

    /**
     * Reset in onCreate and set once the system permission dialog has been requested. Later calls
     * that still lack permission then show the denied dialog instead of asking again.
     */
    private boolean permissionRequested;

    /**
     * Counts taps on the HD help button; on exactly the tenth tap the subtitle is replaced with
     * the version name and code. The test is equality, so later taps leave that text as it is.
     */
    private int editionClickCount;

    private TextView logoTextView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView hdSupportTextView;
    private ImageButton hdSupportHelpButton;
    private Button versionButton;
    private TextView versionVideoTitleTextView;
    private TextView versionVideoSubtitleTextView;
    private Button adsButton;
    private ImageButton nextButton;

    /**
     * Shared by the edition banner and the ads video; each fades it, with the title and subtitle,
     * from 0 to 1 over 1000 ms.
     */
    LinearLayout versionGradientLayout;

    private ConstraintLayout backgroundLayout;
    ImageView mainLogoImageView;

    /**
     * Cleared in onDestroy; the next-button handler checks it for null before asking whether a
     * review is due.
     */
    private ReviewHelper reviewHelper;

    /**
     * Set on the UI thread in onCreate and assigned again, with the same getInstance call, on the
     * loader thread; the ads click handler still checks it for null.
     */
    private AppSettings settings;
    private SharedPreferences preferences;

    /**
     * Most tap handlers and the back key play this sound; the HD help button plays it only when
     * the hardware is not HD.
     */
    private void playClickSound() {
        SoundEffects.getInstance().playDryFire();
    }

    /**
     * Needs the ads video link to not yet be current and the ads frequency cutoff to have passed.
     * Title and subtitle are each shown only when non-empty. The video starts only when a link is
     * present, and then saveAdsVideoLink records it.
     */
    private void showAdsVideo() {
        boolean isAdsVideoLinkCurrent = settings.isAdsVideoLinkCurrent();
        boolean hasAdsFrequencyCutOffPassed = settings.hasAdsCutoffPassed();
        if (!isAdsVideoLinkCurrent && hasAdsFrequencyCutOffPassed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String adsVideoTitleText = settings.getAdsVideoTitle();
                    if (adsVideoTitleText != null && !adsVideoTitleText.isEmpty()) {
                        versionVideoTitleTextView.setAlpha(0.0f);
                        versionVideoTitleTextView.setText(adsVideoTitleText);
                        versionVideoTitleTextView.setVisibility(View.VISIBLE);
                    }
                    String adsVideoSubtitleText = settings.getAdsVideoSubtitle();
                    if (adsVideoSubtitleText != null && !adsVideoSubtitleText.isEmpty()) {
                        versionVideoSubtitleTextView.setAlpha(0.0f);
                        versionVideoSubtitleTextView.setText(adsVideoSubtitleText);
                        versionVideoSubtitleTextView.setVisibility(View.VISIBLE);
                    }
                    String adsVideoUrl = settings.getAdsVideoLink();
                    // The title and subtitle fade in with or without a video link.
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                        ObjectAnimator.ofFloat(versionGradientLayout, "alpha", 1f),
                        ObjectAnimator.ofFloat(versionVideoTitleTextView, "alpha", 1f),
                        ObjectAnimator.ofFloat(versionVideoSubtitleTextView, "alpha", 1f)
                    );
                    animatorSet.setDuration(1000);
                    animatorSet.start();
                    if (adsVideoUrl != null && !adsVideoUrl.isEmpty()) {
                        versionGradientLayout.setAlpha(0.0f);
                        versionGradientLayout.setVisibility(View.VISIBLE);
                        setAccentTint();
                        // Registers this activity as the player's VideoListener, whose callbacks
                        // are onVideoStarted and onVideoFinished.
                        setListener(MainActivity.this);
                        showVideo(adsVideoUrl, true, false); //Show video
                        // Saved only when a video was started; with a null or empty link nothing
                        // is saved, so the check at the top runs again on the next config load.
                        settings.saveAdsVideoLink();
                    }
                }
            });
        }
    }

    /**
     * Each tint helper sets both the icon color filter and the background tint of the next button
     * to one color. onCreate starts with black, showAdsVideo uses accent, and showEditionBanner
     * picks one of the three from the video URL.
     */
    private void setBlackTint() {
        nextButton.setColorFilter(getResources().getColor(R.color.colorBlack));
        nextButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorBlack));
    }

    private void setAccentTint() {
        nextButton.setColorFilter(getResources().getColor(R.color.colorAccent));
        nextButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorAccent));
    }

    private void setWhiteTint() {
        nextButton.setColorFilter(getResources().getColor(R.color.colorWhite));
        nextButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorWhite));
    }

    /**
     * Never reset within an instance, so checkHdSupport, which runs on every resume with
     * permission, shows the generic-only prompt at most once per activity instance.
     */
    boolean promptShown;

    //Set hardware to HD if supported, otherwise set to GENERIC (non-HD)
    private void checkHdSupport() {
        // Builds a texture view and camera manager just to ask initCamera whether HD works;
        // neither is stored in a field.
        CameraHdTextureView hdSupportSurfaceView = new CameraHdTextureView(getBaseContext());
        CameraHdManager cameraHdManager = new CameraHdManager(this, hdSupportSurfaceView);
        boolean deviceSupportsHd = cameraHdManager.initCamera();
        String hdSupportTextButtonValue_hd = this.getResources().getString(R.string.MainActivity_hdSupportTextButton_hdReady);
        String hdSupportTextButtonValue_generic = this.getResources().getString(R.string.MainActivity_hdSupportTextButton_genericReady);
        // Starts as accent for the HD case. The generic branch tints the help button and text with
        // accent, then switches to black for the logo, so the logo text below matches the logo
        // tint in both branches.
        int textColorId = R.color.colorAccent;
        if (deviceSupportsHd) {
            // Only an HD result marks the hardware check done, so on a generic device the check
            // stays undone and the prompt conditions below are evaluated on each call.
            settings.setHardwareHD();
            if (!settings.isHardwareCheckDone()) {
                settings.setHardwareCheckDone(true);
            }
            hdSupportHelpButton.setVisibility(View.VISIBLE);
            // Alpha 0 but VISIBLE, so the button still takes taps, and those taps drive the
            // tenth-tap version display.
            hdSupportHelpButton.setAlpha(0.0f);
            hdSupportTextView.setText(hdSupportTextButtonValue_hd);
            mainLogoImageView.setColorFilter(getResources().getColor(textColorId));
        } else {
            settings.setHardwareGeneric();
            hdSupportHelpButton.setVisibility(View.VISIBLE);
            hdSupportHelpButton.setAlpha(1.0f);
            hdSupportHelpButton.setColorFilter(getResources().getColor(textColorId));
            hdSupportHelpButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            hdSupportTextView.setTextColor(getResources().getColor(textColorId));
            hdSupportTextView.setText(hdSupportTextButtonValue_generic);
            textColorId = R.color.colorBlack;
            mainLogoImageView.setColorFilter(getResources().getColor(textColorId));
        }
        logoTextView.setTextColor(getResources().getColor(textColorId));
        // The generic-only dialog needs all of these: no HD, check not done, no prompt yet in this
        // instance, a non-generic cartridge and a hit total of 0. promptShown is set before the
        // hit test, so a nonzero total suppresses the prompt for the rest of the instance.
        if (!deviceSupportsHd) {
            if (!settings.isHardwareCheckDone()) {
                if (!promptShown) {
                    if (!settings.isGenericCartridge()) {
                        promptShown = true;
                        if (settings.getHitsTotal() == 0) {
                            AlertDialogManager.getInstance().showGenericOnly(this, settings, false);
                        }
                    }
                }
            }
        }
    }

    private boolean hasCameraPermission() {
        return android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    //Request only if not asked before; afterwards tell the user the permission is required
    private void requestCameraPermission() {
        // With permission already held, goes straight to the HD probe; this is the path taken on
        // each resume after the grant.
        if (hasCameraPermission()) {
            checkHdSupport();
            return;
        }
        if (!permissionRequested) {
            //Prompt user to grant permission; the user is able to decline
            permissionRequested = true;
            // Request code 100 is the one onRequestPermissionsResult matches; that callback, not
            // this method, runs checkHdSupport after a grant.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 100);
        } else {
            //No point in prompting user to grant permission; just tell the user it's required
            new LHReport().reportRuntimeError(7, 3, null);
            AlertDialogManager.getInstance().showPermissionDenied(this);
        }
    }

    //Load settings and resources in background
    private void loadDataInBackground() {
        // The worker thread only obtains the singletons and starts the async fetch; all view
        // changes from the config callback are posted back with runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // onCreate already holds the settings; the preferences and loader are assigned on
                // this worker thread.
                settings = AppSettings.getInstance(MainActivity.this);
                preferences = settings.getPreferences();
                setupProgress = SetupProgress.getInstance(MainActivity.this);
                // Initialize sounds at first opportunity to be ready for use
                SoundEffects.initialize(MainActivity.this);
                // Set up load completion listener
                settings.listener = new AppSettings.LoadedListener() {
                    @Override
                    public void onConfigLoaded() {
                        // A config without a versions list leaves the screen as it is.
                        if (settings.getVersionsList() != null) {
                            //UI work must be executed by activity runOnUiThread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Order matters: showUpdateBanner and showAdsSponsorText both
                                    // check isUpdateAvailable, so the ads button only appears when
                                    // no update banner is pending.
                                    copyrightTextView.setTextColor(getResources().getColor(R.color.colorGray));
                                    showUpdateBanner();
                                    // updateBanner also needs isHardwareCheckDone, which only an
                                    // HD result in checkHdSupport sets, so the edition banner
                                    // appears only if the HD probe has succeeded by the time the
                                    // config arrives.
                                    updateBanner();
                                    showAdsSponsorText();
                                    showAdsVideo();
                                    // The what's-new dialog depends only on a non-null what's-new
                                    // URL, not on any banner shown above.
                                    startVideoIfAvailable();
                                }
                            });
                        }
                    }
                };
                // Fetch the config file
                settings.fetchRemoteJsonAsync();
            }
        });
        thread.start();
    }

    /**
     * On success, the review request is saved before the flow is launched, so it counts as
     * requested even if launching then fails. On failure, a ReviewException is reported with its
     * error code, any other exception with its text.
     */
    private void handleReviewInfoResult(ReviewManager manager, Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            settings.saveReviewRequested();
            ReviewInfo reviewInfo = task.getResult();
            launchReviewFlow(manager, reviewInfo);
        } else {
            try {
                // For other exception types the cast throws ClassCastException, which the catch
                // reports as text; a null exception casts without error and nothing is reported.
                ReviewException e = (ReviewException) task.getException();
                if (e != null) {
                    int code = e.getErrorCode();
                    new LHReport().reportRuntimeError(7, 1, String.valueOf(code));
                }
            } catch (ClassCastException e) {
                new LHReport().reportRuntimeError(7, 2, String.valueOf(task.getException()));
            }
            // A failed request still continues to About, as a finished review flow does.
            openAbout();
        }
    }

    /**
     * The task result is not inspected; every completed flow moves on to About.
     */
    private void onReviewFlowFinished(Task<Void> task) {
        openAbout();
    }

    private void openAbout() {
        // Disable to prevent 2X taps resulting in 2 instances of the MainAboutActivity
        nextButton.setEnabled(false);
        // The disabled, dimmed state lasts until onResume restores it when the user comes back to
        // this screen.
        nextButton.setAlpha(0.1f);
        startActivity(new Intent(this, MainAboutActivity.class));
        overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
    }

    //Present Google in-app review to user
    private void requestReview() {
        // Two chained tasks: handleReviewInfoResult gets the request result and either launches
        // the flow or falls back to openAbout.
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> handleReviewInfoResult(reviewManager, task));
    }

    private void launchReviewFlow(ReviewManager reviewManager, ReviewInfo reviewInfo) {
        reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(task -> onReviewFlowFinished(task));
    }

    /**
     * Runs inside the config callback, which is already on the UI thread, yet posts again through
     * runOnUiThread. The version button, hidden in onCreate, is shown only for a non-empty title.
     */
    private void showUpdateBanner() {
        boolean isUpdateAvailable = settings.isUpdateAvailable();
        if (isUpdateAvailable) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String versionButtonText = settings.getVersionTitle();
                    if (versionButtonText != null && !versionButtonText.isEmpty()) {
                        versionButton.setText(versionButtonText);
                        versionButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Returns early when the version video link is already current. The next-button tint comes
     * from the URL text: "white" gives white, else "black" gives black, else accent. A URL
     * containing both words gets white, since it is tested first.
     */
    private void showEditionBanner() {
        boolean isVersionVideoLinkCurrent = settings.isVersionVideoLinkCurrent();
        if (isVersionVideoLinkCurrent) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String latestUrl = settings.getVersionVideoUrl();
                // A null or empty URL skips the whole banner and saves nothing, so the next config
                // load tries again.
                if (latestUrl != null && !latestUrl.isEmpty()) {
                    if (latestUrl.contains("white")) {
                        setWhiteTint();
                    } else {
                        if (latestUrl.contains("black")) {
                            setBlackTint();
                        } else {
                            setAccentTint();
                        }
                    }
                    versionGradientLayout.setAlpha(0.0f);
                    versionGradientLayout.setVisibility(View.VISIBLE);
                    versionVideoTitleTextView.setAlpha(0.0f);
                    versionVideoTitleTextView.setText(settings.getVersionVideoTitle());
                    versionVideoTitleTextView.setVisibility(View.VISIBLE);
                    versionVideoSubtitleTextView.setAlpha(0.0f);
                    versionVideoSubtitleTextView.setText(settings.getVersionVideoSubtitle());
                    versionVideoSubtitleTextView.setVisibility(View.VISIBLE);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                        ObjectAnimator.ofFloat(versionGradientLayout, "alpha", 1f),
                        ObjectAnimator.ofFloat(versionVideoTitleTextView, "alpha", 1f),
                        ObjectAnimator.ofFloat(versionVideoSubtitleTextView, "alpha", 1f)
                    );
                    animatorSet.setDuration(1000);
                    animatorSet.start();
                    setListener(MainActivity.this);
                    String videoUrl = settings.getVersionVideoUrl();
                    showVideo(videoUrl, true, false);
                    // Saved after showVideo is called, so isVersionVideoLinkCurrent can skip this
                    // banner on later loads.
                    settings.saveVersionVideoLink();
                }
            }
        });
    }

    private void startVideoIfAvailable() {
        // Only null is tested, so an empty string still opens the what's-new dialog; playVideo
        // applies the same null test.
        String whatIsNewUrl = settings.getWhatIsNewUrl();
        if (whatIsNewUrl != null) {
            AlertDialogManager.getInstance().showWhatIsNew(this);
        }
    }

    /**
     * The visible flag from the player is ignored; any finish marks the default setup passed.
     */
    @Override
    public void onVideoFinished(boolean visible) {
        // Relies on SetupProgress already being created, which onCreate does.
        SetupProgress.requireInstance().markDefaultSetupPassed();
    }

    // Show the ads button unless an update banner is pending
    public void showAdsSponsorText() {
        if (settings.isUpdateAvailable()) {
            return;
        }
        // Same gate as showAdsVideo: the ads link must not yet be current and the frequency cutoff
        // must have passed. The button and the video have separate "current" flags but share the
        // cutoff.
        boolean isAdsLinkCurrent = settings.isAdsLinkCurrent();
        boolean hasAdsFrequencyCutOffPassed = settings.hasAdsCutoffPassed();
        if (!isAdsLinkCurrent && hasAdsFrequencyCutOffPassed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String adsButtonText = settings.getAdsTitle();
                    if (adsButtonText != null && !adsButtonText.isEmpty()) {
                        // The link is saved only when the button is actually shown; an empty title
                        // hides the button and saves nothing.
                        adsButton.setText(settings.getAdsTitle());
                        adsButton.setVisibility(View.VISIBLE);
                        SoundEffects.getInstance().playNotice(1000L);
                        settings.saveAdsLink();
                    } else {
                        adsButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    // Fade the background out and dim the screen contents
    @Override
    public void onVideoStarted() {
        // The background goes fully transparent while text, logo and help controls drop to 10%
        // alpha; onResume sets the background alpha back to 1.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(backgroundLayout, "alpha", 0f),
            ObjectAnimator.ofFloat(titleTextView, "alpha", 0.1f),
            ObjectAnimator.ofFloat(subtitleTextView, "alpha", 0.1f),
            ObjectAnimator.ofFloat(hdSupportHelpButton, "alpha", 0.1f),
            ObjectAnimator.ofFloat(hdSupportTextView, "alpha", 0.1f),
            ObjectAnimator.ofFloat(mainLogoImageView, "alpha", 0.1f),
            ObjectAnimator.ofFloat(logoTextView, "alpha", 0.1f),
            ObjectAnimator.ofFloat(copyrightTextView, "alpha", 0.1f)
        );
        animatorSet.setDuration(1000);
        animatorSet.start();
    }

    // if an update is available and the hardware check is done, display the edition banner
    public void updateBanner() {
        boolean isUpdateAvailable = settings.isUpdateAvailable();
        boolean isHardwareVersionChecked = settings.isHardwareCheckDone();
        if (isHardwareVersionChecked && isUpdateAvailable) {
            // The click sound plays whenever these conditions hold, even if showEditionBanner then
            // returns because its link is already current.
            playClickSound();
            showEditionBanner();
        }
    }

    // This is the back button
    @Override
    public void onBackPressed() {
        playClickSound();
        // With a cartridge loaded, back opens showRemoveCartridgeDialog instead of the default
        // back handling.
        if (settings.isCartridgeLoaded()) {
            showRemoveCartridgeDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window feature and fullscreen flags are set before super.onCreate and setContentView,
        // because requestWindowFeature must come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        permissionRequested = false;
        editionClickCount = 0;
        super.onCreate(savedInstanceState);
        //Immediately initialize settings singleton
        settings = AppSettings.getInstance(MainActivity.this);
        SoundEffects.initialize(MainActivity.this);
        SetupProgress.getInstance(MainActivity.this);
        reviewHelper = new ReviewHelper();
        setContentView(R.layout.activity_main);
        // Started before the views are bound below; its view work happens only inside the
        // config-loaded callback, after the remote fetch.
        loadDataInBackground();
        copyrightTextView = (TextView) findViewById(R.id.copyrightTextView);
        backgroundLayout = (ConstraintLayout) findViewById(R.id.layout_background_main);
        mainLogoImageView = (ImageView) findViewById(R.id.main_logo_image_view);
        logoTextView = (TextView) findViewById(R.id.logoTextView);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        subtitleTextView = (TextView) findViewById(R.id.subtitleTextView);
        hdSupportTextView = (TextView) findViewById(R.id.hdSupportTextView);
        hdSupportHelpButton = (ImageButton) findViewById(R.id.hdSupportHelpButton);
        versionButton = (Button) findViewById(R.id.versionButton);
        versionVideoTitleTextView = (TextView) findViewById(R.id.versionVideoTitleTextView);
        versionVideoSubtitleTextView = (TextView) findViewById(R.id.versionVideoSubtitleTextView);
        adsButton = (Button) findViewById(R.id.adsButton);
        nextButton = (ImageButton) findViewById(R.id.nextButton);
        versionGradientLayout = (LinearLayout) findViewById(R.id.layout_version_gradient);
        // Version and ads widgets start empty or hidden; the config callback reveals them when the
        // remote data allows.
        versionVideoTitleTextView.setText("");
        versionVideoSubtitleTextView.setText("");
        adsButton.setVisibility(View.INVISIBLE);
        versionButton.setVisibility(View.INVISIBLE);
        versionVideoTitleTextView.setVisibility(View.INVISIBLE);
        versionVideoSubtitleTextView.setVisibility(View.INVISIBLE);
        // getInstanceOrThrow succeeds here only because settings was created above.
        String subtitleText = getString(R.string.MainActivity_subtitleTextView_edition) + " " + AppSettings.getInstanceOrThrow().getVersionString();
        subtitleTextView.setText(subtitleText);
        hdSupportHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settings.isHardwareHD()) {
                    playClickSound();
                    AlertDialogManager.getInstance().showGenericOnly(MainActivity.this, settings, false);
                }
                editionClickCount += 1;
                if (editionClickCount == 10) {
                    String editionText = "Edition:" + AppSettings.getAppVersionName() + "." + AppSettings.getAppVersionCode();
                    subtitleTextView.setText(editionText);
                }
            }
        });
        versionButton.setOnClickListener(new View.OnClickListener() {
            //Opens the current version link
            @Override
            public void onClick(View v) {
                playClickSound();
                Intent intent;
                Uri uri;
                try {
                    // A null or malformed link, or no app to handle the intent, throws inside the
                    // try and is reported instead of crashing.
                    uri = Uri.parse(settings.getVersionLink());
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                } catch (Exception e) {
                    new LHReport().reportRuntimeError(7, 5, null);
                }
            }
        });
        adsButton.setOnClickListener(new View.OnClickListener() {
            //Opens the current ads link
            @Override
            public void onClick(View v) {
                playClickSound();
                // Both null checks return quietly, after the sound has already played.
                if (settings == null) {
                    return;
                } else {
                    String link = settings.getAdsLink();
                    if (link == null) return;
                }
                try {
                    //Hide the link once it has been opened
                    adsButton.setVisibility(View.GONE);
                    Uri uri = Uri.parse(settings.getAdsLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
                } catch (Exception e) {
                    new LHReport().reportRuntimeError(7, 6, null);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            //Prompt for review when due, otherwise proceed to about activity
            @Override
            public void onClick(View v) {
                playClickSound();
                // Metrics are reported on every tap, before the permission check.
                new LHReport().reportRuntimeMetrics(MainActivity.this, settings);
                boolean hasCameraPermission = hasCameraPermission();
                // Without camera permission the tap ends at the denied dialog, and no level start
                // is reported.
                if (!hasCameraPermission) {
                    AlertDialogManager.getInstance().showPermissionDenied(MainActivity.this);
                    return;
                }
                new LHReport().reportLevelStart(settings);
                // A null reviewHelper, as after onDestroy, means no review and a direct move to
                // About.
                final boolean isReviewDue = reviewHelper != null && reviewHelper.isReviewDue(MainActivity.this, settings);
                if (isReviewDue) {
                    requestReview();
                } else {
                    openAbout();
                }
            }
        });
        setBlackTint();
        realtimeUrl = "https://www.vendor.example/realtime/android";
    }


    @Override
    public void onDestroy() {
        // With reviewHelper cleared, the next-button handler skips the review check.
        reviewHelper = null;
        finish();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //MY_PERMISSIONS_REQUEST_CAMERA 100
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 100 from requestCameraPermission is handled. A denial does nothing
        // here; the next resume shows the denied dialog, because permissionRequested is already
        // true.
        switch (requestCode) {
            case 100:
            {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkHdSupport();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes openAbout's disable and dim, and restores the background faded by onVideoStarted,
        // each time the screen returns.
        nextButton.setEnabled(true);
        nextButton.setAlpha(1.00f);
        backgroundLayout.setAlpha(1.00f);
        // Runs on every resume, so with permission held the HD probe repeats each time the screen
        // comes back.
        requestCameraPermission();
    }

    // Trigger the indicated video to be displayed.
    protected void playVideo() {
        playClickSound();
        String whatIsNewUrl = settings.getWhatIsNewUrl();
        if (whatIsNewUrl == null) {
            return;
        }
        try {
            // Starts VideoPlayerActivity with the URL under the key defined in
            // VideoPlayerActivity2; a start failure is reported and the what's-new version stays
            // unsaved.
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra(VideoPlayerActivity2.VIDEO_PLAYER_PATH_KEY, whatIsNewUrl);
            startActivity(intent);
            overridePendingTransition(R.animator.fade_in, R.animator.fade_out);
            settings.saveWhatIsNewVersion(); // prevents rerun only upon successful start
        } catch (Exception e) {
            new LHReport().reportRuntimeError(7, 4, null);
        }
    }
}
