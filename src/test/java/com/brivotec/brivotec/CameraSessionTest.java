package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.MediaRouter;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivotec.brivotec.SessionState.ReadyState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRouter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen's session layer: state rules, hit offset, screenshots, mirroring, volume test, HD path. */
@RunWith(RobolectricTestRunner.class)
public class CameraSessionTest {

    /**
     * Kept so that closeScreen and countdown can end the screen.
     */
    private ActivityController<BrivoTecFreeTargetActivity> controller;

    // The camera statics (HD manager, preview) and the dialog manager's last dialog go with the
    // screen, as on a device.
    @After
    public void closeScreen() {
        AlertDialogManager.getInstance().dismissDialog();
        // Null when no screen was started.
        if (controller != null) controller.pause().stop().destroy();
    }

    private CameraActivity start(boolean hd) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This activity is only built, not set up. The hardware choice is stored before the drill
        // screen that reads it is created.
        AppSettings settings = AppSettings.getInstance(Robolectric.buildActivity(Activity.class).get());
        if (hd) settings.setHardwareHD(); else settings.setHardwareGeneric();
        controller = Robolectric.buildActivity(BrivoTecFreeTargetActivity.class).setup();
        CameraActivity activity = controller.get();
        // 720x480 matches laserFrame's Mat.
        activity.setCameraSize(720, 480);
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every event of one gesture shares the down time.
     */
    private static void touch(View view, int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // A red dot on a dark frame, the way the camera sees a laser hit.
    private static Mat laserFrame(int x, int y) {
        // A dark grey (20) background with a red dot of 4 px radius, in Scalar channel order.
        Mat frame = new Mat(480, 720, CvType.CV_8UC4, new Scalar(20, 20, 20, 255));
        Imgproc.circle(frame, new Point(x, y), 4, new Scalar(255, 0, 0, 255), -1);
        return frame;
    }

    @Test
    public void eachStateAllowsItsOwnTouchesAndLocks() {
        CameraActivity a = start(false);
        View offsetLayout = a.findViewById(R.id.hit_offset_layout);
        View crosshair = a.findViewById(R.id.hitOffsetCrosshairLayer);
        View screenshots = a.findViewById(R.id.screenshotsButton);
        View decor = a.getWindow().getDecorView();

        // setup: the crosshair is dragged, the screen is locked (navigation hidden)
        a.transitionToState(ReadyState.ReadyStateSetupTarget);
        idle();
        // The touch listener exists only while the crosshair can be dragged.
        assertNotNull(shadowOf(offsetLayout).getOnTouchListener());
        assertEquals(View.VISIBLE, crosshair.getVisibility());
        assertEquals(View.GONE, screenshots.getVisibility());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        // a warning waits for the user: unlocked, no crosshair
        a.transitionToState(ReadyState.ReadyStateSetupTargetWarning);
        idle();
        assertNull(shadowOf(offsetLayout).getOnTouchListener());
        assertEquals(View.INVISIBLE, crosshair.getVisibility());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // firing: the crosshair stays but cannot be moved, taps go to the screenshot layer
        a.transitionToState(ReadyState.ReadyStateCommenceFiring);
        idle();
        assertNull(shadowOf(offsetLayout).getOnTouchListener());
        assertEquals(View.VISIBLE, screenshots.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.touchDownLayout).getVisibility());
        // back from the background while firing, the crosshair is still locked
        controller.pause().resume();
        idle();
        assertNull(shadowOf(offsetLayout).getOnTouchListener());
    }

    @Test
    public void crosshairFollowsTheDragAtAThirdOfTheFingerSpeed() {
        CameraActivity a = start(false);
        a.transitionToState(ReadyState.ReadyStateSetupTarget);
        idle();
        View offsetLayout = a.findViewById(R.id.hit_offset_layout);
        PointF start = new PointF(a.getOffsetPoint().x, a.getOffsetPoint().y);
        long down = SystemClock.uptimeMillis();
        // The finger moves 60 px right and 30 px up (200,200 to 260,170). The crosshair moves a
        // third of that: 20 right, 10 up.
        touch(offsetLayout, MotionEvent.ACTION_DOWN, 200, 200, down);
        touch(offsetLayout, MotionEvent.ACTION_MOVE, 230, 200, down);
        touch(offsetLayout, MotionEvent.ACTION_MOVE, 260, 170, down);
        touch(offsetLayout, MotionEvent.ACTION_UP, 260, 170, down);
        assertEquals(start.x + 20, a.getOffsetPoint().x, 0.01);
        assertEquals(start.y - 10, a.getOffsetPoint().y, 0.01);
    }

