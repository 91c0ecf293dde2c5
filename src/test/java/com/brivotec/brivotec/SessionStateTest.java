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
        state.setShotsRemaining(2);
        assertEquals(2, state.getShotsRemaining());

        // no ceasefire reason: reloading keeps the count
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        assertEquals(2, state.getShotsRemaining());

        state.setCeasefireState(SessionState.CeasefireState.CeasefireStateHitsLimits);
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        state.setReadyState(SessionState.ReadyState.ReadyStateReloading);
        assertEquals(0, state.getShotsRemaining());
        assertEquals(SessionState.ReadyState.ReadyStateReloading, state.getReadyState());

        // during a ceasefire a new count is ignored, a negative one clamps to zero
        state.setShotsRemaining(5);
        assertEquals(0, state.getShotsRemaining());
        state.setCeasefireState(SessionState.CeasefireState.CeasefireStateUnknown);
        state.setShotsRemaining(-3);
        assertEquals(0, state.getShotsRemaining());
    }
}
