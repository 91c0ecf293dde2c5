/*
 * Records which setup and intro steps have been completed, as boolean flags in the shared
 * preferences obtained from AppSettings. One instance is created lazily by getInstance(Activity),
 * using double-checked locking on the volatile field. requireInstance only hands back that
 * instance, and it reports and throws if getInstance has not run first. Flags written through
 * putFlag are keyed per practice mode, so a step passed in one mode still reads as not passed in
 * another. markDefaultSetupPassed instead keys its flag by the app version name. Every write uses
 * apply(), so the preferences file is updated asynchronously.
 */
package com.brivotec.brivotec;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SetupProgress {

    private static volatile SetupProgress instance = null;
    private final String prefsName = "kBrivoTecSettings";
    private final String cartridgeSetupPassedKey = "setupCartridgeDidPass";
    private final String targetSetupPassedKey = "setupTargetDidPass";
    private final String reloadSetupPassedKey = "setupReloadDidPass";
    private final String checkLightsPassedKey = "checkLightsDidPass";
    private final String fineTunePassedKey = "fineTuneDidPass";
    private final String getReadyPassedKey = "getReadyDidPass";
    private final String introPassedKey = "introDidPass";
    private final String freeTargetIntroPassedKey = "freeTargetIntroDidPass";
    private final String blackSteelIntroPassedKey = "blackSteelIntroDidPass";
    private final String freeTargetSetupTargetPassedKey = "freeTargetSetupTargetDidPass";
    private final String freeTargetSetupReloadPassedKey = "freeTargetSetupReloadDidPass";
    private final String freeTargetCheckLightsPassedKey = "freeTargetCheckLightsDidPass";
    private SharedPreferences prefs;
    private Context appContext;
    private AppSettings settings;

    /**
     * Reports through LHReport and then throws a RuntimeException if called before
     * getInstance(Activity) has created the instance.
     */
    public static SetupProgress requireInstance() {
        if (instance == null) {
            new LHReport().reportRuntimeError(5, 1, null);
            throw new RuntimeException("Must run getInstance(Activity activity) " +
                                       "before an instance can be obtained");
        }
        return instance;
    }

    /**
     * The unsynchronized check avoids locking once the instance exists, and the second check
     * inside the lock stops two threads from both constructing one. The volatile field makes the
     * finished object visible to other threads. Once created, later calls ignore their activity
     * argument.
     */
    public static SetupProgress getInstance(Activity activity) {
        if (instance == null) {
            synchronized (SetupProgress.class) {
                if (instance == null) {
                    instance = new SetupProgress(activity);
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context rather than the activity. The preferences come from
     * AppSettings, so these flags share its storage.
     */
    private SetupProgress(Activity activity) {
        appContext = activity.getApplicationContext();
        settings = AppSettings.getInstance(activity);
        prefs = settings.getPreferences();
    }

    /**
     * The stored key is derived from the current practice mode by AppSettings.getPracticeKey, so
     * marking a step in one mode leaves it unmarked in the others. The flag is only ever set to
     * true here.
     */
    private void putFlag(String normalKey) {
        SharedPreferences.Editor editor = prefs.edit();
        AppSettings.PracticeMode mode = AppSettings.getInstanceOrThrow().getPracticeMode();
        String key = AppSettings.getPracticeKey(mode, normalKey);
        editor.putBoolean(key, true);
        editor.apply();
    }

    public void markFreeTargetIntroPassed() {
        putFlag(freeTargetIntroPassedKey);
    }

    public void markCartridgeSetupPassed() {
        putFlag(cartridgeSetupPassedKey);
    }

    /**
     * Keyed by the version name and not by practice mode, so the flag is set once per app version
     * and a newer version starts unmarked.
     */
    public void markDefaultSetupPassed() {
        String key = AppSettings.getAppVersionName();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }
}
