package com.brivotec.brivotec;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.util.Size;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * App-wide settings singleton: practice mode, hardware and cartridge, counters and statistics,
 * voice, stream volume and the remote config. Everything is kept in the "BrivoTecSettings"
 * preferences, the same file BaseSettings writes the per-mode settings to.
 */
public class AppSettings {

    // Ordinals go to native jPractice and into telemetry records, so the order is fixed.
    public enum PracticeMode { freeTarget, blackSteel, topScore, quickHit }
    // Stored by ordinal and sent to jPractice.
    public enum RangeSetupMode { rangeSetupBasic, rangeSetupAdvanced, rangeSetupPro }
    // Stored by ordinal.
    public enum DistanceUnitMode { unitsOff, unitsInch, unitsCm, unitsSMOA, unitsTMOA, unitsMIL, unitsMRAD }
    public enum VirtualSpotterMode { virtualSpotterOff, virtualSpotterAimCorrection, virtualSpotterHitPlacement }
    public enum DistanceUnit { distanceUnitsFeet, distanceUnitsYards, distanceUnitsMeters }
    // The ordinal comes back from native jTargetRings.
    public enum TargetType { targetUnknown, targetNotSet, targetB3, target25M, targetB27 }
    public enum TargetSelection { targetTypeSelectedB3 }
    // The ordinal goes to native jBlock.
    public enum CartridgeType { cartridgeTypeUnknown, cartridgeTypeHD, cartridgeTypeCFT, cartridgeTypeGeneric, cartridgeTypeLaserTrainer, cartridgeTypeDFM, cartridgeTypeMBB, cartridgeTypeNLT }
    // The ordinal comes from native (slot 12 of the image results).
    public enum PerformanceLevel { Performance_Low, Performance_Medium, Performance_High }
    /**
     * Stored by ordinal, so new modes go at the end.
     */
    public enum MirroringMode { mirroringOff, mirroringOn, speakerExt }
    public enum VitalZoneTracking { vitalZoneTrackingOff, vitalZoneTrackingOn }

    /**
     * Told when the remote config has been fetched; may be called on a worker thread.
     */
    public interface LoadedListener {
        void onConfigLoaded();
    }

    /**
     * Renaming it loses every stored setting, the per-mode ones included.
     */
    public static final String PREFERENCES_NAME = "BrivoTecSettings";

    private static final String practiceModeKey = "practiceModeKey";
    private static final String targetTypeKey = "targetTypeKey";
    private static final String hitsKey = "hitsKey";
    private static final String shotsKey = "shotsKey";
    private static final String sessionsKey = "sessionsKey";
    private static final String hardwareHDKey = "hardwareHDKey";
    private static final String hardwareCheckDoneKey = "hardwareCheckDoneKey";
    private static final String systemKey = "systemKey";
    private static final String cartridgeTypeKey = "cartridgeTypeKey";
    private static final String cartridgeLoadedKey = "cartridgeLoadedKey";
    private static final String cameraResolutionHighKey = "cameraResolutionHighKey";
    private static final String mirroringModeKey = "mirroringModeKey";
    private static final String streamVolumeKey = "streamVolumeKey";
    private static final String streamVolumeMaxKey = "streamVolumeMaxKey";
    private static final String volumeDroppedKey = "volumeDroppedKey";
    private static final String volumeTestFailedKey = "volumeTestFailedKey";
    private static final String voiceOverVoiceKey = "voiceOverVoiceKey";
    private static final String voiceOverPitchKey = "voiceOverPitchKey";
    private static final String voiceOverSpeechRateKey = "voiceOverSpeechRateKey";
    private static final String speakHintsMuteKey = "speakHintsMuteKey";
    private static final String skipToLastPracticeKey = "skipToLastPracticeKey";
    private static final String setupVersionKey = "setupVersionKey";
    private static final String reviewRequestedKey = "reviewRequestedKey";
    private static final String versionVideoLinkKey = "versionVideoLinkKey";
    private static final String whatIsNewVersionKey = "whatIsNewVersionKey";
    private static final String adsLinkKey = "adsLinkKey";
    private static final String adsVideoLinkKey = "adsVideoLinkKey";
    private static final String adsShownTimeKey = "adsShownTimeKey";
    private static final String purchaseDataKey = "purchaseDataKey";
    private static final String launchCountKey = "launchCountKey";
    private static final String resumeCountKey = "resumeCountKey";
    private static final String pauseCountKey = "pauseCountKey";
    private static final String runCountKey = "runCountKey";
    private static final String rteTotalKey = "rteTotalKey";
    private static final String deviceIdKey = "deviceIdKey";
    private static final String hostKey = "hostKey";
    private static final String configUrlKey = "configUrlKey";

