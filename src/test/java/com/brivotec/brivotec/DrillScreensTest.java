package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.brivotec.brivotec.SessionState.CeasefireState;
import com.brivotec.brivotec.SessionState.ReadyState;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The drill camera screens through their real activities: camera frames with a laser dot go to
 * onCameraFrame once the session fires, and the native stand-in finds, places and scores the hits.
 */
@RunWith(RobolectricTestRunner.class)
public class DrillScreensTest {

    // A 640x480 white frame with the reload mark (a black disc) top right, a dark ring (25 m)
    // target of radius 120 with its bull at the centre, and a red laser dot when dotX > 0.
    private static Mat frame(boolean target, int dotX, int dotY) {
        // Mat takes rows then columns, so 480 by 640 gives a 640-wide frame that matches
        // onCameraViewStarted(640, 480).
        Mat m = new Mat(480, 640, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
        Imgproc.circle(m, new Point(570, 70), 40, new Scalar(0, 0, 0, 255), -1);
        if (target) {
            Imgproc.circle(m, new Point(320, 240), 120, new Scalar(32, 32, 32, 255), -1);
            // Each circle paints over the last. The white disc of radius 83 cuts the dark disc
            // down to a ring from 83 to 120, and the next dark disc puts back a bull of radius 30.
            Imgproc.circle(m, new Point(320, 240), 83, new Scalar(255, 255, 255, 255), -1);
            Imgproc.circle(m, new Point(320, 240), 30, new Scalar(32, 32, 32, 255), -1);
        }
        // A dotX of 0 means no dot, so a dot can never be drawn in column 0.
        if (dotX > 0) {
            // In this RGBA frame, Scalar(255, 0, 0, 255) is pure red, filled to radius 4.
            Imgproc.circle(m, new Point(dotX, dotY), 4, new Scalar(255, 0, 0, 255), -1);
        }
        return m;
    }

    private static void show(CameraActivity activity, final Mat m) {
        activity.onCameraFrame(new CameraBridgeViewBase.CvCameraViewFrame() {
            // Both views return the same four-channel Mat, so any reading of gray() sees colour
            // data.
            public Mat rgba() { return m; }
            public Mat gray() { return m; }
        });
        // Runs whatever the frame handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // One shot: a frame without the dot, then one with it; scoring runs 250 ms later on a timer.
    private static void shoot(CameraActivity activity, boolean target, int x, int y) throws Exception {
        show(activity, frame(target, 0, 0));
        show(activity, frame(target, x, y));
        // The scoring timer runs on real time, so looper idling alone would not reach it. 500 ms
        // is twice the 250 ms delay, and the idle that follows runs the results posted back.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends CameraActivity> T firing(Class<T> screen, AppSettings.PracticeMode mode) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        AppSettings.getInstanceOrThrow().setPracticeMode(mode);
        // the speech engine reports that it is ready, as a device's does
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Must match the frame size, 640 by 480.
        activity.onCameraViewStarted(640, 480);
        // the light, the reload mark and the target are seen before firing starts
        show(activity, frame(true, 0, 0));
        activity.transitionToState(ReadyState.ReadyStateCommenceFiring);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void ceasefire(CameraActivity activity) {
        // hitState is static, so this ceasefire reason stays set for any later screen in the same
        // run.
        HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateHitsLimits);
        activity.transitionToState(ReadyState.ReadyStateCeasefire);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Texts spoken so far: speech starts a second after it is asked for, and the engine finishing
    // one text starts the queued one.
    static List<String> spoken() {
        // 1100 ms of looper time passes the one-second delay before speech starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Each round marks the newest text done so the queued one is spoken. The cap of three
        // bounds the rounds, and an empty list ends the loop at once.
        for (int i = 0; i < 3 && !tts.getSpokenTextList().isEmpty(); i++) {
            List<String> said = tts.getSpokenTextList();
            // The text itself is passed as the finished utterance's id.
            tts.getUtteranceProgressListener().onDone(said.get(said.size() - 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        return tts.getSpokenTextList();
    }

    private static String text(CameraActivity activity, int layoutId, int viewId) {
        return ((TextView) activity.findViewById(layoutId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void topScoreScoresEachHitByRingXAndClock() throws Exception {
        BrivoTecTopScoreActivity activity = firing(BrivoTecTopScoreActivity.class, AppSettings.PracticeMode.topScore);

        // (320, 250) is 10 px below the centre, inside the bull of radius 30, so it scores 10 and
        // X.
        shoot(activity, true, 320, 250);
        ShotRecord.HitFlags centre = activity.getLastShot().getHitFlags();
        assertEquals(10, centre.ring);
        assertTrue(centre.tenX);
        assertEquals("X", text(activity, R.id.score_layout, R.id.subValueTextView));

        // further out to the right: ring 7 at 3 o'clock
        shoot(activity, true, 375, 250);
        ShotRecord.HitFlags right = activity.getLastShot().getHitFlags();
        assertEquals(7, right.ring);
        assertFalse(right.tenX);
        assertEquals(3, right.clock);
        assertEquals("7", text(activity, R.id.score_layout, R.id.valueTextView));
        // 10 + 7 = 17. The X comes from the first shot alone.
        assertEquals("17", text(activity, R.id.score_total_layout, R.id.valueTextView));
        assertEquals("+1X", text(activity, R.id.score_total_layout, R.id.subValueTextView));
        assertTrue(spoken().contains("7, 3 o'clock."));

        // the totals are spoken at ceasefire
        ceasefire(activity);
        List<String> said = spoken();
        String totals = said.get(said.size() - 1);
        // The average is the total over the shot count: 17 / 2 = 8.5.
        assertTrue(totals, totals.startsWith("Total score 17. plus 1 X. Average score 8.5."));
    }

    @Test
    public void quickHitSpeaksTheSplitTimeAndNotTheTopScoreTotals() throws Exception {
        BrivoTecQuickHitActivity activity = firing(BrivoTecQuickHitActivity.class, AppSettings.PracticeMode.quickHit);

        shoot(activity, true, 320, 250);
        List<String> said = spoken();
        String line = said.get(said.size() - 1);
        // The split time is printed with two decimals, e.g. "1.23 second, 10 X.".
        assertTrue(line, line.matches("\\d+\\.\\d\\d second, 10 X\\..*"));

        ceasefire(activity);
        for (String text : spoken()) {
            assertFalse(text, text.startsWith("Total score"));
        }
    }

    @Test
    public void freeTargetCountsVitalHitsAndSpeaksTheSummaryAtCeasefire() throws Exception {
        BrivoTecFreeTargetActivity activity = firing(BrivoTecFreeTargetActivity.class, AppSettings.PracticeMode.freeTarget);
        // vital-zone tracking on, aiming at (320, 250) of the frame
        AppSettings.getInstanceOrThrow().getPreferences().edit().putInt("FreeTarget_targetTrackingKey", 1).commit();
        Rect preview = activity.getPreviewRect();
        // The frame point is moved into view coordinates by the preview rect's origin.
        activity.setOffsetPoint(new PointF(preview.left + 320, preview.top + 250));

        // No target is drawn. (120, 420) is 200 px left of and 170 px below the aim point, about
        // 262 px away, so it is a hit but not a vital one.
        shoot(activity, false, 120, 420);
        assertEquals("VITAL HITS", text(activity, R.id.layout_results_free_target, R.id.hitsTitleTextView));
        assertEquals("0 / 1", text(activity, R.id.layout_results_free_target, R.id.hitsTextView));
        // About 7 px from the aim point, so it is vital.
        shoot(activity, false, 325, 255);
        assertEquals("1 / 2", text(activity, R.id.layout_results_free_target, R.id.hitsTextView));

        // without tracking the panel counts plain hits
        AppSettings.getInstanceOrThrow().getPreferences().edit().putInt("FreeTarget_targetTrackingKey", 0).commit();
        // The panel reads the tracking setting again only when refreshed.
        activity.refreshHits();
        assertEquals("HITS, TOTAL", text(activity, R.id.layout_results_free_target, R.id.hitsTitleTextView));
        assertEquals("2", text(activity, R.id.layout_results_free_target, R.id.hitsTextView));

        // Tracking goes back on so the ceasefire summary reports vital hits.
        AppSettings.getInstanceOrThrow().getPreferences().edit().putInt("FreeTarget_targetTrackingKey", 1).commit();
        ceasefire(activity);
        String summary = String.join(" ", spoken());
        assertTrue(summary, summary.contains("Vital hits 1 out of 2."));
    }
}
