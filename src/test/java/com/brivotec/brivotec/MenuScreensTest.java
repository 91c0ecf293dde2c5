/*
 * Works each menu and settings screen through its own buttons and checks the outcome in the shared
 * settings, in recorded intents and in the dialogs shown. Settings and assertion helpers come from
 * MenuTestSupport. Features that depend on config read a local ConfigServer, and delayed finishes
 * are reached by advancing the main looper clock with waitMs. Several tests change settings behind
 * a screen and then rebuild it or pause and resume it. The screens read settings when they are
 * created or resumed, so a change made after that is not seen until then.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The menu and settings screens, each through its own controls.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends MenuTestSupport {

    /**
     * Advances simulated main looper time and runs every task due by then; no real time passes.
     */
    private static void waitMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aboutPlaysTheVideoOfItsKeyAndNextFollowsTheSkipToggle() throws Exception {
        // no hits yet: no skip toggle, next leads to the safety rules
        MainAboutActivity about = Robolectric.buildActivity(MainAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.skipButton).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.skipTextViewL1).getVisibility());
        about.findViewById(R.id.nextButton).performClick();
        // With no hits, next goes to the safety rules.
        assertEquals(NRASafetyRulesActivity.class.getName(), started(about));

        // a video button fetches the config and plays the URL kept under its key
        try (ConfigServer server = ConfigServer.serve("{\"MainAboutCqbVideoUrl\": \"http://localhost/cqb.mp4\"}")) {
            // The video button fetches the config off the main thread, so its intent is recorded
            // some time after the tap.
            about.findViewById(R.id.cqbImageButton).performClick();
            Intent video = null;
            // Polls up to 50 × 100 ms = 5 s of real time and stops at the first recorded intent.
            // If none arrives, video stays null and the next line throws.
            for (int i = 0; i < 50 && video == null; i++) {
                Thread.sleep(100);
                video = shadowOf(about).getNextStartedActivity();
            }
            assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
            assertEquals("http://localhost/cqb.mp4", video.getStringExtra(VideoPlayerActivity2.VIDEO_PLAYER_PATH_KEY));
        }

        // with hits the toggle shows; switched on, it is saved and next opens the last practice
        settings.incrementHits(AppSettings.PracticeMode.blackSteel);
        // The screen is rebuilt after the hit because the toggle's visibility is decided at setup.
        about = Robolectric.buildActivity(MainAboutActivity.class).setup().get();
        // One tap both turns skip on and saves it to settings.
        about.findViewById(R.id.skipButton).performClick();
        assertTrue(settings.isSkipToLastPractice());
        about.findViewById(R.id.nextButton).performClick();
        assertEquals(RangeSpecActivity.class.getName(), started(about));
    }

    @Test
    public void acknowledgingTheRulesChecksTheBoxAndOpensTheMenu() {
        NRASafetyRulesActivity rules = Robolectric.buildActivity(NRASafetyRulesActivity.class).setup().get();
        rules.findViewById(R.id.acknowledgeButton).performClick();
        ImageView check = rules.findViewById(R.id.checkImageView);
        // getCreatedFromResId shows which drawable resource the check mark was set from.
        assertEquals(R.drawable.check_box_checked, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertEquals(MainMenuActivity.class.getName(), started(rules));
    }

    @Test
    public void mainMenuOpensItsScreensAndAsksForASystemFirst() throws Exception {
        // no partners URL in the config: the partners button and its label are hidden
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        assertEquals(View.GONE, menu.findViewById(R.id.partnersImageButton).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.partnersTextView).getVisibility());

        // With no system set, practice starts nothing and shows the system-not-set dialog.
        menu.findViewById(R.id.practiceImageButton).performClick();
        assertNull(started(menu));
        assertEquals(menu.getString(R.string.AlertDialogs_systemNotSet_title), dialogTitle());
        menu.findViewById(R.id.cartridgeTypeImageButton).performClick();
        assertEquals(SettingsSystemActivity.class.getName(), started(menu));
        // Once a system is stored, the same practice tap opens drill selection.
        settings.setSystemOther();
        menu.findViewById(R.id.practiceImageButton).performClick();
        assertEquals(DrillSelectActivity.class.getName(), started(menu));

        // a partners URL in the config shows the button, which offers the site
        try (ConfigServer server = ConfigServer.serve("{\"partnersUrl\": \"http://localhost/partners\"}")) {
            // load is relied on to store the config in settings before the server closes, so the
            // menu built afterwards reads the partners URL from settings.
            server.load(settings);
        }
        // Rebuilt because the partners button's visibility is decided at setup.
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.partnersImageButton).performClick();
        assertEquals(menu.getString(R.string.AlertDialogs_visitSite_title), dialogTitle());
        // The site offer names the configured URL in its message.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("http://localhost/partners"));
    }

    @Test
    public void systemScreenSetsHdOnlyOnHdHardwareAndReturnsToAWorkingGenericButton() {
        // The controller is kept so the screen can later be paused and resumed.
        ActivityController<SettingsSystemActivity> controller = Robolectric.buildActivity(SettingsSystemActivity.class).setup();
        SettingsSystemActivity system = controller.get();
        // Without HD hardware the HD button only shows the generic-only dialog, and the cartridge
        // type stays unknown.
        system.findViewById(R.id.brivotecHdButton).performClick();
        assertEquals(system.getString(R.string.AlertDialogs_genericOnly_title), dialogTitle());
        assertEquals(AppSettings.CartridgeType.cartridgeTypeUnknown, settings.loadCartridgeType());

        ImageButton generic = system.findViewById(R.id.genericButton);
        generic.performClick();
        assertEquals(SettingsCartridgeActivity.class.getName(), started(system));
        // The generic button stays disabled after opening the cartridge screen.
        assertFalse(generic.isEnabled());
        // the cartridge screen stores NLT; back here the button works again and shows NLT
        settings.setCartridgeType(AppSettings.CartridgeType.cartridgeTypeNLT);
        // Pause and resume bring the screen back as after a return: the button is enabled again
        // and drawn from the stored NLT type.
        controller.pause().resume();
        assertTrue(generic.isEnabled());
        assertEquals(R.drawable.system_cart_nlt, shadowOf(generic.getDrawable()).getCreatedFromResId());

        // The HD hardware flag is set directly, without registering a camera.
        settings.setHardwareHD();
        system.findViewById(R.id.brivotecHdButton).performClick();
        assertEquals(AppSettings.CartridgeType.cartridgeTypeHD, settings.loadCartridgeType());
        assertTrue(settings.isSystemBrivoTec());
        // The screen finishes only after a delay; 300 ms of looper time covers it.
        waitMs(300);
        assertTrue(system.isFinishing());
    }

    @Test
    public void cartridgeScreenSavesTheTappedTypeAndTheLegacyButtonSwitchesTheSystem() {
        SettingsCartridgeActivity cartridge = Robolectric.buildActivity(SettingsCartridgeActivity.class).setup().get();
        // The image button inside layout22 is the one that stores DFM. Storing a cartridge also
        // sets the system to BrivoTec.
        cartridge.findViewById(R.id.layout22).findViewById(R.id.imageButton).performClick();
        assertEquals(AppSettings.CartridgeType.cartridgeTypeDFM, settings.loadCartridgeType());
        assertTrue(settings.isSystemBrivoTec());
        waitMs(300);
        assertTrue(cartridge.isFinishing());

        // HD hardware with the HD cartridge: the legacy phone button switches the system
        settings.setHardwareHD();
        settings.setCartridgeType(AppSettings.CartridgeType.cartridgeTypeHD);
        settings.setSystemOther();
        cartridge = Robolectric.buildActivity(SettingsCartridgeActivity.class).setup().get();
        // With HD hardware and an HD cartridge stored, the legacy phone button switches the system
        // from other back to BrivoTec.
        cartridge.findViewById(R.id.legacyPhoneButton).performClick();
        assertTrue(settings.isSystemBrivoTec());
        cartridge.findViewById(R.id.helpImageButton).performClick();
        assertEquals(cartridge.getString(R.string.AlertDialogs_visitSite_title), dialogTitle());
    }

    @Test
    public void targetScreenSavesTheTargetOfThePracticeMode() {
        // The mode is set before the build because the target labels are chosen for it at setup.
        settings.setPracticeMode(AppSettings.PracticeMode.topScore);
        SettingsTargetActivity target = Robolectric.buildActivity(SettingsTargetActivity.class).setup().get();
        assertEquals(target.getString(R.string.SettingsTargetActivity_target2TextView_topScore), text(target, R.id.target2TextView));
        // The second target under Top Score saves B27 before any dialog is confirmed.
        target.findViewById(R.id.target2Button).performClick();
        assertEquals(AppSettings.TargetType.targetB27, settings.getTargetTypeOrUnknown());
        // Only after confirming does the screen open the Top Score settings.
        confirmDialog();
        assertEquals(BrivoTecTopScoreSettingsActivity.class.getName(), started(target));
    }

    @Test
    public void allThreeRulesLoadTheCartridgeAndReturnOk() {
        SafetyRulesActivity rules = Robolectric.buildActivity(SafetyRulesActivity.class).setup().get();
        rules.findViewById(R.id.rule1Button).performClick();
        rules.findViewById(R.id.rule3Button).performClick();
        // Two of three rules tapped, in any order, does not finish the screen.
        assertFalse(rules.isFinishing());
        rules.findViewById(R.id.rule2Button).performClick();
        // The third rule loads the cartridge, sets RESULT_OK and finishes.
        assertTrue(settings.isCartridgeLoaded());
        assertEquals(Activity.RESULT_OK, shadowOf(rules).getResultCode());
        assertTrue(rules.isFinishing());
    }

    @Test
    public void laserColourOpensTheCameraScreenOfTheSavedPractice() {
        SettingsLaserActivity laser = Robolectric.buildActivity(SettingsLaserActivity.class).setup().get();
        // The green laser tap opens RangeSpecActivity and finishes the laser screen.
        laser.findViewById(R.id.greenLaserImageButton).performClick();
        Intent rangeSpec = shadowOf(laser).getNextStartedActivity();
        assertEquals(RangeSpecActivity.class.getName(), rangeSpec.getComponent().getClassName());
        assertTrue(laser.isFinishing());

        // the camera screen it leads to runs its setup
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera permission is granted before the build. RangeSpecActivity is built with the laser
        // screen's intent, and its setup opens the Free Target camera screen.
        RangeSpecActivity range = Robolectric.buildActivity(RangeSpecActivity.class, rangeSpec).setup().get();
        Intent camera = shadowOf(range).getNextStartedActivity();
        assertEquals(BrivoTecFreeTargetActivity.class.getName(), camera.getComponent().getClassName());
        ActivityController<BrivoTecFreeTargetActivity> screen = Robolectric.buildActivity(BrivoTecFreeTargetActivity.class, camera).setup();
        // After setup the camera screen is waiting in the target-warning state.
        assertEquals(SessionState.ReadyState.ReadyStateSetupTargetWarning, screen.get().getReadyState());
        // The colour tapped on the laser screen reaches the camera screen's settings.
        assertEquals(BaseSettings.LaserColor.LaserColorGreen, screen.get().baseSettings.getLaserColor());
        assertFalse(screen.get().isFinishing());
        // The camera screen is taken through pause, stop and destroy so that its teardown runs
        // within the test.
        screen.pause().stop().destroy();
    }
}
