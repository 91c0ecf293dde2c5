/*
 * Exercises the settings and measurement model under Robolectric. It covers per-mode settings kept
 * in the one SharedPreferences file that AppSettings exposes, clamped limits, a remote JSON config
 * fetched from a local HTTP server, and a UDP record. It also covers hit-zone lookup,
 * nearest-target search, the smallest circle around a shot group, and the score history. Each test
 * gets the AppSettings instance from getInstance with a new activity. Saved values are checked by
 * reading them back through new settings objects, not the ones that wrote them.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AppSettings, the per-mode settings, remote config, telemetry and the shot/zone model. */
@RunWith(RobolectricTestRunner.class)
public class SettingsModelTest {

    private Activity activity;
    private AppSettings app;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so the activity is a full Context before any
        // settings are read.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = AppSettings.getInstance(activity);
    }

    @Test
    public void perModeSettingsSaveAndLoadThroughAppSettingsPreferences() {
        // The preferences are the named private file, so AppSettings and each per-mode class read
        // and write one store.
        assertSame(app.getPreferences(),
                activity.getSharedPreferences("BrivoTecSettings", Context.MODE_PRIVATE));
        FreeTargetSettings free = new FreeTargetSettings(activity);
        free.setRepeatTimes(4);
        free.setTimeout(30);
        free.saveSettings();
        QuickHitSettings quick = new QuickHitSettings(activity);
        // These fields are set directly, without setters, and saveSettings still stores them.
        quick.elevationOffsetMm = 20.0F;
        quick.reticleSize = 100.0F;
        quick.saveSettings();

        // A new instance loads from the store, so matching values prove that the save reached the
        // preferences, not just the object.
        FreeTargetSettings freeAgain = new FreeTargetSettings(activity);
        assertEquals(4.0, freeAgain.repeatTimes, 0.0);
        assertEquals(30.0, freeAgain.timeout, 0.0);
        // The key is the mode name plus the field key, and the value reads back as an int although
        // the field holds a double.
        assertEquals(4, app.getPreferences().getInt("FreeTarget_repeatTimesKey", -1));
        // Another mode keeps its own value.
        assertEquals(0.0, new BlackSteelSettings(activity).repeatTimes, 0.0);
        // Elevation offset and reticle size have their own keys.
        QuickHitSettings quickAgain = new QuickHitSettings(activity);
        assertEquals(20.0F, quickAgain.elevationOffsetMm, 0.0F);
        assertEquals(100.0F, quickAgain.reticleSize, 0.0F);
    }

    @Test
    public void limitsClamp() {
        FreeTargetSettings free = new FreeTargetSettings(activity);
        free.setRepeatTimes(5);
        assertEquals(5.0, free.repeatTimes, 0.0);
        // 50 clamps to the cap of 10, and -3 below clamps to 0.
        free.setRepeatTimes(50);
        assertEquals(10.0, free.repeatTimes, 0.0);
        free.setRepeatTimes(-3);
        assertEquals(0.0, free.repeatTimes, 0.0);
        free.setTimeout(1000);
        assertEquals(180.0, free.timeout, 0.0);
        free.setTimeout(-1);
        // 180 is both the previous value and the cap, so this does not show whether a negative
        // timeout is ignored or clamped to the cap, only that it does not become 0.
        assertEquals(180.0, free.timeout, 0.0);
        BlackSteelSettings steel = new BlackSteelSettings(activity);
        steel.setTimeout(1000);
        // Black steel caps at 300, not 180, so limits are set per mode.
        assertEquals(300.0, steel.timeout, 0.0);
    }

    @Test
    public void remoteConfigFetchedOverHttpFillsTheGettersAndAFailedFetchLeavesThemEmpty() throws Exception {
        String json = "{\"versions\":[\"1.0\",\"2.0\"],\"versionTitle\":\"New 2.0\","
                + "\"partnersUrl\":\"http://localhost/p\",\"MainAboutFastVideoUrl\":\"http://localhost/f.mp4\"}";
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/config.json");
            byte[] body = found ? json.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // Only /config.json gets the body. Any other path gets 404, and a length of -1 tells
            // HttpServer to send no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // A missing file: the listener is not told and every remote getter stays empty.
            app.getPreferences().edit().putString("configUrlKey", base + "/missing.json").commit();
            CountDownLatch failed = new CountDownLatch(1);
            app.listener = failed::countDown;
            app.fetchRemoteJsonAsync();
            // Waits the full 2 seconds; false means the listener was not called in that time.
            assertFalse(failed.await(2, TimeUnit.SECONDS));
            assertNull(app.getVersionsList());
            assertFalse(app.isUpdateAvailable());
            assertNull(app.getVersionTitle());
            assertNull(app.getAdsTitle());
            assertFalse(app.hasAdsCutoffPassed());

            app.getPreferences().edit().putString("configUrlKey", base + "/config.json").commit();
            CountDownLatch loaded = new CountDownLatch(1);
            app.listener = loaded::countDown;
            app.fetchRemoteJsonAsync();
            // The wait is bounded by 10 seconds, so a stalled fetch fails the test instead of
            // hanging it.
            assertTrue(loaded.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally so the port is released even when an await throws.
            server.stop(0);
        }
        // The server is already stopped here, so these values come from what the fetch kept in
        // memory.
        assertEquals(Arrays.asList("1.0", "2.0"), app.getVersionsList());
        assertTrue(app.isUpdateAvailable());
        assertEquals("New 2.0", app.getVersionTitle());
        assertEquals("http://localhost/p", app.getPartnersUrl());
        assertEquals("http://localhost/f.mp4", app.getRemoteString("MainAboutFastVideoUrl"));
        // getRemoteString reads any top-level key of the config and gives null for a key the JSON
        // lacks.
        assertNull(app.getRemoteString("MainAboutSharpVideoUrl"));
    }

    @Test
    public void defSendsTheWholeRecordByUdpToTheHostSetting() throws Exception {
        // The record is expected on local port 8008, so the socket is bound before Def is built.
        // setSoTimeout makes receive throw after 5 seconds instead of blocking forever.
        try (DatagramSocket socket = new DatagramSocket(8008)) {
            socket.setSoTimeout(5000);
            // Building Def is enough to send the record. The umlaut checks that the bytes go out
            // as UTF-8, because they are decoded that way below.
            new Def("RTE:0:1:Zielscheibe\u00e4");
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            socket.receive(packet);
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            // The datagram is the device id, then ", v1.0-Android:", then the record unchanged.
            assertEquals(app.getDeviceId() + ", v1.0-Android:RTE:0:1:Zielscheibe\u00e4", text);
        }
        // The same record right after is dropped as a repeat.
        assertEquals("X", app.filterRepeatValue("X"));
        assertNull(app.filterRepeatValue("X"));
    }

    @Test
    public void zoneOfAHitAndRowEnds() {
        ZoneInfo zone = new ZoneInfo(AppSettings.TargetType.targetB3, new Rect(0, 0, 90, 150), 1.0, 1.0);
        // The zone index does not follow the picture from top to bottom: head A is 0, body A is 1,
        // head B is 2, C is 3 and D is 4. The point (2, 10) is inside the rect but in no zone, so
        // it gives -1.
        assertEquals(0, ZoneInfo.getHitZone(activity, zone, new PointF(45, 15)));   // head A
        assertEquals(2, ZoneInfo.getHitZone(activity, zone, new PointF(30, 15)));   // head B
        assertEquals(1, ZoneInfo.getHitZone(activity, zone, new PointF(45, 80)));   // body A
        assertEquals(3, ZoneInfo.getHitZone(activity, zone, new PointF(20, 120)));  // C
        assertEquals(4, ZoneInfo.getHitZone(activity, zone, new PointF(8, 120)));   // D
        assertEquals(-1, ZoneInfo.getHitZone(activity, zone, new PointF(2, 10)));   // outside

        ZoneInfo lower = new ZoneInfo(AppSettings.TargetType.targetB3, new Rect(0, 300, 100, 400), 1, 1);
        ZoneInfo left = new ZoneInfo(AppSettings.TargetType.targetB3, new Rect(0, 0, 100, 100), 1, 1);
        ZoneInfo middle = new ZoneInfo(AppSettings.TargetType.targetB3, new Rect(200, 0, 300, 100), 1, 1);
        ZoneInfo right = new ZoneInfo(AppSettings.TargetType.targetB3, new Rect(400, 0, 500, 100), 1, 1);
        // The list goes in out of order with the lower target first, and the returned list is what
        // findClosest searches.
        ArrayList<ZoneInfo> zones = ZoneInfo.assignIndices(new ArrayList<>(Arrays.asList(lower, left, middle, right)));
        // Half the 100 px gap either side of a row's end still counts; further out is no target.
        assertSame(right, ZoneInfo.findClosest(new PointF(540, 50), zones));
        assertNull(ZoneInfo.findClosest(new PointF(600, 50), zones));
        assertSame(left, ZoneInfo.findClosest(new PointF(-40, 50), zones));
        assertNull(ZoneInfo.findClosest(new PointF(-80, 50), zones));
        // x 310 is in the gap, 10 px from middle's edge and 90 px from right's, so middle wins.
        assertSame(middle, ZoneInfo.findClosest(new PointF(310, 50), zones));
        // straight above a wide target is nearer to it than to a smaller one off its corner
        ZoneInfo wide = new ZoneInfo(AppSettings.TargetType.targetB3, new Rect(0, 100, 400, 300), 1, 1);
        ZoneInfo corner = new ZoneInfo(AppSettings.TargetType.targetB3, new Rect(0, -150, 120, -50), 1, 1);
        // (200, 50) is 50 px above wide's top edge, while corner's nearest point (120, -50) is 80
        // across and 100 up, about 128 px away.
        assertSame(wide, ZoneInfo.findClosest(new PointF(200, 50), new ArrayList<>(Arrays.asList(wide, corner))));

        ShotRecord shot = shotAt(10, 10);
        // update ties the shot to middle with free-target settings, so hasMatchingShot then finds
        // it from middle and not from left.
        shot.update(0, 0.0, 0.0, 1.0, 2.0, middle, new FreeTargetSettings(activity));
        assertEquals("AH", shot.zoneLetter());
        assertTrue(middle.hasMatchingShot(new ArrayList<>(Arrays.asList(shot))));
        assertFalse(left.hasMatchingShot(new ArrayList<>(Arrays.asList(shot))));
    }

    @Test
    public void groupDiameterIsTheSmallestEnclosingCircle() {
        // A single shot makes no group, which is reported as -1.
        assertEquals(-1.0, CircleFitter.computeDiameter(new ArrayList<>(Arrays.asList(shotAt(1, 1)))), 0.0);
        // The circle on (0,0) and (6,0) has centre (3,0), and (3,1) lies 1 from it, well inside
        // the radius of 3.
        assertEquals(6.0, CircleFitter.computeDiameter(shots(0, 0, 6, 0, 3, 1)), 1e-9);
        // (4,4) lies exactly 4 from the centre (4,0), on the circle, so a point on the edge still
        // counts and the diameter stays 8.
        assertEquals(8.0, CircleFitter.computeDiameter(shots(0, 0, 8, 0, 4, 4)), 1e-9);
        // On a line the diameter is just the span of the outer points, 0 to 10.
        assertEquals(10.0, CircleFitter.computeDiameter(shots(0, 0, 2, 0, 10, 0, 5, 0)), 1e-9);
        // two hits on one spot: the group is the same in whatever order the shots are taken
        for (int i = 0; i < 10; i++) assertEquals(Math.sqrt(29), CircleFitter.computeDiameter(shots(5, 4, 1, 2, 5, 4, 0, 2)), 1e-6);
    }

    @Test
    public void scoreHistoryMinimumAndColours() {
        ScoreHistory history = new ScoreHistory(activity);
        assertEquals("0.0", history.formatMinScore());
        history.addScore(0.0);
        history.addScore(2.5);
        history.addScore(1.5);
        // 0.0 means no minimum yet, so the real minimum is 1.5.
        assertEquals("1.5", history.formatMinScore());
        // getScoreColor reads scores through the static overlayController. This proxy answers
        // getGraphValues with this history's scores and any other method with null, and it stays
        // set after the test.
        CameraBaseActivity.overlayController = (CameraBaseActivity.CameraOverlayController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CameraBaseActivity.CameraOverlayController.class},
                (proxy, method, args) -> method.getName().equals("getGraphValues") ? history.getScores() : null);
        // Against the scores 0.0, 2.5 and 1.5, a score of 2 gets the strong white and a score of 1
        // the plain white.
        assertEquals(activity.getResources().getColor(R.color.colorWhiteStrongOverlay), history.getScoreColor(2));
        assertEquals(activity.getResources().getColor(R.color.colorWhiteOverlay), history.getScoreColor(1));
        // 1234 becomes 1.234 seconds, shown to one decimal here and to two in the precise form.
        assertEquals("1.2", history.formatSeconds(1234));
        assertEquals("1.23", history.formatSecondsPrecise(1234));
        history.clearScores();
        // After clearing, there is no minimum again, so the empty value comes back.
        assertEquals("0.0", history.formatMinScore());
    }

    private ArrayList<ShotRecord> shots(float... xy) {
        // Reads the numbers as x, y pairs; an odd count throws at xy[i + 1].
        ArrayList<ShotRecord> list = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            list.add(shotAt(xy[i], xy[i + 1]));
        }
        return list;
    }

    private ShotRecord shotAt(float x, float y) {
        // The point is passed for both PointF arguments, and every other argument is fixed, so
        // shots differ only in position.
        return new ShotRecord(0, new Rect(), new PointF(x, y), BaseSettings.LaserColor.LaserColorRed, 0L,
                0.0, 0.0, 0, new PointF(x, y), 1.0F, 0.0F, 0.0F, AppSettings.PracticeMode.freeTarget,
                AppSettings.RangeSetupMode.rangeSetupBasic, AppSettings.CartridgeType.cartridgeTypeHD);
    }
}
