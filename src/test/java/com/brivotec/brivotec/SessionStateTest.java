/*
 * Checks two session counters. SessionState spends a reload on each switch to reloading only while
 * a ceasefire reason is set, and it never goes below zero. ShotCounter keeps real hits and ghost
 * shots in separate tallies.
 */
package com.brivotec.brivotec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStateTest {

    @Test
    public void reloadsAreSpentOnlyDuringACeasefire() {
        SessionState state = new SessionState();
        // The count starts at two, so the steps below can show both the decrement and the floor.
        state.setReloadsLeft(2);
        assertEquals(2, state.getReloadsLeft());

        // no ceasefire reason: reloading keeps the count
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        assertEquals(2, state.getReloadsLeft());

        state.setCeasefireState(SessionState.CeasefireState.CeasefireStateHitsLimits);
        // Three reloads against a count of two go 2, 1, 0, 0: the count floors at zero, yet each
        // call still sets the ready state.
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        assertEquals(0, state.getReloadsLeft());
        assertEquals(SessionState.ReadyState.ReadyStateReloading, state.getReadyState());

        // during a ceasefire a new count is ignored, a negative one clamps to zero
        state.setReloadsLeft(5);
        assertEquals(0, state.getReloadsLeft());
        state.setCeasefireState(SessionState.CeasefireState.CeasefireStateUnknown);
        // With the ceasefire state set back to unknown, -3 still ends at 0 rather than going
        // negative.
        state.setReloadsLeft(-3);
        assertEquals(0, state.getReloadsLeft());
    }

    @Test
    public void onlyGhostShotsCountTowardsTheGhostAlert() {
        // the camera screen raises its ghost-hit alert at 5 ghost shots: real hits don't count
        ShotCounter counter = new ShotCounter();
        for (int i = 0; i < 5; i++) {
            counter.recordHit();
        }
        // Five hits come first, so a shot count still at 0 shows that hits never feed the ghost
        // tally and that false adds nothing.
        counter.recordGhostShot(false);
        assertEquals(5, counter.getHitCount());
        assertEquals(0, counter.getShotCount());
        counter.recordGhostShot(true);
        assertEquals(1, counter.getShotCount());
        // The sum is 0 only if resetAll clears both tallies.
        counter.resetAll();
        assertEquals(0, counter.getHitCount() + counter.getShotCount());
    }
}
