/*
 * Runs a camera-based shooting session screen as a state machine that moves through setup and
 * calibration screens, a timed countdown, the firing window, reloads and ceasefire, and keeps the
 * toolbar, warning banner, buttons and sounds in step with the current ReadyState.
 * transitionToState is the main path for state changes: it cancels the running CountDownTimer,
 * records the new state, informs the overlay controller and the native layer, runs a per-state
 * handler and then refreshes the UI. When a state's time runs out, startStateTimer's onFinish
 * picks the next state. Hits arrive through onHitDetected, wait on a Timer thread, are checked by
 * processHitPoint and drawn on the UI thread, where they may instead start a reload. Shared state
 * lives in the static HitLayerActivity.hitState and the static overlayController, and many methods
 * are reached from Timer or camera threads, so view work is posted with runOnUiThread.
 */
package com.brivotec.brivotec;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivotec.brivotec.CameraHdManager.BrightnessLevel;
import com.brivotec.brivotec.SessionState.CeasefireState;
import com.brivotec.brivotec.SessionState.ReadyState;
import com.brivotec.brivotec.SessionState.ReloadSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import android.support.v4.content.ContextCompat;
import imaging.HitMarkView;
import org.opencv.imgcodecs.Imgcodecs;

import org.opencv.android.Utils;

/**
 * Registered with the parent through setListener(this) in onCreate. Most of its behaviour runs
 * through transitionToState and the per-state handle* methods. State-dependent controls are then
 * re-derived by refreshUi.
 */
public class CameraBaseActivity extends MirroringMonitorActivity implements ScreenshotSessionActivity.ScreenshotListener {

    /**
     * Request code sent by saveScreenshot when write access is missing. onRequestPermissionsResult
     * matches the same code so that a granted answer retries the save.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 1;

    /**
     * Static, so every instance of this screen shares it and it outlives any single one; it is
     * replaced through setCameraCallbacks. showStatusMessage, drawHitGraph, clearGraphData,
     * notifyCeasefire and setCameraSize call it without a null check, so it has to be set before
     * the state machine starts.
     */
    static CameraOverlayController overlayController;
    /**
     * Filled in the static block; both storage permissions are requested together when
     * saveScreenshot finds write access missing.
     */
    private static String[] storagePermissions;

    protected RelativeLayout toolbarControlsLayout;
    private ImageButton helpButton;
    private ProgressBar progressBar;
    private TextView countdownView;
    private Button reloadButton;
    private ImageView reloadMarkView;
    private TextView distanceView;
    private TextView precisionView;
    protected TextView elapsedTimeView;
    /**
     * Ten-second timer started from onPause that closes the activity when it finishes.
     * stopExitCountdown cancels it on resume, on destroy and when a ghost alert pauses the
     * session.
     */
    private CountDownTimer exitTimer;
    /**
     * The per-state CountDownTimer built by startStateTimer. Every start and every transition
     * cancels the previous one first, so at most one is meant to be counting at a time.
     */
    private CountDownTimer stateTimer;
    /**
     * Rewritten each time startStateTimer runs and at the start of firing. updateElapsedTime
     * subtracts it to get the firing time, and shouldUpdateStatus compares against it to tell
     * whether a full interval has passed since the timer last restarted.
     */
    private long firingStartTime;
    private ImageButton screenLockButton;
    /**
     * Background Timer that repeats the lock-blink work every 500 ms. hideScreenLockButton cancels
     * it, and a new one is built on each blink start.
     */
    private Timer blinkTimer;
    /**
     * Runs runPeriodicUpdate every 3 s between onResume and onPause. stopPeriodicTask cancels it
     * and sets the field back to null.
     */
    private Timer periodicTimer;
    /**
     * Written on the UI thread by lockScreen and unlockScreen. It is handed to the parent's
     * setScreenLocked after every transition and again on resume.
     */
    private boolean screenLocked;
    /**
     * Set only by a back press that finishes the screen. onPause reads it to choose between
     * starting and stopping the exit countdown.
     */
    private boolean exiting;
    /**
     * Null while the value is zero; otherwise updateElapsedTime writes the minutes without
     * decimals here and the seconds with one decimal in elapsedSeconds.
     */
    protected String elapsedMinutes;
    protected String elapsedSeconds;
    /**
     * True when at least one repeat is configured. It is set at the end of initializeStateMachine,
     * and drawHitGraph reads it to decide whether the graph is drawn at all.
     */
    protected boolean graphEnabled;
    protected RelativeLayout graphLayout;
    protected TextView bestTimeView;
    /**
     * Created on first use by getShotTracker and read only through that getter, so callers never
     * see it null.
     */
    private ShotCounter shotTracker;
    private ScaleGestureDetector scaleDetector;
    /**
     * Set in setupPerformanceButton and cleared by clearPerformanceFlag or clearOverlayFlag. While
     * it is true, the periodic update plays the performance warning sound.
     */
    private boolean performanceActive;
    /**
     * Last level reported through setPerformanceLevel. runPeriodicUpdate fades the performance
     * button in only for Performance_Low and disables it otherwise.
     */
    private AppSettings.PerformanceLevel performanceLevel;

    // DIALOGS
    private AlertDialog infoDialog;
    /**
     * Kept so that showHoldButtonDialog can dismiss an open one first, isHoldActive can tell
     * whether it is showing, and transitions can close it.
     */
    private AlertDialog holdDialog;

    // ANIMATIONS
    AnimatorSet performanceAnimator;
    /**
     * Fade-in then fade-out of the brightness button, built in setupBrightnessButton.
     * showBrightnessIndicator replays it after choosing the icon.
     */
    AnimatorSet brightnessAnimator;

    protected SharedPreferences preferences;
    /**
     * Time of the last performance report or of button setup. checkPerformanceAlert closes the
     * screen once this is more than 5000 ms old.
     */
    private long lastActivityTime;

    /**
     * Camera frame size in pixels, set by setCameraSize. Layout-to-frame scale is computed as the
     * camera layout width divided by cameraWidth, so it has to be set before hits or reload marks
     * are drawn.
     */
    protected int cameraWidth;
    protected int cameraHeight;

    protected RelativeLayout cameraLayout;
    private ImageView logoView;
    private RelativeLayout setupPracticeLayout;
    protected RelativeLayout targetHighlightLayout;
    protected RelativeLayout reloadLayout;

    private RelativeLayout warningLayout;
    private TextView warningTitleView;
    private TextView warningSubtitleView;

    // SMART TOOLBAR
    protected RelativeLayout toolbarLayout;
    protected TextView toolbarTitleView;
    protected TextView toolbarSubtitleView;

    protected ImageButton performanceButton;
    protected ImageButton brightnessButton;
    protected ImageButton nextButton;
    protected ImageButton zoomInButton;
    protected ImageButton zoomOutButton;

    // TIMEOUTS AND INTERVALS (ms)
    private final long shortDelayMs = 250;
    private final long mediumDelayMs = 165;
    private final long blinkPeriodMs = 500;
    private final long standbyDelayMs = 180;
    private final long minShotsCount = 15;
    private final long fadeInMs = 180;
    private final long fadeOutMs = 180;
    private final long warningDurationMs = 180;
    private final long reloadDurationMs = 180;
    private final long beepCount = 3;
    private final long tickCount = 5;
    private final long countdownSeconds = 600;

    /**
     * Read from the settings in onCreate and written back to the settings when the get-ready
     * screen opens.
     */
    protected AppSettings.TargetType targetType = AppSettings.TargetType.targetUnknown;
    /**
     * Toolbar text supplied through setPendingStatus or updatePendingStatus. updateToolbarStatus
     * shows it only for an unmatched score target in FineTune, CommenceFiring or Ceasefire, and
     * only when both the title and the subtitle are non-null.
     */
    private String pendingTitle = null;
    private String pendingSubtitle = null;
    protected float zoomLevel = 1.0F;
    private String lastTitle = null;
    private String lastSubtitle = null;
    private String lastWarningTitle = null;
    private String lastWarningSubtitle = null;

    // toolbar colours, read from the resources in onCreate
    protected int defaultToolbarColor;
    protected int toolbarTextColor;
    protected int ceasefireColor;
    protected int firingColor;
    protected int getReadyColor;

