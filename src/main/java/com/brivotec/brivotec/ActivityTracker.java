package com.brivotec.brivotec;

import android.content.Context;
import android.os.SystemClock;

/**
 * Keeps when the user last acted on a screen; a screen that loses the user's attention stops the
 * tracking.
 */
public class ActivityTracker {

    /**
     * One per process; the context passed to getInstance is not kept.
     */
    private static ActivityTracker instance;
    private long lastActionTime;
    private boolean tracking;

    public static synchronized ActivityTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void onUserAction() {
        tracking = true;
        // elapsedRealtime is not moved by changes to the wall clock; the value lives in memory
        // only.
        lastActionTime = SystemClock.elapsedRealtime();
    }

    public void stopTracking() {
        tracking = false;
    }
}
