package com.brivotec.brivotec;

/**
 * Holds the ready state, ceasefire reason and reload count for one session; reloads are only spent
 * or frozen while a ceasefire reason other than unknown is set.
 */
public class SessionState {
    public enum ReadyState {
        ReadyStateUnknown,
        ReadyStateCalibrating,
        ReadyStateSetupTargetWarning,
        ReadyStateSetupTarget,
        ReadyStateSetupReloadWarning,
        ReadyStateSetupReload,
        ReadyStateCheckLightWarning,
        ReadyStateCheckLight,
        ReadyStateFineTuneWarning,
        ReadyStateFineTune,
        ReadyStateGetReady,
        ReadyStateHitOffsetWarning,
        ReadyStateHitOffsetSet,
        ReadyStateHitOffsetDelay,
        ReadyStateHitOffsetHit,
        ReadyStateHitOffsetCompleted,
        ReadyStateCountdown,
        ReadyStateHitReload,
        ReadyStateReloading,
        ReadyStateCommenceFiring,
        ReadyStateAutoReloading,
        ReadyStateCeasefire,
        ReadyStatePaused,
    }

    protected enum ReloadSource {
        ReloadSourceUnknown,         // initial value before a reload source is selected
        ReloadSourceReloadArea,
        ReloadSourceReloadMark
    }

    protected enum CeasefireState {
        CeasefireStateUnknown,
        CeasefireStateHitsLimits,
        CeasefireStateTimeout
    }

    private ReadyState readyState;          // current ready state
    private CeasefireState ceasefireState = CeasefireState.CeasefireStateUnknown;  // current cease firing reason
    private int reloadsLeft;                // number of reloads left
    protected ReloadSource reloadSource = ReloadSource.ReloadSourceUnknown;  // reload source selection, unknown until selected
    protected boolean reloadAllowed;
    protected boolean autoReload;
    private boolean exitPending;

    public CeasefireState getCeasefireState() {
        return ceasefireState;
    }

    public void setCeasefireState(CeasefireState newState) {
        ceasefireState = newState;
    }

    public void setExitPending(boolean newExitPending) {
        exitPending = newExitPending;
    }

    protected ReadyState getReadyState() {
        return readyState;
    }

    /**
     * Changing to any state other than reloading never touches the reload count.
     */
    protected void setReadyState(ReadyState newState) {
        // entering the reloading state while a ceasefire reason is set uses up one reload
        if (newState == ReadyState.ReadyStateReloading && ceasefireState != CeasefireState.CeasefireStateUnknown) {
            int rl = reloadsLeft;
            // The count never goes below zero, so a reload entered with zero left keeps it at
            // zero.
            if (rl > 0) {
                rl--;
            } else {
                rl = 0;
            }
            reloadsLeft = rl;
        }
        readyState = newState;
    }

    protected int getReloadsLeft() {
        return reloadsLeft;
    }

    /**
     * Example: passing -3 stores 0 even during a ceasefire, while passing 5 during a ceasefire
     * leaves the old count unchanged.
     */
    protected void setReloadsLeft(int newReloadsLeft) { // negative values clamp to zero, other values are ignored while a ceasefire reason is set
        if (newReloadsLeft < 0) {
            newReloadsLeft = 0;
        } else if (ceasefireState != CeasefireState.CeasefireStateUnknown) {
            return;
        }
        reloadsLeft = newReloadsLeft;
    }

}
