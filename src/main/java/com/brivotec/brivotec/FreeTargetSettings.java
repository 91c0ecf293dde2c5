/*
 * Configures the settings object for free-target practice. It assigns fields inherited from
 * BaseSettings: a storage key, a default and, for numeric options, lower and upper limits for each
 * option, with each key prefixed by the mode name. The constructor first stores the Activity and
 * the practice mode, then sets every key and default, and calls loadSettings as its final step, so
 * that call runs with every field already assigned.
 */
package com.brivotec.brivotec;

import android.app.Activity;

public class FreeTargetSettings extends BaseSettings {

    /**
     * Any field not assigned here keeps the value BaseSettings gives it. For example,
     * skipHintsCallTimesKey gets a key but no default in this constructor.
     */
    public FreeTargetSettings(Activity act) {
        this.activity = act;

        targetType = AppSettings.PracticeMode.freeTarget;

        // Onboarding defaults to true, as do session overlap and voice over; every other on/off
        // option here starts false.
        onboardingKey = "FreeTarget_onboardingKey-4.1";
        onboardingDefault = true;

        rangeSetupKey = "FreeTarget_rangeSetupKey";
        rangeSetupDefault = AppSettings.RangeSetupMode.rangeSetupBasic;

        distanceKey = "FreeTarget_distanceKey";
        distanceDefault = 3.048f;

        distanceUnitsKey = "FreeTarget_distanceUnitsKey";
        distanceUnitsDefault = AppSettings.DistanceUnit.distanceUnitsFeet;

        targetScaleFactorKey = "FreeTarget_targetScaleFactorKey";
        targetScaleFactorDefault = 1.0f;

        precisionUnitsKey = "FreeTarget_precisionUnitsKey";
        precisionUnitsDefault = AppSettings.DistanceUnitMode.unitsOff;

        hitsOnTargetOnKey = "FreeTarget_hitsOnTargetOnKey";
        hitsOnTargetOnDefault = false;

        groupOnKey = "FreeTarget_groupOnKey";
        groupOnDefault = false;

        windageElevationOnKey = "FreeTarget_windageElevationOnKey";
        windageElevationOnDefault = false;

        bestResultsOnKey = "FreeTarget_bestResultsOnKey";
        bestResultsOnDefault = false;

        // Key strings are used literally, and this one begins with kFreeTarget_ while the others
        // begin with FreeTarget_.
        virtualSpotterSplitTimeOnKey = "kFreeTarget_virtualSpotterSplitTimeOnKey";
        virtualSpotterSplitTimeOnDefault = false;

        virtualSpotterGroupOnKey = "FreeTarget_virtualSpotterGroupOnKey";
        virtualSpotterGroupOnDefault = false;

        virtualSpotterWindageElevationKey = "FreeTarget_virtualSpotterWindageElevationKey";
        // The default placed beside the windage-elevation key is the virtual spotter mode, which
        // starts off. No separate windage-elevation default is assigned.
        virtualSpotterModeDefault = AppSettings.VirtualSpotterMode.virtualSpotterOff;

        virtualSpotterRangeOnKey = "FreeTarget_virtualSpotterRangeOnKey";
        virtualSpotterRangeOnDefault = false;

        targetTrackingKey = "FreeTarget_targetTrackingKey";
        targetTrackingDefault = AppSettings.VitalZoneTracking.vitalZoneTrackingOff;

        sessionTotalTimeOnKey = "FreeTarget_sessionResultsTotalTimeOnKey";
        sessionTotalTimeOnDefault = false;

        sessionTargetsHitOnKey = "FreeTarget_sessionResultsTargetsHitOnKey";
        sessionTargetsHitOnDefault = false;

        sessionHitsOnTargetOnKey = "FreeTarget_sessionResultsHitsOnTargetOnKey";
        sessionHitsOnTargetOnDefault = false;

        sessionOverlapOnKey = "FreeTarget_sessionResultsOverlapOnKey";
        // Overlap is the only session-results option that defaults to on; the other five start
        // off.
        sessionOverlapOnDefault = true;

        sessionGroupOnKey = "FreeTarget_sessionResultsGroupOnKey";
        sessionGroupOnDefault = false;

        sessionRangeOnKey = "FreeTarget_sessionResultsRangeOnnKey";
        sessionRangeOnDefault = false;

        targetTypeSelectedKey = "FreeTarget_targetTypeSelectedKey";
        targetTypeSelectedDefault = AppSettings.TargetSelection.targetTypeSelectedB3;

        targetSizeUnitsKey = "FreeTarget_targetUnitsKey";
        targetSizeUnitsDefault = AppSettings.DistanceUnitMode.unitsInch;

        targetSizeWidthMmKey = "FreeTarget_targetSizeWidthMmKey";
        // Target size defaults are held in millimetres (450 wide, 750 high) even though the
        // default size units are inches; no conversion happens here.
        targetSizeWidthMmDefault = 450;

        targetSizeHeightMmKey = "FreeTarget_targetSizeHeightMmKey";
        targetSizeHeightMmDefault = 750;

        windageOffsetMmKey =  "FreeTarget_windageOffsetMmKey";
        windageOffsetMmDefault = 0.0f;

        elevationOffsetMmKey =  "FreeTarget_elevationOffsetMmKey";
        elevationOffsetMmDefault = 34.65f;

        // The reticle size is stored under a key string that names the vital zone radius, with 128
        // as its default.
        reticleSizeKey = "FreeTarget_vitalZoneRadiusMmKey";
        reticleSizeDefault = 128;

        hitSizeKey = "FreeTarget_hitSizeKey";
        // Hit size runs from 11 to 33, and the default of 22 sits exactly midway.
        hitSizeUpperLimit = 33;
        hitSizeLowerLimit = 11;
        hitSizeDefault = 22.0;

        hitsMaxKey = "FreeTarget_hitsMaxKey";
        hitsMaxUpperLimit = 99;
        hitsMaxLowerLimit = 1;
        hitsMaxDefault = 10;

        timeoutKey = "FreeTarget_timeoutKey";
        // Timeout runs from 10 to 180 with a default of 60, while QuickHitSettings allows up to
        // 300.
        timeoutUpperLimit = 180;
        timeoutLowerLimit = 10;
        timeoutDefault = 60;

        delayKey = "FreeTarget_delayKey";
        delayUpperLimit = 10;
        delayLowerLimit = 1;
        delayDefault = 3;

        // Only the random minimum's lower limit and the random maximum's upper limit are set,
        // giving an overall span of 1 to 10. The defaults of 3 and 5 form the starting window.
        delayRandMinKey = "FreeTarget_delayMinKey";
        delayRandMinLowerLimit = 1;
        delayRandMinDefault = 3;

        delayRandMaxKey = "FreeTarget_delayMaxKey";
        delayRandMaxUpperLimit = 10;
        delayRandMaxDefault = 5;

        // Only the upper limit of 200 is set for the maximum score; its lower limit keeps the
        // BaseSettings value.
        scoreMaxKey = "FreeTarget_scoreMaxKey";
        scoreMaxUpperLimit = 200;
        scoreMaxDefault = 100.0;

        reloadAreaLegacyKey = "FreeTarget_reloadAreaLegacyKey";
        reloadAreaLegacyDefault = false;

        skipHintsKey = "FreeTarget_skipHintsKey";
        skipHintsDefault = false;

        skipHintsCallTimesKey = "FreeTarget_skipHintsCallTimesKey";

        sensitivityToLaserKey = "FreeTarget_sensitivityToLaserKey";
        sensitivityToLaserDefault = BaseSettings.SensitivityLevel.sensitivityMedium;

        sensitivityToLightsKey = "FreeTarget_sensitivityToLightsKey";
        sensitivityToLightsDefault = BaseSettings.SensitivityLevel.sensitivityMedium;

        sensitivityToShadowKey = "FreeTarget_sensitivityToShadowKey";
        sensitivityToShadowDefault = BaseSettings.SensitivityLevel.sensitivityMedium;

        sensitivityToMovementKey = "FreeTarget_sensitivityToMovementKey";
        sensitivityToMovementDefault = BaseSettings.SensitivityLevel.sensitivityMedium;

        // The repeat count runs from 0 to 10 and starts at 0.
        repeatTimesKey = "FreeTarget_repeatTimesKey";
        repeatTimesMax = 10;
        repeatTimesMin = 0;
        repeatTimesDefault = 0;

        voiceOverKey = "FreeTarget_voiceOverKey";
        voiceOverDefault = true;

        // This call must stay last, or it would run before the keys and defaults above it were
        // assigned.
        loadSettings();
    }
}
