package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;

import com.brivotec.brivotec.SessionState.ReadyState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

import imaging.HitMarkView;

/**
 * The camera screen through CameraActivity, set up as a drill screen sets it up. A camera thread
 * hands it a frame every 100 ms through onCameraFrame; the detection engine (native-lib) reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraChainTest {

    /** A drill's overlay: keeps what the camera screen tells it. */
    static class Overlay implements CameraBaseActivity.CameraOverlayController {
        /**
         * Stays -1 until the screen reports a count, which tells "never set" apart from 0.
         */
        int hitCount = -1;
        ReadyState state;
        public String getStateText(ReadyState s) { return ""; }
        public void setElapsedTime(long t) { }
        public Bitmap getStateImage(ReadyState s) { return null; }
        public void setOverlayVisible(boolean v) { }
        public ArrayList<Double> getGraphValues() { return new ArrayList<>(); }
        public String getSetupTitle(ReadyState s) { return ""; }
        public int getGraphColor(int i) { return 0; }
        public void resetGraph() { }
        public void setShotCount(int n) { }
        public void setHitRect(Rect r) { }
        public String getBestTime() { return ""; }
        public String getDialogButtonText(ReadyState s) { return "OK"; }
        public void clearHitBuffer() { }
        public void refresh() { }
        public void refreshHits() { }
        public String getDialogMessage(ReadyState s) { return ""; }
        public String getSetupSubtitle(ReadyState s) { return ""; }
        public String getDialogTitle(ReadyState s) { return ""; }
        public void setHitCount(int n) { hitCount = n; }
        public void setState(ReadyState s) { state = s; }
    }

    private final Overlay overlay = new Overlay();
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    /**
     * volatile, because the test thread swaps frames while the camera thread reads them.
     */
    private volatile Mat scene;
    private Thread camera;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(CameraActivity.class).create();
        activity = controller.get();
        // what a drill screen does in its onCreate
        activity.setCameraCallbacks(overlay);
        // The callbacks come before initializeStateMachine, so the overlay sees the first state
        // (checked at 727).
        activity.setSettings(new FreeTargetSettings(activity));
        activity.jPractice(0, activity.baseSettings.rangeSetup.ordinal());
        activity.initializeStateMachine();
        // A scene is set before the camera thread starts, so its first read is never null.
        show(-1, -1, false);
        camera = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // The field is read once per frame, so each call hands on one Mat even if the test
                // swaps it meanwhile.
                Mat frame = scene;
                activity.onCameraFrame(() -> frame);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the loop. tearDown's interrupt and join
                    // rely on this.
                    return;
                }
            }
        });
        camera.start();
        controller.start().resume().visible();
        // 360x240 matches the size of the Mats that show builds.
        activity.onCameraViewStarted(360, 240);
        idle(0);
    }

    @After
    public void tearDown() throws InterruptedException {
        // The camera thread is stopped and joined before the screen is destroyed, so no frame
        // reaches a destroyed activity.
        camera.interrupt();
        camera.join();
        controller.pause().stop().destroy();
    }

    /**
     * The target in view: lit (grey), with the reload mark (a black disc) and a red laser dot of
     * 2 x 2 pixels.
     */
    private void show(int x, int y, boolean mark) {
        Mat mat = new Mat(240, 360, CvType.CV_8UC4, new Scalar(200, 200, 200, 255));
        if (mark) {
            // The disc spans 50..110 on both axes, which holds the hit at (80, 80) in
            // hitInTheReloadMarkReloads.
            Imgproc.circle(mat, new Point(80, 80), 30, new Scalar(0, 0, 0, 255), -1);
        }
        if (x >= 0) {
            // Both corners are inclusive, giving a 2x2 dot at x..x+1 and y..y+1.
            Imgproc.rectangle(mat, new Point(x, y), new Point(x + 1, y + 1), new Scalar(255, 0, 0, 255), -1);
        }
        scene = mat;
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // the dot is seen within a frame or two and scored 250 ms later on a timer thread
    private void hit(int x, int y, boolean mark) throws InterruptedException {
        show(x, y, mark);
        // Real time, because the camera thread and the scoring timer run outside the looper.
        Thread.sleep(500);
        // The dot is taken away before the looper runs.
        show(-1, -1, mark);
        idle(0);
    }

    private void next() {
        activity.findViewById(R.id.nextButton).performClick();
        idle(0);
    }

    private ReadyState state() {
        return activity.getReadyState();
    }

    // setup on the next button, then the countdown: its warning fades after 3 s, it runs 5 s
    private void toFiring() {
        // Seven presses step from the first setup screen to the countdown.
        for (int i = 0; i < 7; i++) {
            next();
        }
        assertEquals(ReadyState.ReadyStateCountdown, state());
        // 10 s covers the 3 s warning plus the 5 s countdown.
        idle(10000);
        assertEquals(ReadyState.ReadyStateCommenceFiring, state());
    }

    @Test
    public void sessionMovesThroughItsStates() {
        assertEquals(ReadyState.ReadyStateSetupTargetWarning, state());
        assertEquals(ReadyState.ReadyStateSetupTargetWarning, overlay.state);
        next();
        assertEquals(ReadyState.ReadyStateSetupTarget, state());
        // back steps back within setup
        activity.onBackPressed();
        idle(0);
        assertEquals(ReadyState.ReadyStateSetupTargetWarning, state());
        toFiring();
        // the 60 s firing time runs out: ceasefire, and after 10 min the session is paused
        idle(61000);
        assertEquals(ReadyState.ReadyStateCeasefire, state());
        idle(601000);
        assertEquals(ReadyState.ReadyStatePaused, state());
        // the next button starts a new string from the pause
        next();
        assertEquals(ReadyState.ReadyStateCountdown, state());
    }

    @Test
    public void laserDotBecomesAHit() throws InterruptedException {
        // outside firing a dot is no hit
        hit(180, 120, false);
        assertEquals(0, activity.shotCount());
        toFiring();
        hit(180, 120, false);
        assertEquals(1, activity.shotCount());
        // The overlay receives the same count through setHitCount.
        assertEquals(1, overlay.hitCount);
        ViewGroup markers = activity.findViewById(R.id.camera_base_layout);
        boolean labelled = false;
        // A HitMarkView among the layout's children is the hit's label.
        for (int i = 0; i < markers.getChildCount(); i++) {
            labelled |= markers.getChildAt(i) instanceof HitMarkView;
        }
        assertTrue(labelled);
    }

    @Test
    public void rulesOfTheStates() throws InterruptedException {
        // the reload button acts only after the countdown
        next();
        activity.findViewById(R.id.reloadButton).performClick();
        idle(1000);
        assertEquals(ReadyState.ReadyStateSetupTarget, state());
        activity.onBackPressed();
        idle(0);
        toFiring();
        // the light goes out while firing: the screen locks and a dot is no hit
        Mat dark = new Mat(240, 360, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        // An all-black frame means no light.
        scene = dark;
        // 300 ms of real time is about three camera frames at 100 ms each.
        Thread.sleep(300);
        idle(0);
        assertEquals(HitLayerActivity.ScreenLockMode.screenLockOn, activity.screenLockMode);
        Mat dot = dark.clone();
        Imgproc.rectangle(dot, new Point(180, 120), new Point(181, 121), new Scalar(255, 0, 0, 255), -1);
        scene = dot;
        Thread.sleep(500);
        scene = dark;
        idle(0);
        assertEquals(0, activity.shotCount());
        // lit again, the lock is released; the reload button then starts a new countdown
        show(-1, -1, false);
        Thread.sleep(300);
        idle(0);
        assertEquals(HitLayerActivity.ScreenLockMode.screenLockOff, activity.screenLockMode);
        activity.findViewById(R.id.reloadButton).performClick();
        idle(1000);
        assertEquals(ReadyState.ReadyStateCountdown, state());
    }

    @Test
    public void hitInTheReloadMarkReloads() throws InterruptedException {
        toFiring();
        // The mark is in view before the hit, so the hit falls on it.
        show(-1, -1, true);
        hit(80, 80, true);
        // A further second of looper time for the reload to begin.
        idle(1000);
        assertEquals(ReadyState.ReadyStateReloading, state());
        assertEquals(0, activity.shotCount());
    }
}
