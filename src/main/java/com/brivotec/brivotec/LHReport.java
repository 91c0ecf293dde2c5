/*
 * Turns snapshots of the app settings, the active shot settings, the running practice activities
 * and native sensor values into positional string records, one record per call. Every report
 * method follows the same path: it fills a list inside a try, joins it through joinFields, and
 * passes the joined string to a new Def. When filling the list throws, the method first sends an
 * RTE record through reportRuntimeError with its own error code (1 to 18), and then still sends
 * the partly filled list, so a truncated record always follows its RTE. reportRuntimeError also
 * bumps the RTE total kept in the AppSettings singleton.
 */
package com.brivotec.brivotec;

import android.app.Activity;
import android.os.Build;
import android.util.Size;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds colon-joined report records whose first field is a tag naming the record, then hands each
 * finished string to Def. Field positions are fixed per tag, so a reader of these records depends
 * on the order of the add calls. Session values this version of the app keeps nowhere (shot
 * sequence and result, score, shot window, capture and target rates, offsets, session type, ghost
 * state, timing envelope, and the drills' round and steel counts) are sent as "-1", which keeps
 * every later field at its position.
 */
public class LHReport {

    /**
     * Implemented in native code through JNI. reportTargetSensor uses the result only when it is
     * non-null and holds exactly 17 values.
     */
    protected native float[] jDebugReport();

    /************************** joinFields *
     * Joins the report fields with ':'; on failure the exception text is returned instead.
     */
    private String joinFields (ArrayList<String> fields) {
        String returnString;

        try {
            // Values are joined as they stand, without escaping, so a value that contains ':'
            // reads as extra fields to anyone splitting the record on ':'. Example:
            // ["LST","4","120","90","30"] becomes "LST:4:120:90:30", and an empty list becomes an
            // empty string.
            returnString = String.join(":", fields);
        } catch (Exception e) {
            // String.join throws when the list itself is null, and the exception text is then sent
            // as the record body, with no tag field.
            returnString = e.toString();
        }

        return returnString;
    }

    /************************** reportRuntimeError *
     * Reports a runtime error and increments the runtime error total.
     */
    public void reportRuntimeError (int severity, int errorCode, String method) {

        ArrayList<String> dataFields = new ArrayList();

        try {
            dataFields.add("RTE");                                  // 0
            dataFields.add(String.valueOf(severity));      // 1
            dataFields.add(String.valueOf(errorCode));      // 2
            // Every caller in this class passes severity 0 and a null method, so field 3 is
            // normally the fixed placeholder. Example: (0, 3, null) produces "RTE:0:3:<!-----".
            dataFields.add((method == null) ? "<!-----" : method);  // 3
        } catch (Exception e) {

        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
        // This runs after the record has been handed to Def and outside any try, so a failure in
        // getInstanceOrThrow or incrementRteTotal reaches the caller even though the RTE record
        // was already sent.
        AppSettings settings = AppSettings.getInstanceOrThrow();
        settings.incrementRteTotal();
    }

    /************************** reportLevelStart *
     * Reports the current level settings.
     */
    protected void reportLevelStart (AppSettings settings) {
        // Form the report
        ArrayList<String> dataFields = new ArrayList();
        // If settings is null, the first getter throws and the list holds only "LS0". The RTE
        // record with code 3 goes out first, then the one-field "LS0" record.
        try {
            dataFields.add("LS0");                                  // 0
            dataFields.add(String.valueOf(settings.getLevelIndex()));     // 1
            dataFields.add(String.valueOf(settings.getBcdScore()));      // 2
            dataFields.add(String.valueOf(settings.getLevelScore()));      // 3
            dataFields.add(String.valueOf(settings.getLevelShotCount()));      // 4
            dataFields.add(String.valueOf(settings.getLevelHitCount()));      // 5
            dataFields.add(String.valueOf(settings.getLevelMissCount()));     // 6
            dataFields.add(String.valueOf(settings.getLevelDuration()));      // 7
            dataFields.add(String.valueOf(settings.getSessionCount()));      // 8

            // Capped at 999.
            long purchaseData = settings.getPurchaseData();
            // Example: a value of 1500 is sent as "999", while 42 stays "42". reportRuntimeMetrics
            // sends the same value uncapped in its field 1.
            if (purchaseData > 999) {
                purchaseData = 999;
            }
            dataFields.add(String.valueOf(purchaseData));    // 9
        } catch (Exception e) {
            reportRuntimeError(0,3, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportLevelStatsA *
     * Reports the level stats together with the given session id.
     */
    protected void reportLevelStatsA(AppSettings settings, int dailySessionId) {

        // Form the report
        ArrayList<String> dataFields = new ArrayList();
        try {
            dataFields.add("LSA");                                              // 0
            // Fields 2 to 5 carry the same totals as fields 1 to 4 of the LST record; the session
            // id shifts them by one position.
            dataFields.add(String.valueOf(dailySessionId));                 // 1

            dataFields.add(String.valueOf(settings.getTotalSessions()));    // 2
            dataFields.add(String.valueOf(settings.getTotalShots()));     // 3
            dataFields.add(String.valueOf(settings.getHitsTotal()));          // 4
            dataFields.add(String.valueOf(settings.getTotalMisses()));           // 5
        } catch (Exception e) {
            reportRuntimeError(0,14, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportLevelStats *
     * Reports the total level stats.
     */
    protected void reportLevelStats(AppSettings settings) {

        // Form the report
        ArrayList<String> dataFields = new ArrayList();
        try {
            dataFields.add("LST");                                              // 0

            dataFields.add(String.valueOf(settings.getTotalSessions()));    // 1
            dataFields.add(String.valueOf(settings.getTotalShots()));     // 2
            dataFields.add(String.valueOf(settings.getHitsTotal()));          // 3
            dataFields.add(String.valueOf(settings.getTotalMisses()));           // 4
        } catch (Exception e) {
            reportRuntimeError(0,13, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportSystemInfo *
     * Reports device information and app settings.
     */
    protected void reportSystemInfo(AppSettings settings) {

        ArrayList<String> dataFields = new ArrayList();

        try {
            // The screen size is read before the tag is added. An exception here leaves the list
            // empty, so after the RTE with code 2 the SYS record goes out as an empty string.
            Size size = settings.getScreenSize();
            dataFields.add("SYS");                                              // 0

            if (Build.MODEL != null) {
                dataFields.add(Build.MODEL);                                // 1
            } else {
                dataFields.add("-1");                                // 1
            }

            if (Build.MODEL != null) {
                dataFields.add(Build.VERSION.RELEASE);                                   // 2
            } else {
                dataFields.add("-1");                                   // 2
            }

            // A missing screen size sends "-1" for both width and height, which keeps fields 5
            // onward in place.
            if (size != null) {
                dataFields.add(String.valueOf(size.getWidth()));                // 3
            } else {
                dataFields.add("-1");               // 3
            }

            if (size != null) {
                dataFields.add(String.valueOf(size.getHeight()));               // 4
            } else {
                dataFields.add("-1");               // 4
            }

            // Field 5 is "HD" when isHardwareHD is true and "GEN" otherwise. reportTargetSetup
            // splits the HD case further by resolution.
            dataFields.add((settings.isHardwareHD()) ? "HD" : "GEN");      // 5
            dataFields.add(String.valueOf(AppSettings.getAppVersionCode()));     // 6
            // Enum ordinals are sent as bare numbers, so reordering or inserting constants in
            // these enums changes what the existing numbers mean to a reader of older records.
            dataFields.add(String.valueOf(settings.getDifficultyLevel().ordinal()));         // 7
            dataFields.add(String.valueOf(settings.getMirroringMode().ordinal()));       // 8

            dataFields.add(String.valueOf(settings.getBcdScore()));        // 9
            // Per-mode shot counts are sent in a fixed mode order. Fields 15 to 18 then repeat the
            // overall totals that LST also carries.
            dataFields.add(String.valueOf(settings.getShotCount(AppSettings.PracticeMode.freeTarget ))); // 10 count freeTarget
            dataFields.add(String.valueOf(settings.getShotCount(AppSettings.PracticeMode.blackSteel ))); // 11 count blackSteel
            dataFields.add(String.valueOf(settings.getShotCount(AppSettings.PracticeMode.topScore ))); // 12 count topScore
            dataFields.add(String.valueOf(settings.getShotCount(AppSettings.PracticeMode.quickHit ))); // 13 count quickHit
            dataFields.add(String.valueOf(settings.getShotCount(AppSettings.PracticeMode.quickHit ))); // 14 count quickHit
            dataFields.add(String.valueOf(settings.getTotalSessions()));      // 15
            dataFields.add(String.valueOf(settings.getTotalShots()));      // 16
            dataFields.add(String.valueOf(settings.getHitsTotal()));      // 17
            dataFields.add(String.valueOf(settings.getTotalMisses()));      // 18
            dataFields.add(String.valueOf(settings.getLaunchCount()));      // 19

        } catch (Exception e) {
            reportRuntimeError(0,2, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportShotInfo *
     * Reports the shot settings.
     */
    protected void reportShotInfo(AppSettings settings, BaseSettings activeSettings) {

        ArrayList<String> dataFields = new ArrayList();

        try {
            dataFields.add("S0");                                               // 0

            // Field 1 comes from the app settings, while field 2 is the active settings' own
            // target type. Field 3 comes through getTargetTypeOrUnknown.
            dataFields.add(String.valueOf(settings.getDifficultyLevel().ordinal()));         // 1
            dataFields.add(String.valueOf(activeSettings.targetType .ordinal()));         // 2
            dataFields.add(String.valueOf(settings.getTargetTypeOrUnknown().ordinal()));        // 3
            dataFields.add("-1");                                               // 4
            // Fields 5 and 6 are constant "0" rather than "-1", so a reader cannot treat "-1" as
            // the only fixed value in S0.
            dataFields.add("0");                                                // 5
            dataFields.add("0");                                                // 6
            dataFields.add(String.valueOf(activeSettings.delay));               // 7
            dataFields.add(String.valueOf(activeSettings.delayRandMin));           // 8
            dataFields.add(String.valueOf(activeSettings.delayRandMax));           // 9
            dataFields.add(String.valueOf(activeSettings.hitsMax));              // 10
            dataFields.add(String.valueOf(activeSettings.timeout));                // 11
            dataFields.add("-1");              // 12
            dataFields.add(String.valueOf(activeSettings.sensitivityToLaser.ordinal()));             // 13
            dataFields.add("-1");                // 14
            // Booleans are sent as "1" or "0" here and in field 16.
            dataFields.add((activeSettings.voiceOver) ? "1" : "0");                // 15
            dataFields.add((settings.isSoundEnabled()) ? "1" : "0");                     // 16
            dataFields.add("-1");            // 17
        } catch (Exception e) {
            reportRuntimeError(0,4, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportShotStatus *
     * Reports the current shot status.
     */
    protected void reportShotStatus(BaseSettings baseSettings) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            // Field 7, the group flag, is the only value taken from baseSettings. A null
            // baseSettings throws there after fields 0 to 6 are in the list, so the record is cut
            // to seven fields, following an RTE with code 5.
            dataFields.add("S00");                                      // 0

            dataFields.add("-1");          // 1
            dataFields.add("-1");          // 2
            dataFields.add("-1");           // 3
            dataFields.add("-1");                  // 4
            dataFields.add("-1");                                       // 5

            dataFields.add("-1");   // 6
            dataFields.add((baseSettings.isGroupOn()) ? "1" : "0");          // 7
            dataFields.add("-1");            // 8

            dataFields.add("-1");           // 9

            dataFields.add("-1"); // 10

            dataFields.add("-1");                                 // 11
            dataFields.add("-1");                                 // 12

        } catch (Exception e) {
            reportRuntimeError(0,5, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportShotDetails *
     * Reports the details of a shot.
     */
    protected void reportShotDetails(BaseSettings baseSettings) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            // S10 has 24 fields (0 to 23), with the group flag at the same position 7 as in S00. A
            // null baseSettings cuts it to fields 0 to 6, after an RTE with code 6.
            dataFields.add("S10");                                      // 0

            dataFields.add("-1");          // 1
            dataFields.add("-1");          // 2
            dataFields.add("-1");           // 3
            dataFields.add("-1");                  // 4
            dataFields.add("-1");                                       // 5

            dataFields.add("-1");   // 6
            dataFields.add((baseSettings.isGroupOn()) ? "1" : "0");          // 7
            dataFields.add("-1");            // 8

            dataFields.add("-1");          // 9
            dataFields.add("-1");            // 10
            dataFields.add("-1");               // 11
            dataFields.add("-1");           // 12
            dataFields.add("-1");             // 13
            dataFields.add("-1");             // 14
            dataFields.add("-1");             // 15
            dataFields.add("-1");                // 16
            dataFields.add("-1");             // 17
            dataFields.add("-1");             // 18
            dataFields.add("-1");             // 19

            dataFields.add("-1");                                 // 20
            dataFields.add("-1");                                 // 21
            dataFields.add("-1");                                 // 22
            dataFields.add("-1");                                 // 23

        } catch (Exception e) {
            reportRuntimeError(0,6, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportShotScore *
     * Reports the shot sequence score.
     */
    protected void reportShotScore(BaseSettings baseSettings) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            // The argument is never read, so the record is always "S20:-1:-1:-1:-1:-1".
            dataFields.add("S20");                                      // 0

            dataFields.add("-1");          // 1
            dataFields.add("-1");          // 2
            dataFields.add("-1");           // 3

            dataFields.add("-1");   // 4

            dataFields.add("-1");            // 5

        } catch (Exception e) {
            reportRuntimeError(0,7, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportShotTimer *
     * Reports the shot sequence state for the timer.
     */
    protected void reportShotTimer(BaseSettings baseSettings) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            // The argument is never read, so the record is always "S30:-1:-1:-1:-1".
            dataFields.add("S30");                                      // 0

            dataFields.add("-1");          // 1
            dataFields.add("-1");          // 2
            dataFields.add("-1");           // 3

            dataFields.add("-1");                                       // 4
        } catch (Exception e) {
            reportRuntimeError(0,8, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportFreeTarget *
     * Reports scores, level and activity state of the free target mode.
     */
    protected void reportFreeTarget(BrivoTecFreeTargetActivity activity) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            // Settings are fetched before the tag is added, so a null activity leaves the list
            // empty and only an empty string follows the RTE with code 9. A null activity.settings
            // fails later, at field 13, after fields 0 to 12 are already in the list.
            final AppSettings settings = activity.settings;
            dataFields.add("R00");                                                      // 0
            dataFields.add("-1");     // 1
            dataFields.add(String.valueOf(activity.getElapsedTime()));                               // 2
            dataFields.add("-1");                                   // 3
            dataFields.add(String.valueOf(activity.shotCount()));                                       // 4
            dataFields.add("-1");         // 5
            // The best time is added as returned. A null value is joined as the text "null" rather
            // than "-1".
            dataFields.add(activity.getBestTime());         // 6
            dataFields.add("-1");   // 7
            dataFields.add("-1");   // 8
            dataFields.add("-1");   // 9
            dataFields.add("-1");   // 10
            dataFields.add("-1");          // 11
            dataFields.add("-1");          // 12
            // Difficulty sits at field 13 in R00 and R20 but at field 12 in R10 and R30, so
            // readers must go by tag.
            dataFields.add(String.valueOf(settings.getDifficultyLevel().ordinal()));         // 13
            dataFields.add("-1");        // 14

        } catch (Exception e) {
            reportRuntimeError(0,9, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportBlackSteel *
     * Reports scores, session and activity state of the black steel mode.
     */
    protected void reportBlackSteel(BrivoTecBlackSteelActivity activity) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            // A null activity here leaves an empty list, so an empty string follows the RTE with
            // code 10.
            final AppSettings settings = activity.settings;
            dataFields.add("R10");                                         // 0
            dataFields.add("-1");     // 1
            dataFields.add(String.valueOf(activity.getElapsedTime()));        // 2
            dataFields.add("-1");     // 3
            dataFields.add("-1");   // 4
            // R10 carries the target count at field 5 and the shot count at field 6, whereas R00
            // carries the shot count at field 4.
            dataFields.add(String.valueOf(activity.getTargetCount()));        // 5
            dataFields.add(String.valueOf(activity.shotCount()));     // 6

            dataFields.add("-1");                                       // 7
            dataFields.add("-1");   // 8
            dataFields.add("-1");   // 9
            dataFields.add("-1");   // 10
            dataFields.add("-1");          // 11
            dataFields.add(String.valueOf(settings.getDifficultyLevel().ordinal()));         // 12
            dataFields.add("-1");        // 13

        } catch (Exception e) {
            reportRuntimeError(0,10, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportTopScore *
     * Reports scores, session and activity state of the top score mode.
     */
    protected void reportTopScore(BrivoTecTopScoreActivity activity) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            final AppSettings settings = activity.settings;
            dataFields.add("R20");                                                      // 0
            dataFields.add("-1");     // 1
            dataFields.add(String.valueOf(activity.getElapsedTime()));                               // 2
            dataFields.add("-1");                                   // 3
            dataFields.add("-1");                                       // 4
            dataFields.add("-1");                         // 5
            dataFields.add("-1");         // 6
            // In R20 the best time is at field 7, one position later than in R00 and R30.
            dataFields.add(activity.getBestTime());         // 7
            dataFields.add("-1");   // 8
            dataFields.add("-1");   // 9
            dataFields.add("-1");   // 10
            dataFields.add("-1");   // 11
            dataFields.add("-1");          // 12
            dataFields.add(String.valueOf(settings.getDifficultyLevel().ordinal()));         // 13

            dataFields.add("-1");        // 14

        } catch (Exception e) {
            reportRuntimeError(0,11, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportQuickHit *
     * Reports scores, session and activity state of the quick hit mode.
     */
    protected void reportQuickHit(BrivoTecQuickHitActivity activity) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            final AppSettings settings = activity.settings;
            dataFields.add("R30");                                                      // 0
            dataFields.add("-1");     // 1
            dataFields.add(String.valueOf(activity.getElapsedTime()));                               // 2
            dataFields.add("-1");                                   // 3
            dataFields.add("-1");                                       // 4
            dataFields.add("-1");                         // 5
            // R30 matches R00 up to field 6 but has one "-1" fewer before difficulty, which ends
            // the record at field 13 instead of 14.
            dataFields.add(activity.getBestTime());         // 6
            dataFields.add("-1");   // 7
            dataFields.add("-1");   // 8
            dataFields.add("-1");   // 9
            dataFields.add("-1");   // 10
            dataFields.add("-1");          // 11
            dataFields.add(String.valueOf(settings.getDifficultyLevel().ordinal()));         // 12
            dataFields.add("-1");        // 13

        } catch (Exception e) {
            reportRuntimeError(0,12, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportRuntimeMetrics *
     * Reports the runtime metrics kept in the app settings.
     */
    protected void reportRuntimeMetrics (Activity activity, AppSettings settings) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            // Both flags are computed before the tag is added. An exception from either leaves the
            // list empty, so an empty string follows the RTE with code 1.
            boolean isPracticeTarget = settings.isPracticeTarget(activity);
            boolean isAdvanceDifficulty = settings.isAdvanceDifficulty(activity);

            dataFields.add("RRM");                               // 0
            // This field is the raw purchase value, without the 999 cap applied in LS0.
            dataFields.add(String.valueOf(settings.getPurchaseData()));       // 1
            dataFields.add(String.valueOf(settings.getSessionCount()));       // 2
            dataFields.add(String.valueOf((isPracticeTarget) ? 1 : 0));       // 3
            dataFields.add(String.valueOf((isAdvanceDifficulty) ? 1 : 0));       // 4
            dataFields.add(String.valueOf(settings.getBcdScore()));       // 5
            dataFields.add(String.valueOf(settings.getLevelShotCount()));       // 6
            dataFields.add(String.valueOf(settings.getLevelIndex()));       // 7
            dataFields.add(String.valueOf(settings.getLevelScore()));       // 8
            dataFields.add(String.valueOf(settings.getLevelHitCount()));       // 9
            dataFields.add(String.valueOf(settings.getLevelMissCount()));       // 10
            dataFields.add(String.valueOf(settings.getRunTime()));       // 11
            dataFields.add(String.valueOf(settings.getRunCount()));       // 12
            dataFields.add(String.valueOf(settings.getLevelDuration()));       // 13
            dataFields.add(String.valueOf(settings.getLaunchCount()));       // 14
            dataFields.add(String.valueOf(settings.getResumeCount()));       // 15
            dataFields.add(String.valueOf(settings.getPauseCount()));       // 16

        } catch (Exception e) {
            reportRuntimeError(0,1, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportTargetSetup *
     * Reports the device, target and shot sequence setup.
     */
    protected void reportTargetSetup(CameraBaseActivity activity) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            final AppSettings settings = activity.settings;
            // Both settings are read before the tag. A null activity therefore yields an empty
            // record after the RTE with code 17.
            final BaseSettings activeSettings = activity.baseSettings;

            dataFields.add("TS1");                                      // 0

            if (Build.MODEL != null) {
                dataFields.add(Build.MODEL);                                // 1
            } else {
                dataFields.add("-1");                                // 1
            }

            if (Build.MODEL != null) {
                dataFields.add(Build.VERSION.RELEASE);                                   // 2
            } else {
                dataFields.add("-1");                                   // 2
            }

            String quality;
            if (settings.isHardwareHD()) {
                // Example: HD hardware running at low resolution sends "L", HD at full resolution
                // sends "H", and any non-HD hardware sends "G" whatever its resolution.
                quality = (settings.isLowResolution()) ? "L" : "H";
            } else {
                quality = "G";
            }
            dataFields.add(quality);                                           // 3 image quality

            dataFields.add(String.valueOf(settings.getDifficultyLevel().ordinal()));     // 4

            dataFields.add(String.valueOf(activeSettings.targetType .ordinal()));     // 5
            dataFields.add("-1");         // 6
            dataFields.add("-1");          // 7
            dataFields.add("-1");             // 8

            dataFields.add("-1");    // 9
            dataFields.add("-1");    // 10

            dataFields.add("-1");    // 11
            dataFields.add("-1");    // 12
            dataFields.add("-1");    // 13

            // Field 14 is the ordinal of the virtual spotter's hit state taken from the active
            // settings, so the same enum-order rule applies as for the other ordinals.
            dataFields.add(String.valueOf(activeSettings.getVirtualSpotterTargetHit().ordinal()));  // 14

            dataFields.add("-1");          // 15

        } catch (Exception e) {
            reportRuntimeError(0,17, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportTargetSensor *
     * Reports the 17 debug values returned by the native jDebugReport.
     */
    protected void reportTargetSensor(CameraBaseActivity activity) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            dataFields.add("TS2");                                              // 0

            float[] report = jDebugReport();
            // Any other result, such as null or a length of 16, sends just "TS2" with no RTE,
            // because no exception is raised.
            if (report != null && report.length == 17) {
                // Locale.US keeps the decimal separator a '.' whatever the device locale.
                // Formatter rounds half up, so 3.14159 becomes "3.14" under %.2f and 12.5 becomes
                // "13" under %.0f.
                dataFields.add(String.format(Locale.US, "%.2f", report[0]));         // 1
                dataFields.add(String.format(Locale.US, "%.0f", report[1]));         // 2
                dataFields.add(String.format(Locale.US, "%.2f", report[2]));         // 3
                dataFields.add(String.format(Locale.US, "%.0f", report[3]));         // 4
                dataFields.add(String.format(Locale.US, "%.0f", report[4]));         // 5
                dataFields.add(String.format(Locale.US, "%.0f", report[5]));         // 6
                dataFields.add(String.format(Locale.US, "%.0f", report[6]));         // 7
                dataFields.add(String.format(Locale.US, "%.2f", report[7]));         // 8
                dataFields.add(String.format(Locale.US, "%.2f", report[8]));         // 9
                dataFields.add(String.format(Locale.US, "%.2f", report[9]));         // 10
                dataFields.add(String.format(Locale.US, "%.2f", report[10]));         // 11
                dataFields.add(String.format(Locale.US, "%.2f", report[11]));         // 12
                dataFields.add(String.format(Locale.US, "%.2f", report[12]));         // 13
                dataFields.add(String.format(Locale.US, "%.2f", report[13]));         // 14
                dataFields.add(String.format(Locale.US, "%.0f", report[14]));         // 15
                dataFields.add(String.format(Locale.US, "%.0f", report[15]));         // 16
                dataFields.add(String.format(Locale.US, "%.0f", report[16]));         // 17
            }

        } catch (Exception e) {
            reportRuntimeError(0,18, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportGhostA *
     * Reports the elapsed time at a ghost-hits alert.
     */
    protected void reportGhostA(AppSettings settings, CameraBaseActivity activity) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            dataFields.add("GHA");                                                      // 0
            dataFields.add("-1");     // 1
            // Only the elapsed time comes from the activity; the settings argument is not read. A
            // null activity cuts the record to "GHA:-1" after an RTE with code 16.
            dataFields.add(String.valueOf(activity.getElapsedTime()));       // 2

            dataFields.add("-1");       // 3
            dataFields.add("-1");       // 4
            dataFields.add("-1");       // 5

        } catch (Exception e) {
            reportRuntimeError(0,16, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }

    /************************** reportGhostB *
     * Same fields as reportGhostA under the "GIA" tag.
     */
    protected void reportGhostB(AppSettings settings, CameraBaseActivity activity) {
        ArrayList<String> dataFields = new ArrayList();

        try {
            // Same layout as GHA, but a failure here reports code 15 instead of 16.
            dataFields.add("GIA");                                                      // 0
            dataFields.add("-1");     // 1
            dataFields.add(String.valueOf(activity.getElapsedTime()));       // 2

            dataFields.add("-1");       // 3
            dataFields.add("-1");       // 4
            dataFields.add("-1");       // 5

        } catch (Exception e) {
            reportRuntimeError(0,15, null);
        }

        String dataString = joinFields(dataFields);
        new Def(dataString);
    }
}
