package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import com.brivotec.brivotec.SessionState.ReadyState;

import imaging.HitMarkView;

import java.time.Duration;

import org.junit.After;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Each drill's own results through its camera screen as the app opens it: the practice mode saved,
 * RangeSpecActivity's intent started, the setup stepped with the screen's next button, and a camera
 * thread handing it 640x480 frames every 100 ms. The screen is the start command's, so the camera
 * image is fitted to x 80..720 of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DrillResultsTest {

    private static final Scalar LIGHT = new Scalar(220, 220, 220, 255);
    private static final Scalar DARK = new Scalar(32, 32, 32, 255);

    private ActivityController<? extends Activity> controller;
    private CameraActivity screen;
    private volatile Mat scene;
    private Thread camera;

    // The camera stops and the screen closes, so that its timers end with it, as on a device.
    @After
    public void closeScreen() throws InterruptedException {
        // Only a test that got through open has a camera thread and a screen to close.
        if (camera != null) {
            camera.interrupt();
            // Joined before the screen is destroyed, so no frame reaches a destroyed screen.
            camera.join();
            controller.pause().stop().destroy();
        }
    }

    // A lit wall with the reload mark (a black disc) and the drill's target; a red laser dot of
    // radius 4 when dotX > 0.
    private static Mat frame(AppSettings.PracticeMode mode, int dotX, int dotY) {
        // 480 rows by 640 columns, four channels, to match the 640x480 size given to
        // onCameraViewStarted; the red dot's Scalar puts red in channel 0.
        Mat m = new Mat(480, 640, CvType.CV_8UC4, LIGHT);
        Imgproc.circle(m, new Point(570, 70), 40, new Scalar(0, 0, 0, 255), -1);
        if (mode == AppSettings.PracticeMode.blackSteel) {
            // two B3 silhouettes (head, neck, body of the template at twice its size)
            for (int x : new int[] {40, 380}) {
                // Each silhouette's body spans x+12..x+174 and y 156..388, so the left one covers
                // x 52..214, where the shot at (132, 252) lands.
                Imgproc.rectangle(m, new Point(x + 54, 96), new Point(x + 126, 150), DARK, -1);
                Imgproc.rectangle(m, new Point(x + 72, 146), new Point(x + 108, 162), DARK, -1);
                Imgproc.rectangle(m, new Point(x + 12, 156), new Point(x + 174, 388), DARK, -1);
            }
        } else if (mode != AppSettings.PracticeMode.freeTarget) {
            // the 25 m target: dark outer ring, light ring, dark bull
            Imgproc.circle(m, new Point(320, 240), 120, DARK, -1);
            // Leaves a dark outer ring 37 px wide (radius 83 to 120) around a light ring and a
            // bull of radius 30; the target's box is 320±120 by 240±120.
            Imgproc.circle(m, new Point(320, 240), 83, LIGHT, -1);
            Imgproc.circle(m, new Point(320, 240), 30, DARK, -1);
        }
        // An x of 0 means no dot, so a dot can't be drawn in column 0.
        if (dotX > 0) {
            Imgproc.circle(m, new Point(dotX, dotY), 4, new Scalar(255, 0, 0, 255), -1);
        }
        return m;
    }

    private static void idle(long ms) {
        // Moves the main looper's clock on by ms and runs what falls due. SystemClock.uptimeMillis
        // reads this clock, not real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private AppSettings settings() {
        // A fresh Activity is built on each call only to serve as the context.
        return AppSettings.getInstance(Robolectric.buildActivity(Activity.class).get());
    }

    // The camera screen of the mode, opened as the drill flow opens it, with the sound test off as
    // the drill's settings store it.
    private void open(AppSettings.PracticeMode mode) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        settings().setPracticeMode(mode);
        settings().getPreferences().edit().putBoolean("base_soundTestOnKey", false).commit();
        RangeSpecActivity range = Robolectric.buildActivity(RangeSpecActivity.class).setup().get();
        // The class of the screen RangeSpecActivity starts picks the camera screen; the cast below
        // fails if it isn't a CameraActivity.
        Intent intent = shadowOf(range).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        screen = (CameraActivity) controller.get();
        // The speech engine's init is completed here as a success.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Called directly, as no camera view runs under Robolectric.
        screen.onCameraViewStarted(640, 480);
        final Mat plain = frame(mode, 0, 0);
        scene = plain;
        camera = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // Read once per frame, so a frame hands over one Mat even if the test swaps scene
                // meanwhile.
                final Mat m = scene;
                screen.onCameraFrame(() -> m);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep clears the flag, so the loop test alone would
                    // not end the thread.
                    return;
                }
            }
        });
        camera.start();
    }

    // Setup on the next button, tapped only while it shows, then the countdown runs out.
    private void toFiring() throws Exception {
        View next = screen.findViewById(R.id.nextButton);
        // At most 300 rounds: about 9 s of real time for the camera thread's frames and 30 s of
        // looper time for the screen's countdown.
        for (int i = 0; i < 300 && screen.getReadyState() != ReadyState.ReadyStateCommenceFiring; i++) {
            Thread.sleep(30);
            idle(100);
            // A hidden or disabled button is never clicked, so a stage can't be skipped.
            if (next.getVisibility() == View.VISIBLE && next.isEnabled()) {
                next.performClick();
            }
        }
        assertEquals(ReadyState.ReadyStateCommenceFiring, screen.getReadyState());
    }

    // A laser pulse: the dot is in view for 4 frames, then gone; the screen runs meanwhile.
    private void shoot(AppSettings.PracticeMode mode, int x, int y) throws Exception {
        Mat plain = scene;
        scene = frame(mode, x, y);
        // The dot shows for rounds 0 to 3 (about 4 frames at 100 ms); the 4 rounds after it let
        // the screen see it gone. idle() runs due tasks without moving the clock.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (i == 3) {
                scene = plain;
            }
        }
    }

    // Taps a row button of the drill's settings screen.
    private static void tap(Activity settingsScreen, int rowId, int buttonId, int times) {
        for (int i = 0; i < times; i++) {
            settingsScreen.findViewById(rowId).findViewById(buttonId).performClick();
        }
    }

    @Test
    public void blackSteelGetsPastFineTuneAndPlacesHits() throws Exception {
        open(AppSettings.PracticeMode.blackSteel);
        toFiring();
        assertEquals(HitLayerActivity.TargetState.TARGET_STATE_SET, screen.getTargetState());
        shoot(AppSettings.PracticeMode.blackSteel, 132, 252);
        assertEquals(1, screen.shotCount());
        assertEquals("A", screen.getLastShot().zoneLetter());
        // the hit's marker lies on the silhouette drawn for its target
        idle(100);
        View layer = screen.findViewById(R.id.blackSteelTargetsLayer);
        Bitmap drawn = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(drawn));
        ViewGroup image = screen.findViewById(R.id.camera_base_layout);
        View marker = null;
        for (int i = 0; i < image.getChildCount(); i++) {
            if (image.getChildAt(i) instanceof HitMarkView) {
                marker = image.getChildAt(i);
            }
        }
        int[] markerAt = new int[2], layerAt = new int[2];
        marker.getLocationOnScreen(markerAt);
        layer.getLocationOnScreen(layerAt);
        for (int x : new int[] {0, marker.getWidth() - 1}) {
            for (int y : new int[] {0, marker.getHeight() - 1}) {
                // Positions are made relative to the layer, so each of the marker's four corners
                // is looked up in the layer's own bitmap.
                assertTrue(x + "," + y, drawn.getPixel(markerAt[0] - layerAt[0] + x, markerAt[1] - layerAt[1] + y) != 0);
            }
        }
    }

    @Test
    public void topScoreRingsAreDrawnOnTheTarget() throws Exception {
        Robolectric.buildActivity(DrillTopScoreActivity.class).setup().get().startTopScoreTrial(settings());
        open(AppSettings.PracticeMode.topScore);
        toFiring();
        View rings = screen.findViewById(R.id.topScoreTargetView);
        // laid out with the next frame
        idle(100);
        assertTrue(rings.isShown());
        // drawn as a picture of the window draws it: on the window's canvas, at the view's place
        View window = rings.getRootView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawn);
        View cameraImage = screen.findViewById(R.id.camera_base_layout);
        int[] ringsAt = new int[2], imageAt = new int[2];
        rings.getLocationInWindow(ringsAt);
        cameraImage.getLocationInWindow(imageAt);
        canvas.translate(ringsAt[0], ringsAt[1]);
        rings.draw(canvas);
        // the target's box (200, 120)-(440, 360) of the frame, on the window
        float scale = cameraImage.getWidth() / 640f;
        int left = drawn.getWidth(), top = drawn.getHeight(), right = -1, bottom = -1;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                // A new ARGB_8888 bitmap is all zero, so any non-zero pixel was drawn by the rings
                // view.
                if (drawn.getPixel(x, y) != 0) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        assertEquals(imageAt[0] + 200 * scale, left, 8);
        assertEquals(imageAt[1] + 120 * scale, top, 8);
        assertEquals(imageAt[0] + 440 * scale, right, 8);
        assertEquals(imageAt[1] + 360 * scale, bottom, 8);
        // the bull's ring lies within, around the target's centre
        int middle = (top + bottom) / 2, lines = 0;
        for (int x = left; x <= right; x++) {
            // Each run of drawn pixels on the middle row counts once, at its left edge.
            if (drawn.getPixel(x, middle) != 0 && drawn.getPixel(x - 1, middle) == 0) {
                lines++;
            }
        }
        assertEquals(4, lines);
    }

    @Test
    public void topScoreTakesADotOnTheDarkBull() throws Exception {
        Robolectric.buildActivity(DrillTopScoreActivity.class).setup().get().startTopScoreTrial(settings());
        open(AppSettings.PracticeMode.topScore);
        toFiring();
        // the bull's centre, on the middle row of the target
        shoot(AppSettings.PracticeMode.topScore, 320, 240);
        assertEquals(1, screen.shotCount());
        assertTrue(screen.getLastShot().getHitFlags().tenX);
        assertEquals(HitLayerActivity.TargetState.TARGET_STATE_SET, screen.getTargetState());
    }

    @Test
    public void quickHitStartsTheNextStringAfterTheRandomDelay() throws Exception {
        Robolectric.buildActivity(DrillQuickHitActivity.class).setup().get().startQuickHitTrial(settings());
        // a start delay of 8 to 9 s, set on the drill's settings screen
        Activity delays = Robolectric.buildActivity(BrivoTecQuickHitSettingsActivity.class).setup().get();
        // Min up 5 steps and max down 1 give the 8 to 9 s start delay.
        tap(delays, R.id.delayRandMinLayout, R.id.rowUpButton, 5);
        tap(delays, R.id.delayRandMaxLayout, R.id.rowDownButton, 1);
        open(AppSettings.PracticeMode.quickHit);
        toFiring();
        // the string's one hit ends it; a hit on the reload mark starts the next
        shoot(AppSettings.PracticeMode.quickHit, 320, 240);
        assertEquals(ReadyState.ReadyStateCeasefire, screen.getReadyState());
        // The centre of the reload mark's black disc.
        shoot(AppSettings.PracticeMode.quickHit, 570, 70);
        long start = 0;
        // Up to 150 steps of 100 ms, 15 s of looper time, well over the 9 s delay.
        for (int i = 0; i < 150 && screen.getReadyState() != ReadyState.ReadyStateCommenceFiring; i++) {
            // The delay is timed from the first step that shows reloading, so each end may lag by
            // one 100 ms step; hence the 9200 ms bound.
            if (start == 0 && screen.getReadyState() == ReadyState.ReadyStateReloading) {
                start = SystemClock.uptimeMillis();
            }
            Thread.sleep(20);
            idle(100);
        }
        assertEquals(ReadyState.ReadyStateCommenceFiring, screen.getReadyState());
        long delay = SystemClock.uptimeMillis() - start;
        assertTrue(String.valueOf(delay), start > 0 && delay >= 8000 && delay <= 9200);
    }

    @Test
    public void freeTargetSummarySpeaksTheSessionsVitalHits() throws Exception {
        // two hits end the string, set on the drill's settings screen (opened after the app's
        // settings, as the drill screen opens it)
        settings();
        Activity limits = Robolectric.buildActivity(BrivoTecFreeTargetSettingsActivity.class).setup().get();
        // Eight steps down give the two-hit limit.
        tap(limits, R.id.hitsMaxLayout, R.id.rowDownButton, 8);
        // vital-zone tracking on, as the setting is stored (no screen offers it)
        settings().getPreferences().edit().putInt("FreeTarget_targetTrackingKey",
                AppSettings.VitalZoneTracking.vitalZoneTrackingOn.ordinal()).commit();
        open(AppSettings.PracticeMode.freeTarget);
        toFiring();
        // a vital hit at the aim point (the middle of the image), then one far off it
        shoot(AppSettings.PracticeMode.freeTarget, 322, 242);
        shoot(AppSettings.PracticeMode.freeTarget, 80, 420);
        assertEquals(ReadyState.ReadyStateCeasefire, screen.getReadyState());
        String said = String.join(" ", DrillScreensTest.spoken());
        assertTrue(said, said.contains("Vital hits 1 out of 2."));
    }
}
