package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The Black Steel camera screen through its real activity: frames with two B3 silhouettes (the
 * template's shape at twice its size) and a laser dot go to onCameraFrame once the session fires.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackSteelDrillTest {

    /**
     * Dark grey, so the silhouettes differ from the pure black reload mark.
     */
    private static final Scalar DARK = new Scalar(32, 32, 32, 255);

    // A B3 silhouette (head, neck, body of the 90x150 template) at twice its size from (x, y).
    private static void b3(Mat m, int x, int y) {
        // Head 72x54, neck 36x16 and body 162x232 px. At (40, 90) the head spans x 94..166, y
        // 96..150 and the body x 52..214, y 156..388. The neck (y 146..162) overlaps both, so the
        // shape is one dark region. A thickness of -1 fills each part.
        Imgproc.rectangle(m, new Point(x + 54, y + 6), new Point(x + 126, y + 60), DARK, -1);
        Imgproc.rectangle(m, new Point(x + 72, y + 56), new Point(x + 108, y + 72), DARK, -1);
        Imgproc.rectangle(m, new Point(x + 12, y + 66), new Point(x + 174, y + 298), DARK, -1);
    }

    // T1 at x 40 and (with two targets) T2 at x 380 on a lit grey wall; a red laser dot when
    // dotX > 0.
    private static void show(CameraActivity activity, int targets, int dotX, int dotY) {
        // The 640x480 frame matches onCameraViewStarted(640, 480) in firing. Colours are in Scalar
        // channel order, so (255, 0, 0) is the red dot.
        final Mat m = new Mat(480, 640, CvType.CV_8UC4, new Scalar(200, 200, 200, 255));
        b3(m, 40, 90);
        if (targets > 1) {
            // T2's body spans x 392..554, y 156..388.
            b3(m, 380, 90);
        }
        // the reload mark (a black disc) between them, needed in the advanced setup
        Imgproc.circle(m, new Point(300, 420), 50, new Scalar(0, 0, 0, 255), -1);
        if (dotX > 0) {
            // The reload disc spans x 250..350, so it lies clear of T1 (ends at 214) and T2
            // (starts at 392).
            Imgproc.circle(m, new Point(dotX, dotY), 4, new Scalar(255, 0, 0, 255), -1);
        }
        activity.onCameraFrame(new CameraBridgeViewBase.CvCameraViewFrame() {
            public Mat rgba() { return m; }
            public Mat gray() { return m; }
        });
        // Runs what the frame posted to the main thread before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // One shot: a frame without the dot, then one with it; the hit is placed 250 ms later.
    private static void shoot(CameraActivity activity, int x, int y) throws Exception {
        show(activity, 2, 0, 0);
        show(activity, 2, x, y);
        // A real sleep, because the 250 ms placement timer does not run on the looper. 500 ms
        // leaves margin.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BrivoTecBlackSteelActivity firing(int rangeSetup) {
        // Written with a synchronous commit before the activity is built, so its settings read
        // these values. Range setup 1 also turns the digital zoom view on.
        RuntimeEnvironment.getApplication().getSharedPreferences("BrivoTecSettings", Context.MODE_PRIVATE).edit()
                .putInt("BlackSteel_rangeSetupKey", rangeSetup)
                .putBoolean("BlackSteel_digitalZoomViewKey", rangeSetup > 0).commit();
        BrivoTecBlackSteelActivity activity = Robolectric.buildActivity(BrivoTecBlackSteelActivity.class).setup().get();
        // The camera size is set before the first frame is shown.
        activity.onCameraViewStarted(640, 480);
        // A two-target frame before firing, so both targets are known when firing starts.
        show(activity, 2, 0, 0);
        activity.transitionToState(ReadyState.ReadyStateCommenceFiring);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void ceasefire(CameraActivity activity) {
        // The ceasefire reason goes on the shared hitState before the transition.
        HitLayerActivity.hitState.setCeasefireState(CeasefireState.CeasefireStateHitsLimits);
        activity.transitionToState(ReadyState.ReadyStateCeasefire);
        // 1100 ms of looper time for the ceasefire's delayed work, such as the zoom-out checked at
        // 553.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    private static String text(View parent, int viewId) {
        return ((TextView) parent.findViewById(viewId)).getText().toString();
    }

    @Test
    public void hitsLandInTheirTargetAndZoneAndCountOnTheStrip() throws Exception {
        BrivoTecBlackSteelActivity activity = firing(0);
        assertEquals(2, activity.getTargetCount());
        // a target lost while firing reloads the targets and warns
        show(activity, 1, 0, 0);
        assertEquals(1, activity.getTargetCount());
        assertEquals("1 TARGET", text(activity.findViewById(R.id.warning_layout), R.id.warningSubtitleTextView));
        // With both targets back, the warning counts them again.
        show(activity, 2, 0, 0);
        assertEquals("2 TARGETS", text(activity.findViewById(R.id.warning_layout), R.id.warningSubtitleTextView));

        // (132, 252) lies inside T1's body (x 52..214, y 156..388).
        shoot(activity, 132, 252);
        ShotRecord first = activity.getLastShot();
        assertEquals(0, first.getRingIndex());
        assertEquals("A", first.zoneLetter());

        // (428, 330) lies inside T2's body, 45 px left of its middle.
        shoot(activity, 428, 330);
        ShotRecord second = activity.getLastShot();
        assertEquals(1, second.getRingIndex());
        assertEquals("C", second.zoneLetter());

        View strip = activity.findViewById(R.id.layout_results_black_steel);
        assertEquals("2", text(strip, R.id.hitsTextView));
        assertEquals("2", text(strip, R.id.hitsTotalTextView));
        assertEquals("2", text(strip, R.id.targetsTextView));
        assertEquals(View.VISIBLE, strip.findViewById(R.id.timeCounterView).getVisibility());
        // The basic setup has no split table.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_results_split_black_steel).getVisibility());
    }

    @Test
    public void advancedSetupAddsASplitRowPerHitAndZoomsToIt() throws Exception {
        BrivoTecBlackSteelActivity activity = firing(1);
        View layer = activity.findViewById(R.id.blackSteelTargetsLayer);
        // a refresh before the first hit has nothing to announce
        activity.refreshHits();

        // (130, 120) lies inside T1's head (x 94..166, y 96..150), which gives zone "AH" below.
        shoot(activity, 130, 120);
        // with the digital zoom view on, the targets layer zooms to the hit and out at ceasefire
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(layer.getScaleX() > 1);
        TableLayout table = activity.findViewById(R.id.layout_results_split_table_black_steel);
        // One row per hit.
        assertEquals(1, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals("1", text(row, R.id.hitIndexTextView));
        assertEquals("T1", text(row, R.id.targetIndexTextView));
        assertEquals("AH", text(row, R.id.targetHitZoneTextView));
        assertEquals("1", text(row, R.id.hitsOnTargetTextView));

        shoot(activity, 428, 330);
        assertEquals(2, table.getChildCount());
        assertEquals("T2", text(table.getChildAt(1), R.id.targetIndexTextView));
        // In the advanced setup the basic strip is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_results_black_steel).getVisibility());
        ceasefire(activity);
        assertEquals(1f, layer.getScaleX(), 0.001f);
    }

    @Test
    public void ceasefireSpeaksTheSessionSummary() throws Exception {
        BrivoTecBlackSteelActivity activity = firing(0);
        shoot(activity, 132, 252);
        shoot(activity, 428, 330);

        ceasefire(activity);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The summary is the last text spoken.
        String summary = spoken.get(spoken.size() - 1);
        // Two shots on two different targets give 2 of 2 for both counts.
        assertTrue(summary, summary.contains("Targets hit 2 out of 2. Hits on target 2 out of 2."));
        // One ceasefire, one graph value.
        assertEquals(1, activity.getGraphValues().size());
    }
}
