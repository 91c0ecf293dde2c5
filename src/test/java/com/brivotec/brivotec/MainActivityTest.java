/*
 * Tests the launch screen with the settings and dialog helpers inherited from MenuTestSupport.
 * Camera permission is granted or denied on the shadow application before each build. A camera
 * with chosen characteristics can be registered with the shadow CameraManager; this decides
 * whether the HD check passes. Remote config comes from a local ConfigServer opened in
 * try-with-resources, and waitForConfig lets its background fetch post back to the main looper
 * before the banners are read. Hit and session counts stored in settings decide whether the next
 * button asks for a review first.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;

/**
 * The launch screen: camera permission and HD check, remote config banners, and the way on to
 * the About screen with or without the in-app review.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MenuTestSupport {

    // the launch screen with the camera granted
    private MainActivity launch() {
        // The permission is granted before buildActivity, so the screen finds it granted during
        // setup and makes no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // lets the config fetch of the worker thread arrive and the banners fade in
    private static void waitForConfig() throws InterruptedException {
        // Twenty real 100 ms sleeps give the worker thread about 2 s of wall time, and the looper
        // is drained after each one so a posted result runs promptly. idleFor then advances 1.5 s
        // of simulated looper time so the fade-ins can finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void grantedCameraRunsTheHdCheckAndDeniedShowsTheDialog() {
        // granted without a camera: the hardware is generic and the generic-only prompt shows
        MainActivity main = launch();
        // A granted permission leaves no request recorded.
        assertNull(shadowOf(main).getLastRequestedPermission());
        // No camera is registered yet, so the check finds no HD hardware.
        assertFalse(settings.isHardwareHD());
        assertEquals(main.getString(R.string.MainActivity_hdSupportTextButton_genericReady), text(main, R.id.hdSupportTextView));
        assertEquals(main.getString(R.string.AlertDialogs_genericOnly_title), dialogTitle());
        // the tenth tap on the help button shows the edition
        for (int i = 0; i < 10; i++) {
            // Only the tenth tap changes the subtitle; the nine before it leave it alone.
            main.findViewById(R.id.hdSupportHelpButton).performClick();
        }
        assertEquals("Edition:" + AppSettings.getAppVersionName() + "." + AppSettings.getAppVersionCode(), text(main, R.id.subtitleTextView));

        // a camera with the preview size, ISO and exposure ranges the engine needs is HD
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Shadow.extract returns the shadow that allows characteristic keys to be set on a bare
        // CameraCharacteristics.
        ShadowCameraCharacteristics shadowCamera = Shadow.extract(camera);
        // A 720x480 output size, ISO 100 to 3200, and exposure 1,000 to 100,000,000 ns, that is 1
        // µs to 0.1 s, since this key is in nanoseconds. The ranges are set before the camera is
        // registered.
        shadowCamera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(720, 480)).build());
        shadowCamera.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 3200));
        shadowCamera.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, new Range<>(1000L, 100000000L));
        // Registered as camera "0" on the system CameraManager, which the next launch queries.
        shadowOf((CameraManager) main.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", camera);
        // A new launch is needed because the HD check runs at setup, not when a camera is added
        // later.
        main = launch();
        assertTrue(settings.isHardwareHD());
        assertEquals(main.getString(R.string.MainActivity_hdSupportTextButton_hdReady), text(main, R.id.hdSupportTextView));

        // denied: asked once with request 100; refused, the next return shows the denied dialog
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Denied, the screen asks for CAMERA with request code 100, the code the result below must
        // carry.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // Android records the permission request as a started activity, so it is read here to keep
        // it out of the later started(main) check.
        shadowOf(main).getNextStartedActivity(); // the system's permission screen
        // The denial is delivered straight to the callback, and the HD text is then cleared.
        main.onRequestPermissionsResult(100, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("", text(main, R.id.hdSupportTextView));
        // The denied dialog shows on the next resume, not on the permission result itself.
        controller.pause().resume();
        assertEquals(main.getString(R.string.AlertDialogs_permissionDenied_title), dialogTitle());
        main.findViewById(R.id.nextButton).performClick();
        // While the permission is denied, the next button starts nothing.
        assertNull(started(main));
    }

    @Test
    public void configShowsTheUpdateAndAdsBannersAndWhatIsNewOpensItsVideo() throws Exception {
        settings.setCartridgeType(AppSettings.CartridgeType.cartridgeTypeGeneric);
        // This config has a version title and link but no ads link. The version button shows the
        // title, while an adsTitle without an adsLink leaves the ads button invisible.
        try (ConfigServer server = ConfigServer.serve("{\"versions\": [\"99.0\"], \"versionTitle\": \"Version 99\", \"versionLink\": \"http://localhost/v99\","
                + " \"adsTitle\": \"Our sponsor\"}")) {
            MainActivity main = launch();
            waitForConfig();
            assertEquals("Version 99", text(main, R.id.versionButton));
            assertEquals(View.INVISIBLE, main.findViewById(R.id.adsButton).getVisibility());
            main.findViewById(R.id.versionButton).performClick();
            // The version button opens its link as the intent's data.
            assertEquals("http://localhost/v99", shadowOf(main).getNextStartedActivity().getDataString());
        }

        // With versions ["0"] the version button stays invisible, while the ads fields fill the
        // ads banner.
        try (ConfigServer server = ConfigServer.serve("{\"versions\": [\"0\"], \"adsTitle\": \"Our sponsor\", \"adsLink\": \"http://localhost/ads\","
                + " \"adsVideoTitle\": \"Sponsor video\", \"adsVideoSubtitle\": \"watch it\", \"whatIsNewUrl\": \"http://localhost/new.mp4\"}")) {
            MainActivity main = launch();
            waitForConfig();
            assertEquals(View.INVISIBLE, main.findViewById(R.id.versionButton).getVisibility());
            assertEquals("Our sponsor", text(main, R.id.adsButton));
            // without a video link the banner texts still fade in
            TextView subtitle = main.findViewById(R.id.versionVideoSubtitleTextView);
            assertEquals("watch it", subtitle.getText().toString());
            // An alpha of 1 shows the subtitle's fade-in has finished within the time idled.
            assertEquals(1f, subtitle.getAlpha(), 0f);
            // what's new: its dialog plays the video
            assertEquals(main.getString(R.string.AlertDialogs_whatIsNew_title), dialogTitle());
            // Confirming the what's-new dialog starts VideoPlayerActivity with the whatIsNewUrl
            // under VIDEO_PLAYER_PATH_KEY.
            confirmDialog();
            Intent video = shadowOf(main).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
            assertEquals("http://localhost/new.mp4", video.getStringExtra(VideoPlayerActivity2.VIDEO_PLAYER_PATH_KEY));
            main.findViewById(R.id.adsButton).performClick();
            assertEquals("http://localhost/ads", shadowOf(main).getNextStartedActivity().getDataString());

            // an ads link already shown is not shown again
            main = launch();
            // The same server gives the same adsLink. Settings record that it was shown, so this
            // launch leaves the ads button invisible.
            waitForConfig();
            assertEquals(View.INVISIBLE, main.findViewById(R.id.adsButton).getVisibility());
        }
    }

    @Test
    public void nextOpensAboutDirectlyOrAfterTheReviewRequestFails() {
        settings.setCartridgeType(AppSettings.CartridgeType.cartridgeTypeGeneric);
        MainActivity main = launch();
        main.findViewById(R.id.nextButton).performClick();
        // With no review due, next opens About at once.
        assertEquals(MainAboutActivity.class.getName(), started(main));

        // three practice sessions and fifty hits make a review due; without the Play Store the
        // request fails and the way goes on to About
        for (int i = 0; i < 50; i++) {
            // Fifty hits, the hit half of the review condition.
            settings.incrementHits(AppSettings.PracticeMode.freeTarget);
        }
        for (int i = 0; i < 3; i++) {
            // Each call is relied on here to count one practice session, three in all.
            settings.setPracticeMode(AppSettings.PracticeMode.freeTarget);
        }
        main = launch();
        main.findViewById(R.id.nextButton).performClick();
        // Nothing starts at once: About waits for the review request to resolve.
        assertNull(started(main));
        // Idling runs the failed request's callback, which then opens About.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainAboutActivity.class.getName(), started(main));
        // A failed request is not recorded as done.
        assertFalse(settings.isReviewRequested());
    }

    @Test
    public void backWithACartridgeLoadedOffersToRemoveIt() {
        settings.setCartridgeType(AppSettings.CartridgeType.cartridgeTypeGeneric);
        settings.setCartridgeLoaded(true);
        MainActivity main = launch();
        // With a cartridge loaded, back does not finish; it asks about removing the cartridge
        // instead.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.AlertDialogs_removeCartridgeTitle), dialogTitle());
        confirmDialog();
        // Confirming clears the loaded flag in settings.
        assertFalse(settings.isCartridgeLoaded());
    }
}
