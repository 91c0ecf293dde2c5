/*
 * Drives the drill selection path through real activities: the selection screen stores a practice
 * mode and opens a drill screen, a drill screen lets practice go on only with a purchase or a
 * running trial, and RangeSpecActivity then opens either the camera screen or the drill screen
 * again. Every step reads and writes the same AppSettings preferences, so a trial key, a hit count
 * or a practice mode written by one screen or by the test is what the next screen reads. Trials
 * are set up by writing their stored start and length longs directly. Purchases are set up by
 * handing a Purchase list to onPurchasesUpdated. No billing service answers here, so screens
 * without a purchase see billing as unavailable.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DrillSelectionTest {

    /**
     * The settings every activity in the test reads. Preference writes made through it before an
     * activity is built are what that activity sees at setup.
     */
    private AppSettings settings;

    /**
     * Runs before each test, so no test sees trial keys, hits, sessions or a practice mode left
     * behind by another.
     */
    @Before
    public void freshSettings() {
        // The plain Activity only supplies a Context for AppSettings.getInstance. It must exist
        // before any drill screen is built, because those screens read the same settings.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        settings = AppSettings.getInstance(activity);
        // commit() writes synchronously, so the wipe has finished before saveSetupVersion writes
        // and before any activity reads the preferences.
        settings.getPreferences().edit().clear().commit();
        // the setup tutorial counts as seen, so practice goes straight to its checks
        settings.saveSetupVersion();
    }

    /**
     * Works only for ids that name a TextView; any other view type throws ClassCastException on
     * the cast.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapOnEachDrillOpensItsDrillScreen() {
        // setup() runs the whole start-up lifecycle, so the billing status line and the hits label
        // have been filled in before they are checked.
        DrillSelectActivity select = Robolectric.buildActivity(DrillSelectActivity.class).setup().get();
        // billing is unavailable here: the status line shows the service step's code
        assertEquals("Error:" + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE + ".0.0.0",
            text(select, R.id.billingStatusTextView));
        assertEquals("Total hits: 0", text(select, R.id.hitsTextView));

        // Both arrays must follow the declaration order of PracticeMode, because the loop compares
        // the stored mode with values()[i]. For example, i = 2 taps Top Score, expects
        // DrillTopScoreActivity and expects the third constant.
        int[] buttons = {R.id.freeTargetImageButton, R.id.blackSteelImageButton, R.id.topScoreImageButton, R.id.quickHitImageButton};
        Class<?>[] screens = {DrillFreeTargetActivity.class, DrillBlackSteelActivity.class, DrillTopScoreActivity.class, DrillQuickHitActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            select.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent that its own tap started.
            Intent started = shadowOf(select).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(AppSettings.PracticeMode.values()[i], settings.getPracticeMode());
        }
    }

    @Test
    public void aLockedDrillWithBillingUnavailableStartsNothing() {
        // Top Score's trial is used up and billing is down: the drill select tap does nothing and
        // leaves the button usable
        settings.getPreferences().edit().putLong("kTrialStart_top_score", 1).putLong("kTrialLength_top_score", 1).commit();
        // The trial values are written before the screen is built, because the screen reads them
        // at setup. A start of 1 and a length of 1 leave the stored trial far behind the current
        // clock.
        DrillSelectActivity select = Robolectric.buildActivity(DrillSelectActivity.class).setup().get();
        View topScore = select.findViewById(R.id.topScoreImageButton);
        topScore.performClick();
        // Null means the tap recorded no intent at all, not merely some other screen.
        assertNull(shadowOf(select).getNextStartedActivity());
        assertTrue(topScore.isEnabled());
        // The advert label next to the locked drill stays visible.
        assertEquals(View.VISIBLE, select.findViewById(R.id.topScoreAdvTextView).getVisibility());

        // on the drill screen practice says billing is unavailable and starts nothing
        DrillTopScoreActivity drill = Robolectric.buildActivity(DrillTopScoreActivity.class).setup().get();
        assertEquals("Top Score", text(drill, R.id.titleTextView));
        drill.findViewById(R.id.practiceImageButton).performClick();
        // Comparing the title with the resource string ties the check to the billing-unavailable
        // dialog and not to just any dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(drill.getString(R.string.AlertDialogs_billingUnavailable_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(drill).getNextStartedActivity());
    }

    @Test
    public void aPurchasedDrillGoesThroughSafetyRulesToTargetSettingsThenTheCameraScreen() throws Exception {
        DrillTopScoreActivity drill = Robolectric.buildActivity(DrillTopScoreActivity.class).setup().get();
        // The purchase JSON names top_score and comes with an empty signature. With an OK result
        // it marks only Top Score as bought, as the next two checks show.
        drill.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            Collections.singletonList(new Purchase("{\"productId\":\"top_score\",\"purchaseToken\":\"t1\",\"acknowledged\":true}", "")));
        assertTrue(drill.isTopScorePurchased());
        assertFalse(drill.isQuickHitPurchased());

        drill.findViewById(R.id.practiceImageButton).performClick();
        // With the purchase in place, the first practice tap goes to the safety rules before
        // anything else.
        Intent safety = shadowOf(drill).getNextStartedActivity();
        assertEquals(SafetyRulesActivity.class.getName(), safety.getComponent().getClassName());
        // receiveResult hands RESULT_OK for the safety intent back to the drill, as if the rules
        // screen had finished. No target is saved yet, so the drill opens target settings next.
        shadowOf(drill).receiveResult(safety, Activity.RESULT_OK, new Intent());
        Intent target = shadowOf(drill).getNextStartedActivity();
        assertEquals(SettingsTargetActivity.class.getName(), target.getComponent().getClassName());

        // once a target is chosen on the target settings screen, practice leads to
        // RangeSpecActivity, which opens the camera screen
        Robolectric.buildActivity(SettingsTargetActivity.class, target).setup().get()
            .findViewById(R.id.target1Button).performClick();
        // The same safety result is delivered a second time. The target tapped just before is now
        // saved, so the drill goes to RangeSpecActivity. Delivering it before the target tap would
        // lead to target settings again.
        shadowOf(drill).receiveResult(safety, Activity.RESULT_OK, new Intent());
        Intent rangeSpec = shadowOf(drill).getNextStartedActivity();
        assertEquals(RangeSpecActivity.class.getName(), rangeSpec.getComponent().getClassName());
        // RangeSpecActivity opens the camera screen when billing has told it of the purchase
        ActivityController<RangeSpecActivity> controller = Robolectric.buildActivity(RangeSpecActivity.class, rangeSpec);
        // get() returns the activity before its lifecycle has run. This lets the purchase arrive
        // before setup(), so the routing done at setup already sees Top Score as bought.
        RangeSpecActivity range = controller.get();
        range.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
            Collections.singletonList(new Purchase("{\"productId\":\"top_score\",\"purchaseToken\":\"t1\",\"acknowledged\":true}", "")));
        controller.setup();
        assertEquals(BrivoTecTopScoreActivity.class.getName(),
            shadowOf(range).getNextStartedActivity().getComponent().getClassName());
        // RangeSpecActivity finishes itself once it has handed off to the camera screen.
        assertTrue(range.isFinishing());
    }

    /**
     * Builds a RangeSpecActivity with no intent and returns the class name of the screen its setup
     * started. It reads the practice mode and trial state stored at the moment of the call, and
     * throws NullPointerException if the screen starts nothing.
     */
    private static String rangeSpecOpens() {
        RangeSpecActivity range = Robolectric.buildActivity(RangeSpecActivity.class).setup().get();
        return shadowOf(range).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void skipToLastPracticeOpensAPaidDrillOnlyInItsTrial() {
        // the drill select tap stores Top Score; the skip on the about screen then opens the
        // drill screen, unpaid and without a trial, not its camera screen
        DrillSelectActivity select = Robolectric.buildActivity(DrillSelectActivity.class).setup().get();
        // The tap stores Top Score as the practice mode. Its started intent is left unread.
        select.findViewById(R.id.topScoreImageButton).performClick();
        // One hit is enough for the about screen to show the skip toggle. It is counted for Black
        // Steel, yet the stored mode stays Top Score, as the next checks expect.
        settings.incrementHits(AppSettings.PracticeMode.blackSteel);
        MainAboutActivity about = Robolectric.buildActivity(MainAboutActivity.class).setup().get();
        // Turning skip on makes the next button go to RangeSpecActivity instead of the safety
        // rules.
        about.findViewById(R.id.skipButton).performClick();
        about.findViewById(R.id.nextButton).performClick();
        assertEquals(RangeSpecActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        // Without a purchase or a trial, RangeSpecActivity falls back to the drill screen.
        assertEquals(DrillTopScoreActivity.class.getName(), rangeSpecOpens());

        // in its trial the camera screen opens
        Robolectric.buildActivity(DrillTopScoreActivity.class).setup().get().startTopScoreTrial(settings);
        // Once a trial has started, the same routing opens the camera screen.
        assertEquals(BrivoTecTopScoreActivity.class.getName(), rangeSpecOpens());
        // Black Steel is free
        settings.setPracticeMode(AppSettings.PracticeMode.blackSteel);
        assertEquals(BrivoTecBlackSteelActivity.class.getName(), rangeSpecOpens());
    }

    @Test
    public void aTrialStartedAheadOfTheClockIsOver() {
        // the trial was started while the date stood a year ahead, then the date was set back
        settings.setPracticeMode(AppSettings.PracticeMode.quickHit);
        // Start = now + 365 × 24 × 3600 × 1000 = 31,536,000,000 ms. The L suffix keeps this
        // arithmetic in long, since the product is far above the int limit of 2,147,483,647. The
        // length is 3 days = 259,200,000 ms, so the stored start lies ahead of the clock.
        settings.getPreferences().edit().putLong("kTrialStart_quick_hit", System.currentTimeMillis() + 365L * 24 * 3600 * 1000)
            .putLong("kTrialLength_quick_hit", 3L * 24 * 3600 * 1000).commit();
        DrillQuickHitActivity drill = Robolectric.buildActivity(DrillQuickHitActivity.class).setup().get();
        // The trial counts as over even though its start plus its length lies in the future.
        assertFalse(drill.isQuickHitTrialActive());
        assertEquals(View.GONE, drill.findViewById(R.id.remainingTimeTextView).getVisibility());
        // The practice mode is quickHit, so the fallback is the Quick Hit drill screen.
        assertEquals(DrillQuickHitActivity.class.getName(), rangeSpecOpens());
    }

    @Test
    public void aStartedTrialShowsItsTimeLeftAndIsGivenOnce() {
        DrillQuickHitActivity drill = Robolectric.buildActivity(DrillQuickHitActivity.class).setup().get();
        assertFalse(drill.isQuickHitTrialActive());
        // Writes the trial start and length keys and refreshes the time-left label that the next
        // checks read.
        drill.startQuickHitTrial(settings);
        assertTrue(drill.isQuickHitTrialActive());
        assertEquals(View.VISIBLE, drill.findViewById(R.id.remainingTimeTextView).getVisibility());
        // matches() needs the whole text to be one of the two forms. Both are taken as a correct
        // reading for a three-day trial started moments earlier.
        assertTrue(text(drill, R.id.remainingTimeTextView).matches("2d 23h|3d 0h"));

        // During a trial, practice goes on to the safety rules just as it does after a purchase.
        drill.findViewById(R.id.practiceImageButton).performClick();
        assertEquals(SafetyRulesActivity.class.getName(),
            shadowOf(drill).getNextStartedActivity().getComponent().getClassName());

        // drill select shows the same time left and unlocks the drill; Top Score stays locked
        DrillSelectActivity select = Robolectric.buildActivity(DrillSelectActivity.class).setup().get();
        // Both screens render the same stored trial, so their texts agree.
        assertEquals(text(drill, R.id.remainingTimeTextView), text(select, R.id.quickHitRemainingTimeTextView));
        assertEquals(View.GONE, select.findViewById(R.id.topScoreRemainingTimeTextView).getVisibility());

        // a trial is not started a second time
        long start = settings.getPreferences().getLong("kTrialStart_quick_hit", 0);
        // A one-element array lets the lambda store a value, because a lambda can only capture
        // effectively final locals. -1 means the listener never ran.
        final int[] code = {-1};
        drill.setSessionListener((errorCode, session) -> code[0] = errorCode);
        drill.startQuickHitTrial(settings);
        // The second start reports TRIAL_ALREADY_USED through the session listener.
        assertEquals(billing.BillingActivity.TRIAL_ALREADY_USED, code[0]);
        // The stored start is unchanged, so the repeated call did not restart the trial.
        assertEquals(start, settings.getPreferences().getLong("kTrialStart_quick_hit", 0));
    }

    @Test
    public void aDrillScreenOpensItsSettingsAndOneVisitCountsOneSession() {
        DrillSelectActivity select = Robolectric.buildActivity(DrillSelectActivity.class).setup().get();
        select.findViewById(R.id.quickHitImageButton).performClick();
        // Building the drill with the intent from the selection tap gives it exactly what the
        // selection screen sent.
        DrillQuickHitActivity drill = Robolectric.buildActivity(DrillQuickHitActivity.class,
            shadowOf(select).getNextStartedActivity()).setup().get();
        drill.findViewById(R.id.settingsImageButton).performClick();
        Intent settingsScreen = shadowOf(drill).getNextStartedActivity();
        assertEquals(BrivoTecQuickHitSettingsActivity.class.getName(), settingsScreen.getComponent().getClassName());
        // The settings screen is built with the intent the drill started, so it runs as it would
        // when opened from that drill.
        Robolectric.buildActivity(BrivoTecQuickHitSettingsActivity.class, settingsScreen).setup();
        assertEquals(AppSettings.PracticeMode.quickHit, settings.getPracticeMode());
        // Passing through selection, drill and settings screens counts as one session, not one per
        // screen.
        assertEquals(1, settings.getTotalSessions());
    }

    @Test
    public void aSettingsRowSavesWithinItsLimits() {
        // hitsMax is visible for Top Score, and its stored default shows as 10.
        BrivoTecTopScoreSettingsActivity screen = Robolectric.buildActivity(BrivoTecTopScoreSettingsActivity.class).setup().get();
        View hitsMax = screen.findViewById(R.id.hitsMaxLayout);
        assertEquals(View.VISIBLE, hitsMax.getVisibility());
        TextView value = (TextView) hitsMax.findViewById(R.id.rowValueTextView);
        assertEquals("10", value.getText().toString());

        // The preferences are read straight from the named file (mode 0 is MODE_PRIVATE), so the
        // check covers what was saved and not only what is on screen.
        SharedPreferences saved = screen.getSharedPreferences(AppSettings.PREFERENCES_NAME, 0);
        // Each tap saves at once: one tap turns 10 into 11 both on screen and in storage.
        hitsMax.findViewById(R.id.rowUpButton).performClick();
        assertEquals("11", value.getText().toString());
        assertEquals(11, saved.getInt("TopScore_hitsMaxKey", 0));

        // the up button stops at the mode's upper limit, the down button at its lower limit
        for (int i = 0; i < 120; i++) hitsMax.findViewById(R.id.rowUpButton).performClick();
        // Starting from 11, 120 taps would reach 131 with no limit; the value stops at 100.
        assertEquals("100", value.getText().toString());
        assertEquals(100, saved.getInt("TopScore_hitsMaxKey", 0));
        for (int i = 0; i < 120; i++) hitsMax.findViewById(R.id.rowDownButton).performClick();
        // Starting from 100, 120 down taps would reach -20 with no limit; the value stops at 1.
        assertEquals(1, saved.getInt("TopScore_hitsMaxKey", 0));
    }
}
