package billing;

import android.content.SharedPreferences;

import com.brivotec.brivotec.AppSettings;

import java.util.Locale;

/**
 * Trial sessions of the paid drills. A trial is the app's own: its start time and length are kept
 * in the AppSettings preferences, one pair per drill, and a drill's trial can be started once.
 */
public class SessionManager {

    public static class Session {

        // Length given to a trial when it starts
        static final long TRIAL_LENGTH_MS = 3L * 24 * 60 * 60 * 1000;

        private final SharedPreferences preferences;
        private final String startKey;
        private final String lengthKey;

        /**
         * Keys are per product, e.g. "kTrialStart_top_score"; a changed product id starts from an
         * unused trial.
         */
        Session(AppSettings settings, String productId) {
            preferences = settings.getPreferences();
            startKey = "kTrialStart_" + productId;
            lengthKey = "kTrialLength_" + productId;
        }

        public long getStartTime() {
            return preferences.getLong(startKey, 0);
        }

        public long getLength() {
            return preferences.getLong(lengthKey, 0);
        }

        public boolean isStarted() {
            // A start time of 0 (the default) means the trial never started.
            return getStartTime() > 0;
        }

        /**
         * Milliseconds left of the trial; 0 before it starts, after it ends, and while its start
         * lies ahead of the clock (a date set back lengthens no trial).
         */
        public long getTimeLeft() {
            if (!isStarted() || getStartTime() > System.currentTimeMillis()) return 0;
            // Example: a full-length trial started 10,000 ms ago leaves 259,190,000 ms.
            return Math.max(0, getStartTime() + getLength() - System.currentTimeMillis());
        }

        public boolean isActive() {
            return getTimeLeft() > 0;
        }

        /**
         * Time left as "2d 23h", or "5h 07m" on the last day.
         */
        public String getTimeLeftText() {
            // Example: 259,190,000 ms is 4319 minutes, or 71 hours, shown as "2d 23h". 18,420,000
            // ms is 307 minutes, shown as "5h 07m".
            long minutes = getTimeLeft() / 60000;
            long hours = minutes / 60;
            if (hours >= 24)
                return String.format(Locale.US, "%dd %dh", hours / 24, hours % 24);
            return String.format(Locale.US, "%dh %02dm", hours, minutes % 60);
        }

        /**
         * Starts the trial now; a trial that was started before is not started again.
         */
        boolean start() {
            if (isStarted()) return false;
            // Start and length go in one edit; apply writes to disk later, but later reads see the
            // new values at once.
            preferences.edit()
                .putLong(startKey, System.currentTimeMillis())
                .putLong(lengthKey, TRIAL_LENGTH_MS)
                .apply();
            return true;
        }
    }
}