    @Test
    public void screenshotsAreCapturedBrowsedAndClosed() {
        CameraActivity a = start(false);
        // The static frame the screenshots read is set before any hit is captured.
        ScreenshotSessionActivity.frameMat = laserFrame(100, 100);
        View touchLayer = a.findViewById(R.id.touchDownLayout);
        View layout = a.findViewById(R.id.layout_screenshot);
        // Each string fired and then ceased adds one screenshot, so the button counts 2.
        for (int string = 0; string < 2; string++) {
            a.transitionToState(ReadyState.ReadyStateCommenceFiring);
            // processHit scores at the given point without a camera frame.
            a.processHit(100 + string, 100, BaseSettings.LaserColor.LaserColorRed);
            a.transitionToState(ReadyState.ReadyStateCeasefire);
            idle();
            if (string == 0) {
                // a lone screenshot shown by a touch slides away when the finger lifts
                touch(touchLayer, MotionEvent.ACTION_DOWN, 50, 150, SystemClock.uptimeMillis());
                idle();
                View shown = a.findViewById(R.id.screenshotAnimatedImageView);
                long down = SystemClock.uptimeMillis();
                touch(layout, MotionEvent.ACTION_DOWN, 100, 200, down);
                assertEquals(View.VISIBLE, shown.getVisibility());
                touch(layout, MotionEvent.ACTION_UP, 100, 200, down);
                // 300 ms of looper time for the slide-away animation.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                assertEquals(View.GONE, shown.getVisibility());
                a.findViewById(R.id.screenshotCloseButton).performClick();
                idle();
            }
        }
        Button screenshots = a.findViewById(R.id.screenshotsButton);
        assertEquals("2", screenshots.getText().toString());

        // a tap on the camera image holds the session and shows the last screenshot
        touch(touchLayer, MotionEvent.ACTION_DOWN, 50, 150, SystemClock.uptimeMillis());
        idle();
        TextView title = a.findViewById(R.id.screenshotTitleTextView);
        assertEquals(ReadyState.ReadyStatePaused, a.getReadyState());
        assertEquals(View.VISIBLE, layout.getVisibility());
        // The last of the two screenshots opens first.
        assertEquals("SESSION 2 of 2", title.getText().toString());

        // swipe right goes back one screenshot
        long down = SystemClock.uptimeMillis();
        // A 200 px drag to the right (100 to 300) counts as a swipe.
        touch(layout, MotionEvent.ACTION_DOWN, 100, 200, down);
        touch(layout, MotionEvent.ACTION_UP, 300, 200, down);
        idle();
        assertEquals("SESSION 1 of 2", title.getText().toString());

        // X closes the browser and returns to the ceasefire
        a.findViewById(R.id.screenshotCloseButton).performClick();
        idle();
        assertEquals(ReadyState.ReadyStateCeasefire, a.getReadyState());
        assertEquals(View.GONE, layout.getVisibility());
    }

    @Test
    public void mirroringIndicatorFollowsTheMediaRoute() {
        CameraActivity a = start(false);
        View indicator = a.findViewById(R.id.mirroring_image_view);
        // Two seconds for the route check to settle before the first look.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Either GONE or INVISIBLE passes here.
        assertTrue(indicator.getVisibility() != View.VISIBLE);

        MediaRouter router = (MediaRouter) a.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        ShadowMediaRouter shadowRouter = Shadow.extract(router);
        // A Bluetooth route turns the indicator on and sets the mirroring mode to speakerExt.
        shadowRouter.addBluetoothRoute();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(AppSettings.MirroringMode.speakerExt, AppSettings.getInstanceOrThrow().getMirroringMode());

        shadowRouter.removeBluetoothRoute();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void countdownTestStepsTheVolumeDownAndReportsASafeLevel() throws Exception {
        CameraActivity a = start(false);
        // Clearing the singleton's static field gives a fresh timer bound to this screen.
        ReflectionHelpers.setStaticField(CountDownTestTimer.class, "instance", null);
        AudioManager audio = (AudioManager) a.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 5 is the user's volume, which must come back at the end.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        CountDownTestTimer timer = CountDownTestTimer.getInstance(a);
        timer.markRun();
        timer.update();
        assertTrue(timer.isRunning());
        // A running test sets the stream to its maximum.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // at maximum the volume steps down on every third check
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(String.format("Volume down to %d of %d", max - 1, max), ShadowToast.getTextOfLatestToast());

        // no more hits for a while: the level is safe, reported, and the user's volume restored
        // the check interval runs on the monotonic clock, which the looper's fake time does not move
        Thread.sleep(6500);
        // Then 2 s of looper time to run the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(timer.isSet());
        assertEquals(String.format("Safe volume: %d of %d", max - 1, max), ShadowToast.getTextOfLatestToast());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The stored safe level is one step below the maximum.
        assertEquals(max - 1, AppSettings.getInstanceOrThrow().getStreamVolume());
        assertEquals(a.getString(R.string.CountDownTestTimer_countDownTestResult_completed), timer.getStatusText());

        // a test reset while running and started again runs on its own countdown alone
        timer.markRun();
        timer.update();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        timer.resetTest();
        timer.update();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(250));
        assertNotNull(ReflectionHelpers.getField(timer, "countDownTimer"));
    }

