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
        state.setReloadsLeft(2);
        assertEquals(2, state.getReloadsLeft());

        // no ceasefire reason: reloading keeps the count
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        assertEquals(2, state.getReloadsLeft());

        state.setCeasefireState(SessionState.CeasefireState.CeasefireStateHitsLimits);
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        assertEquals(0, state.getReloadsLeft());
        assertEquals(SessionState.ReadyState.ReadyStateReloading, state.getReadyState());

        // during a ceasefire a new count is ignored, a negative one clamps to zero
        state.setReloadsLeft(5);
        assertEquals(0, state.getReloadsLeft());
        state.setCeasefireState(SessionState.CeasefireState.CeasefireStateUnknown);
        state.setReloadsLeft(-3);
        assertEquals(0, state.getReloadsLeft());
    }
}