    private static final int systemNone = 0;
    private static final int systemBrivoTec = 1;
    private static final int systemOther = 2;

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile AppSettings instance = null;

    // One listener, replaced by each screen that wants to hear of the config load.
    public LoadedListener listener;

    private final Context appContext;
    private final SharedPreferences preferences;
    private final long startTime;
    /**
     * volatile because the fetch thread writes it and other threads read it; readers copy it to a
     * local first, so one call sees one config.
     */
    private volatile JSONObject remoteConfig;
    /**
     * Kept in memory only, like the practice start time and the last repeat value, so a new
     * process starts these over.
     */
    private long lastHitTime;
    private long practiceStartTime;
    private String lastRepeatValue;

    /**
     * Throws when getInstance(Activity) has not been called yet.
     */
    public static AppSettings getInstanceOrThrow() {
        if (instance == null) {
            throw new RuntimeException("Must run getInstance(Activity activity) " +
                                       "before an instance can be obtained");
        }
        return instance;
    }

    /**
     * Creates the singleton on the first call (one per application); later calls count as an app
     * resume.
     */
    public static AppSettings getInstance(Activity activity) {
        Context context = activity.getApplicationContext();
        // A different application context also replaces the instance; the check repeats inside the
        // lock so that two first callers create only one.
        if (instance == null || instance.appContext != context) {
            synchronized (AppSettings.class) {
                if (instance == null || instance.appContext != context) {
                    instance = new AppSettings(activity);
                    // The creating call counts a launch, not a resume.
                    return instance;
                }
            }
        }
        // Every other call counts a resume.
        instance.increment(resumeCountKey);
        return instance;
    }