    static {
        // Loads the native library behind the j* methods when the class is first initialised,
        // before any instance can call them.
        System.loadLibrary("native-lib");
        storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    /**
     * Stops the session for the ghost-hit alert. It sends the reports, clears the shot counters
     * and timeouts, stops the exit and state timers, ends the string and moves to Paused, then
     * shows the dialog and, unless hints are skipped, speaks its message. The work is posted to
     * the UI thread because hit and light callbacks reach it from other threads.
     */
    private void showGhostHitsAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LHReport report = new LHReport();
                report.reportGhostA(settings, CameraBaseActivity.this);
                new LHReport().reportSystemInfo(settings);
                playTapSound();
                getShotTracker().resetAll();
                getShotTracker().resetTimeouts();
                stopExitCountdown();
                cancelStateTimer();
                // A value of -1 means no reload is left, so the checks in onFinish and
                // displayWarning that look for more than zero do not start a new reload.
                HitLayerActivity.hitState.setReloadsLeft(-1);
                transitionToState(ReadyState.ReadyStatePaused);
                AlertDialogManager.getInstance().showGhostHits(CameraBaseActivity.this);
                String message = getResources().getString(R.string.AlertDialogs_alertDialogGhostHits_message);
                if (!baseSettings.isSkipHintsEnabled()) {
                    setNextText(message);
                }
            }
        });
    }

    /**
     * Its only call site passes force as true, so the dialog appears whether or not light is
     * present. The match title, subtitle and white icon are used when reloadAllowed is true; the
     * no-match text and yellow icon are used otherwise.
     */
    private void showHoldButtonDialog(boolean force) {
        playTapSound();

        // show one dialogue at a time
        Dialog dialog = this.holdDialog;
        if (dialog != null && dialog.isShowing()) {
            this.holdDialog.dismiss();
        }

        // Without force, the dialog would appear only while reloadAllowed is false.
        if (!HitLayerActivity.hitState.reloadAllowed || force) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            String title;
            String subtitle;
            int drawableId;

            if (HitLayerActivity.hitState.reloadAllowed) {
                title = getResources().getString(R.string.AlertDialogs_HoldButton_matchTitle);
                // The subtitle is a string-array resource joined one entry per line.
                subtitle = TextUtils.join("\n",
                        getResources().getStringArray(R.array.AlertDialogs_HoldButton_matchSubtitle));
                drawableId = R.drawable.ic_hold_white;
            } else {
                title = getResources().getString(R.string.AlertDialogs_HoldButton_notMatchTitle);
                subtitle = TextUtils.join("\n",
                        getResources().getStringArray(R.array.AlertDialogs_HoldButton_noMatchSubtitle));
                drawableId = R.drawable.ic_hold_yellow;
            }

            dialogBuilder.setIcon(drawableId);
            dialogBuilder.setTitle(title);
            dialogBuilder.setMessage(subtitle);
            // Back and outside taps do not close it; only the positive button closes it, and that
            // button also plays the tap and stops speech.
            dialogBuilder.setCancelable(false);

            String standby = getResources().getString(R.string.AlertDialogs_HoldButton_positiveButton);
            dialogBuilder.setPositiveButton(
                    standby,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            playTapSound();
                            cancelSpeech();
                        }
                    }
            );
            // show() both displays the dialog and returns it, so the field holds the instance that
            // is on screen.
            holdDialog = dialogBuilder.show();
        }
    } // END showHoldButtonDialog()

    /**
     * Decides the image-match alert from the shot tracker counters. During firing it is raised at
     * 5 or more timeouts, at 5 or more shots, or when more than 5 events were counted and hits
     * exceed them. During ceasefire the last rule is replaced by 10 or more hits, and every other
     * state returns false. Example: firing with 8 events and 9 hits gives true, while 8 events and
     * 8 hits do not.
     */
    private boolean shouldShowImgMatchAlert() {
        boolean result = false;
        int events = shotCount();
        int hitCount = getShotTracker().getHitCount();
        int shotCount = getShotTracker().getShotCount();
        int timeoutCount = getShotTracker().getTimeoutCount();
        ReadyState state = getReadyState();
        switch (state) {
            case ReadyStateCommenceFiring:
                if (timeoutCount >= 5) {
                    result = true;
                }
                if (shotCount >= 5) {
                    result = true;
                }
                if (events > 5 && hitCount > events) {
                    result = true;
                }
                break;
            case ReadyStateCeasefire:
                if (timeoutCount >= 5) {
                    result = true;
                }
                if (shotCount >= 5) {
                    result = true;
                }
                if (hitCount >= 10) {
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    } // END shouldShowImgMatchAlert()

    /**
     * Controls the processing indicator, looked up by id each time and skipped when absent. This
     * is a different view from the progressBar field, which the state handlers hide. Posting lets
     * timer threads call it.
     */
    private void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressBar = findViewById(R.id.progressBarProcessing);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.animate().start();
                }
            }
        });
    } // END showProgressBar()

    /**
     * Closes any open info dialog first, so only one is tracked at a time. Unlike the hold dialog,
     * it can be cancelled with back or an outside tap.
     */
    private void showInfoDialog(String title, String subtitle, String buttonTitle) {
        playTapSound();
        dismissInfoDialog();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setIcon(R.drawable.dialog_icon_info);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(subtitle);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setPositiveButton(
                buttonTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        playTapSound();
                        cancelSpeech();
                    }
                }
        );
        this.infoDialog = dialogBuilder.show();
    } // END showInfoDialog()

    /**
     * Follows the same stop sequence as showGhostHitsAlert, but sends the image-match report,
     * shows the image-match dialog and speaks its message.
     */
    private void showImgMatchAlert() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LHReport report = new LHReport();
                report.reportGhostB(settings, CameraBaseActivity.this);
                new LHReport().reportSystemInfo(settings);
                playTapSound();
                getShotTracker().resetAll();
                getShotTracker().resetTimeouts();
                stopExitCountdown();
                cancelStateTimer();
                HitLayerActivity.hitState.setReloadsLeft(-1);
                transitionToState(ReadyState.ReadyStatePaused);
                AlertDialogManager.getInstance().showGhostImgMatch(CameraBaseActivity.this);
                String message = getResources().getString(R.string.AlertDialogs_alertDialogGhostImgMatch_message);
                if (!baseSettings.isSkipHintsEnabled()) {
                    setNextText(message);
                }
            }
        });
    }

    /**
     * Clears the start animation as well as hiding the view, so showProgressBar can start it again
     * cleanly.
     */
    private void hideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View progressBar = findViewById(R.id.progressBarProcessing);
                if (progressBar != null) {
                    progressBar.clearAnimation();
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    } // END hideProgressBar()

    /**
     * Re-derives the state-dependent controls after each transition. The next-button update is
     * deferred by scheduleUiRefresh to a Timer thread, so it lands after the synchronous label,
     * zoom and progress updates here.
     */
    private void refreshUi() {
        updateSetupPractice();
        updateScreenLockMode();
        updateHelpButtonVisibility();
        scheduleUiRefresh();
        refreshZoomInButton();
        refreshZoomOutButton();
        updateDistanceLabel();
        updatePrecisionLabel();
        updateProgressVisibility();
        performAutoCapture();
    } // END refreshUi()

    /**
     * Dismisses only a dialog that is showing, so calling it repeatedly or before any dialog
     * exists does nothing.
     */
    private void dismissInfoDialog() {
        Dialog dialog = this.infoDialog;
        if (dialog != null && dialog.isShowing()) {
            this.infoDialog.dismiss();
        }
    } // END dismissInfoDialog()

    /**
     * Returns true, so ghost shots and light losses are always passed to the shot tracker with
     * recording on.
     */
    private boolean shouldRecordHits() {
        return true;
    }

    // the firing is on hold: the lock turned on while the reload area is blocked
    private boolean isInputBlocked() {
        // True for any lock mode other than screenLockOff. With basic range setup,
        // shouldUpdateStatus holds the status update while this is true.
        return screenLockMode != HitLayerActivity.ScreenLockMode.screenLockOff;
    }

    // the hold dialog of the lock button is open
    private boolean isHoldActive() {
        return holdDialog != null && holdDialog.isShowing();
    }

    /**
     * Shows the processing indicator while the screen waits on conditions. In CheckLight it is
     * shown whenever light is absent. From FineTune to Ceasefire it is shown unless light is
     * present, the reload mark is found when within setup, and the target is set for score
     * targets. In SetupReload it is shown only while a required mark is missing. Example:
     * CommenceFiring with light and a found mark but an unset score target shows it.
     */
    private void updateProgressVisibility() {
        boolean reloadAllowed = HitLayerActivity.hitState.reloadAllowed;
        boolean withinSetup = isWithinSetup();
        boolean reloadMarkFound = isReloadMarkFound();
        boolean scoreTarget = isScoreTarget();
        boolean targetSet = getTargetState() == HitLayerActivity.TargetState.TARGET_STATE_SET;

        boolean show = false;
        switch (getReadyState()) {
            case ReadyStateCheckLight:
                show = !reloadAllowed;
                break;
            case ReadyStateFineTune:
            case ReadyStateCountdown:
            case ReadyStateReloading:
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                if (!(reloadAllowed && (!withinSetup || reloadMarkFound) && (!scoreTarget || targetSet))) {
                    show = true;
                }
                break;
            case ReadyStateSetupReload:
                if (withinSetup && !reloadMarkFound) {
                    show = true;
                }
                break;
            default:
                break;
        }

        // the HD manager keeps the progress indicator on while it is running
        CameraHdManager hdManager = CameraActivity.cameraHdManager;
        // A running HD manager overrides the state result, so the indicator stays up during HD
        // work in any state.
        if (hdManager != null && hdManager.isHdRunning()) {
            show = true;
        }

        if (show) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    } // END updateProgressVisibility()

    /**
     * Flashes the reload strip red. After 250 ms it fades out over 100 ms; the end action then
     * restores full alpha and the dim colour, records the reload area as the reload source and
     * moves to Countdown. ViewPropertyAnimator runs end actions on the UI thread, so the
     * transition runs there too.
     */
    private void flashReloadArea() {
        reloadLayout.setBackgroundColor(getResources().getColor(R.color.colorRed));
        reloadLayout.clearAnimation();
        reloadLayout.setAlpha(1.0F);
        reloadLayout.animate()
                .setStartDelay(250L)
                .setDuration(100L)
                .alpha(0.0F)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        reloadLayout.setAlpha(1.0F);
                        reloadLayout.setBackgroundColor(getResources().getColor(R.color.dark_dim));
                        HitLayerActivity.hitState.reloadSource = ReloadSource.ReloadSourceReloadArea;
                        transitionToState(ReadyState.ReadyStateCountdown);
                    }
                })
                .start();
    } // END flashReloadArea()

    /**
     * When the volume is safe only the image-match alert can appear; when it is not, only the
     * ghost-hit alert can. Example: both conditions true with an unsafe volume shows the ghost-hit
     * alert. Both alerts pause the session, so at most one is raised per call.
     */
    private void checkGhostAlerts() {
        CountDownTestTimer timer = CountDownTestTimer.getInstance(this);
        timer.getTimeSinceCheck();
        boolean volumeSafe = timer.isVolumeSafe();
        isCountdownActive(getReadyState());
        baseSettings.isSoundTestOn();
        boolean imgMatchAlert = shouldShowImgMatchAlert();
        boolean ghostHitsAlert = shouldShowGhostHits();
        if (imgMatchAlert || ghostHitsAlert) {
            if (volumeSafe) {
                if (imgMatchAlert) {
                    showImgMatchAlert();
                }
            } else if (ghostHitsAlert) {
                showGhostHitsAlert();
            }
        }
    } // END checkGhostAlerts()

    /**
     * Draws a short flash over the reload mark rectangle. The rectangle is scaled from
     * camera-frame pixels to the layout by layout width over cameraWidth. Example: a layout 1920
     * wide over a 1280 camera gives scale 1.5, so a rect from x 100 to 160 becomes a 90 px wide
     * view at left margin 150. After a 250 ms delay and a 100 ms fade, the view is removed and
     * resetForReload runs. A null rect does nothing.
     */
    private void flashReloadMark(Rect hitRect) {
        if (hitRect == null) {
            return;
        }

        final ImageView hitMarkView = new ImageView(this);
        hitMarkView.setImageResource(R.drawable.reload_mark_flash);

        double scale = (double) cameraLayout.getLayoutParams().width / this.cameraWidth;

        int x = hitRect.left;
        int y = hitRect.top;
        int width = (int) ((hitRect.right - x) * scale);
        int height = (int) ((hitRect.bottom - y) * scale);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.leftMargin = (int) (x * scale);
        layoutParams.topMargin = (int) (y * scale);

        // The view is added before its params are set; setLayoutParams then places it at the
        // scaled position and size.
        this.cameraLayout.addView(hitMarkView);
        hitMarkView.setLayoutParams(layoutParams);

        hitMarkView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        hitMarkView.setColorFilter(getResources().getColor(R.color.colorRed));

        hitMarkView.clearAnimation();
        hitMarkView.setAlpha(1.0F);
        hitMarkView.animate()
                .setStartDelay(250L)
                .setDuration(100L)
                .alpha(0.0F)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        cameraLayout.removeView(hitMarkView);
                        // The reload is attributed to the mark before resetting, which is what
                        // onReloadMarkTouched relies on.
                        HitLayerActivity.hitState.reloadSource = ReloadSource.ReloadSourceReloadMark;
                        resetForReload();
                    }
                })
                .start();
    } // END flashReloadMark()

    /**
     * Positive values show the number and zero or negative values hide the view, which is why
     * callers pass -1 to clear it.
     */
    private void setCountdownText(final int remaining) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (remaining > 0) {
                    countdownView.setText(String.valueOf(remaining));
                    countdownView.setVisibility(View.VISIBLE);
                } else {
                    countdownView.setVisibility(View.GONE);
                }
            }
        });
    } // END setCountdownText()

    /**
     * Acts only in Countdown, CommenceFiring or Ceasefire. It clears the hits, counters, firing
     * time and graph, closes dialogs, pauses sounds, resets the ceasefire cause and refills
     * reloads left. From firing or ceasefire it then moves to Reloading. In Countdown it stays
     * put, because handleCountdownState calls it only to wipe the previous string before the
     * countdown runs.
     */
    private void resetForReload() {
        ReadyState state = getReadyState();
        if (state == ReadyState.ReadyStateCountdown
                || getReadyState() == ReadyState.ReadyStateCommenceFiring
                || getReadyState() == ReadyState.ReadyStateCeasefire) {
            clearHits();
            getShotTracker().resetAll();
            getShotTracker().resetTimeouts();
            resetFiringTime();
            clearGraphData();
            drawHitGraph();
            AlertDialogManager.getInstance().dismissDialog();
            SoundEffects.getInstance().pauseSounds();
            HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateUnknown);
            // The reloads-left count is refilled from the configured repeats for the new string.
            HitLayerActivity.hitState.setReloadsLeft((int) baseSettings.getRepeatTimesBasic());
            if (getReadyState() != ReadyState.ReadyStateCountdown) {
                transitionToState(ReadyState.ReadyStateReloading);
            }
        }
    } // END resetForReload()

    private void handleAutoReloadingState() {
        getReadyState();
    } // END handleAutoReloadingState()

    ////////////////////////////////
    // START HIT GRAPH MEMBERS

    private void clearGraphData() {
        // Empties the overlay's graph values; resetForReload calls drawHitGraph right after, so
        // the graph is redrawn from the cleared values.
        overlayController.resetGraph();
    } // END clearGraphData()

    /**
     * Rebuilds the bar graph from the overlay's values, with one horizontal bar per value scaled
     * so the largest value spans the layout width. There is one row per configured repeat plus
     * one. Null entries count as zero when finding the maximum. The graph is set INVISIBLE when it
     * is disabled or when the overlay returns null.
     */
    private void drawHitGraph() {
        if (graphEnabled && overlayController.getGraphValues() != null) {
            double maxValue = 0.0;
            for (int i = 0; i < overlayController.getGraphValues().size(); i++) {
                Double s = overlayController.getGraphValues().get(i);
                double value = s != null ? s : 0.0;
                if (value > maxValue) {
                    maxValue = value;
                }
            }

            graphLayout.setVisibility(View.VISIBLE);
            RelativeLayout graphViewLayout = findViewById(R.id.graphView);
            // Old bars and axes are removed first, so repeated calls do not stack views.
            graphViewLayout.removeAllViews();
            // Measured sizes are used, so the graph layout must already have been measured for the
            // bars to get a non-zero size.
            int layoutHeight = graphViewLayout.getMeasuredHeight();
            int layoutWidth = graphViewLayout.getMeasuredWidth();

            // Example: a layout 400 px high with 3 repeats gives rows of 100 px. A third of that
            // (33) is the gap, so each bar is 67 px high and bar i starts 100 * i + 33 px from the
            // top.
            int rowHeight = layoutHeight / ((int) baseSettings.getRepeatTimesBasic() + 1);
            int marginHeight = rowHeight / 3;

            for (int i = 0; i < overlayController.getGraphValues().size(); i++) {
                // Example: a value of 6.0 with a maximum of 8.0 in a layout 400 px wide gives a
                // bar 300 px wide.
                int hitWidth = (int) (layoutWidth * overlayController.getGraphValues().get(i) / maxValue);
                int color = overlayController.getGraphColor(i);

                View graphItemView = new View(this);
                graphItemView.setBackgroundColor(color);

                RelativeLayout.LayoutParams graphItemLayoutParams =
                        new RelativeLayout.LayoutParams(hitWidth, rowHeight - marginHeight);
                graphItemLayoutParams.topMargin = rowHeight * i + marginHeight;
                graphItemLayoutParams.leftMargin = 0;
                graphViewLayout.addView(graphItemView, -1, graphItemLayoutParams);
            }

            // Axes
            View upper = new View(this);
            upper.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            graphViewLayout.addView(upper, -1, new RelativeLayout.LayoutParams(layoutWidth, 2));

            View vertical = new View(this);
            vertical.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            graphViewLayout.addView(vertical, -1, new RelativeLayout.LayoutParams(2, layoutHeight));

            TextView valueBestTextView = findViewById(R.id.graphValueBestTextView);
            String best = overlayController.getBestTime();
            // The best-time label appears only when at least one graph value exists.
            if (overlayController.getGraphValues().size() > 0) {
                valueBestTextView.setText(getResources().getString(R.string.CameraBaseActivity_timeGraphBestTimeTextView)
                        + " " + best);
                valueBestTextView.setVisibility(View.VISIBLE);
            } else {
                valueBestTextView.setVisibility(View.GONE);
            }
            return;
        }
        graphLayout.setVisibility(View.INVISIBLE);
    } // END drawHitGraph()

    ////////////////////////////////
    // START RELOAD BUTTON DEFINITIONS

    private void setupReloadButton() {
        reloadButton = findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only states declared after Countdown in ReadyState react, so this
                        // depends on the enum order. In those states a tap runs the same red flash
                        // and countdown as a hit in the reload strip.
                        if (getReadyState().ordinal() > ReadyState.ReadyStateCountdown.ordinal()) {
                            flashReloadArea();
                        }
                    }
                }
        );
    } // END setupReloadButton()

    /**
     * Picks the brightness icon and replays the fade. With noise out of range, a value above 1.0
     * shows the noise icon and any other value shows the low icon. With noise in range, a low
     * level shows the low icon, a high level shows the high icon, and a normal level keeps the
     * current icon. Nothing happens until setupBrightnessButton has built the button and its
     * animator.
     */
    private void showBrightnessIndicator(final BrightnessLevel level,
                                         final boolean noiseInRange,
                                         final double value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton button = brightnessButton;
                if (button != null && brightnessAnimator != null) {
                    if (!noiseInRange && value > 1.0) {
                        button.setImageDrawable(ContextCompat.getDrawable(CameraBaseActivity.this, R.drawable.brightness_noise));
                    } else if (!noiseInRange || level == BrightnessLevel.Brightness_Low) {
                        button.setImageDrawable(ContextCompat.getDrawable(CameraBaseActivity.this, R.drawable.brightness_low));
                    } else if (level == BrightnessLevel.Brightness_High) {
                        button.setImageDrawable(ContextCompat.getDrawable(CameraBaseActivity.this, R.drawable.brightness_high));
                    }
                    brightnessButton.setEnabled(true);
                    brightnessAnimator.start();
                }
            }
        });
    } // END showBrightnessIndicator()

    /**
     * The button is disabled as well as hidden, so taps on its invisible area do nothing.
     */
    private void hideHelpButton() {
        helpButton.setVisibility(View.INVISIBLE);
        helpButton.setEnabled(false);
    } // END hideHelpButton()

    ////////////////////////////////
    // START BRIGHTNESS BUTTON DEFINITIONS

    private void setupBrightnessButton() {
        // The button starts fully transparent but VISIBLE, so it keeps its place and only appears
        // when the animator fades it in. Taps are ignored in the countdown, reloading, firing,
        // ceasefire and paused states. In other states they open the brightness dialog with the
        // current noise flag, exposure and level, using the low level when there is no HD manager.
        brightnessButton = findViewById(R.id.brightnessButton);
        brightnessButton.setColorFilter(getResources().getColor(R.color.colorWhite));
        brightnessButton.setVisibility(View.VISIBLE);
        brightnessButton.setAlpha(0.0F);

        brightnessButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (getReadyState()) {
                            case ReadyStateCountdown:
                            case ReadyStateReloading:
                            case ReadyStateCommenceFiring:
                            case ReadyStateCeasefire:
                            case ReadyStatePaused:
                                break;
                            default: {
                                playTapSound();
                                boolean noise = jCameraNoiseInRange();
                                double value = getCameraExposure();
                                CameraHdManager hdManager = CameraActivity.cameraHdManager;
                                BrightnessLevel level = hdManager != null ? hdManager.getBrightnessLevel()
                                        : BrightnessLevel.Brightness_Low;
                                AlertDialogManager.getInstance().showBrightness(CameraBaseActivity.this, level, noise, value);
                                break;
                            }
                        }
                    }
                }
        );

        // Two one-second animators are played back to back, so a full fade in and out takes 2 s.
        // That is shorter than the 3 s periodic update that replays it.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(brightnessButton, View.ALPHA, new float[]{1.0F});
        fadeIn.setDuration(1000L);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(brightnessButton, View.ALPHA, new float[]{0.0F});
        fadeOut.setDuration(1000L);
        brightnessAnimator = new AnimatorSet();
        brightnessAnimator.playSequentially(fadeIn, fadeOut);
    } // END setupBrightnessButton()

    ////////////////////////////////
    // START HelpButton DEFINITIONS

    private void setupHelpButton() {
        // The help page chosen depends on the practice mode. Modes other than the four listed pass
        // null to the visit-site dialog.
        helpButton = findViewById(R.id.helpButton);
        helpButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playTapSound();

                        String helpDocUrl;
                        AppSettings.PracticeMode shotType = settings.getPracticeMode();
                        switch (shotType) {
                            case freeTarget:
                                helpDocUrl = "https://help.example/android-v4-4/setup-free-target#basic_setup";
                                break;
                            case blackSteel:
                                helpDocUrl = "https://help.example/android-v4-4/setup-black-steel#basic_setup";
                                break;
                            case topScore:
                                helpDocUrl = "https://help.example/android-v4-4/setup-top-score#basic_setup";
                                break;
                            case quickHit:
                                helpDocUrl = "https://help.example/android-v4-4/setup-quick-hit#basic_setup";
                                break;
                            default:
                                helpDocUrl = null;
                                break;
                        }

                        AlertDialogManager.getInstance().showVisitSite(CameraBaseActivity.this, helpDocUrl);
                    }
                }
        );
    } // END setupHelpButton()

    /**
     * Enables the button as it becomes visible, the reverse of hideHelpButton.
     */
    private void showHelpButton() {
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setEnabled(true);
    } // END showHelpButton()

    /**
     * Free-target and black-steel modes with basic range setup never count as within setup. Every
     * other mode counts only in the listed states, from SetupReload through Ceasefire. The mode
     * comes from the shotType field. Example: top score in CommenceFiring gives true, and free
     * target with basic range setup gives false in every state.
     */
    private boolean isWithinSetup() {
        AppSettings.PracticeMode shotType = this.shotType;
        AppSettings.RangeSetupMode rangeSetupMode = baseSettings.rangeSetup;
        boolean result = true;

        switch (shotType) {
            case freeTarget:
            case blackSteel:
                if (rangeSetupMode == AppSettings.RangeSetupMode.rangeSetupBasic) {
                    result = false;
                }
                break;
            default:
                break;
        }

        if (result) {
            // Only the listed states count as within setup; all others
            // return false even when the shot type asks for setup.
            switch (getReadyState()) {
                case ReadyStateSetupReload:
                case ReadyStateCheckLight:
                case ReadyStateFineTune:
                case ReadyStateHitOffsetSet:
                case ReadyStateHitOffsetDelay:
                case ReadyStateHitOffsetHit:
                case ReadyStateHitOffsetCompleted:
                case ReadyStateCountdown:
                case ReadyStateHitReload:
                case ReadyStateReloading:
                case ReadyStateCommenceFiring:
                case ReadyStateAutoReloading:
                case ReadyStateCeasefire:
                    break;
                default:
                    return false;
            }
        }

        return result;
    } // END isWithinSetup()

    /**
     * Help is offered only on the warning and get-ready screens. The remote-config listener set in
     * onCreate also calls this once the configuration loads.
     */
    private void updateHelpButtonVisibility() {
        switch (getReadyState()) {
            case ReadyStateSetupReloadWarning:
            case ReadyStateCheckLightWarning:
            case ReadyStateFineTuneWarning:
            case ReadyStateGetReady:
            case ReadyStateHitOffsetWarning:
            case ReadyStateSetupTargetWarning:
                showHelpButton();
                break;
            default:
                hideHelpButton();
                break;
        }
    } // END updateHelpButtonVisibility()

    /**
     * Runs when Reloading is entered. It saves pending onboarding settings, stops sounds and
     * speech, shows the reload banner and starts the reload delay timer. The banner fades out by
     * itself except in quick-hit mode, where it is shown without the fade.
     */
    private void handleReloadState() {
        if (getReadyState() != ReadyState.ReadyStateReloading) {
            return;
        }

        BaseSettings session = baseSettings;
        if (session.onboarding) {
            session.saveIfPending();
        }

        SoundEffects.getInstance().pauseSounds();
        cancelSpeech();

        boolean animated = shotType != AppSettings.PracticeMode.quickHit;
        showWarning(
                getResources().getString(R.string.CameraBaseActivity_warningTitleTextView_ReadyStateReloading_quickHit),
                getResources().getString(R.string.CameraBaseActivity_warningSubtitleTextView_ReadyStateReloading_quickHit),
                getResources().getColor(R.color.colorAccentYellow),
                animated
        );

        scheduleStateTimer();
    } // END handleReloadState()

    /**
     * runOnUiThread runs the action at once when the caller is already on the UI thread, so in
     * that case the flag is cleared before setScreenLocked reads it.
     */
    private void unlockScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenLocked = false;
            }
        });
        setScreenLocked(screenLocked);
        updateScreenLockIcon();
    }

    /**
     * Draws an accepted hit, and only during firing. processHit and the settings counters record
     * it. A raw marker is inserted beneath the other views, and a numbered HitMarkView label is
     * placed over it in the same size-by-size square, whose top-left corner is (rawPx, rawPy) in
     * layout pixels. The reload mark marker then moves onto the hit, the overlay count updates,
     * and a hits-limit ceasefire starts once the count reaches getHitsMax().
     */
    private void addHitMarker(int x, int y, int size, int rawPx, int rawPy, BaseSettings.LaserColor laserColor) {
        if (getReadyState() != ReadyState.ReadyStateCommenceFiring) {
            return;
        }

        processHit(x, y, laserColor);
        settings.incrementHits(shotType);
        baseSettings.setLaserColor(laserColor);

        ImageView hitMarkView = new ImageView(this);
        hitMarkView.setImageResource(R.drawable.hit_marker_raw);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.leftMargin = rawPx;
        layoutParams.topMargin = rawPy;

        // Index 0 puts the raw marker under everything already in the layout, while the label is
        // appended on top.
        this.cameraLayout.addView(hitMarkView, 0, layoutParams);

        // The label index is the hit just added, so processHit must have appended it to getShots()
        // before this line.
        int hitIndex = getShots().size() - 1;
        ImageView hitMarkLabel = new HitMarkView(this, x, y, hitIndex);
        hitMarkLabel.setImageResource(R.drawable.hit_marker_label);
        this.cameraLayout.addView(hitMarkLabel, -1, layoutParams);

        // Fills in the timestamp of each label that has none yet, using its hit index into
        // getShots(). An index past the end of the list leaves that label without a time. The
        // class is compared exactly, so subclasses of HitMarkView are passed over.
        if (baseSettings.sessionOverlapOn) {
            int childCount = this.cameraLayout.getChildCount();
            ArrayList<ShotRecord> hits = getShots();
            for (int i = 0; i < childCount; i++) {
                View child = this.cameraLayout.getChildAt(i);
                if (child.getClass() == HitMarkView.class) {
                    HitMarkView markerView = (HitMarkView) child;
                    if (!markerView.isTimeSet()) {
                        int index = markerView.getHitIndex();
                        if (index < hits.size()) {
                            markerView.setTime(hits.get(index).getTimestamp());
                        }
                    }
                }
            }
        }

        // The reload mark marker is one reused view. The state handlers call removeAllViews, so it
        // is added again whenever it is no longer a child, then given the latest hit's params and
        // raised above the labels.
        if (this.reloadMarkView == null) {
            reloadMarkView = new ImageView(this);
            reloadMarkView.setImageResource(R.drawable.reload_mark_marker);
        }
        if (reloadMarkView != null && this.cameraLayout.indexOfChild(reloadMarkView) < 0) {
            this.cameraLayout.addView(reloadMarkView, -1);
        }
        reloadMarkView.setLayoutParams(layoutParams);
        reloadMarkView.bringToFront();

        int totalCount = 0;
        if (getShots() != null) {
            totalCount = getShots().size();
        }

        CameraOverlayController cb = CameraBaseActivity.overlayController;
        if (cb != null) {
            cb.setHitCount(totalCount);
            CameraBaseActivity.overlayController.refreshHits();
        }

        // Example: with getHitsMax() of 10, the tenth hit makes totalCount 10 and switches to
        // Ceasefire with the hits-limit cause.
        if (totalCount >= baseSettings.getHitsMax()) {
            HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateHitsLimits);
            transitionToState(ReadyState.ReadyStateCeasefire);
        }
    } // END addHitMarker()

    private void saveScreenshot() {
        // A non-zero result means write access is not granted. The request goes out, and
        // onRequestPermissionsResult retries the save if the user grants it.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            ActivityCompat.requestPermissions(this, storagePermissions, WRITE_EXTERNAL_STORAGE_REQUEST);
            return;
        }

        View view = getWindow().getDecorView().getRootView();
        // The drawing cache of the window's root view is enabled only long enough to take a bitmap
        // from it.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        try {
            // Nothing is written when external storage is not mounted, and the method then returns
            // without a sound or message.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "/ShotCaptures");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // The file name is getTimeMillis() divided by 1000; for example, 123456789 gives
                // 123456.jpg in the ShotCaptures folder.
                String fileName = "/" + getTimeMillis() / 1000L + ".jpg";
                File saveFile = new File(folder, fileName);
                // Try-with-resources closes the stream even when compressing at quality 90 throws.
                try (FileOutputStream outputStream = new FileOutputStream(saveFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                }
                // The media scanner is told about the new file so other apps can see it; the
                // callback only logs the path and URI.
                MediaScannerConnection.scanFile(this, new String[]{saveFile.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d("ExternalStorage", "Scanned " + path + ":");
                                Log.d("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            }
        } catch (FileNotFoundException e) {
            // Any failure plays the error sound and prints the trace instead of propagating.
            SoundEffects.getInstance().playError();
            e.printStackTrace();
        } catch (Throwable throwable) {
            SoundEffects.getInstance().playError();
            throwable.printStackTrace();
        }
    } // END saveScreenshot()

    /**
     * Counterpart of unlockScreen. On the UI thread the flag is set before the parent's
     * setScreenLocked reads it.
     */
    private void lockScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenLocked = true;
            }
        });
        super.setScreenLocked(screenLocked);
        updateScreenLockIcon();
    }

    /**
     * Score modes (top score and quick hit) use a white background, and other modes use a
     * transparent one. The locked look is applied as a background tint, while the unlocked look
     * sets the background colour. The icon is white only on a locked button in a non-score mode
     * and black in every other case.
     */
    private void updateScreenLockIcon() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean scoreType = shotType == AppSettings.PracticeMode.topScore
                        || shotType == AppSettings.PracticeMode.quickHit;
                if (screenLocked) {
                    if (!scoreType) {
                        screenLockButton.setColorFilter(getResources().getColor(R.color.colorWhite));
                        screenLockButton.setBackgroundTintList(getResources().getColorStateList(R.color.transparent));
                    } else {
                        screenLockButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                        screenLockButton.setBackgroundTintList(getResources().getColorStateList(R.color.colorWhite));
                    }
                } else {
                    if (!scoreType) {
                        screenLockButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                        screenLockButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                    } else {
                        screenLockButton.setColorFilter(getResources().getColor(R.color.colorBlack));
                        screenLockButton.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                    }
                }
            }
        });
    } // END updateScreenLockIcon()

    /**
     * Prepares the calibration screen: lights off, hit views cleared, overlay shown, target
     * highlight hidden, screen locked, speech stopped and the calibrating toolbar shown.
     * handleCalibrationFinished later moves on from this state.
     */
    private void handleCalibratingState() {
        if (getReadyState() == ReadyState.ReadyStateCalibrating) {
            jLights(false);
            cameraLayout.removeAllViews();
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setOverlayVisible(true);
            }
            targetHighlightLayout.setVisibility(View.INVISIBLE);
            lockScreen();
            cancelSpeech();
            showToolbarStatus(
                    getResources().getString(R.string.CameraBaseActivity_ReadyStateCalibrating_toolbarTitle),
                    getResources().getString(R.string.CameraBaseActivity_ReadyStateCalibrating_toolbarSubtitle),
                    getResources().getColor(R.color.colorAccent),
                    getResources().getColor(R.color.colorWhite)
            );
        }
    } // END handleCalibratingState()

    /**
     * Runs on a Timer thread after the delay chosen in onHitDetected and checks readiness again,
     * since light or the lock may have changed meanwhile. When the laser colour is set to auto and
     * the detection is auto-coloured, the point counts as a ghost shot and is not drawn. Otherwise
     * the hit is recorded, and the UI thread then decides in order: reload from the mark, reload
     * from the strip, overlay refresh in ceasefire, or drawing the marker.
     */
    private void processHitPoint(final int x, final int y, final BaseSettings.LaserColor laserColor, boolean autoColor) {
        boolean ready = isHitDetectionReady();
        BaseSettings.LaserColor configuredColor = baseSettings.getLaserColor();
        // Zero or negative coordinates mean no hit and are ignored.
        if (x > 0 && y > 0 && ready) {
            boolean accepted;
            if (configuredColor == BaseSettings.LaserColor.LaserColorAuto && autoColor) {
                onGhostShot();
                accepted = false;
            } else {
                getShotTracker().recordHit();
                accepted = true;
            }
            if (accepted) {
                recordHitPoint(x, y);
                // The rect is captured when the hit is accepted. The check on the UI thread uses
                // this copy, while flashReloadMark below reads the field again.
                final Rect reloadRect = hitRect;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // a hit inside the reload mark starts a reload
                        if (reloadRect != null && reloadRect.contains(x, y)) {
                            // A hit inside the mark starts a reload only in the offset-hit,
                            // offset-completed, firing and ceasefire states. In other states the
                            // hit goes on to the strip check.
                            switch (getReadyState()) {
                                case ReadyStateHitOffsetHit:
                                case ReadyStateHitOffsetCompleted:
                                case ReadyStateCommenceFiring:
                                case ReadyStateCeasefire:
                                    HitLayerActivity.hitState.reloadSource = ReloadSource.ReloadSourceReloadMark;
                                    flashReloadMark(hitRect);
                                    return;
                                default:
                                    break;
                            }
                        }
                        // Example: a layout 1920 wide over a 1280 camera gives scale 1.5. A hit of
                        // size 40 at x 1200 gives px 1800 and left 1780. With a 200 px strip, 1780
                        // + 40 = 1820 exceeds 1920 - 200 = 1720, so the hit counts as a reload.
                        int width = cameraLayout.getLayoutParams().width;
                        double scale = (double) width / cameraWidth;
                        int size = (int) baseSettings.getHitSizePixels();
                        int px = (int) (x * scale);
                        int half = size / 2;
                        int left = px - half;
                        int top = (int) (y * scale) - half;
                        int reloadAreaWidth = getReloadAreaWidth();
                        // getReloadAreaWidth returns -1 while the strip is not in use, and the > 0
                        // test then skips the strip check.
                        if (reloadAreaWidth > 0 && left + size > width - reloadAreaWidth) {
                            HitLayerActivity.hitState.reloadSource = ReloadSource.ReloadSourceReloadArea;
                            flashReloadArea();
                            return;
                        }
                        // In ceasefire, accepted hits only refresh the overlay; addHitMarker would
                        // ignore them anyway.
                        if (getReadyState() == ReadyState.ReadyStateCeasefire) {
                            CameraOverlayController cb = CameraBaseActivity.overlayController;
                            if (cb != null) {
                                cb.refreshHits();
                            }
                            return;
                        }
                        addHitMarker(x, y, size, left, top, laserColor);
                    }
                });
            }
        }
    } // END processHitPoint()

    /**
     * The view changes are posted to the UI thread, but the blink timer is cancelled at once on
     * the caller's thread. A cancelled java.util.Timer cannot schedule again, which is why
     * startScreenLockBlink builds a new one.
     */
    private void hideScreenLockButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screenLockButton.clearAnimation();
                screenLockButton.setVisibility(View.GONE);
            }
        });
        Timer timer = blinkTimer;
        if (timer != null) {
            timer.cancel();
        }
    } // END hideScreenLockButton()

    /**
     * Hits count only when light is present, the reload mark is found if within setup, the target
     * is matched if it is a score target, and the screen lock is off. Example: CommenceFiring with
     * light and the lock off but an unmatched score target gives false.
     */
    private boolean isHitDetectionReady() {
        boolean withinSetup = isWithinSetup();
        boolean reloadMarkFound = isReloadMarkFound();
        boolean reloadMarkOk = !(withinSetup && !reloadMarkFound);
        boolean scoreTarget = isScoreTarget();
        boolean targetMatched = isTargetMatched();
        boolean targetOk = !(scoreTarget && !targetMatched);
        boolean reloadAllowed = HitLayerActivity.hitState.reloadAllowed;
        boolean unlocked = screenLockMode == HitLayerActivity.ScreenLockMode.screenLockOff;
        return reloadAllowed && reloadMarkOk && targetOk && unlocked;
    } // END isHitDetectionReady()

    ////////////////////////////////
    // START SCREEN LOCK BUTTON DEFINITIONS

    private void setupScreenLockButton() {
        // Taps open the hold dialog only in Ceasefire. The button starts hidden, and
        // showScreenLock brings it up when light is lost during the offset, firing or ceasefire
        // states.
        screenLockButton = findViewById(R.id.screenLockButton);
        screenLockButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getReadyState() == ReadyState.ReadyStateCeasefire) {
                            showHoldButtonDialog(true);
                        }
                    }
                }
        );
        hideScreenLockButton();
    } // END setupScreenLockButton()

    /**
     * Prepares the hit-reload screen: hit views cleared, overlay shown, strip dimmed, lights and
     * progress off, screen locked, default status spoken, and a fixed green banner over the
     * toolbar. The state timer then uses the 10 s default.
     */
    private void handleHitReloadState() {
        if (getReadyState() != ReadyState.ReadyStateHitReload) {
            return;
        }

        this.cameraLayout.removeAllViews();
        CameraOverlayController cb = CameraBaseActivity.overlayController;
        if (cb != null) {
            cb.setOverlayVisible(true);
        }
        this.reloadLayout.setBackgroundColor(getResources().getColor(R.color.dim));
        this.jLights(false);
        this.progressBar.setVisibility(View.INVISIBLE);

        lockScreen();
        cancelSpeech();
        showReadyMessageDefault();

        showToolbarStatus(
                getResources().getString(R.string.CameraBaseActivity_toolbarTitle_ReadyStateHitReload),
                getResources().getString(R.string.CameraBaseActivity_toolbarSubtitle_ReadyStateHitReload),
                getResources().getColor(R.color.dim),
                getResources().getColor(R.color.colorWhite)
        );
        showWarning(
                getResources().getString(R.string.CameraBaseActivity_warningTitleTextView_ReadyStateHitReload),
                getResources().getString(R.string.CameraBaseActivity_warningSubtitleTextView_ReadyStateHitReload),
                getResources().getColor(R.color.colorAccentGreen),
                false
        );

        // On the UI thread, displayWarning has already run and set alpha 1.0, so this leaves the
        // fixed banner at 0.9.
        warningLayout.setAlpha(0.9F);
        this.scheduleStateTimer();
    } // END handleHitReloadState()

    /**
     * During firing, the settings are told that the screen locked. The blink is posted because it
     * starts a view animation.
     */
    private void showScreenLock() {
        if (getReadyState() == ReadyState.ReadyStateCommenceFiring) {
            settings.onScreenLocked();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startScreenLockBlink();
            }
        });
    } // END showScreenLock()

    /**
     * Resets the hits in native code and in the parent's list at once, but posts the removal of
     * the views. The overlay counters go back to zero.
     */
    private void clearHits() {
        jHitsReset();
        resetHitList();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraLayout.removeAllViews();
            }
        });
        CameraOverlayController cb = CameraBaseActivity.overlayController;
        if (cb != null) {
            cb.setHitCount(0);
            CameraBaseActivity.overlayController.setShotCount(0);
        }
    } // END clearHits()

    /**
     * A 250 ms alpha animation reversed forever gives one full blink every 500 ms. In the offset,
     * firing and ceasefire states it refreshes the toolbar and beeps, and a 500 ms Timer repeats
     * the refresh, beeping only in firing. In any other state the button is hidden, which also
     * cancels the timer. Each toolbar refresh flips the blinking standby title in
     * updateToolbarStatus.
     */
    private void startScreenLockBlink() {
        Animation blinkAnim = new AlphaAnimation(1.0F, 0.0F);
        blinkAnim.setDuration(250L);
        blinkAnim.setInterpolator(new LinearInterpolator());
        blinkAnim.setRepeatCount(Animation.INFINITE);
        blinkAnim.setRepeatMode(Animation.REVERSE);
        screenLockButton.setVisibility(View.VISIBLE);
        screenLockButton.startAnimation(blinkAnim);

        switch (getReadyState()) {
            case ReadyStateHitOffsetHit:
            case ReadyStateHitOffsetCompleted:
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                updateToolbarStatus();
                playLockBeep();
                break;
            default:
                hideScreenLockButton();
                break;
        }

        // The task's first run has no delay, so the toolbar refresh and any hide happen at once on
        // the timer thread as well.
        blinkTimer = new Timer();
        blinkTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                switch (getReadyState()) {
                    case ReadyStateHitOffsetHit:
                    case ReadyStateHitOffsetCompleted:
                    case ReadyStateCeasefire:
                        updateToolbarStatus();
                        break;
                    case ReadyStateCommenceFiring:
                        updateToolbarStatus();
                        playLockBeep();
                        break;
                    default:
                        hideScreenLockButton();
                        break;
                }
            }
        }, 0L, 500L);
    } // END startScreenLockBlink()

    private void playTapSound() {
        SoundEffects.getInstance().playTap();
    } // END playTapSound()

    /**
     * In the offset, firing and ceasefire states, losing light with the lock off turns the lock on
     * and starts the blink. Light returning with the lock on clears the lock, and any other
     * combination keeps the current mode. Every other state forces the lock off and hides the
     * button. Example: CommenceFiring with light lost sets screenLockOn, and light returning later
     * sets screenLockOff.
     */
    private void updateScreenLockMode() {
        ReadyState state = getReadyState();
        HitLayerActivity.ScreenLockMode lockMode = screenLockMode;
        boolean reloadAllowed = HitLayerActivity.hitState.reloadAllowed;
        switch (state) {
            case ReadyStateHitOffsetHit:
            case ReadyStateHitOffsetCompleted:
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                if (!reloadAllowed && lockMode == HitLayerActivity.ScreenLockMode.screenLockOff) {
                    screenLockMode = HitLayerActivity.ScreenLockMode.screenLockOn;
                    showScreenLock();
                    return;
                }
                // Light returning while locked breaks out to the shared unlock below instead of
                // returning.
                if (reloadAllowed && lockMode != HitLayerActivity.ScreenLockMode.screenLockOff) {
                    break;
                }
                return;
            default:
                break;
        }
        screenLockMode = HitLayerActivity.ScreenLockMode.screenLockOff;
        hideScreenLockButton();
    } // END updateScreenLockMode()

    private void performAutoCapture() {
    } // END performAutoCapture()

    /**
     * From fine-tuning to ceasefire, leaving out the get-ready and hit offset warning screens.
     */
    private boolean isStandbyState() {
        // Used by updateToolbarStatus to choose the blinking standby message when light is lost.
        switch (getReadyState()) {
            case ReadyStateFineTune:
            case ReadyStateHitOffsetSet:
            case ReadyStateHitOffsetDelay:
            case ReadyStateHitOffsetHit:
            case ReadyStateHitOffsetCompleted:
            case ReadyStateCountdown:
            case ReadyStateHitReload:
            case ReadyStateReloading:
            case ReadyStateCommenceFiring:
            case ReadyStateAutoReloading:
            case ReadyStateCeasefire:
                return true;
            default:
                return false;
        }
    } // END isStandbyState()

    /**
     * Passes the enum ordinal to native code, so reordering ReadyState changes the numbers the
     * native side receives.
     */
    private void notifyReadyState() {
        ReadyState state = getReadyState();
        boolean withinSetup = isWithinSetup();
        boolean scoreTarget = isScoreTarget();
        jReadyState(state.ordinal(), withinSetup, scoreTarget);
    } // END notifyReadyState()

    /**
     * Picks the sensitivity profile for the stored cartridge type. Each factory already calls
     * apply before returning, and the result is applied again here. A type not listed applies
     * nothing.
     */
    private void applyCartridgeProfile() {
        AppSettings.CartridgeType cartridgeType = settings.loadCartridgeType();
        SensitivityConfig profile;
        switch (cartridgeType) {
            case cartridgeTypeUnknown:
                profile = createDefaultProfile();
                break;
            case cartridgeTypeHD:
                profile = createHdProfile();
                break;
            case cartridgeTypeCFT:
                profile = createCftProfile();
                break;
            case cartridgeTypeGeneric:
                profile = createGenericProfile();
                break;
            case cartridgeTypeLaserTrainer:
                profile = createLaserTrainerProfile();
                break;
            case cartridgeTypeDFM:
                profile = createDfmProfile();
                break;
            case cartridgeTypeMBB:
                profile = createMbbProfile();
                break;
            case cartridgeTypeNLT:
                profile = createNltProfile();
                break;
            default:
                profile = null;
                break;
        }
        if (profile != null) {
            profile.apply(this);
        }
    } // END applyCartridgeProfile()

    private void updateLaserColor() {
        // The colour reaches native code as its enum ordinal, so the order of
        // BaseSettings.LaserColor matters to the native side.
        jLaserColor(baseSettings.getLaserColor().ordinal());
    }

    /**
     * Uses the same thresholds, cutoffs, minimum differences and match errors as the generic
     * profile. Only the block size 2, spacing 3.0 and scale 2.0 differ.
     */
    private SensitivityConfig createCftProfile() {
        SensitivityConfig profile = new SensitivityConfig();
        profile.blockSize = 2;
        profile.blockSpacing = 3.0;
        profile.blockScale = 2.0;
        profile.hitThresholdHigh = 5;
        profile.hitThresholdMedium = 4;
        profile.hitThresholdLow = 3;
        profile.matchCutoffLow = 0.75;
        profile.matchCutoffMedium = 0.9;
        profile.matchCutoffHigh = 0.9;
        profile.matchCutoffBustLow = 0.95;
        profile.matchCutoffBustMedium = 0.95;
        profile.matchCutoffBustHigh = 0.975;
        profile.diffMinLow = 0.5;
        profile.diffMinMedium = 0.7;
        profile.diffMinHigh = 0.9;
        profile.matchErrorHigh = 4;
        profile.matchErrorMedium = 2;
        profile.matchErrorLow = 1;
        profile.apply(this);
        return profile;
    }

    /**
     * Handles both the reload-setup warning and the framing screen. The shared part clears views
     * and speech; then the warning unlocks the screen, while SetupReload locks it, shows its
     * toolbar and frames the strip in red. Called in any other state, only the strip background is
     * cleared. The state timer starts in every case: 180 s for SetupReload and the 10 s default
     * otherwise.
     */
    private void handleSetupReloadState() {
        ReadyState state = getReadyState();
        if (state == ReadyState.ReadyStateSetupReloadWarning || getReadyState() == ReadyState.ReadyStateSetupReload) {
            this.jLights(false);
            this.cameraLayout.removeAllViews();
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setOverlayVisible(true);
            }
            this.targetHighlightLayout.setVisibility(View.INVISIBLE);
            this.progressBar.setVisibility(View.INVISIBLE);
            this.hideWarning();
            cancelSpeech();
            showReadyMessageDefault();
        }

        if (getReadyState() == ReadyState.ReadyStateSetupReloadWarning) {
            unlockScreen();
        } else if (getReadyState() == ReadyState.ReadyStateSetupReload) {
            lockScreen();
            updateToolbarStatus();
            reloadLayout.setBackground(getResources().getDrawable(R.drawable.rect_red_dim));
        } else {
            reloadLayout.setBackgroundResource(0);
        }
        scheduleStateTimer();
    } // END handleSetupReloadState()

    /**
     * Same values as the generic profile except for a block spacing of 5.0; block size 5 and scale
     * 4.0 match it.
     */
    private SensitivityConfig createDfmProfile() {
        SensitivityConfig profile = new SensitivityConfig();
        profile.blockSize = 5;
        profile.blockSpacing = 5.0;
        profile.blockScale = 4.0;
        profile.hitThresholdHigh = 5;
        profile.hitThresholdMedium = 4;
        profile.hitThresholdLow = 3;
        profile.matchCutoffLow = 0.75;
        profile.matchCutoffMedium = 0.9;
        profile.matchCutoffHigh = 0.9;
        profile.matchCutoffBustLow = 0.95;
        profile.matchCutoffBustMedium = 0.95;
        profile.matchCutoffBustHigh = 0.975;
        profile.diffMinLow = 0.5;
        profile.diffMinMedium = 0.7;
        profile.diffMinHigh = 0.9;
        profile.matchErrorHigh = 4;
        profile.matchErrorMedium = 2;
        profile.matchErrorLow = 1;
        profile.apply(this);
        return profile;
    }

    /**
     * The warning unlocks the screen and turns on the parent's target setup mode. SetupTarget
     * locks the screen, shows the target highlight and its black toolbar. Unlike the other setup
     * handlers, this one starts no state timer.
     */
    private void handleSetupTargetState() {
        ReadyState state = getReadyState();
        if (state == ReadyState.ReadyStateSetupTargetWarning || state == ReadyState.ReadyStateSetupTarget) {
            this.cameraLayout.removeAllViews();
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setOverlayVisible(true);
            }
            this.reloadLayout.setBackgroundColor(getResources().getColor(R.color.dim));
            this.jLights(false);
            this.progressBar.setVisibility(View.INVISIBLE);
            this.hideWarning();
            cancelSpeech();
            showReadyMessageDefault();
        }

        if (state == ReadyState.ReadyStateSetupTargetWarning) {
            unlockScreen();
            super.setTargetSetupMode(true);
        } else if (state == ReadyState.ReadyStateSetupTarget) {
            lockScreen();
            this.targetHighlightLayout.setVisibility(View.VISIBLE);
            showToolbarStatus(
                    getResources().getString(R.string.CameraBaseActivity_ReadyStateSetupTarget_toolbarTitle),
                    getResources().getString(R.string.CameraBaseActivity_ReadyStateSetupTarget_toolbarSubtitle),
                    getResources().getColor(R.color.colorBlack),
                    getResources().getColor(R.color.colorWhite)
            );
        }
    } // END handleSetupTargetState()

    /**
     * Serves as the baseline the other cartridge profiles vary from: block size 5, spacing 4.0 and
     * scale 4.0, with thresholds 5, 4 and 3 and cutoffs 0.75, 0.9 and 0.9.
     */
    private SensitivityConfig createGenericProfile() {
        SensitivityConfig profile = new SensitivityConfig();
        profile.blockSize = 5;
        profile.blockSpacing = 4.0;
        profile.blockScale = 4.0;
        profile.hitThresholdHigh = 5;
        profile.hitThresholdMedium = 4;
        profile.hitThresholdLow = 3;
        profile.matchCutoffLow = 0.75;
        profile.matchCutoffMedium = 0.9;
        profile.matchCutoffHigh = 0.9;
        profile.matchCutoffBustLow = 0.95;
        profile.matchCutoffBustMedium = 0.95;
        profile.matchCutoffBustHigh = 0.975;
        profile.diffMinLow = 0.5;
        profile.diffMinMedium = 0.7;
        profile.diffMinHigh = 0.9;
        profile.matchErrorHigh = 4;
        profile.matchErrorMedium = 2;
        profile.matchErrorLow = 1;
        profile.apply(this);
        return profile;
    }

    ////////////////////////////////
    // START DistanceLabel DEFINITIONS

    private void initDistanceText() {
        // updateDistanceLabel looks the same view up again on each refresh.
        distanceView = findViewById(R.id.simulatedDistanceTextView);
    } // END initDistanceText()

    /**
     * Same block size, spacing and scale as the default profile, but with the generic thresholds,
     * minimum differences and errors, a medium cutoff of 0.8 and bust cutoffs widened to 0.9 and
     * 0.99 at the ends.
     */
    private SensitivityConfig createHdProfile() {
        SensitivityConfig profile = new SensitivityConfig();
        profile.blockSize = 2;
        profile.blockSpacing = 3.0;
        profile.blockScale = 1.0;
        profile.hitThresholdHigh = 5;
        profile.hitThresholdMedium = 4;
        profile.hitThresholdLow = 3;
        profile.matchCutoffLow = 0.75;
        profile.matchCutoffMedium = 0.8;
        profile.matchCutoffHigh = 0.9;
        profile.matchCutoffBustLow = 0.9;
        profile.matchCutoffBustMedium = 0.95;
        profile.matchCutoffBustHigh = 0.99;
        profile.diffMinLow = 0.5;
        profile.diffMinMedium = 0.7;
        profile.diffMinHigh = 0.9;
        profile.matchErrorHigh = 4;
        profile.matchErrorMedium = 2;
        profile.matchErrorLow = 1;
        profile.apply(this);
        return profile;
    }

    /**
     * Handles a next-button tap. Express setup (hints skipped) goes from CheckLight to FineTune,
     * or to Countdown for free target with basic range setup, and then on to firing. The guided
     * flow runs SetupTargetWarning, SetupTarget, SetupReloadWarning, SetupReload,
     * CheckLightWarning, CheckLight, FineTuneWarning, FineTune, GetReady, Countdown and
     * CommenceFiring, skipping straight to GetReady after CheckLight for basic free target. A
     * state not listed is passed on unchanged, which transitionToState treats as a same-state
     * request.
     */
    private void advanceReadyState() {
        showControls(false);

        boolean isExpressSetup = baseSettings.isSkipHintsEnabled();
        ReadyState state = getReadyState();
        BaseSettings session = baseSettings;
        // Here the mode comes from baseSettings.targetType, not from the shotType field used by
        // isWithinSetup.
        AppSettings.PracticeMode shotType = session.targetType;
        AppSettings.RangeSetupMode rangeSetupMode = session.rangeSetup;

        if (isExpressSetup) {
            switch (state) {
                case ReadyStateCheckLight:
                    switch (shotType) {
                        case freeTarget:
                            if (rangeSetupMode == AppSettings.RangeSetupMode.rangeSetupBasic) {
                                state = ReadyState.ReadyStateCountdown;
                            } else {
                                state = ReadyState.ReadyStateFineTune;
                            }
                            break;
                        case blackSteel:
                        case topScore:
                        case quickHit:
                            state = ReadyState.ReadyStateFineTune;
                            break;
                        default:
                            break;
                    }
                    break;
                case ReadyStateFineTune:
                case ReadyStatePaused:
                    state = ReadyState.ReadyStateCountdown;
                    break;
                case ReadyStateCountdown:
                case ReadyStateReloading:
                    state = ReadyState.ReadyStateCommenceFiring;
                    break;
                default:
                    break;
            }
        } else {
            switch (state) {
                case ReadyStateCheckLight:
                    switch (shotType) {
                        case freeTarget:
                            if (rangeSetupMode == AppSettings.RangeSetupMode.rangeSetupBasic) {
                                state = ReadyState.ReadyStateGetReady;
                            } else {
                                state = ReadyState.ReadyStateFineTuneWarning;
                            }
                            break;
                        case blackSteel:
                        case topScore:
                        case quickHit:
                            state = ReadyState.ReadyStateFineTuneWarning;
                            break;
                        default:
                            break;
                    }
                    break;
                case ReadyStateFineTune:
                case ReadyStateHitOffsetWarning:
                    state = ReadyState.ReadyStateGetReady;
                    break;
                case ReadyStateHitOffsetSet:
                    state = ReadyState.ReadyStateHitOffsetDelay;
                    break;
                case ReadyStateHitOffsetDelay:
                    state = ReadyState.ReadyStateHitOffsetHit;
                    break;
                case ReadyStateHitOffsetHit:
                    state = ReadyState.ReadyStateHitOffsetCompleted;
                    break;
                case ReadyStateHitOffsetCompleted:
                case ReadyStateGetReady:
                case ReadyStatePaused:
                    state = ReadyState.ReadyStateCountdown;
                    break;
                case ReadyStateCountdown:
                case ReadyStateReloading:
                    state = ReadyState.ReadyStateCommenceFiring;
                    break;
                case ReadyStateSetupTarget:
                    state = ReadyState.ReadyStateSetupReloadWarning;
                    break;
                case ReadyStateSetupReloadWarning:
                    state = ReadyState.ReadyStateSetupReload;
                    break;
                case ReadyStateSetupReload:
                    state = ReadyState.ReadyStateCheckLightWarning;
                    break;
                case ReadyStateCheckLightWarning:
                    state = ReadyState.ReadyStateCheckLight;
                    break;
                case ReadyStateFineTuneWarning:
                    state = ReadyState.ReadyStateFineTune;
                    break;
                case ReadyStateSetupTargetWarning:
                    state = ReadyState.ReadyStateSetupTarget;
                    break;
                default:
                    break;
            }
        }

        transitionToState(state);
    } // END advanceReadyState()

    /**
     * Same values as the generic profile except for a larger block size of 10 and a spacing of
     * 3.0.
     */
    private SensitivityConfig createLaserTrainerProfile() {
        SensitivityConfig profile = new SensitivityConfig();
        profile.blockSize = 10;
        profile.blockSpacing = 3.0;
        profile.blockScale = 4.0;
        profile.hitThresholdHigh = 5;
        profile.hitThresholdMedium = 4;
        profile.hitThresholdLow = 3;
        profile.matchCutoffLow = 0.75;
        profile.matchCutoffMedium = 0.9;
        profile.matchCutoffHigh = 0.9;
        profile.matchCutoffBustLow = 0.95;
        profile.matchCutoffBustMedium = 0.95;
        profile.matchCutoffBustHigh = 0.975;
        profile.diffMinLow = 0.5;
        profile.diffMinMedium = 0.7;
        profile.diffMinHigh = 0.9;
        profile.matchErrorHigh = 4;
        profile.matchErrorMedium = 2;
        profile.matchErrorLow = 1;
        profile.apply(this);
        return profile;
    }

    ////////////////////////////////
    // START NextButton DEFINITIONS

    private void setupNextButton() {
        nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playTapSound();
                        // The tap sound plays before the transition, so it is heard even when the
                        // next state's handler stops speech.
                        advanceReadyState();
                    }
                }
        );
    } // END setupNextButton()

    /**
     * In firing or ceasefire with the lock on, the snapshot is shown. With the lock off, control
     * falls through into default and hides it, as in every other state.
     */
    private void updateFiringScreen() {
        ReadyState state = getReadyState();
        HitLayerActivity.ScreenLockMode lock = screenLockMode;
        switch (state) {
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                if (lock != HitLayerActivity.ScreenLockMode.screenLockOff) {
                    showMatSnapshotOnUiThread();
                    break;
                }
            default:
                hideMatSnapshotOnUiThread();
                break;
        }
    } // END updateFiringScreen()

    /**
     * Same values as the generic profile except for a wider block spacing of 6.0.
     */
    private SensitivityConfig createMbbProfile() {
        SensitivityConfig profile = new SensitivityConfig();
        profile.blockSize = 5;
        profile.blockSpacing = 6.0;
        profile.blockScale = 4.0;
        profile.hitThresholdHigh = 5;
        profile.hitThresholdMedium = 4;
        profile.hitThresholdLow = 3;
        profile.matchCutoffLow = 0.75;
        profile.matchCutoffMedium = 0.9;
        profile.matchCutoffHigh = 0.9;
        profile.matchCutoffBustLow = 0.95;
        profile.matchCutoffBustMedium = 0.95;
        profile.matchCutoffBustHigh = 0.975;
        profile.diffMinLow = 0.5;
        profile.diffMinMedium = 0.7;
        profile.diffMinHigh = 0.9;
        profile.matchErrorHigh = 4;
        profile.matchErrorMedium = 2;
        profile.matchErrorLow = 1;
        profile.apply(this);
        return profile;
    }

    /**
     * Each call starts a new one-shot Timer. The next-button update waits 200 ms, or runs at once
     * while the HD manager is running.
     */
    private void scheduleUiRefresh() {
        CameraHdManager hdManager = CameraActivity.cameraHdManager;
        long delay = hdManager != null && hdManager.isHdRunning() ? 0L : 200L;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                updateNextButton();
            }
        }, delay);
    } // END scheduleUiRefresh()

    private void showReadyMessageDefault() {
        // A null message makes showStatusMessage speak the state's status text alone.
        this.showStatusMessage(null);
    } // END showReadyMessageDefault()

    /**
     * Same values as the generic profile except for the largest block size, 15, and a spacing of
     * 6.0.
     */
    private SensitivityConfig createNltProfile() {
        SensitivityConfig profile = new SensitivityConfig();
        profile.blockSize = 15;
        profile.blockSpacing = 6.0;
        profile.blockScale = 4.0;
        profile.hitThresholdHigh = 5;
        profile.hitThresholdMedium = 4;
        profile.hitThresholdLow = 3;
        profile.matchCutoffLow = 0.75;
        profile.matchCutoffMedium = 0.9;
        profile.matchCutoffHigh = 0.9;
        profile.matchCutoffBustLow = 0.95;
        profile.matchCutoffBustMedium = 0.95;
        profile.matchCutoffBustHigh = 0.975;
        profile.diffMinLow = 0.5;
        profile.diffMinMedium = 0.7;
        profile.diffMinHigh = 0.9;
        profile.matchErrorHigh = 4;
        profile.matchErrorMedium = 2;
        profile.matchErrorLow = 1;
        profile.apply(this);
        return profile;
    }

    /**
     * Shows or hides the next button from isNextEnabled and plays a tap only when it changes from
     * hidden to shown, so repeated refreshes stay silent. The icon and tint turn black on the
     * warning and get-ready screens and white elsewhere.
     */
    private void updateNextButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean canAdvance = isNextEnabled();
                // play sound effect when the button appears
                if (canAdvance && nextButton.getVisibility() != View.VISIBLE) {
                    playTapSound();
                }

                if (canAdvance) {
                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setVisibility(View.INVISIBLE);
                    nextButton.setEnabled(false);
                }

                // black icon on warning screens
                boolean isTargetWarningScreen;
                switch (getReadyState()) {
                    case ReadyStateSetupReloadWarning:
                    case ReadyStateCheckLightWarning:
                    case ReadyStateFineTuneWarning:
                    case ReadyStateGetReady:
                    case ReadyStateSetupTargetWarning:
                        isTargetWarningScreen = true;
                        break;
                    default:
                        isTargetWarningScreen = false;
                        break;
                }

                int colorId = isTargetWarningScreen ? R.color.colorBlack : R.color.colorWhite;
                nextButton.setColorFilter(getResources().getColor(colorId));
                nextButton.setBackgroundTintList(getResources().getColorStateList(colorId));
            }
        });
    } // END updateNextButton()

    /**
     * Stores the state's status text as pending speech. It speaks it only while voice-over is on,
     * the state is at or before HitReload in enum order, hints are not skipped, and the volume
     * test is not both active and safe. A given message is put in front, so message "A" with
     * status "B" is spoken as "A B". With voice-over off or past HitReload, speech is cancelled.
     */
    private void showStatusMessage(String message) {
        String statusText = overlayController.getStateText(getReadyState());
        setNextTextPending(statusText);

        boolean speechOn = !isVoiceOverMuted();
        boolean setupPhase = HitLayerActivity.hitState != null
                && getReadyState().ordinal() <= ReadyState.ReadyStateHitReload.ordinal();

        if (speechOn && setupPhase) {
            boolean expressSetup = baseSettings.isSkipHintsEnabled();
            CountDownTestTimer countdownTimer = CountDownTestTimer.getInstance(this);
            boolean countdownActive = isCountdownActive(getReadyState());
            boolean countdownSafe = countdownTimer.isVolumeSafe();
            if (!expressSetup && !(countdownActive && countdownSafe)) {
                setNextText(message != null ? String.format(Locale.US, "%s %s", message, statusText) : statusText);
            }
        } else {
            cancelSpeech();
        }
    } // END showStatusMessage()

    /**
     * The most permissive profile, used for an unknown cartridge. Its hit thresholds of 4, 3 and 2
     * and minimum differences of 0.3, 0.5 and 0.8 are each lower than in the other profiles.
     */
    private SensitivityConfig createDefaultProfile() {
        SensitivityConfig profile = new SensitivityConfig();
        profile.blockSize = 2;
        profile.blockSpacing = 3.0;
        profile.blockScale = 1.0;
        profile.hitThresholdHigh = 4;
        profile.hitThresholdMedium = 3;
        profile.hitThresholdLow = 2;
        profile.matchCutoffLow = 0.8;
        profile.matchCutoffMedium = 0.85;
        profile.matchCutoffHigh = 0.9;
        profile.matchCutoffBustLow = 0.95;
        profile.matchCutoffBustMedium = 0.95;
        profile.matchCutoffBustHigh = 0.975;
        profile.diffMinLow = 0.3;
        profile.diffMinMedium = 0.5;
        profile.diffMinHigh = 0.8;
        profile.matchErrorHigh = 4;
        profile.matchErrorMedium = 2;
        profile.matchErrorLow = 1;
        profile.apply(this);
        return profile;
    }

    /**
     * CheckLight needs light plus the mark when within setup. FineTune needs the mark when within
     * setup and a set target for score targets. HitOffsetSet needs the mark, SetupReload needs it
     * when within setup, and the warning, setup-target and get-ready screens are always enabled.
     */
    private boolean isNextEnabled() {
        boolean withinSetup = isWithinSetup();
        boolean reloadMarkFound = isReloadMarkFound();
        boolean reloadAllowed = HitLayerActivity.hitState.reloadAllowed;
        boolean scoreTarget = isScoreTarget();
        boolean targetSet = getTargetState() == HitLayerActivity.TargetState.TARGET_STATE_SET;

        boolean enabled;
        // The cases decide when the next button may be used. A case missing here keeps the
        // button hidden in that state.
        switch (getReadyState()) {
            case ReadyStateCheckLight:
                // Example: CheckLight with light present, within setup and no mark found gives
                // false.
                enabled = reloadAllowed && (!withinSetup || reloadMarkFound);
                break;
            case ReadyStateFineTune:
                enabled = !(withinSetup && !reloadMarkFound || scoreTarget && !targetSet);
                break;
            case ReadyStateHitOffsetSet:
                enabled = reloadMarkFound;
                break;
            case ReadyStateSetupTargetWarning:
            case ReadyStateSetupTarget:
            case ReadyStateSetupReloadWarning:
            case ReadyStateCheckLightWarning:
            case ReadyStateFineTuneWarning:
            case ReadyStateGetReady:
                enabled = true;
                break;
            case ReadyStateSetupReload:
                enabled = !(withinSetup && !reloadMarkFound);
                break;
            default:
                enabled = false;
                break;
        }

        // the next button stays hidden while the HD manager is running
        CameraHdManager hdManager = CameraActivity.cameraHdManager;
        return (hdManager == null || !hdManager.isHdRunning()) && enabled;
    } // END isNextEnabled()

    /**
     * When the sound test is on, the volume is safe and the test is active in this state, it opens
     * the countdown setup dialog unless some dialog is already showing, reports, and speaks the
     * instructions unless hints are skipped. Otherwise it falls back to the default status
     * message.
     */
    private void speakCountdownStatus() {
        boolean volumeSafe = CountDownTestTimer.getInstance(this).isVolumeSafe();
        boolean countdownActive = isCountdownActive(getReadyState());
        if (baseSettings.isSoundTestOn() && volumeSafe && countdownActive) {
            AlertDialogManager dialogManager = AlertDialogManager.getInstance();
            if (!dialogManager.isShowing()) {
                SoundEffects.getInstance().playTap();
                dialogManager.showCountdownSetup(this);
                new LHReport().reportLevelStatsA(settings, 1);
                new LHReport().reportSystemInfo(settings);
                String instructions = dialogManager.getCountdownSetupInstructions(this);
                if (!baseSettings.isSkipHintsEnabled()) {
                    setNextText(null);
                    setNextText(instructions);
                }
            }
        } else {
            showReadyMessageDefault();
        }
    } // END speakCountdownStatus()

    /**
     * Runs when Ceasefire is entered: clears the overlay's hit buffer for a known cause, redraws
     * the graph, checks the ghost alerts, plays the ceasefire sound, updates the toolbar, starts
     * the 600 s timer and sends the setup and sensor reports.
     */
    private void handleCeasefireState() {
        if (getReadyState() != ReadyState.ReadyStateCeasefire) {
            return;
        }

        notifyCeasefire();
        drawHitGraph();
        checkGhostAlerts();
        SoundEffects.getInstance().playCeasefire();
        updateToolbarStatus();
        scheduleStateTimer();
        new LHReport().reportTargetSetup(this);
        new LHReport().reportTargetSensor(this);
    } // END handleCeasefireState()

    private void handlePausedState() {
        if (getReadyState() != ReadyState.ReadyStatePaused) {
            return;
        }
        // Pausing stops speech; the Paused state has no state-specific timer work in onFinish.
        cancelSpeech();
    } // END handlePausedState()

    private void notifyCeasefire() {
        // The buffer is cleared only when the ceasefire has a known cause, such as the hits limit
        // or a timeout.
        if (HitLayerActivity.hitState.getCeasefireState() != CeasefireState.CeasefireStateUnknown) {
            overlayController.clearHitBuffer();
        }
    }

    /**
     * Turns the lights on for both check-light screens. The warning unlocks the screen and shows
     * its dim toolbar. CheckLight locks the screen, updates the toolbar, next button and progress
     * indicator, and starts the 180 s timer whose expiry shows the check-light info dialog.
     */
    private void handleCheckLightState() {
        ReadyState state = getReadyState();
        if (state == ReadyState.ReadyStateCheckLightWarning || getReadyState() == ReadyState.ReadyStateCheckLight) {
            this.jLights(true);
            this.cameraLayout.removeAllViews();
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setOverlayVisible(true);
            }
            this.reloadLayout.setBackgroundColor(getResources().getColor(R.color.dim));
            this.targetHighlightLayout.setVisibility(View.INVISIBLE);
            hideWarning();
            this.progressBar.setVisibility(View.INVISIBLE);
            cancelSpeech();
            showReadyMessageDefault();
        }

        if (getReadyState() == ReadyState.ReadyStateCheckLightWarning) {
            unlockScreen();
            showToolbarStatus(
                    getResources().getString(R.string.CameraBaseActivity_ReadyStateCheckLightWarning_toolbarTitle),
                    getResources().getString(R.string.CameraBaseActivity_ReadyStateCheckLightWarning_toolbarSubtitle),
                    getResources().getColor(R.color.dim),
                    getResources().getColor(R.color.colorWhite)
            );
        } else if (getReadyState() == ReadyState.ReadyStateCheckLight) {
            lockScreen();
            updateToolbarStatus();
            scheduleUiRefresh();
            updateProgressVisibility();
            this.scheduleStateTimer();
        }
    } // END handleCheckLightState()

    /**
     * Turns the time since the firing start into the display text. 415 ms are subtracted to match
     * the firing timer's start delay, and negative values become zero. Example: 12915 ms after the
     * start gives 12.5 s, shown as 00:00:12.5; 3000 ms gives 00:00:03.0; 75300 ms gives
     * 00:01:15.3.
     */
    private void updateElapsedTime() {
        if (getReadyState() == ReadyState.ReadyStateCommenceFiring) {
            long elapsed = getTimeMillis() - firingStartTime - 250L - 165L;
            double elapsedTime = (elapsed < 0L ? 0L : elapsed) / 1000.0;
            super.setElapsedSeconds(elapsedTime);

            // Whole hours are removed first, so the minutes wrap every hour while the hours field
            // stays 00.
            double remaining = elapsedTime - Math.floor(elapsedTime / 60.0 / 60.0) * 60.0 * 60.0;
            double minute = Math.floor(remaining / 60.0);
            double second = remaining - 60.0 * minute;

            // Both fields become null at exactly zero, so readers can tell no time has passed.
            elapsedMinutes = minute > 0.0 ? String.format(Locale.US, "%.0f", Double.valueOf(minute)) : null;
            elapsedSeconds = second > 0.0 ? String.format(Locale.US, "%.1f", Double.valueOf(second)) : null;

            String minuteText = minute < 10.0 ? String.format(Locale.US, "0%.0f", Double.valueOf(minute))
                    : String.format(Locale.US, "%.0f", Double.valueOf(minute));
            String secondText = second < 10.0 ? String.format(Locale.US, "0%.1f", Double.valueOf(second))
                    : String.format(Locale.US, "%.1f", Double.valueOf(second));

            setElapsedTimeText(String.format(Locale.US, "00:%s:%s", minuteText, secondText));
        }
    } // END updateElapsedTime()

    /**
     * Starts a fresh string: hits, counters, firing time and dialogs are cleared, the overlay is
     * hidden, the next button, lights and progress are turned off, and the clock, state timer,
     * firing sound, toolbar and green banner start.
     */
    private void handleCommenceFiringState() {
        if (getReadyState() != ReadyState.ReadyStateCommenceFiring) {
            return;
        }

        clearHits();
        getShotTracker().resetAll();
        getShotTracker().resetTimeouts();
        resetFiringTime();
        AlertDialogManager.getInstance().dismissDialog();
        cancelSpeech();
        showReadyMessageDefault();

        cameraLayout.removeAllViews();
        CameraOverlayController cb = CameraBaseActivity.overlayController;
        if (cb != null) {
            cb.setOverlayVisible(false);
        }

        this.findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
        this.reloadLayout.setBackgroundColor(getResources().getColor(R.color.dim));
        this.jLights(false);
        this.progressBar.setVisibility(View.INVISIBLE);

        resetElapsedTime();
        // startStateTimer sets the start again when it runs on the UI thread. Its 415 ms start
        // delay matches the 250 + 165 ms that updateElapsedTime subtracts, so a 30 s timeout ends
        // showing 30.0 s.
        setFiringStartTime(getTimeMillis());
        scheduleStateTimer();
        SoundEffects.getInstance().playCommenceFiring();
        updateToolbarStatus();

        this.showWarning(
                getResources().getString(R.string.CameraBaseActivity_warningTitleTextView_ReadyStateCommenceFiring),
                "",
                getResources().getColor(R.color.colorAccentGreen),
                true
        );
    } // END handleCommenceFiringState()

    private void disablePerformanceButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted because runPeriodicUpdate calls it from the Timer thread.
                performanceButton.setEnabled(false);
            }
        });
    } // END disablePerformanceButton()

    /**
     * Clears the time in both the overlay and the parent; resetElapsedTime separately resets the
     * label text.
     */
    private void resetFiringTime() {
        overlayController.setElapsedTime(0L);
        super.setElapsedSeconds(0.0);
    } // END resetFiringTime()

    /**
     * Mutes the sounds and marks the exit as pending, then closes the activity after 10 s unless
     * stopExitCountdown cancels it first. On finish it unmutes and plays the shells sound 1 s
     * later. The ticks do nothing.
     */
    private void startExitCountdown() {
        CountDownTimer timer = exitTimer;
        if (timer != null) {
            timer.cancel();
        }

        HitLayerActivity.hitState.setExitPending(true);
        SoundEffects.getInstance().setMuted(true);

        exitTimer = new CountDownTimer(10000L, 1000L) {
            @Override
            public void onFinish() {
                SoundEffects.getInstance().setMuted(false);
                SoundEffects.getInstance().playShellsDelayed(1000L);
                CameraBaseActivity.this.finish();
            }

            @Override
            public void onTick(long l) {
            }
        }.start();
    } // END startExitCountdown()

    ////////////////////////////////
    // START PERFORMANCE BUTTON DEFINITIONS

    private void setupPerformanceButton() {
        // Like the brightness button, it starts VISIBLE but fully transparent and appears only
        // when performanceAnimator fades it in.
        performanceButton = findViewById(R.id.performanceButton);
        performanceButton.setColorFilter(getResources().getColor(R.color.colorWhite));
        performanceButton.setVisibility(View.VISIBLE);
        performanceButton.setAlpha(0.0F);

        performanceButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playTapSound();
                        AlertDialogManager.getInstance().showPerformanceLow(CameraBaseActivity.this);
                    }
                }
        );

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(performanceButton, View.ALPHA, new float[]{1.0F});
        fadeIn.setDuration(1000L);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(performanceButton, View.ALPHA, new float[]{0.0F});
        fadeOut.setDuration(1000L);
        performanceAnimator = new AnimatorSet();
        performanceAnimator.playSequentially(fadeIn, fadeOut);

        // Starting the clock here gives setPerformanceLevel 5 s to report before
        // checkPerformanceAlert closes the screen.
        lastActivityTime = getTimeMillis();
        performanceActive = true;
    } // END setupPerformanceButton()

    /**
     * Safe to call with no countdown running. It always clears the pending flag and unmutes the
     * sounds.
     */
    private void stopExitCountdown() {
        CountDownTimer timer = exitTimer;
        if (timer != null) {
            timer.cancel();
        }
        HitLayerActivity.hitState.setExitPending(false);
        SoundEffects.getInstance().setMuted(false);
    } // END stopExitCountdown()

    /**
     * Runs on the periodic Timer thread every 3 s. If no performance level has arrived for more
     * than 5000 ms, it reports a runtime error and closes the screen on the UI thread. Example: a
     * last report at 10000 ms checked at 15500 ms gives 5500, which is over the limit.
     */
    private void checkPerformanceAlert() {
        if (getTimeMillis() - lastActivityTime > 5000L) {
            new LHReport().reportRuntimeError(10, 1, null);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWithoutConfirm();
                }
            });
        }
    } // END checkPerformanceAlert()

    /**
     * Chooses the toolbar text in priority order: the blinking standby message when light is lost
     * in firing or ceasefire, then the missing reload mark, then a score target's pending text,
     * then fixed text per state. The blink timer calls it every 500 ms as well as the state
     * handlers, so it runs on background threads too; showToolbarStatus posts the view update.
     */
    private void updateToolbarStatus() {
        ReadyState state = getReadyState();
        BaseSettings session = baseSettings;
        AppSettings.PracticeMode targetShotType = session.targetType;
        HitLayerActivity.ScreenLockMode lockMode = screenLockMode;
        boolean expressSetup = session.isSkipHintsEnabled();
        boolean isFiring = isStandbyState();
        SessionState hitState = HitLayerActivity.hitState;
        boolean reloadAllowed = hitState.reloadAllowed;

        // The flag is read before it is flipped, and a true value blanks the title, so successive
        // calls alternate between an empty title and STANDBY. Other standby states fall through to
        // the normal texts, and the flag is set back to true below.
        if (isFiring && !reloadAllowed) {
            // alternate between the standby title and an empty one while the target is lost
            boolean autoReload = hitState.autoReload;
            hitState.autoReload = !autoReload;
            // The ceasefire cause is cleared on every call in this branch, including for the
            // states that fall through.
            hitState.setCeasefireState(CeasefireState.CeasefireStateUnknown);
            String title = "STANDBY";
            String subtitle;
            int backgroundColor;
            int foregroundColor;
            boolean handled;
            switch (state) {
                case ReadyStateCommenceFiring:
                case ReadyStateCeasefire:
                    if (autoReload) {
                        title = "";
                    }
                    foregroundColor = toolbarTextColor;
                    backgroundColor = defaultToolbarColor;
                    subtitle = "TARGET AREA WAS COMPROMISED. RECOVERING...";
                    handled = true;
                    break;
                default:
                    backgroundColor = 0;
                    title = null;
                    subtitle = null;
                    foregroundColor = 0;
                    handled = false;
                    break;
            }
            if (title != null && subtitle != null) {
                showToolbarStatus(title, subtitle, backgroundColor, foregroundColor);
            }
            if (handled) {
                return;
            }
        }

        HitLayerActivity.hitState.autoReload = true;

        boolean withinSetup = isWithinSetup();
        boolean reloadMarkMissing = isReloadMarkMissing();
        isReloadMarkMoved();
        isReloadMarkFound();
        // Within setup, a missing reload mark takes priority over every state-specific text.
        if (withinSetup && reloadMarkMissing) {
            showToolbarStatus("RELOAD MARK REQUIRED", "ENSURE RELOAD MARK FRAMED IN RED",
                    defaultToolbarColor, toolbarTextColor);
            return;
        }

        boolean isScoreTarget = isScoreTarget();
        isTargetMissing();
        boolean targetMatched = isTargetMatched();
        isTargetMoved();

        if (isScoreTarget) {
            switch (state) {
                case ReadyStateFineTune:
                case ReadyStateCommenceFiring:
                case ReadyStateCeasefire:
                    // Pending text replaces the state text only while the score target is
                    // unmatched and both pending strings are set.
                    if (!targetMatched && pendingTitle != null && pendingSubtitle != null) {
                        showToolbarStatus(pendingTitle, pendingSubtitle, defaultToolbarColor, toolbarTextColor);
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        switch (state) {
            case ReadyStateCheckLight:
                if (!expressSetup) {
                    showToolbarStatus("CHECK LIGHTS", "ENSURE NO RED SPOTS ON TARGET",
                            defaultToolbarColor, toolbarTextColor);
                } else {
                    showToolbarStatus("EXPRESS SETUP", "TOGGLE SPEAKER ICON FOR DETAILS",
                            defaultToolbarColor, toolbarTextColor);
                }
                return;
            case ReadyStateFineTune: {
                String title = "CONFIRM TARGET";
                switch (targetShotType) {
                    case freeTarget:
                        showToolbarStatus(title, "PAN CROSSHAIR OVER POINT-OF-AIM",
                                defaultToolbarColor, toolbarTextColor);
                        return;
                    case blackSteel:
                        showToolbarStatus(title, "ENSURE B3 TARGET FILLED IN RED",
                                defaultToolbarColor, toolbarTextColor);
                        return;
                    case topScore:
                    case quickHit:
                        showToolbarStatus(title, "ENSURE TWO SCORE RINGS RED AND ALIGNED WITH TARGET",
                                defaultToolbarColor, toolbarTextColor);
                        return;
                    default:
                        return;
                }
            }
            case ReadyStateSetupReload:
                showToolbarStatus("SETUP RELOAD AREA", "ALIGN RELOAD MARK WITH RED FRAME",
                        defaultToolbarColor, toolbarTextColor);
                return;
            case ReadyStateCeasefire: {
                // With the lock on in ceasefire, the image-warning subtitle is shown instead of
                // the cause.
                if (lockMode != HitLayerActivity.ScreenLockMode.screenLockOff) {
                    showToolbarStatus(
                            getResources().getString(R.string.CameraBaseActivity_toolbarTitle_ReadyStateCeasefire),
                            getResources().getString(R.string.CameraBaseActivity_toolbarSubtitle_imgWarningCeasefire),
                            defaultToolbarColor, toolbarTextColor);
                    return;
                }
                int subtitleId;
                // The subtitle names the cause: the hits limit, a timeout, or the plain ceasefire
                // text for any other cause.
                if (HitLayerActivity.hitState.getCeasefireState() == CeasefireState.CeasefireStateHitsLimits) {
                    subtitleId = R.string.CameraBaseActivity_toolbarSubtitle_CeasefireStateHitsLimits;
                } else if (HitLayerActivity.hitState.getCeasefireState() == CeasefireState.CeasefireStateTimeout) {
                    subtitleId = R.string.CameraBaseActivity_toolbarSubtitle_CeasefireStateTimeout;
                } else {
                    subtitleId = R.string.CameraBaseActivity_toolbarSubtitle_ReadyStateCeasefire;
                }
                String subtitle = getResources().getString(subtitleId);
                showToolbarStatus(
                        getResources().getString(R.string.CameraBaseActivity_toolbarTitle_ReadyStateCeasefire),
                        subtitle, ceasefireColor, toolbarTextColor);
                // For a known cause the banner is also shown animated, and when it fades with
                // reloads left, displayWarning moves on to Reloading.
                if (HitLayerActivity.hitState.getCeasefireState() != CeasefireState.CeasefireStateUnknown) {
                    showWarning(
                            getResources().getString(R.string.CameraBaseActivity_warningTitleTextView_ReadyStateCeasefire),
                            getResources().getString(R.string.CameraBaseActivity_warningSubtitleTextView_ReadyStateCeasefire),
                            ceasefireColor, true);
                }
                return;
            }
            case ReadyStatePaused:
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(new Date());
                showToolbarStatus("CEASEFIRE", "THE SESSION ON HOLD", defaultToolbarColor, toolbarTextColor);
                return;
            case ReadyStateCountdown:
                showToolbarStatus("GO TO A FIRING LINE", "FROM NOW ON, DON'T MOVE OR TOUCH PHONE",
                        getResources().getColor(R.color.colorAccentYellow),
                        getResources().getColor(R.color.colorWhite));
                return;
            case ReadyStateReloading:
                showToolbarStatus("GET READY", "WAIT FOR LONG BEEP", getReadyColor, toolbarTextColor);
                return;
            case ReadyStateCommenceFiring: {
                if (lockMode != HitLayerActivity.ScreenLockMode.screenLockOff) {
                    showToolbarStatus(
                            getResources().getString(R.string.CameraBaseActivity_toolbarTitle_ReadyStateCommenceFiring0),
                            getResources().getString(R.string.CameraBaseActivity_toolbarSubtitle_ReadyStateCommenceFiring0),
                            defaultToolbarColor, toolbarTextColor);
                    return;
                }
                String subtitle = getResources()
                        .getString(R.string.CameraBaseActivity_warningSubtitleTextView_ReadyStateCommenceFiring);
                // Example: 2 reloads left gives "2 " followed by the plural string, and 1 gives
                // the singular string. 0 or -1 keep the plain firing subtitle.
                int remaining = HitLayerActivity.hitState.getReloadsLeft();
                if (remaining > 0) {
                    String single = getResources()
                            .getString(R.string.CameraBaseActivity_warningSubtitleTextView_ReadyStateCommenceFiring1);
                    String plural = getResources()
                            .getString(R.string.CameraBaseActivity_warningSubtitleTextView_ReadyStateCommenceFiring2);
                    subtitle = remaining + " " + (remaining != 1 ? plural : single);
                }
                showToolbarStatus(
                        getResources().getString(R.string.CameraBaseActivity_toolbarTitle_ReadyStateCommenceFiring),
                        subtitle, firingColor, toolbarTextColor);
                return;
            }
            case ReadyStateSetupTarget:
                showToolbarStatus("SETUP TARGET", "FIT THE TARGET WITHIN THE RED FRAME",
                        defaultToolbarColor, toolbarTextColor);
                return;
            default:
                return;
        }
    } // END updateToolbarStatus()

    /**
     * When an interval has passed since the last timer start, it restarts the state timer except
     * in firing and ceasefire, and hides the countdown number in Countdown. A restart resets the
     * start time, so while status updates are held back the countdown stays at its beginning.
     */
    private void updateCountdownIfNeeded(boolean shouldUpdateCountdown) {
        if (shouldUpdateCountdown) {
            if (getReadyState() != ReadyState.ReadyStateCommenceFiring
                    && getReadyState() != ReadyState.ReadyStateCeasefire) {
                scheduleStateTimer();
            }
            if (getReadyState() == ReadyState.ReadyStateCountdown) {
                setCountdownText(-1);
            }
        }
    } // END updateCountdownIfNeeded()

    private void showPerformanceAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped until setupPerformanceButton has built the button and its animator.
                if (performanceButton != null && performanceAnimator != null) {
                    performanceButton.setEnabled(true);
                    performanceAnimator.start();
                }
            }
        });
    } // END showPerformanceAnimation()

    /**
     * Posted so the CountDownTimer is created on the UI thread, where its ticks and view updates
     * then run.
     */
    private void scheduleStateTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startStateTimer();
            }
        });
    } // END scheduleStateTimer()

    private void setFiringStartTime(long ms) {
        firingStartTime = ms;
    }

    private void stopPeriodicTask() {
        Timer timer = periodicTimer;
        if (timer != null) {
            // The field is set to null after cancelling, so a repeated call does nothing.
            timer.cancel();
            periodicTimer = null;
        }
    } // END stopPeriodicTask()

    /**
     * Sets the duration per state: 180 s for the setup, check-light and fine-tune screens, 600 s
     * for ceasefire, 15 s for calibrating, 5 s for the countdown, the configured delay for
     * reloading, the configured timeout for firing and 10 s otherwise. Ticks come every half
     * interval: 500 ms for one-second states, 25 ms during firing and 5 ms during quick-hit
     * firing.
     */
    private void startStateTimer() {
        ReadyState readyState = getReadyState();

        long delayMs = 0L;
        long intervalMs;
        long durationSec;

        switch (readyState) {
            case ReadyStateSetupTarget:
            case ReadyStateSetupReload:
            case ReadyStateCheckLight:
            case ReadyStateFineTune:
                intervalMs = 1000L;
                durationSec = 180L;
                break;
            case ReadyStateCeasefire:
                intervalMs = 1000L;
                durationSec = 600L;
                break;
            case ReadyStateCalibrating:
                intervalMs = 1000L;
                durationSec = 15L;
                break;
            case ReadyStateCountdown:
                intervalMs = 1000L;
                durationSec = 5L;
                break;
            case ReadyStateReloading:
                intervalMs = 1000L;
                if (shotType == AppSettings.PracticeMode.quickHit) {
                    // random start delay for quick hit
                    BaseSettings session = baseSettings;
                    long min = (long) session.delayRandMin;
                    long max = (long) session.delayRandMax;
                    // Math.random() is below 1, so the delay runs from min up to one below max.
                    // Example: min 2 and max 5 give 2, 3 or 4 seconds.
                    durationSec = min + (long) (Math.random() * (max - min));
                } else {
                    durationSec = (long) baseSettings.getDelay();
                }
                break;
            case ReadyStateCommenceFiring:
                durationSec = (long) baseSettings.getTimeout();
                intervalMs = shotType != AppSettings.PracticeMode.quickHit ? 50L : 10L;
                delayMs = 415L;
                break;
            default:
                intervalMs = 1000L;
                durationSec = 10L;
                break;
        }

        // The total run is the state duration plus the start offset. For the firing state with a
        // 30 s timeout: 1000 * 30 + 415 = 30415 ms.
        long totalMs = 1000L * durationSec + delayMs;

        CountDownTimer timer = stateTimer;
        if (timer != null) {
            timer.cancel();
            stateTimer = null;
        }

        // The start of each state timer: a restart waits an interval from it, and the firing
        // time counts from it.
        setFiringStartTime(getTimeMillis());
        final long interval = intervalMs;
        // Ticks come at half the interval so the secondHalf test in onTick catches each second
        // once.
        stateTimer = new CountDownTimer(totalMs, intervalMs / 2L) {
            @Override
            public void onFinish() {
                ReadyState state = getReadyState();
                // Expiry shows the calibration info dialog and restarts the 15 s timer, so the
                // dialog comes back until calibration finishes.
                if (state == ReadyState.ReadyStateCalibrating) {
                    String title = overlayController.getDialogTitle(ReadyState.ReadyStateCalibrating);
                    String subtitle = overlayController.getDialogMessage(ReadyState.ReadyStateCalibrating);
                    String buttonTitle = overlayController.getDialogButtonText(ReadyState.ReadyStateCalibrating);
                    showInfoDialog(title, subtitle, buttonTitle);
                    SoundEffects.getInstance().playError();
                    cancelSpeech();
                    scheduleStateTimer();
                }

                // The check-light dialog appears once; the timer is not restarted here.
                if (getReadyState() == ReadyState.ReadyStateCheckLight) {
                    String title = overlayController.getDialogTitle(ReadyState.ReadyStateCheckLight);
                    String subtitle = overlayController.getDialogMessage(ReadyState.ReadyStateCheckLight);
                    String buttonTitle = overlayController.getDialogButtonText(ReadyState.ReadyStateCheckLight);
                    showInfoDialog(title, subtitle, buttonTitle);
                    SoundEffects.getInstance().playError();
                } else if (getReadyState() == ReadyState.ReadyStateFineTune) {
                    // Fine-tune expiry shows its dialog and restarts the timer only while
                    // voice-over is not muted.
                    if (!isVoiceOverMuted()) {
                        String title = overlayController.getDialogTitle(ReadyState.ReadyStateFineTune);
                        String subtitle = overlayController.getDialogMessage(ReadyState.ReadyStateFineTune);
                        String buttonTitle = overlayController.getDialogButtonText(ReadyState.ReadyStateFineTune);
                        showInfoDialog(title, subtitle, buttonTitle);
                        SoundEffects.getInstance().playError();
                        cancelSpeech();
                        scheduleStateTimer();
                    }
                } else if (getReadyState() == ReadyState.ReadyStateCountdown) {
                    // When the countdown ends, the banner and number are cleared, the cause is
                    // reset, the reloads are refilled from the configured repeats, and firing
                    // begins.
                    hideWarning();
                    setCountdownText(-1);
                    HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateUnknown);
                    HitLayerActivity.hitState.setReloadsLeft((int) baseSettings.getRepeatTimesBasic());
                    transitionToState(ReadyState.ReadyStateCommenceFiring);
                } else if (getReadyState() == ReadyState.ReadyStateCommenceFiring) {
                    updateElapsedTime();
                    HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateTimeout);
                    if (HitLayerActivity.hitState.getReloadsLeft() > 0) {
                        transitionToState(ReadyState.ReadyStateReloading);
                    } else {
                        transitionToState(ReadyState.ReadyStateCeasefire);
                    }
                } else if (getReadyState() == ReadyState.ReadyStateCeasefire) {
                    playShellsDelayed(0L);
                    transitionToState(ReadyState.ReadyStatePaused);
                } else if (getReadyState() == ReadyState.ReadyStateReloading) {
                    // When the reload delay ends, the cause is cleared and the next string fires.
                    HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateUnknown);
                    transitionToState(ReadyState.ReadyStateCommenceFiring);
                }
            }

            @Override
            public void onTick(long left) {
                boolean secondHalf = left - left / 1000L * 1000L > 500L;
                int remaining = (int) left / 1000 + 1;

                ReadyState state = getReadyState();
                // Called on every tick in every state; it can also restart this timer itself when
                // hits cannot be detected.
                boolean shouldUpdateStatus = shouldUpdateStatus(state, interval);
                isWithinSetup();
                isScoreTarget();
                isTargetMatched();

                switch (state) {
                    case ReadyStateCountdown:
                        // Each second of the countdown beeps, shows the number and puts the yellow
                        // GET READY toolbar up with a singular or plural subtitle.
                        if (secondHalf && shouldUpdateStatus) {
                            playWarningTone();
                            notifyReadyState();
                            setCountdownText(remaining);
                            String single = getResources()
                                    .getString(R.string.CameraBaseActivity_toolbarSubtitle_ReadyStateReloading1);
                            String plural = getResources()
                                    .getString(R.string.CameraBaseActivity_toolbarSubtitle_ReadyStateReloading2);
                            String subtitle = remaining + " " + (remaining != 1 ? plural : single);
                            showToolbarStatus(
                                    "GET READY",
                                    subtitle,
                                    getResources().getColor(R.color.colorAccentYellow),
                                    getResources().getColor(R.color.colorBlack)
                            );
                        }
                        break;
                    case ReadyStateReloading:
                        if (secondHalf && shouldUpdateStatus) {
                            String text = getResources()
                                    .getString(R.string.CameraBaseActivity_toolbarSubtitle_ReadyStateReloading);
                            // Quick hit shows no number and plays no beep, so its random delay is
                            // not revealed.
                            if (shotType != AppSettings.PracticeMode.quickHit) {
                                playWarningTone();
                                String single = getResources()
                                        .getString(R.string.CameraBaseActivity_toolbarSubtitle_ReadyStateReloading1);
                                String plural = getResources()
                                        .getString(R.string.CameraBaseActivity_toolbarSubtitle_ReadyStateReloading2);
                                String subtitle = remaining + " " + (remaining != 1 ? plural : single);
                                showToolbarStatus(
                                        getResources().getString(R.string.CameraBaseActivity_toolbarTitle_ReadyStateReloading),
                                        subtitle,
                                        getResources().getColor(R.color.colorAccentYellow),
                                        getResources().getColor(R.color.colorBlack)
                                );
                                break;
                            }
                            showToolbarStatus(
                                    getResources().getString(R.string.CameraBaseActivity_toolbarTitle_ReadyStateReloading),
                                    text,
                                    getResources().getColor(R.color.colorAccentYellow),
                                    getResources().getColor(R.color.colorBlack)
                            );
                        }
                        break;
                    // During firing, the elapsed time is refreshed on every 25 ms or 5 ms tick.
                    case ReadyStateCommenceFiring:
                        updateElapsedTime();
                        break;
                    default:
                        break;
                }
            }
        }.start();
    } // END startStateTimer()

    /**
     * Runs every 3 s on the periodic Timer thread. At low performance it plays the warning sound
     * when active and fades in the performance button in the framing, firing and ceasefire states;
     * otherwise it disables the button. It then checks the performance timeout and, with light
     * present, the brightness.
     */
    private void runPeriodicUpdate() {
        if (performanceLevel == AppSettings.PerformanceLevel.Performance_Low) {
            stopPerformanceIfActive();

            boolean allowPerformanceAnimation;
            switch (getReadyState()) {
                case ReadyStateCheckLight:
                case ReadyStateFineTune:
                case ReadyStateCommenceFiring:
                case ReadyStateSetupTarget:
                case ReadyStateSetupReload:
                case ReadyStateCeasefire:
                    allowPerformanceAnimation = true;
                    break;
                default:
                    allowPerformanceAnimation = false;
                    break;
            }

            if (allowPerformanceAnimation) {
                switch (performanceLevel) {
                    case Performance_Low:
                        showPerformanceAnimation();
                        break;
                    default:
                        break;
                }
            }
        } else {
            disablePerformanceButton();
        }

        checkPerformanceAlert();

        // With a stable ISO, a normal level with noise in range needs nothing. Without a stable
        // ISO, noise in range needs nothing and anything else is treated as low. Every other case
        // plays the performance warning and shows the indicator.
        if (HitLayerActivity.hitState.reloadAllowed) {
            boolean noiseInRange = jCameraNoiseInRange();
            double value = getCameraExposure();
            CameraHdManager hdManager = CameraActivity.cameraHdManager;
            BrightnessLevel level;
            if (hdManager != null && hdManager.isIsoStable()) {
                level = CameraActivity.cameraHdManager.getBrightnessLevel();
                if (level == BrightnessLevel.Brightness_Norm && noiseInRange) {
                    return;
                }
                warnPerformanceIfActive();
                CameraActivity.cameraHdManager.getBrightnessLevel();
            } else {
                if (noiseInRange) {
                    return;
                }
                warnPerformanceIfActive();
                level = BrightnessLevel.Brightness_Low;
            }
            showBrightnessIndicator(level, noiseInRange, value);
        }
    } // END runPeriodicUpdate()

    private void cancelStateTimer() {
        // The reference is kept after cancelling; the next start cancels it again before replacing
        // it.
        CountDownTimer timer = stateTimer;
        if (timer != null) {
            timer.cancel();
        }
        setCountdownText(-1);
    } // END cancelStateTimer()

    /**
     * The first run comes 3 s after resume and then every 3 s on the Timer's own thread.
     */
    private void startPeriodicTimer() {
        periodicTimer = new Timer();
        periodicTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runPeriodicUpdate();
            }
        }, 3000L, 3000L);
    } // END startPeriodicTimer()

    /**
     * Shows both zoom buttons only on the four framing screens. At minimum zoom (-1) zoom-out is
     * disabled; at the limit (1) zoom-in is disabled; between them (0) both are enabled. Disabled
     * buttons drop to half alpha.
     */
    private void updateZoomButtons() {
        boolean visible;
        switch (getReadyState()) {
            case ReadyStateCheckLight:
            case ReadyStateFineTune:
            case ReadyStateSetupTarget:
            case ReadyStateSetupReload:
                zoomInButton.setVisibility(View.VISIBLE);
                zoomOutButton.setVisibility(View.VISIBLE);
                visible = true;
                break;
            default:
                zoomInButton.setVisibility(View.INVISIBLE);
                zoomOutButton.setVisibility(View.INVISIBLE);
                visible = false;
                break;
        }

        if (visible) {
            int zoomState = getZoomState();
            if (getZoomState() == 0) {
                zoomOutButton.setEnabled(true);
                zoomOutButton.setAlpha(1.0F);
            } else {
                if (zoomState == 1) {
                    zoomOutButton.setEnabled(true);
                    zoomOutButton.setAlpha(1.0F);
                    zoomInButton.setEnabled(false);
                    zoomInButton.setAlpha(0.5F);
                    return;
                }
                if (zoomState != -1) {
                    return;
                }
                zoomOutButton.setEnabled(false);
                zoomOutButton.setAlpha(0.5F);
            }
            zoomInButton.setEnabled(true);
            zoomInButton.setAlpha(1.0F);
        }
    } // END updateZoomButtons()

    /**
     * The countdown timer is not started here. The animated countdown banner starts it when it
     * fades out after 3000 + 250 ms. resetForReload runs in Countdown, so it only wipes the
     * previous string.
     */
    private void handleCountdownState() {
        if (getReadyState() != ReadyState.ReadyStateCountdown) {
            return;
        }

        this.jLights(false);
        resetForReload();
        this.cameraLayout.removeAllViews();
        CameraOverlayController cb = CameraBaseActivity.overlayController;
        if (cb != null) {
            cb.setOverlayVisible(true);
        }
        this.reloadLayout.setBackgroundColor(getResources().getColor(R.color.dim));
        this.progressBar.setVisibility(View.INVISIBLE);

        lockScreen();
        updateToolbarStatus();

        showWarning(
                getResources().getString(R.string.CameraBaseActivity_warningTitleTextView_ReadyStateCountdown),
                getResources().getString(R.string.CameraBaseActivity_warningSubtitleTextView_ReadyStateCountdown),
                getResources().getColor(R.color.colorAccentYellow),
                true
        );

        cancelSpeech();
        speakCountdownStatus();
    } // END handleCountdownState()

    /**
     * Each tap zooms in a quarter step. Back between the limits, the button is re-enabled through
     * a 250 ms fade. At the limit it is disabled, and at minimum zoom nothing changes.
     */
    private void setupZoomInButton() {
        zoomInButton = findViewById(R.id.zoomInButton);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playTapSound();
                applyZoom(0.25F);
                int zoomState = getZoomState();
                if (zoomState == 0) {
                    setupAnimatedButton(zoomInButton, true);
                    zoomOutButton.setEnabled(true);
                    zoomOutButton.setAlpha(1.0F);
                } else if (zoomState == 1) {
                    // max zoom-in reached
                    zoomInButton.setEnabled(false);
                    zoomInButton.setAlpha(0.5F);
                }
            }
        });
    } // END setupZoomInButton()

    /**
     * True only when the sound test is on and not disabled and the state is Countdown, Reloading,
     * CommenceFiring or Ceasefire.
     */
    private boolean isCountdownActive(ReadyState state) {
        boolean testEnabled = baseSettings.isSoundTestOn();
        boolean testDisabled = baseSettings.isSoundTestDisabled();
        boolean result = false;
        if (testEnabled && !testDisabled) {
            switch (state) {
                case ReadyStateCountdown:
                case ReadyStateReloading:
                case ReadyStateCommenceFiring:
                case ReadyStateCeasefire:
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    } // END isCountdownActive()

    private void playWarningTone() {
        SoundEffects.getInstance().playBeep();
    } // END playWarningTone()

    private void refreshZoomInButton() {
        updateZoomButtons();
    }

    /**
     * Decides whether the tick may update the status. Without an active volume test, it returns
     * true once hits can be detected. With the test active, it drives the test's dialogs and may
     * hold the countdown instead. Any path that does not return earlier ends in
     * updateCountdownIfNeeded and returns false.
     */
    private boolean shouldUpdateStatus(ReadyState state, long intervalMs) {
        boolean reloadAllowed = HitLayerActivity.hitState.reloadAllowed;
        boolean withinSetup = isWithinSetup();
        boolean reloadMarkFound = isReloadMarkFound();
        boolean reloadMarkOk = !(withinSetup && !reloadMarkFound);
        boolean scoreTarget = isScoreTarget();
        boolean targetMatched = isTargetMatched();
        boolean hitDetectionReady = reloadAllowed && reloadMarkOk && !(scoreTarget && !targetMatched);
        boolean countdownActive = isCountdownActive(state);
        boolean intervalElapsed = getTimeMillis() - firingStartTime > intervalMs;

        if (!countdownActive) {
            if (hitDetectionReady) {
                return true;
            }
        } else {
            CountDownTestTimer timer = CountDownTestTimer.getInstance(this);
            boolean volumeSafe = timer.isVolumeSafe();
            boolean timerIdle = timer.isIdle();
            boolean timerRun = timer.isRun();
            boolean timerRunning = timer.isRunning();
            boolean timerSet = timer.isSet();
            timer.isFailed();
            AlertDialogManager dialogManager = AlertDialogManager.getInstance();
            boolean dialogVisible = dialogManager.isShowing();

            // A safe volume with the test idle or set opens the setup dialog once, since it is
            // skipped while any dialog shows.
            if (volumeSafe && (timerIdle || timerSet)) {
                if (!dialogVisible) {
                    dialogManager.showCountdownSetup(this);
                    new LHReport().reportLevelStatsA(settings, 0);
                    new LHReport().reportSystemInfo(settings);
                    String instructions = dialogManager.getCountdownSetupInstructions(this);
                    if (!baseSettings.isSkipHintsEnabled()) {
                        setNextText(null);
                        setNextText(instructions);
                    }
                }
            } else if (!timerRun || hitDetectionReady) {
                // A running test with hits detectable is advanced. Once an interval has passed,
                // the countdown number is hidden and the timer restarts.
                if (timerRun) {
                    timer.update();
                    if (!intervalElapsed) {
                        return false;
                    }
                    setCountdownText(-1);
                    scheduleStateTimer();
                    return false;
                }
                // While the test is running, the running dialog is shown once.
                if (timerRunning) {
                    if (!dialogVisible) {
                        SoundEffects.getInstance().playTap();
                        dialogManager.showCountdownRunning(this);
                    }
                } else {
                    if (volumeSafe || !dialogVisible) {
                        // When hits are not detectable outside firing, the timer restarts after
                        // each interval, which holds the countdown.
                        if (!hitDetectionReady && state != ReadyState.ReadyStateCommenceFiring) {
                            if (!intervalElapsed) {
                                return false;
                            }
                        } else {
                            // With basic range setup, the status waits while the lock is on or the
                            // hold dialog is open. Other range setups update regardless.
                            if (baseSettings.rangeSetup != AppSettings.RangeSetupMode.rangeSetupBasic
                                    || !isInputBlocked() && !isHoldActive()) {
                                return true;
                            }
                            if (!intervalElapsed) {
                                return false;
                            }
                        }
                        setCountdownText(-1);
                        scheduleStateTimer();
                        return false;
                    }
                    // An unsafe volume with a dialog open closes the dialog and speaks the test's
                    // status text.
                    AlertDialogManager.getInstance().dismissDialog();
                    cancelSpeech();
                    showStatusMessage(timer.getStatusText());
                }
            }
        }
        updateCountdownIfNeeded(intervalElapsed);
        return false;
    } // END shouldUpdateStatus()

    private void playLockBeep() {
        SoundEffects.getInstance().playLockBeep();
    }

    /**
     * Each tap zooms out a quarter step. Back between the limits, the button is re-enabled through
     * a fade and zoom-in is enabled again. At minimum zoom it is disabled.
     */
    private void setupZoomOutButton() {
        zoomOutButton = findViewById(R.id.zoomOutButton);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playTapSound();
                applyZoom(-0.25F);
                int zoomState = getZoomState();
                if (getZoomState() == 0) {
                    setupAnimatedButton(zoomOutButton, true);
                    zoomInButton.setEnabled(true);
                    zoomInButton.setAlpha(1.0F);
                } else if (zoomState == -1) {
                    zoomOutButton.setEnabled(false);
                    zoomOutButton.setAlpha(0.5F);
                }
            }
        });
    } // END setupZoomOutButton()

    /**
     * On a light change during an unlocked countdown, the timer restarts from the top with a tap
     * and the number is hidden.
     */
    private void restartCountdownIfUnlocked() {
        ReadyState state = getReadyState();
        boolean locked = screenLockMode != HitLayerActivity.ScreenLockMode.screenLockOff;
        isReloadMarkFound();
        isTargetMatched();
        if (state == ReadyState.ReadyStateCountdown && !locked) {
            scheduleStateTimer();
            playTapSound();
            setCountdownText(-1);
        }
    } // END restartCountdownIfUnlocked()

    private void playShotSound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundEffects.getInstance().playShot();
            }
        });
    } // END playShotSound()

    private void refreshZoomOutButton() {
        updateZoomButtons();
    }

    private void setElapsedTimeText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                elapsedTimeView.setText(text);
            }
        });
    }

    private int getZoomState() {
        float zoom = (float) getZoom();
        float maxZoom = DisplayConstants.maxZoomRatio;
        float limit = 2.0F;
        // When the camera allows 2x or less, the limit becomes that maximum itself. Example: a
        // 1.5x maximum makes a 1.5x zoom report 1.
        if (!(maxZoom > 2.0F)) {
            // the zoom cap CameraHdManager applies (4x)
            limit = DisplayConstants.maxZoomRatio;
        }
        // Returns -1 at or below 1x zoom, 1 at or above the limit, and 0 between. The limit is 2x
        // when the camera allows more than 2x, otherwise the 4x cap.
        return zoom <= 1.0F ? -1 : zoom >= limit ? 1 : 0;
    } // END getZoomState()

    private void resetElapsedTime() {
        // Resets both the label and the fields that updateElapsedTime fills.
        setElapsedTimeText("00:00:00.0");
        elapsedSeconds = null;
        elapsedMinutes = null;
    } // END resetElapsedTime()

    /**
     * Zoom changes only on the four framing screens. The HD manager gets the delta first, and
     * native zoom is used when there is no manager or the manager returns false.
     */
    private void applyZoom(float amount) {
        if (getReadyState() == ReadyState.ReadyStateSetupTarget
                || getReadyState() == ReadyState.ReadyStateSetupReload
                || getReadyState() == ReadyState.ReadyStateCheckLight
                || getReadyState() == ReadyState.ReadyStateFineTune) {
            CameraHdManager hdManager = CameraActivity.cameraHdManager;
            if (!(hdManager != null && hdManager.applyZoomDelta(amount))) {
                jZoom(amount);
            }
        }
    } // END applyZoom()

    /**
     * Turns the lights off for both fine-tune screens. The warning unlocks the screen; FineTune
     * locks it, starts the 180 s timer and updates the toolbar.
     */
    private void handleFineTuneState() {
        ReadyState state = getReadyState();
        if (state == ReadyState.ReadyStateFineTuneWarning || getReadyState() == ReadyState.ReadyStateFineTune) {
            this.jLights(false);
            this.cameraLayout.removeAllViews();
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setOverlayVisible(true);
            }
            this.reloadLayout.setBackgroundColor(getResources().getColor(R.color.dim));
            this.progressBar.setVisibility(View.INVISIBLE);
            this.hideWarning();
            cancelSpeech();
            showReadyMessageDefault();
        }

        if (getReadyState() == ReadyState.ReadyStateFineTuneWarning) {
            unlockScreen();
        } else if (getReadyState() == ReadyState.ReadyStateFineTune) {
            lockScreen();
            this.scheduleStateTimer();
            this.updateToolbarStatus();
        }
    } // END handleFineTuneState()

    private void dismissHoldDialog() {
        Dialog dialog = this.holdDialog;
        if (dialog != null && dialog.isShowing()) {
            this.holdDialog.dismiss();
        }
    } // END dismissHoldDialog()

    /**
     * Unlike the framing screens, get-ready unlocks the screen, stores the target type in the
     * settings and starts the 10 s default timer, whose expiry changes nothing for this state.
     */
    private void handleGetReadyState() {
        if (getReadyState() != ReadyState.ReadyStateGetReady) {
            return;
        }

        this.jLights(false);
        this.cameraLayout.removeAllViews();
        CameraOverlayController cb = CameraBaseActivity.overlayController;
        if (cb != null) {
            cb.setOverlayVisible(true);
        }
        this.reloadLayout.setBackgroundColor(getResources().getColor(R.color.dim));

        unlockScreen();
        cancelSpeech();
        showReadyMessageDefault();
        this.updateToolbarStatus();
        settings.setTargetType(targetType);
        this.scheduleStateTimer();
    } // END handleGetReadyState()

    private void playPerformanceAlert() {
        // The performance sound is muted only while paused.
        switch (getReadyState()) {
            case ReadyStatePaused:
                break;
            default:
                SoundEffects.getInstance().playPerformanceWarning();
                break;
        }
    }

    /**
     * Used only with the auto laser colour during firing: true at 5 or more shots, or when more
     * than 5 events were counted and hits exceed them.
     */
    private boolean shouldShowGhostHits() {
        boolean result = false;
        if (baseSettings.getLaserColor() == BaseSettings.LaserColor.LaserColorAuto) {
            int events = shotCount();
            int hits = getShotTracker().getHitCount();
            int shots = getShotTracker().getShotCount();
            if (getReadyState() == ReadyState.ReadyStateCommenceFiring) {
                if (shots >= 5) {
                    result = true;
                }
                if (events > 5 && hits > events) {
                    result = true;
                }
            }
        }
        return result;
    } // END shouldShowGhostHits()

    /**
     * Marks a firing restart, reloads the stored settings, clears counters and the cause, and
     * returns to Countdown.
     */
    protected void handleBackRequest() {
        baseSettings.setFiringRestart(true);
        // the session goes back to the stored settings
        baseSettings.loadSettings();
        getShotTracker().resetAll();
        getShotTracker().resetTimeouts();
        HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateUnknown);
        transitionToState(ReadyState.ReadyStateCountdown);
    } // END handleBackRequest()

    ////////////////////////////////
    // START PrecisionLabel DEFINITIONS

    protected void updatePrecisionLabel() {
        precisionView = findViewById(R.id.precisionTextView);
        if (!baseSettings.isPrecisionEnabled()) {
            precisionView.setVisibility(View.GONE);
            return;
        }

        ReadyState state = getReadyState();
        int visibility;
        switch (state) {
            case ReadyStateCalibrating:
            case ReadyStateSetupTargetWarning:
            case ReadyStateSetupReloadWarning:
            case ReadyStateCheckLightWarning:
            case ReadyStateFineTuneWarning:
            case ReadyStateHitOffsetWarning:
            case ReadyStateGetReady:
                visibility = View.INVISIBLE;
                break;
            default:
                visibility = View.VISIBLE;
                break;
        }
        precisionView.setVisibility(visibility);

        int colorId;
        switch (state) {
            case ReadyStateSetupTargetWarning:
                colorId = R.color.colorBlack;
                break;
            default:
                colorId = R.color.colorWhite;
                break;
        }
        precisionView.setTextColor(getResources().getColor(colorId));

        String hitCountText = getPrecisionText();
        precisionView.setText(hitCountText);
    } // END updatePrecisionLabel()

    @Override
    protected void invalidateViews() {
        super.invalidateViews();
        // These views are owned here, so they are redrawn after the parent's views.
        screenLockButton.invalidate();
        distanceView.invalidate();
        precisionView.invalidate();
    } // END invalidateViews()

    /**
     * Cancels the state timer and closes both dialogs first. Only a real change of state then sets
     * the parent's state, tells the overlay and native code, and runs the matching handler. A
     * request for the current state, or for a state without a branch, still cancels the timer and
     * refreshes the UI but runs no handler. Every call ends with refreshUi and with the lock flag
     * handed to the parent.
     */
    protected void transitionToState(ReadyState state) {
        cancelStateTimer();
        dismissInfoDialog();
        dismissHoldDialog();

        ReadyState oldState = getReadyState();

        if (state == ReadyState.ReadyStateCalibrating && oldState != ReadyState.ReadyStateCalibrating) {
            // The parent's state is set first so the overlay, the native layer and the handler all
            // read the new state through getReadyState().
            super.setReadyState(ReadyState.ReadyStateCalibrating);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateCalibrating);
            }
            notifyReadyState();
            handleCalibratingState();
        } else if (state == ReadyState.ReadyStateSetupTargetWarning && oldState != ReadyState.ReadyStateSetupTargetWarning) {
            super.setReadyState(ReadyState.ReadyStateSetupTargetWarning);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateSetupTargetWarning);
            }
            notifyReadyState();
            handleSetupTargetState();
        } else if (state == ReadyState.ReadyStateSetupTarget && oldState != ReadyState.ReadyStateSetupTarget) {
            super.setReadyState(ReadyState.ReadyStateSetupTarget);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateSetupTarget);
            }
            notifyReadyState();
            handleSetupTargetState();
        } else if (state == ReadyState.ReadyStateSetupReloadWarning && oldState != ReadyState.ReadyStateSetupReloadWarning) {
            super.setReadyState(ReadyState.ReadyStateSetupReloadWarning);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateSetupReloadWarning);
            }
            notifyReadyState();
            handleSetupReloadState();
        } else if (state == ReadyState.ReadyStateSetupReload && oldState != ReadyState.ReadyStateSetupReload) {
            super.setReadyState(ReadyState.ReadyStateSetupReload);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateSetupReload);
            }
            notifyReadyState();
            handleSetupReloadState();
        } else if (state == ReadyState.ReadyStateCheckLightWarning && oldState != ReadyState.ReadyStateCheckLightWarning) {
            super.setReadyState(ReadyState.ReadyStateCheckLightWarning);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateCheckLightWarning);
            }
            notifyReadyState();
            handleCheckLightState();
        } else if (state == ReadyState.ReadyStateCheckLight && oldState != ReadyState.ReadyStateCheckLight) {
            super.setReadyState(ReadyState.ReadyStateCheckLight);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateCheckLight);
            }
            notifyReadyState();
            handleCheckLightState();
        } else if (state == ReadyState.ReadyStateFineTuneWarning && oldState != ReadyState.ReadyStateFineTuneWarning) {
            super.setReadyState(ReadyState.ReadyStateFineTuneWarning);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateFineTuneWarning);
            }
            notifyReadyState();
            handleFineTuneState();
        } else if (state == ReadyState.ReadyStateFineTune && oldState != ReadyState.ReadyStateFineTune) {
            super.setReadyState(ReadyState.ReadyStateFineTune);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateFineTune);
            }
            notifyReadyState();
            handleFineTuneState();
        } else if (state == ReadyState.ReadyStateGetReady && oldState != ReadyState.ReadyStateGetReady) {
            super.setReadyState(ReadyState.ReadyStateGetReady);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateGetReady);
            }
            notifyReadyState();
            handleGetReadyState();
        } else if (state == ReadyState.ReadyStateCountdown && oldState != ReadyState.ReadyStateCountdown) {
            super.setReadyState(ReadyState.ReadyStateCountdown);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateCountdown);
            }
            notifyReadyState();
            handleCountdownState();
        } else if (state == ReadyState.ReadyStateHitReload && oldState != ReadyState.ReadyStateHitReload) {
            super.setReadyState(ReadyState.ReadyStateHitReload);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateHitReload);
            }
            notifyReadyState();
            handleHitReloadState();
        } else if (state == ReadyState.ReadyStateReloading && oldState != ReadyState.ReadyStateReloading) {
            super.setReadyState(ReadyState.ReadyStateReloading);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateReloading);
            }
            notifyReadyState();
            handleReloadState();
        } else if (state == ReadyState.ReadyStateCommenceFiring && oldState != ReadyState.ReadyStateCommenceFiring) {
            super.setReadyState(ReadyState.ReadyStateCommenceFiring);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateCommenceFiring);
            }
            notifyReadyState();
            handleCommenceFiringState();
        } else if (state == ReadyState.ReadyStateAutoReloading && oldState != ReadyState.ReadyStateAutoReloading) {
            super.setReadyState(ReadyState.ReadyStateAutoReloading);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateAutoReloading);
            }
            notifyReadyState();
            handleAutoReloadingState();
        } else if (state == ReadyState.ReadyStateCeasefire && oldState != ReadyState.ReadyStateCeasefire) {
            super.setReadyState(ReadyState.ReadyStateCeasefire);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStateCeasefire);
            }
            notifyReadyState();
            handleCeasefireState();
        } else if (state == ReadyState.ReadyStatePaused && oldState != ReadyState.ReadyStatePaused) {
            super.setReadyState(ReadyState.ReadyStatePaused);
            CameraOverlayController cb = CameraBaseActivity.overlayController;
            if (cb != null) {
                cb.setState(ReadyState.ReadyStatePaused);
            }
            notifyReadyState();
            handlePausedState();
        }

        refreshUi();
        super.setScreenLocked(screenLocked);
    } // END transitionToState()

    /**
     * Converts the strip width from layout pixels to camera pixels. Example: cameraWidth 1280, a
     * 200 px strip and a capture rect 1920 wide give 1280 * 200 / 1920 = 133 in integer division;
     * -1 gives 0.
     */
    protected void updateReloadAreaWidth() {
        Rect rect = getCaptureRect();
        int width = getReloadAreaWidth();
        jReloadAreaWidth(this.cameraWidth * width / rect.width());
    }

    /**
     * Stores the pending toolbar text and refreshes the toolbar, next button and progress
     * indicator at once.
     */
    protected void setPendingStatus(String title, String subtitle) {
        this.pendingTitle = title;
        this.pendingSubtitle = subtitle;
        updateToolbarStatus();
        scheduleUiRefresh();
        updateProgressVisibility();
    }

    protected int getReloadAreaWidth() {
        // Returns -1 while the legacy strip is off within setup; otherwise it returns the reload
        // layout's width in layout pixels.
        return !baseSettings.isReloadAreaLegacyEnabled() && isWithinSetup() ? -1 : reloadLayout.getLayoutParams().width;
    }

    /**
     * Builds the reload mark rectangle in camera pixels from position and size. Example: x 10, y
     * 20, w 30, h 40 give left 10, top 20, right 40, bottom 60. A zero or negative size clears the
     * rectangle. The display scale and dependent controls are refreshed only when the parent
     * reports a changed area id.
     */
    protected void updateHitArea(int hitAreaX,
                                 int hitAreaY,
                                 int hitAreaW,
                                 int hitAreaH,
                                 HitLayerActivity.ReloadMark areaId) {
        boolean changed = super.setHitAreaId(areaId);
        int reset = !super.isReloadMarkFound() ? 0 : -1;

        if (hitAreaW > 0 && hitAreaH > 0) {
            Rect hitAreaRect = new Rect();
            hitAreaRect.top = hitAreaY;
            hitAreaRect.left = hitAreaX;
            hitAreaRect.bottom = hitAreaH + hitAreaY;
            hitAreaRect.right = hitAreaW + hitAreaX;

            Rect current = hitRect;
            if (current == null) {
                reset = 1;
            } else {
                if (current.top != hitAreaRect.top) {
                    reset = 2;
                }
                if (current.left != hitAreaRect.left) {
                    reset = 3;
                }
                if (current.bottom != hitAreaRect.bottom) {
                    reset = 4;
                }
                if (current.right != hitAreaRect.right) {
                    reset = 5;
                }
            }
            hitRect = hitAreaRect;
        } else if (hitRect != null) {
            hitRect = null;
            reset = 6;
        }

        if (changed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int newWidth = cameraLayout.getLayoutParams().width;
                    int newHeight = cameraLayout.getLayoutParams().height;
                    setDisplayScale((double) newWidth / cameraWidth);
                    updatePrecisionLabel();
                    invalidateViews();
                    scheduleUiRefresh();
                    updateToolbarStatus();
                    updateProgressVisibility();
                }
            });
        }
    } // END updateHitArea()

    protected void clearPerformanceFlag() {
        performanceActive = false;
    }

    /**
     * Disables the button at once; when animated, it fades it in over 250 ms and re-enables it
     * only when the fade ends, so taps during the fade are ignored. Without animation it stays
     * disabled.
     */
    protected void setupAnimatedButton(final ImageButton button, boolean animated) {
        if (button == null) {
            return;
        }

        button.clearAnimation();
        button.setEnabled(false);

        if (animated) {
            button.setVisibility(View.VISIBLE);
            button.setAlpha(0.0F);
            button.animate()
                    .setStartDelay(0L)
                    .setDuration(250L)
                    .alpha(1.0F)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            button.setEnabled(true);
                        }
                    })
                    .start();
        } else {
            button.setEnabled(false);
        }
    } // END setupAnimatedButton()

    /**
     * Entry point for detected hits in camera-frame coordinates. Zero or negative coordinates are
     * ignored. An active volume test is told about detectable hits in any state. Only the offset,
     * firing and ceasefire states go on: after 250 ms, or 500 ms in ceasefire, on a new Timer
     * thread, processHitPoint handles the point if hits were detectable when it arrived.
     */
    public void onHitDetected(final int x, final int y, final BaseSettings.LaserColor laserColor, final boolean autoColor) {
        if (x > 0 && y > 0) {
            ReadyState state = getReadyState();
            boolean countdownActive = isCountdownActive(state);
            boolean ready = isHitDetectionReady();
            if (countdownActive && ready) {
                CountDownTestTimer timer = CountDownTestTimer.getInstance(this);
                if (timer != null) {
                    timer.onHit();
                }
            }

            long delayMs;
            switch (state) {
                case ReadyStateHitOffsetHit:
                case ReadyStateHitOffsetCompleted:
                case ReadyStateCommenceFiring:
                    delayMs = 250L;
                    break;
                case ReadyStateCeasefire:
                    delayMs = 500L;
                    break;
                default:
                    return;
            }

            if (isHitDetectionReady()) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        processHitPoint(x, y, laserColor, autoColor);
                    }
                }, delayMs);
            }
        }
    } // END onHitDetected()

    public void setCameraCallbacks(CameraOverlayController cb) {
        CameraBaseActivity.overlayController = cb;
    } // END setCameraCallbacks()

    protected float getCameraMinValue() {
        CameraHdManager hdManager = CameraActivity.cameraHdManager;
        // -1 stands in for the ISO limit when there is no HD manager.
        return hdManager != null ? hdManager.getMinIso() : -1.0F;
    } // END getCameraMinValue()

    protected float getCameraMaxValue() {
        CameraHdManager hdManager = CameraActivity.cameraHdManager;
        return hdManager != null ? hdManager.getMaxIso() : -1.0F;
    } // END getCameraMaxValue()

    @Override
    protected void onDetectionChanged(boolean enabled) {
        super.onDetectionChanged(enabled);
    }

    protected float getCameraCurrentValue() {
        CameraHdManager hdManager = CameraActivity.cameraHdManager;
        return hdManager != null ? hdManager.getIso() : -1.0F;
    } // END getCameraCurrentValue()

    /**
     * Light is marked lost at a level of 0 or below and marked back above 128; levels 1 to 128
     * keep the current flag, so a level of 64 after a loss stays lost. A change refreshes the
     * lock, countdown, toolbar and snapshot, and a loss also records the light loss and checks the
     * ghost alerts. Independently of change, lost light during an active volume test is reported
     * to the test on every call.
     */
    protected void onLightLevelChanged(int level) {
        SessionState hitState = HitLayerActivity.hitState;
        boolean reloadAllowed = hitState.reloadAllowed;
        boolean changed = true;
        if (level <= 0 && reloadAllowed) {
            hitState.reloadAllowed = false;
        } else if (level > 128 && !reloadAllowed) {
            hitState.reloadAllowed = true;
        } else {
            changed = false;
        }

        if (changed) {
            updateScreenLockMode();
            restartCountdownIfUnlocked();
            scheduleUiRefresh();
            updateProgressVisibility();
            updateToolbarStatus();
            updateFiringScreen();
            if (!HitLayerActivity.hitState.reloadAllowed) {
                boolean record = shouldRecordHits();
                getShotTracker().recordLightLoss(record);
                checkGhostAlerts();
            }
        }

        if (!HitLayerActivity.hitState.reloadAllowed && isCountdownActive(getReadyState())) {
            CountDownTestTimer timer = CountDownTestTimer.getInstance(this);
            if (timer != null) {
                timer.onSignalLost();
            }
        }
    } // END onLightLevelChanged()

    @Override
    public void onCaptureRequested() {
        // A capture request pauses the session, which cancels the state timer and stops speech.
        transitionToState(ReadyState.ReadyStatePaused);
    }

    protected boolean isFiringState() {
        // Covers the same states as isDetectionState.
        switch (getReadyState()) {
            case ReadyStateFineTune:
            case ReadyStateCountdown:
            case ReadyStateReloading:
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores a new frame size and fits the camera layout inside the screen, keeping its aspect
     * ratio; an unchanged size returns early. Example: a 1280x720 frame on a 2340x1080 screen
     * gives 1920x1080, so the overlay bounds become left 210, top 0, right 2130, bottom 1080
     * around the centre (1170, 540).
     */
    protected void setCameraSize(int width, int height) {
        if (cameraWidth == width && cameraHeight == height) {
            return;
        }

        cameraWidth = width;
        cameraHeight = height;

        this.settings.setFrameSize(new Size(width, height));
        this.frameSize = new Size(cameraWidth, cameraHeight);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenHeight = displayMetrics.heightPixels;
                int screenWidth = displayMetrics.widthPixels;
                ViewGroup.LayoutParams layoutParams = cameraLayout.getLayoutParams();

                double aspectRatio = (double) cameraWidth / cameraHeight;
                double screenAspectRatio = (double) screenWidth / (double) screenHeight;

                // fit the camera frame inside the screen, keeping its aspect ratio
                int width;
                int height;
                if (screenAspectRatio >= aspectRatio) {
                    width = (int) (screenHeight * aspectRatio);
                    layoutParams.width = width;
                    layoutParams.height = screenHeight;
                    height = screenHeight;
                } else if (aspectRatio > screenAspectRatio) {
                    // Example: a 1280x720 frame on a 1280x1024 screen gives a height of 720 at the
                    // full 1280 width.
                    height = (int) (screenWidth / aspectRatio);
                    layoutParams.height = height;
                    layoutParams.width = screenWidth;
                    width = screenWidth;
                } else {
                    width = screenWidth;
                    height = screenHeight;
                }

                cameraLayout.setLayoutParams(layoutParams);

                int[] onScreenLocation = new int[2];
                cameraLayout.getLocationOnScreen(onScreenLocation);
                Point center = new Point(screenWidth / 2, screenHeight / 2);

                Rect overlayBounds = new Rect(
                        center.x - width / 2,
                        center.y - height / 2,
                        center.x + width / 2,
                        center.y + height / 2
                );
                CameraBaseActivity.overlayController.setHitRect(overlayBounds);
            }
        });
    } // END setCameraSize()

    protected boolean isDetectionState() {
        switch (getReadyState()) {
            case ReadyStateFineTune:
            case ReadyStateCountdown:
            case ReadyStateReloading:
            case ReadyStateCommenceFiring:
            case ReadyStateCeasefire:
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows the setup picture panel with its title and subtitle whenever the overlay supplies an
     * image for the state, and hides it otherwise.
     */
    protected void updateSetupPractice() {
        ReadyState state = getReadyState();
        CameraOverlayController cb = CameraBaseActivity.overlayController;
        Bitmap bitmap = cb != null ? cb.getStateImage(state) : null;
        if (bitmap != null) {
            setupPracticeLayout.setVisibility(View.VISIBLE);
            ((ImageView) setupPracticeLayout.findViewById(R.id.setupImageView)).setImageBitmap(bitmap);
            ((TextView) setupPracticeLayout.findViewById(R.id.setupPracticeTitleTextView))
                    .setText(CameraBaseActivity.overlayController.getSetupTitle(state));
            ((TextView) setupPracticeLayout.findViewById(R.id.setupPracticeSubtitleTextView))
                    .setText(CameraBaseActivity.overlayController.getSetupSubtitle(state));
        } else {
            setupPracticeLayout.setVisibility(View.GONE);
        }
    } // END updateSetupPractice()

    protected void updateLogoColor() {
        logoView.setColorFilter(settings.getHardwareColor(this));
    } // END updateLogoColor()

    protected void handleCalibrationFinished() {
        // Leaving calibration goes to CheckLight for express setup and to the target setup warning
        // otherwise. In other states only the next button and progress are refreshed.
        if (getReadyState() == ReadyState.ReadyStateCalibrating) {
            transitionToState(baseSettings.isSkipHintsEnabled() ? ReadyState.ReadyStateCheckLight
                    : ReadyState.ReadyStateSetupTargetWarning);
        } else {
            scheduleUiRefresh();
            updateProgressVisibility();
        }
    }

    protected void refreshStateAsync() {
        // Posted so callers off the UI thread can refresh the next button and progress indicator.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scheduleUiRefresh();
                updateProgressVisibility();
            }
        });
    }

    /**
     * Looks the view up again on each call. It is hidden on the calibrating, warning and get-ready
     * screens, and its text is black only on the setup-target warning.
     */
    protected void updateDistanceLabel() {
        distanceView = findViewById(R.id.simulatedDistanceTextView);
        ReadyState state = getReadyState();

        int visibility;
        switch (state) {
            case ReadyStateCalibrating:
            case ReadyStateSetupTargetWarning:
            case ReadyStateSetupReloadWarning:
            case ReadyStateCheckLightWarning:
            case ReadyStateFineTuneWarning:
            case ReadyStateHitOffsetWarning:
            case ReadyStateGetReady:
                visibility = View.INVISIBLE;
                break;
            default:
                visibility = View.VISIBLE;
                break;
        }
        distanceView.setVisibility(visibility);

        int colorId;
        switch (state) {
            case ReadyStateSetupTargetWarning:
                colorId = R.color.colorBlack;
                break;
            default:
                colorId = R.color.colorWhite;
                break;
        }
        distanceView.setTextColor(getResources().getColor(colorId));

        String distanceString = getDistanceText();
        distanceView.setText(distanceString);
    } // END updateDistanceLabel()

    /**
     * Black steel, top score and quick hit count as score targets, but only from FineTune through
     * Ceasefire in the listed states. The mode comes from the settings, not from the shotType
     * field.
     */
    protected boolean isScoreTarget() {
        AppSettings.PracticeMode shotType = settings.getPracticeMode();
        boolean scoreTarget = true;
        switch (shotType) {
            case blackSteel:
            case topScore:
            case quickHit:
                break;
            default:
                scoreTarget = false;
                break;
        }

        if (scoreTarget) {
            // Score-target handling applies only in the listed states; elsewhere it reports
            // false.
            switch (getReadyState()) {
                case ReadyStateFineTune:
                case ReadyStateCountdown:
                case ReadyStateHitReload:
                case ReadyStateReloading:
                case ReadyStateCommenceFiring:
                case ReadyStateAutoReloading:
                case ReadyStateCeasefire:
                    break;
                default:
                    return false;
            }
        }

        return scoreTarget;
    } // END isScoreTarget()

    protected void setPerformanceLevel(AppSettings.PerformanceLevel level) {
        // Each report also refreshes the activity time that checkPerformanceAlert watches.
        lastActivityTime = getTimeMillis();
        performanceLevel = level;
    }

    @Override
    public void onDismissRequested() {
        // A dismiss request resets the cause, so ceasefire opens without the cause banner.
        HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateUnknown);
        transitionToState(ReadyState.ReadyStateCeasefire);
    }

    /**
     * Posts the colour and text change, so timers and camera threads can call it.
     */
    protected void showToolbarStatus(final String title, final String subtitle, final int bgColor, final int fgColor) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toolbarLayout.setBackgroundColor(bgColor);
                toolbarTitleView.setText(title);
                toolbarSubtitleView.setText(subtitle);
            }
        });
    } // END showToolbarStatus()

    /**
     * Behaves exactly like setPendingStatus.
     */
    protected void updatePendingStatus(String title, String subtitle) {
        this.pendingTitle = title;
        this.pendingSubtitle = subtitle;
        updateToolbarStatus();
        scheduleUiRefresh();
        updateProgressVisibility();
    }

    /**
     * Native methods backed by the library loaded in the static block; the sensitivity profiles
     * and state changes reach the detector through them.
     */
    protected native void jBlock(int blockSize, int blockSpacing, boolean noise, double minNoisePct, double maxNoisePct);

    protected native boolean jCameraNoiseInRange();

    protected native void jHitDiffMinRGB(double threshold);

    protected native void jHitThresholdFactor(int factor);

    protected native void jHitsReset();

    protected native void jImgMatchMaxLocError(int error);

    protected native void jImgMatchValCutoff(double cutoff);

    protected native void jImgMatchValCutoffBust(double cutoff);

    protected native void jLaserColor(int color);

    protected native void jLights(boolean enable);

    protected native void jPractice(int mode, int scoreFactor);

    protected native void jReadyState(int state, boolean withinSetup, boolean scoreTarget);

    protected native void jReloadAreaWidth(int reloadAreaWidth);

    /**
     * Takes the address of a native OpenCV Mat, as passed from onCreate with getNativeObjAddr.
     */
    protected native void jReloadMark(long reloadMark);

    protected native void jZoom(float amount);

    protected void clearOverlayFlag() {
        performanceActive = false;
    }

    /**
     * Posts displayWarning so it runs on the UI thread.
     */
    protected void showWarning(final String title,
                               final String subtitle,
                               final int color,
                               final boolean animated) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayWarning(title, subtitle, color, animated);
            }
        });
    } // END showWarning()

    /**
     * The view changes are posted, but the parent's onWarningHidden runs at once on the caller's
     * thread.
     */
    protected void hideWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (warningLayout != null) {
                    warningLayout.setAlpha(0.0F);
                }
                if (warningLayout != null) {
                    warningLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        super.onWarningHidden();
    } // END hideWarning()

    /**
     * Shows the banner in the given colour. When animated, it fades out over 250 ms after 750 ms,
     * or after 3000 ms in Countdown. The fade's end action starts the countdown timer, or moves a
     * ceasefire with reloads left on to Reloading.
     */
    protected void displayWarning(String title, String subtitle, int color, boolean animated) {
        if (warningLayout != null) {
            warningLayout.setAlpha(1.0F);
        }
        if (warningLayout != null) {
            warningLayout.setVisibility(View.VISIBLE);
        }
        if (warningTitleView != null) {
            warningTitleView.setVisibility(View.VISIBLE);
        }
        if (warningSubtitleView != null) {
            warningSubtitleView.setVisibility(View.VISIBLE);
        }
        if (warningLayout != null) {
            warningLayout.setBackgroundColor(color);
        }
        if (warningTitleView != null) {
            warningTitleView.setText(title);
        }
        if (warningSubtitleView != null) {
            warningSubtitleView.setText(subtitle);
        }

        // the countdown warning stays up longer
        long delayMs = getReadyState() != ReadyState.ReadyStateCountdown ? 750L : 3000L;
        if (warningLayout != null && animated) {
            warningLayout.animate()
                    .alpha(0.0F)
                    .setStartDelay(delayMs)
                    .setDuration(250L)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            hideWarning();
                            if (getReadyState() == ReadyState.ReadyStateCountdown) {
                                scheduleStateTimer();
                            } else if (getReadyState() == ReadyState.ReadyStateCeasefire
                                    && HitLayerActivity.hitState.getReloadsLeft() > 0) {
                                transitionToState(ReadyState.ReadyStateReloading);
                            }
                        }
                    })
                    .start();
        }
    } // END displayWarning()

    protected void warnPerformanceIfActive() {
        // Plays the performance warning only while the performance flag is set;
        // stopPerformanceIfActive does the same.
        if (performanceActive) {
            playPerformanceAlert();
        }
    }

    /**
     * Steps back one screen instead of leaving where possible. In the guided flow, for example,
     * FineTune goes to FineTuneWarning, GetReady to CheckLight and SetupReload to
     * SetupReloadWarning. In both flows firing goes back to Countdown. Every other state leaves:
     * with saved screenshots the session pauses and the snapshot dialog opens, and otherwise the
     * screen closes at once.
     */
    @Override
    public void onBackPressed() {
        boolean finish = true;
        boolean expressSetup = baseSettings.isSkipHintsEnabled();
        ReadyState state = getReadyState();

        if (expressSetup) {
            switch (state) {
                case ReadyStateFineTune:
                    state = ReadyState.ReadyStateCheckLight;
                    finish = false;
                    break;
                case ReadyStateHitOffsetDelay:
                    state = ReadyState.ReadyStateHitOffsetSet;
                    finish = false;
                    break;
                case ReadyStateHitOffsetHit:
                case ReadyStateHitOffsetCompleted:
                    state = ReadyState.ReadyStateHitOffsetDelay;
                    finish = false;
                    break;
                case ReadyStateCommenceFiring:
                    state = ReadyState.ReadyStateCountdown;
                    finish = false;
                    break;
                default:
                    break;
            }
        } else {
            switch (state) {
                case ReadyStateCheckLight:
                case ReadyStateFineTuneWarning:
                case ReadyStateHitOffsetWarning:
                    state = ReadyState.ReadyStateCheckLightWarning;
                    finish = false;
                    break;
                case ReadyStateFineTune:
                    state = ReadyState.ReadyStateFineTuneWarning;
                    finish = false;
                    break;
                case ReadyStateHitOffsetDelay:
                    state = ReadyState.ReadyStateHitOffsetSet;
                    finish = false;
                    break;
                case ReadyStateHitOffsetHit:
                case ReadyStateHitOffsetCompleted:
                    state = ReadyState.ReadyStateHitOffsetDelay;
                    finish = false;
                    break;
                case ReadyStateCommenceFiring:
                    state = ReadyState.ReadyStateCountdown;
                    finish = false;
                    break;
                case ReadyStateSetupTarget:
                case ReadyStateSetupReloadWarning:
                    state = ReadyState.ReadyStateSetupTargetWarning;
                    finish = false;
                    break;
                case ReadyStateSetupReload:
                case ReadyStateCheckLightWarning:
                    state = ReadyState.ReadyStateSetupReloadWarning;
                    finish = false;
                    break;
                case ReadyStateGetReady:
                    state = ReadyState.ReadyStateCheckLight;
                    finish = false;
                    break;
                default:
                    break;
            }
        }

        if (finish) {
            // only a back press that leaves the screen skips the exit countdown of onPause
            this.exiting = true;
            if (getScreenshotCount() > 0) {
                transitionToState(ReadyState.ReadyStatePaused);
                AlertDialogManager.getInstance().showBackButtonSnapshot(this);
            } else {
                finishWithoutConfirm();
            }
        } else {
            transitionToState(state);
        }
    } // END onBackPressed()

    /**
     * Settings, sounds, the progress loader and the practice and target types are set up before
     * super.onCreate runs. Then the window goes full screen, stays on and is held landscape, a new
     * shared SessionState starts in ReadyStateUnknown, views and buttons are wired, and native
     * code gets lights off and the reload mark template.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);
        targetType = AppSettings.getInstanceOrThrow().getTargetTypeOrUnknown();
        shotType = AppSettings.getInstanceOrThrow().getPracticeMode();

        super.onCreate(savedInstanceState);

        // the volume test singleton is bound to this screen's context
        CountDownTestTimer.getInstance(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_camera_base);
        defaultToolbarColor = getResources().getColor(R.color.colorAccent);
        toolbarTextColor = getResources().getColor(R.color.colorWhite);
        ceasefireColor = getResources().getColor(R.color.colorRed);
        firingColor = getResources().getColor(R.color.colorAccentGreen);
        getReadyColor = getResources().getColor(R.color.colorAccentYellow);

        preferences = AppSettings.getInstance(this).getPreferences();

        // A new SessionState replaces the static one on each creation, so the previous session's
        // flags do not carry over.
        HitLayerActivity.hitState = new SessionState();
        super.setReadyState(ReadyState.ReadyStateUnknown);

        settings = AppSettings.getInstanceOrThrow();
        // Once remote config loads, help visibility is refreshed on the UI thread.
        settings.listener = new AppSettings.LoadedListener() {
            @Override
            public void onConfigLoaded() {
                CameraBaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CameraBaseActivity.this.updateHelpButtonVisibility();
                    }
                });
            }
        };
        settings.fetchRemoteJsonAsync();
        // this screen answers the screenshot layer's taps and buttons
        setListener(this);

        resourceLoader = SetupProgress.requireInstance();

        cameraLayout = findViewById(R.id.camera_base_layout);
        logoView = findViewById(R.id.logo_image_view);

        ConstraintLayout videoPlayerLayout = findViewById(R.id.activity_video_player_base);
        videoPlayerLayout.setVisibility(View.GONE);

        setupPracticeLayout = findViewById(R.id.layout_setup_practice);
        setupPracticeLayout.setVisibility(View.GONE);

        targetHighlightLayout = findViewById(R.id.targetViewHightlight_layout);
        reloadLayout = findViewById(R.id.reload_layout);
        graphLayout = findViewById(R.id.graph_layout);

        toolbarLayout = findViewById(R.id.toolbar_layout);
        toolbarTitleView = findViewById(R.id.titleTextView);
        toolbarSubtitleView = findViewById(R.id.subtitleTextView);

        warningLayout = findViewById(R.id.warning_layout);
        warningTitleView = warningLayout.findViewById(R.id.warningTitleTextView);
        warningSubtitleView = warningLayout.findViewById(R.id.warningSubtitleTextView);

        bestTimeView = findViewById(R.id.graphValueBestTextView);
        progressBar = findViewById(R.id.progressBar);
        countdownView = findViewById(R.id.gotoFiringLineCountdownTextView);
        elapsedTimeView = findViewById(R.id.elapsedTimeCounterTextView);
        toolbarControlsLayout = findViewById(R.id.toolbar_controls_layout);

        progressBar.setVisibility(View.INVISIBLE);
        toolbarLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        hideWarning();
        setCountdownText(-1);

        setupReloadButton();
        setupScreenLockButton();
        setupHelpButton();
        setupNextButton();
        setupZoomInButton();
        setupZoomOutButton();
        initDistanceText();
        setupPerformanceButton();
        setupBrightnessButton();

        CameraOverlayController cb = CameraBaseActivity.overlayController;
        if (cb != null) {
            cb.setHitCount(0);
            CameraBaseActivity.overlayController.setShotCount(0);
        }

        showToolbarStatus("", "",
                getResources().getColor(R.color.colorAccent),
                getResources().getColor(R.color.colorWhite)
        );

        updateLogoColor();

        // CONFIGURE NATIVE TARGET
        jLights(false);

        try {
            // The reload mark image is decoded with OpenCV and its native address handed over; an
            // IOException is only logged.
            jReloadMark(Utils.loadResource(this, R.drawable.reload_mark, Imgcodecs.IMREAD_UNCHANGED).getNativeObjAddr());
        } catch (IOException e) {
            e.printStackTrace();
        }
    } // END onCreate

    /**
     * Stops both timers, ends the string and pauses before the parent tears down, so no timer
     * callback fires after destruction.
     */
    @Override
    public void onDestroy() {
        stopExitCountdown();
        cancelStateTimer();
        // The string is ended before the final pause transition, so no timer path takes it as
        // reloads left.
        HitLayerActivity.hitState.setReloadsLeft(-1);
        transitionToState(ReadyState.ReadyStatePaused);
        super.onDestroy();
        finish();
    } // END onDestroy()

    /**
     * Stops the periodic checks and starts the 10 s exit countdown unless a back press is already
     * leaving, then ends the string.
     */
    @Override
    public void onPause() {
        stopPeriodicTask();

        if (!exiting) {
            startExitCountdown();
        } else {
            stopExitCountdown();
        }

        setNextText(null);
        HitLayerActivity.hitState.setReloadsLeft(-1);
        super.onPause();
    } // END onPause

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted storage request retries the save that asked for it.
        if (permissions.length > 0 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == WRITE_EXTERNAL_STORAGE_REQUEST) {
            saveScreenshot();
        }
    } // END onRequestPermissionsResult

    /**
     * Without camera permission the screen closes. Otherwise it stops any exit countdown, restores
     * the lock, speaks the default status, restarts the 3 s periodic timer, and refreshes the next
     * button for states before GetReady in enum order other than Calibrating.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            // finish the activity if camera permission was denied
            finishWithoutConfirm();
        } else {
            stopExitCountdown();
            setScreenLocked(screenLocked);
            showReadyMessageDefault();
            startPeriodicTimer();
            if (getReadyState().ordinal() < ReadyState.ReadyStateGetReady.ordinal()
                    && getReadyState() != ReadyState.ReadyStateCalibrating) {
                scheduleUiRefresh();
            }
        }
    } // END onResume()

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean processed = true;
        if (this.scaleDetector != null) {
            boolean handled = this.scaleDetector.onTouchEvent(event);
            boolean inProgress = this.scaleDetector.isInProgress();
            processed = handled || inProgress;
        }
        return processed;
    } // END onTouchEvent()

    /**
     * Pauses directly through setReadyState, so no pause handler or UI refresh runs. It then
     * cancels the state timer, ends the string, stops the periodic checks and uses the parent's
     * back handling to leave.
     */
    protected void finishWithoutConfirm() {
        setReadyState(ReadyState.ReadyStatePaused);
        CountDownTimer timer = stateTimer;
        if (timer != null) {
            timer.cancel();
        }
        HitLayerActivity.hitState.setReloadsLeft(-1);
        stopPeriodicTask();
        super.onBackPressed();
    } // END finishWithoutConfirm()

    protected void playConfirmSound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundEffects.getInstance().playConfirm();
            }
        });
    }

    protected float getCameraExposure() {
        CameraHdManager hdManager = CameraActivity.cameraHdManager;
        return hdManager != null ? hdManager.getExposure() : -1.0F;
    } // END getCameraExposure()

    protected void playCancelSound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundEffects.getInstance().playCancel();
            }
        });
    }

    protected void playWarningSound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundEffects.getInstance().playWarning();
            }
        });
    }

    protected void playNoticeSound() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundEffects.getInstance().playNotice();
            }
        });
    }

    @Override
    public void onReloadMarkTouched() {
        // Uses the same flash and reset as a hit on the mark; a null rectangle does nothing.
        flashReloadMark(hitRect);
    }

    @Override
    protected void requestScreenshot() {
        super.requestScreenshot();
    }

    protected void stopPerformanceIfActive() {
        if (performanceActive) {
            playPerformanceAlert();
        }
    }

    /**
     * Same reset as handleBackRequest, without changing the settings.
     */
    protected void restartFiring() {
        getShotTracker().resetAll();
        getShotTracker().resetTimeouts();
        HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateUnknown);
        transitionToState(ReadyState.ReadyStateCountdown);
    } // END restartFiring()

    protected ShotCounter getShotTracker() {
        if (shotTracker == null) {
            shotTracker = new ShotCounter();
        }
        return shotTracker;
    } // END getShotTracker()

    protected void playShellsDelayed(final long delay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SoundEffects.getInstance().playShellsDelayed(delay);
            }
        });
    } // END playShellsDelayed()

    protected void onCloseTapped() {
        onBackPressed();
    }

    /**
     * Counts a shot that hit nothing. During firing it plays the shot sound, records it and then
     * checks the alerts; in ceasefire it checks first, so the check does not see this shot yet.
     * Other states ignore it. The last hit time moves only after more than 3000 ms: a previous hit
     * at 10000 ms and a shot at 12000 ms leave it unchanged.
     */
    public void onGhostShot() {
        boolean record = shouldRecordHits();
        boolean firing = true;
        switch (getReadyState()) {
            case ReadyStateCommenceFiring:
                playShotSound();
                getShotTracker().recordGhostShot(record);
                checkGhostAlerts();
                break;
            case ReadyStateCeasefire:
                checkGhostAlerts();
                getShotTracker().recordGhostShot(record);
                break;
            default:
                firing = false;
                break;
        }
        if (firing) {
            long now = getTimeMillis();
            long elapsed = now - settings.getLastHitTime();
            settings.countShot();
            if (elapsed > 3000L) {
                settings.setLastHitTime(now);
            }
        }
    } // END onGhostShot()

    protected void onBackTapped() {
        onBackPressed();
    }

    /**
     * Applies the cartridge profile and laser colour, then enters the first state: CheckLight for
     * express setup and the target setup warning otherwise. graphEnabled is set after that first
     * transition.
     */
    protected void initializeStateMachine() {
        applyCartridgeProfile();
        updateLaserColor();
        transitionToState(baseSettings.isSkipHintsEnabled() ? ReadyState.ReadyStateCheckLight
                : ReadyState.ReadyStateSetupTargetWarning);
        graphEnabled = baseSettings.getRepeatTimesBasic() > 0.0;
    } // END initializeStateMachine()

    /**
     * Callbacks the screen uses to drive its overlay: state text, dialog texts, setup images and
     * titles, hit and shot counts, the graph values with their colours and best time, and the
     * on-screen bounds of the camera frame set by setCameraSize.
     */
    public interface CameraOverlayController {
        String getStateText(ReadyState state);

        void setElapsedTime(long finishTime);

        Bitmap getStateImage(ReadyState state);

        void setOverlayVisible(boolean enabled);

        ArrayList<Double> getGraphValues();

        String getSetupTitle(ReadyState state);

        int getGraphColor(int index);

        void resetGraph();

        void setShotCount(int filled);

        void setHitRect(Rect bounds);

        String getBestTime();

        String getDialogButtonText(ReadyState state);

        void clearHitBuffer();

        void refresh();

        void refreshHits();

        String getDialogMessage(ReadyState state);

        String getSetupSubtitle(ReadyState state);

        String getDialogTitle(ReadyState state);

        void setHitCount(int count);

        void setState(ReadyState state);
    }
}