    // A lit wall with the reload mark, as the camera sees it, given to the screen at its pace;
    // the last frame with a laser dot when dot is set.
    private static void frames(CameraActivity a, int count, long realMs, boolean... dot) throws Exception {
        // realMs is a real sleep for the session's timers, and each frame also moves the looper
        // 500 ms. frames(a, 12, 500) is 6 s of each. Any dot argument, false included, puts the
        // dot on the last frame.
        for (int i = 0; i < count; i++) {
            // A white 640x480 wall with a black disc of radius 40 at (570, 70) as the reload mark.
            Mat m = new Mat(480, 640, CvType.CV_8UC4, new Scalar(255, 255, 255, 255));
            Imgproc.circle(m, new Point(570, 70), 40, new Scalar(0, 0, 0, 255), -1);
            if (dot.length > 0 && i == count - 1) Imgproc.circle(m, new Point(320, 240), 4, new Scalar(255, 0, 0, 255), -1);
            a.onCameraFrame(new CameraBridgeViewBase.CvCameraViewFrame() {
                public Mat rgba() { return m; }
                public Mat gray() { return m; }
            });
            Thread.sleep(realMs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    // The camera screen of the saved practice, as RangeSpecActivity opens it, with its setup
    // stepped by the next button up to the countdown; the app is started afresh.
    private CameraActivity countdown() throws Exception {
        // The previous screen is ended first, so only one camera screen is live.
        if (controller != null) controller.pause().stop().destroy();
        // A fresh timer, as at a new app start.
        ReflectionHelpers.setStaticField(CountDownTestTimer.class, "instance", null);
        // Only the intent comes from RangeSpecActivity. The screen is then built as
        // BrivoTecFreeTargetActivity.
        Intent camera = shadowOf(Robolectric.buildActivity(RangeSpecActivity.class).setup().get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(BrivoTecFreeTargetActivity.class, camera).setup();
        CameraActivity a = controller.get();
        a.onCameraViewStarted(640, 480);
        View next = a.findViewById(R.id.nextButton);
        // Each round waits for the button to show, then presses it.
        while (a.getReadyState() != ReadyState.ReadyStateCountdown) {
            // the button shows 200 ms after the state's screen
            frames(a, 1, 300);
            assertEquals(View.VISIBLE, next.getVisibility());
            next.performClick();
        }
        return a;
    }

    @Test
    public void theFirstSessionRunsTheSoundTestFromItsDialogAndSendsTheWholeDrillRecord() throws Exception {
        // a fresh install: no sound test has run yet, the phone's media volume is at 7
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppSettings settings = AppSettings.getInstance(Robolectric.buildActivity(Activity.class).get());
        settings.setHardwareGeneric();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // 7 is the user's volume, checked again after the test.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // the countdown waits on the sound test's dialog (the session's timers run in real time)
        CameraActivity a = countdown();
        // 12 frames at 500 ms is 6 s, and the countdown still waits on the dialog.
        frames(a, 12, 500);
        assertEquals(ReadyState.ReadyStateCountdown, a.getReadyState());
        assertEquals(a.getString(R.string.AlertDialogs_countdownSetup_title), MenuTestSupport.dialogTitle());
        MenuTestSupport.confirmDialog();

        // the test plays at full volume and steps down; its result is stored once it holds, the
        // user's volume comes back and the countdown goes on to firing
        frames(a, 12, 500);
        // 6 s into the test, the volume is one step below the maximum.
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        frames(a, 16, 500);
        // 16 more frames (8 s) and the level is stored, with the user's 7 restored.
        assertEquals(max - 1, settings.getStreamVolume());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // No real waits here, only 14 x 500 ms = 7 s of looper time to finish the countdown.
        frames(a, 14, 0);
        assertEquals(ReadyState.ReadyStateCommenceFiring, a.getReadyState());

        // a shot, then the string times out; the drill's record at ceasefire goes out whole
        try (DatagramSocket socket = new DatagramSocket(8008)) {
            // The socket is bound before the shot, so the ceasefire record cannot be missed. Each
            // receive waits at most 5 s.
            socket.setSoTimeout(5000);
            frames(a, 2, 500, true);
            assertEquals(1, a.shotCount());
            // At most 140 frames, 70 s of looper time, for the string to time out.
            for (int i = 0; i < 140 && a.getReadyState() == ReadyState.ReadyStateCommenceFiring; i++) {
                frames(a, 1, 0);
            }
            assertEquals(ReadyState.ReadyStateCeasefire, a.getReadyState());
            String record = "";
            // Packets without ":R00:" are skipped. A SocketTimeoutException ends the test if none
            // arrives within 5 s.
            while (!record.contains(":R00:")) {
                // A longer datagram would be cut to 512 bytes.
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                socket.receive(packet);
                record = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            }
            // Counts the colon-separated fields from R00 on. split drops trailing empty fields.
            assertEquals(15, record.substring(record.indexOf("R00")).split(":").length);
        }

        // the next start goes from the stored volume: no test, straight on to firing
        a = countdown();
        // 12 frames with no real wait reach firing, so no sound test ran.
        frames(a, 12, 0);
        assertEquals(ReadyState.ReadyStateCommenceFiring, a.getReadyState());
    }

    @Test
    public void hdPathOpensTheCameraAndTurnsAFrameIntoAHit() throws Exception {
        // Sensitivity 100..3200, exposure 10 µs to 0.5 s (in ns), and one 720x480 output size.
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowChars = Shadow.extract(chars);
        shadowChars.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadowChars.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(10000L, 500000000L));
        shadowChars.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(720, 480)).build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Registered as camera "0" before the screen starts and looks for a camera.
        shadowOf(manager).addCamera("0", chars);

        CameraActivity a = start(true);
        CameraHdManager hd = CameraActivity.cameraHdManager;
        CameraHdTextureView texture = a.findViewById(R.id.camera_view_hd);
        // No display creates a surface here, so one is given by hand and its availability reported
        // directly.
        texture.setSurfaceTexture(new SurfaceTexture(false));
        hd.surfaceListener.onSurfaceTextureAvailable(texture.getSurfaceTexture(), 720, 480);
        idle();
        // camera opened, session configured, calibration running
        assertTrue(hd.isHdRunning());

        // a tap in setup is a dry fire: the click sounds and calibration starts again
        a.transitionToState(ReadyState.ReadyStateSetupTarget);
        idle();
        // The pool is read by reflection and cleared, so only the dry-fire click counts.
        SoundPool pool = ReflectionHelpers.getField(SoundEffects.getInstance(), "soundPool");
        shadowOf(pool).clearPlayed();
        View offsetLayout = a.findViewById(R.id.hit_offset_layout);
        long down = SystemClock.uptimeMillis();
        touch(offsetLayout, MotionEvent.ACTION_DOWN, 200, 200, down);
        touch(offsetLayout, MotionEvent.ACTION_UP, 200, 200, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.dryfire));

        // a frame with a laser dot becomes a hit while firing
        a.onLightLevelChanged(200);
        // A lit level of 200 is reported first, since in the dark the screen locks and a dot is no
        // hit.
        a.transitionToState(ReadyState.ReadyStateCommenceFiring);
        hd.onFrame(laserFrame(200, 150));
        // 600 ms of real time covers the 250 ms scoring timer.
        Thread.sleep(600);
        idle();
        assertEquals(1, a.shotCount());

        // a surface back from the background opens the camera anew and closes the old one
        CameraDevice before = ReflectionHelpers.getField(hd, "cameraDevice");
        // The old device is kept so its closing can be checked at 1193.
        hd.surfaceListener.onSurfaceTextureAvailable(texture.getSurfaceTexture(), 720, 480);
        idle();
        assertTrue(ReflectionHelpers.<Boolean>getField(Shadow.extract(before), "closed"));
        assertTrue(hd.isHdRunning());
    }
}
