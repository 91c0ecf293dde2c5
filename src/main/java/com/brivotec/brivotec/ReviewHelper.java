package com.brivotec.brivotec;

import android.app.Activity;

/**
 * Decides when the launch screen asks for an in-app review: once, after the user has practised
 * enough for an opinion, and never again after a review was requested.
 */
public class ReviewHelper {

    // practice sessions and hits needed before a review is asked for
    private static final int MIN_SESSIONS = 3;
    private static final int MIN_HITS = 50;

    public boolean isReviewDue(Activity activity, AppSettings settings) {
        // A review already requested wins over any counts.
        if (settings.isReviewRequested()) {
            return false;
        }
        // Both minimums must hold, so 3 sessions with 49 hits is not yet due.
        return settings.getTotalSessions() >= MIN_SESSIONS && settings.getHitsTotal() >= MIN_HITS;
    }
}