    private AppSettings(Activity activity) {
        // Only the application context is kept, so the singleton holds no activity.
        appContext = activity.getApplicationContext();
        preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        startTime = System.currentTimeMillis();
        practiceStartTime = startTime;
        increment(launchCountKey);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Writes pending preference changes to disk.
     */
    public void save() {
        preferences.edit().commit();
    }

    private void increment(String key) {
        // A key never written starts from 0; the new value is readable at once, though it reaches
        // disk later.
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }

    private PackageInfo getPackageInfo() {
        try {
            // Any lookup failure yields null; the version getters then answer "0" and 0.
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersionName() {
        PackageInfo info = getInstanceOrThrow().getPackageInfo();
        return (info != null && info.versionName != null) ? info.versionName : "0";
    }

    public static int getAppVersionCode() {
        PackageInfo info = getInstanceOrThrow().getPackageInfo();
        return (info != null) ? info.versionCode : 0;
    }

    /**
     * A preference key scoped by practice mode, e.g. "FreeTarget_rangeSetupKey".
     */
    public static String getPracticeKey(PracticeMode mode, String key) {
        String name = mode.name();
        // Example: quickHit with hitsKey gives "QuickHit_hitsKey". The prefix follows the enum
        // names, so renaming a mode loses its counts.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1) + "_" + key;
    }

    /************************** practice mode and target *************************/

    public PracticeMode getPracticeMode() {
        int value = preferences.getInt(practiceModeKey, 0);
        // A stored ordinal past the end falls back to freeTarget.
        return (value < PracticeMode.values().length) ? PracticeMode.values()[value] : PracticeMode.freeTarget;
    }

    /**
     * Choosing a drill counts a session of that mode.
     */
    public void setPracticeMode(PracticeMode mode) {
        savePracticeMode(mode);
        // The session is counted under the new mode, and the duration clock restarts.
        increment(getPracticeKey(mode, sessionsKey));
        practiceStartTime = System.currentTimeMillis();
    }

    /**
     * Keeps the mode the drill's screens work on, without counting a session.
     */
    public void savePracticeMode(PracticeMode mode) {
        preferences.edit().putInt(practiceModeKey, mode.ordinal()).apply();
    }

    public TargetType getTargetTypeOrUnknown() {
        int value = preferences.getInt(targetTypeKey, TargetType.targetUnknown.ordinal());
        // Values outside the enum, negatives included, fall back to targetUnknown.
        return (value >= 0 && value < TargetType.values().length) ? TargetType.values()[value] : TargetType.targetUnknown;
    }

    public void setTargetType(TargetType targetType) {
        preferences.edit().putInt(targetTypeKey, targetType.ordinal()).apply();
    }

    /**
     * The record Def sends when a paid drill is offered.
     */
    public String getAnalyticsEventId(PracticeMode mode) {
        // Example: quickHit gives "PE0:3", so this depends on the enum order.
        return "PE0:" + mode.ordinal();
    }

    /************************** counters and statistics *************************/

    public int getHitsForPractice(PracticeMode mode) {
        return preferences.getInt(getPracticeKey(mode, hitsKey), 0);
    }

    public void incrementHits(PracticeMode mode) {
        increment(getPracticeKey(mode, hitsKey));
    }

    public int getHitsTotal() {
        int total = 0;
        for (PracticeMode mode : PracticeMode.values()) {
            total += getHitsForPractice(mode);
        }
        return total;
    }

    public int getShotCount(PracticeMode mode) {
        return preferences.getInt(getPracticeKey(mode, shotsKey), 0);
    }

    /**
     * Shots of the current practice mode.
     */
    public int getShotCount() {
        return getShotCount(getPracticeMode());
    }

    public void countShot() {
        increment(getPracticeKey(getPracticeMode(), shotsKey));
    }

    /**
     * Sessions of the current practice mode.
     */
    public int getSessionCount() {
        return preferences.getInt(getPracticeKey(getPracticeMode(), sessionsKey), 0);
    }

    public int getTotalSessions() {
        int total = 0;
        for (PracticeMode mode : PracticeMode.values()) {
            total += preferences.getInt(getPracticeKey(mode, sessionsKey), 0);
        }
        return total;
    }

    public int getTotalShots() {
        int total = 0;
        for (PracticeMode mode : PracticeMode.values()) {
            total += getShotCount(mode);
        }
        return total;
    }

    public int getTotalMisses() {
        // Clamped at 0 because hits and shots are counted apart, so hits can exceed shots.
        return Math.max(0, getTotalShots() - getHitsTotal());
    }

    public long getLastHitTime() {
        return lastHitTime;
    }

    /**
     * A new last hit time starts a new run of shots.
     */
    public void setLastHitTime(long time) {
        lastHitTime = time;
        // Each call counts one run, even when the time is unchanged.
        increment(runCountKey);
    }

    /**
     * The level is the current practice mode; its counts are those of that mode.
     */
    public int getLevelIndex() {
        return getPracticeMode().ordinal();
    }

    public int getLevelShotCount() {
        return getShotCount();
    }

    public int getLevelHitCount() {
        return getHitsForPractice(getPracticeMode());
    }

    public int getLevelMissCount() {
        return Math.max(0, getLevelShotCount() - getLevelHitCount());
    }

    /**
     * Hits per shot of the current mode, in percent.
     */
    public int getLevelScore() {
        int shots = getLevelShotCount();
        // An integer percent, rounded down: 7 hits of 9 shots gives 77.
        return (shots > 0) ? getLevelHitCount() * 100 / shots : 0;
    }

    /**
     * Milliseconds since the current practice mode was chosen (or the app started).
     */
    public long getLevelDuration() {
        // practiceStartTime lives in memory, so a new process counts from its own start.
        return System.currentTimeMillis() - practiceStartTime;
    }

    /**
     * One decimal digit per practice mode, in mode order: 1 when the mode has hits.
     */
    public int getBcdScore() {
        int score = 0;
        for (PracticeMode mode : PracticeMode.values()) {
            // Example: hits only in freeTarget and quickHit give 1001. A leading 0 drops out of
            // the number, so with no freeTarget hits at most three digits remain.
            score = score * 10 + ((getHitsForPractice(mode) > 0) ? 1 : 0);
        }
        return score;
    }

    public long getPurchaseData() {
        return preferences.getLong(purchaseDataKey, 0L);
    }

    public long getRunTime() {
        return System.currentTimeMillis() - startTime;
    }

    public int getRunCount() {
        return preferences.getInt(runCountKey, 0);
    }

    public int getLaunchCount() {
        return preferences.getInt(launchCountKey, 0);
    }

    public int getResumeCount() {
        return preferences.getInt(resumeCountKey, 0);
    }

    public int getPauseCount() {
        return preferences.getInt(pauseCountKey, 0);
    }

    public void onScreenLocked() {
        increment(pauseCountKey);
    }

    public void incrementRteTotal() {
        increment(rteTotalKey);
    }

    /**
     * The range setup saved for the current practice mode.
     */
    public RangeSetupMode getDifficultyLevel() {
        int value = preferences.getInt(getPracticeKey(getPracticeMode(), "rangeSetupKey"), 0);
        // Read under the current mode's key, e.g. "TopScore_rangeSetupKey"; a past-end ordinal
        // falls back to basic.
        return (value < RangeSetupMode.values().length) ? RangeSetupMode.values()[value] : RangeSetupMode.rangeSetupBasic;
    }

    public boolean isAdvanceDifficulty(Activity activity) {
        return getDifficultyLevel() != RangeSetupMode.rangeSetupBasic;
    }

    /**
     * True when a target has been chosen for practice.
     */
    public boolean isPracticeTarget(Activity activity) {
        TargetType type = getTargetTypeOrUnknown();
        // Both targetUnknown and targetNotSet mean no target has been chosen.
        return type != TargetType.targetUnknown && type != TargetType.targetNotSet;
    }

    /************************** hardware, cartridge and camera *************************/

    public boolean isHardwareHD() {
        return preferences.getBoolean(hardwareHDKey, false);
    }

    public void setHardwareHD() {
        preferences.edit().putBoolean(hardwareHDKey, true).apply();
    }

    public void setHardwareGeneric() {
        preferences.edit().putBoolean(hardwareHDKey, false).apply();
    }

    public boolean isHardwareCheckDone() {
        return preferences.getBoolean(hardwareCheckDoneKey, false);
    }

    public void setHardwareCheckDone(boolean done) {
        preferences.edit().putBoolean(hardwareCheckDoneKey, done).apply();
    }

    /**
     * The HD cartridge on HD hardware.
     */
    public boolean isHardwareSupported() {
        // Needs both the HD hardware flag and the HD cartridge.
        return isHardwareHD() && loadCartridgeType() == CartridgeType.cartridgeTypeHD;
    }

    public CartridgeType loadCartridgeType() {
        int value = preferences.getInt(cartridgeTypeKey, 0);
        // A stored ordinal past the end falls back to cartridgeTypeUnknown.
        return (value < CartridgeType.values().length) ? CartridgeType.values()[value] : CartridgeType.cartridgeTypeUnknown;
    }

    public void setCartridgeType(CartridgeType cartridgeType) {
        preferences.edit().putInt(cartridgeTypeKey, cartridgeType.ordinal()).apply();
    }

    /**
     * Any chosen cartridge other than the HD one.
     */
    public boolean isGenericCartridge() {
        CartridgeType type = loadCartridgeType();
        // Unknown counts as neither HD nor generic.
        return type != CartridgeType.cartridgeTypeUnknown && type != CartridgeType.cartridgeTypeHD;
    }

    public boolean isCartridgeLoaded() {
        return preferences.getBoolean(cartridgeLoadedKey, false);
    }

    public void setCartridgeLoaded(boolean loaded) {
        preferences.edit().putBoolean(cartridgeLoadedKey, loaded).apply();
    }

    public boolean isSystemBrivoTec() {
        // With the systemNone default, neither system check is true until one is set.
        return preferences.getInt(systemKey, systemNone) == systemBrivoTec;
    }

    public boolean isSystemOther() {
        return preferences.getInt(systemKey, systemNone) == systemOther;
    }

    public void setSystemBrivoTec() {
        preferences.edit().putInt(systemKey, systemBrivoTec).apply();
    }

    public void setSystemOther() {
        preferences.edit().putInt(systemKey, systemOther).apply();
    }

    /**
     * Logo tint: accent for HD hardware, black for generic (as MainActivity colours it).
     */
    public int getHardwareColor(Activity activity) {
        return activity.getResources().getColor(isHardwareHD() ? R.color.colorAccent : R.color.colorBlack);
    }

    public boolean isCameraResolutionHigh() {
        return preferences.getBoolean(cameraResolutionHighKey, false);
    }

    public void setCameraResolutionHigh(boolean high) {
        preferences.edit().putBoolean(cameraResolutionHighKey, high).apply();
    }

    public boolean isLowResolution() {
        return !isCameraResolutionHigh();
    }

    public Size getScreenSize() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }

    // the camera frame size of the running camera screen
    private Size frameSize;

    public void setFrameSize(Size size) {
        frameSize = size;
    }

    public void setMirroringMode(MirroringMode mode) {
        preferences.edit().putInt(mirroringModeKey, mode.ordinal()).apply();
    }

    /**
     * The screen mirroring mode last set.
     */
    public MirroringMode getMirroringMode() {
        int value = preferences.getInt(mirroringModeKey, 0);
        // A stored ordinal past the end falls back to mirroringOff.
        return (value < MirroringMode.values().length) ? MirroringMode.values()[value] : MirroringMode.mirroringOff;
    }

    /************************** audio and voice *************************/

    /**
     * The safe volume the sound test found; 0 until it has run, which leaves the test due.
     */
    public int getStreamVolume() {
        return preferences.getInt(streamVolumeKey, 0);
    }

    public void setStreamVolume(int volume, boolean volumeDropped, boolean testFailed) {
        // The three values go in one edit so that they change together.
        preferences.edit()
                .putInt(streamVolumeKey, volume)
                .putBoolean(volumeDroppedKey, volumeDropped)
                .putBoolean(volumeTestFailedKey, testFailed)
                .apply();
    }

    public void setStreamVolumeMax(int maxVolume) {
        preferences.edit().putInt(streamVolumeMaxKey, maxVolume).apply();
    }

    public boolean isSoundEnabled() {
        return getStreamVolume() > 0;
    }

    public String getVoiceOverVoice() {
        // Null until a voice has been chosen.
        return preferences.getString(voiceOverVoiceKey, null);
    }

    public void setVoiceOverVoice(String voice) {
        preferences.edit().putString(voiceOverVoiceKey, voice).apply();
    }

    public float getVoiceOverPitch() {
        return preferences.getFloat(voiceOverPitchKey, 1.0F);
    }

    /** Stores the pitch within 0.5 to 1.5, in steps of 0.1, and returns the value stored. */
    public float setVoiceOverPitch(float pitch) {
        // Example: 1.27 is stored as 1.3, 2.0 as 1.5, and 0.44 rounds to 0.4 and then rises to
        // 0.5.
        pitch = clampVoiceOverValue(pitch);
        preferences.edit().putFloat(voiceOverPitchKey, pitch).apply();
        return pitch;
    }

    private static float clampVoiceOverValue(float value) {
        // Rounds to one decimal first, then clamps, so the bounds themselves are reachable.
        return Math.max(0.5f, Math.min(1.5f, Math.round(value * 10f) / 10f));
    }

    public float getVoiceOverSpeechRate() {
        return preferences.getFloat(voiceOverSpeechRateKey, 1.0F);
    }

    /** Stores the rate within 0.5 to 1.5, in steps of 0.1, and returns the value stored. */
    public float setVoiceOverSpeechRate(float rate) {
        rate = clampVoiceOverValue(rate);
        preferences.edit().putFloat(voiceOverSpeechRateKey, rate).apply();
        return rate;
    }

    /** The spoken hints are muted per practice mode. */
    public boolean isSpeakHintsMuted(PracticeMode mode) {
        return preferences.getBoolean(getPracticeKey(mode, speakHintsMuteKey), false);
    }

    public void setSpeakHintsMute(PracticeMode mode, boolean mute) {
        preferences.edit().putBoolean(getPracticeKey(mode, speakHintsMuteKey), mute).apply();
    }

    /************************** app flow *************************/

    public boolean isSkipToLastPractice() {
        return preferences.getBoolean(skipToLastPracticeKey, false);
    }

    public void setSkipToLastPractice(boolean skip) {
        preferences.edit().putBoolean(skipToLastPracticeKey, skip).apply();
    }

    /**
     * The setup tutorial is due again for each new app version.
     */
    public boolean needsSetupVersionUpdate() {
        // The stored null on first run never matches, so the tutorial is due then too.
        return !getAppVersionName().equals(preferences.getString(setupVersionKey, null));
    }

    public void saveSetupVersion() {
        preferences.edit().putString(setupVersionKey, getAppVersionName()).apply();
    }

    public boolean isReviewRequested() {
        return preferences.getBoolean(reviewRequestedKey, false);
    }

    public void saveReviewRequested() {
        preferences.edit().putBoolean(reviewRequestedKey, true).apply();
    }

    /************************** remote config *************************/

    /**
     * Fetches the remote config JSON over HTTP on a worker thread from the config URL (a setting;
     * the string resource settings_config_url unless changed), then tells the listener. A failed
     * fetch keeps the config unloaded, so every remote getter answers null and no banner shows.
     */
    public void fetchRemoteJsonAsync() {
        // The stored setting wins over the resource URL; it is read once, before the thread
        // starts.
        final String configUrl = preferences.getString(configUrlKey, appContext.getString(R.string.settings_config_url));
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(configUrl).openConnection();
                    // The connect and each read give up after 5 s.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    int code = connection.getResponseCode();
                    // Any other reply is reported and leaves remoteConfig as it was.
                    if (code != HttpURLConnection.HTTP_OK) {
                        new LHReport().reportRuntimeError(11, 1, "HTTP " + code);
                        return;
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int n;
                        // Reads to the end of the stream.
                        while ((n = in.read(buffer)) > 0) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                    // The body is decoded as UTF-8; a body that is not a JSON object throws and is
                    // reported below. The config is swapped whole, so readers never see a partly
                    // built one.
                    remoteConfig = new JSONObject(bytes.toString("UTF-8"));
                } catch (Exception e) {
                    new LHReport().reportRuntimeError(11, 2, e.getClass().getSimpleName());
                    // The listener is told only after a successful load.
                    return;
                } finally {
                    if (connection != null) {
                        // Disconnect runs on every path, the early returns included.
                        connection.disconnect();
                    }
                }
                // Read once, so a screen replacing the listener meanwhile cannot leave a null to
                // call. The call runs on the worker thread.
                LoadedListener loadedListener = listener;
                if (loadedListener != null) {
                    loadedListener.onConfigLoaded();
                }
            }
        }).start();
    }

    /**
     * A string of the remote config, or null when the config or the key is missing.
     */
    public String getRemoteString(String key) {
        JSONObject config = remoteConfig;
        // A JSON null counts as missing; other non-string values come back as their text.
        if (config == null || key == null || !config.has(key) || config.isNull(key)) {
            return null;
        }
        return config.optString(key, null);
    }

    /**
     * The published versions, or null when the config has none.
     */
    public List<String> getVersionsList() {
        JSONObject config = remoteConfig;
        JSONArray array = (config != null) ? config.optJSONArray("versions") : null;
        if (array == null) {
            return null;
        }
        List<String> versions = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Non-string entries come back as text.
            versions.add(array.optString(i));
        }
        return versions;
    }

    /**
     * True when a published version is newer than the installed one.
     */
    public boolean isUpdateAvailable() {
        List<String> versions = getVersionsList();
        if (versions == null) {
            return false;
        }
        String installed = getAppVersionName();
        for (String version : versions) {
            // Any newer published version counts, whatever the list order.
            if (compareVersions(version, installed) > 0) {
                return true;
            }
        }
        return false;
    }

    // Compares dotted version names part by part as numbers.
    private static int compareVersions(String a, String b) {
        // Example: "1.10" is newer than "1.9" because 10 > 9, "2.0" equals "2", and a non-numeric
        // part such as "3b" counts as 0.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = (i < pa.length) ? parseIntOrZero(pa[i]) : 0;
            int vb = (i < pb.length) ? parseIntOrZero(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The edition shown under the title: the installed version name.
     */
    public String getVersionString() {
        return getAppVersionName();
    }

    public String getVersionTitle() {
        return getRemoteString("versionTitle");
    }

    public String getVersionLink() {
        return getRemoteString("versionLink");
    }

    public String getVersionVideoUrl() {
        return getRemoteString("versionVideoUrl");
    }

    public String getVersionVideoTitle() {
        return getRemoteString("versionVideoTitle");
    }

    public String getVersionVideoSubtitle() {
        return getRemoteString("versionVideoSubtitle");
    }

    public boolean isVersionVideoLinkCurrent() {
        String link = getVersionVideoUrl();
        return link != null && link.equals(preferences.getString(versionVideoLinkKey, null));
    }

    public void saveVersionVideoLink() {
        preferences.edit().putString(versionVideoLinkKey, getVersionVideoUrl()).apply();
    }

    /**
     * The what's-new video, until it has been started once for this app version.
     */
    public String getWhatIsNewUrl() {
        if (getAppVersionName().equals(preferences.getString(whatIsNewVersionKey, null))) {
            return null;
        }
        return getRemoteString("whatIsNewUrl");
    }

    public void saveWhatIsNewVersion() {
        preferences.edit().putString(whatIsNewVersionKey, getAppVersionName()).apply();
    }

    public String getAdsTitle() {
        return getRemoteString("adsTitle");
    }

    public String getAdsLink() {
        return getRemoteString("adsLink");
    }

    public String getAdsVideoLink() {
        return getRemoteString("adsVideoLink");
    }

    public String getAdsVideoTitle() {
        return getRemoteString("adsVideoTitle");
    }

    public String getAdsVideoSubtitle() {
        return getRemoteString("adsVideoSubtitle");
    }

    /**
     * True when no ad has been shown for "adsFrequencyDays" days (0 when absent).
     */
    public boolean hasAdsCutoffPassed() {
        JSONObject config = remoteConfig;
        if (config == null) {
            return false;
        }
        long days = config.optLong("adsFrequencyDays", 0L);
        long shown = preferences.getLong(adsShownTimeKey, 0L);
        // Example: with 7 days and an ad shown 8 days ago this is true. With 0 days, or no ad
        // shown yet (time 0), it is true as soon as the config has loaded.
        return System.currentTimeMillis() - shown >= days * 24L * 60L * 60L * 1000L;
    }

    public boolean isAdsLinkCurrent() {
        String link = getAdsLink();
        return link != null && link.equals(preferences.getString(adsLinkKey, null));
    }

    public boolean isAdsVideoLinkCurrent() {
        String link = getAdsVideoLink();
        return link != null && link.equals(preferences.getString(adsVideoLinkKey, null));
    }

    public void saveAdsLink() {
        // Saving either link restarts the ads cutoff clock.
        preferences.edit().putString(adsLinkKey, getAdsLink())
                .putLong(adsShownTimeKey, System.currentTimeMillis()).apply();
    }

    public void saveAdsVideoLink() {
        preferences.edit().putString(adsVideoLinkKey, getAdsVideoLink())
                .putLong(adsShownTimeKey, System.currentTimeMillis()).apply();
    }

    public String getPartnersUrl() {
        return getRemoteString("partnersUrl");
    }

    /************************** identity and telemetry *************************/

    /**
     * A random id made once per install.
     */
    public String getDeviceId() {
        String id = preferences.getString(deviceIdKey, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // Made on first use and kept until the app data is cleared; after that a new id is
            // made.
            preferences.edit().putString(deviceIdKey, id).apply();
        }
        return id;
    }

    /**
     * The telemetry host (a setting; localhost unless changed).
     */
    public String getTelemetryHost() {
        return preferences.getString(hostKey, appContext.getString(R.string.settings_telemetry_host));
    }

    /**
     * The record to send, or null when it repeats the one sent just before.
     */
    public synchronized String filterRepeatValue(String value) {
        // Only the previous value is remembered, so A, B, A sends all three; null is never sent.
        if (value == null || value.equals(lastRepeatValue)) {
            return null;
        }
        lastRepeatValue = value;
        return value;
    }
}
