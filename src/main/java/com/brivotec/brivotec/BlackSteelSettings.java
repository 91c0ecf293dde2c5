/*
 * Sets up a settings object for one practice mode. The constructor fills the inherited key names,
 * defaults and numeric limits, then calls loadSettings. Every key here carries the same prefix.
 * Nothing else is defined, so later reads of these settings go through the inherited fields and
 * methods. The only ordering rule is that loadSettings comes last, after every field above has
 * been given this mode's value.
 */
package com.brivotec.brivotec;

import android.app.Activity;

public class BlackSteelSettings extends BaseSettings {

    public BlackSteelSettings(Activity activity) {

        // The activity is stored first, so it is already set when loadSettings runs at the end.
        this.activity = activity;

        targetType = AppSettings.PracticeMode.blackSteel;

        // Each key is a string, so the name that matters is the literal here, not the field name.
        // Changing a literal stops it matching a value saved under the old one. The shared prefix
        // keeps these names apart from keys that lack it.
        onboardingKey = "BlackSteel_onboardingKey-4.4";
        onboardingDefault = true;

        rangeSetupKey = "BlackSteel_rangeSetupKey";
        rangeSetupDefault = AppSettings.RangeSetupMode.rangeSetupBasic;

        distanceKey = "BlackSteel_distanceKey";
        distanceDefault = 3.048f;

        distanceUnitsKey = "BlackSteel_distanceUnitsKey";
        distanceUnitsDefault = AppSettings.DistanceUnit.distanceUnitsFeet;

        targetScaleFactorKey = "BlackSteel_targetScaleFactorKey";
        targetScaleFactorDefault = 1.0f;

        repeatTimesKey = "BlackSteel_repeatTimesKey";
        // Repeat count limits are 0 and 10, with the default at the lower limit.
        repeatTimesMax = 10;
        repeatTimesMin = 0;
        repeatTimesDefault = 0;

        precisionUnitsKey = "BlackSteel_precisionUnitsKey";
        precisionUnitsDefault = AppSettings.DistanceUnitMode.unitsOff;

        targetIndexOnKey = "BlackSteel_targetIndexOnKey";

        targetIndexOnDefault = true;

        hitsOnTargetOnKey = "BlackSteel_hitsOnTargetOnKey";

        hitsOnTargetOnDefault = true;

        rangeOnKey = "BlackSteel_rangeOnKey";

        rangeOnDefault = true;

        targetZoneOnKey = "BlackSteel_targetZoneOnKey";

        targetZoneOnDefault = false;

        groupOnKey = "BlackSteel_groupOnKey";

        groupOnDefault = false;

        windageElevationOnKey = "BlackSteel_windageElevationOnKey";

        windageElevationOnDefault = false;

        elapsedTimeOnKey = "BlackSteel_elapsedTimeOnKey";

        elapsedTimeOnDefault = true;

        splitTimeOnKey = "BlackSteel_splitTimeOnKey";

        splitTimeOnDefault = false;

        bestResultsOnKey = "BlackSteel_bestResultsOnKeyDef";

        bestResultsOnDefault = false;


        virtualSpotterTargetZoneOnKey = "BlackSteel_virtualSpotterTargetZoneOnKey";

        virtualSpotterTargetHitDefault = BaseSettings.TargetHitMode.targetHitOff;

        virtualSpotterSplitTimeOnKey = "BlackSteel_virtualSpotterSplitTimeOnKeyDef";

        virtualSpotterSplitTimeOnDefault = false;

        virtualSpotterGroupOnKey = "BlackSteel_virtualSpotterGroupOnKey";

        virtualSpotterGroupOnDefault = false;

        virtualSpotterWindageElevationKey = "BlackSteel_virtualSpotterWindageElevationKey";

        virtualSpotterModeDefault = AppSettings.VirtualSpotterMode.virtualSpotterOff;

        virtualSpotterRangeOnKey = "BlackSteel_virtualSpotterRangeOnKey";

        virtualSpotterRangeOnDefault = false;

        // These stored names contain sessionResults although the field names do not; only the
        // literal matters when matching saved values.
        sessionTotalTimeOnKey = "BlackSteel_sessionResultsTotalTimeOnKey";

        sessionTotalTimeOnDefault = true;

        sessionTargetsHitOnKey = "BlackSteel_sessionResultsTargetsHitOnKey";

        sessionTargetsHitOnDefault = true;

        sessionHitsOnTargetOnKey = "BlackSteel_sessionResultsHitsOnTargetOnKey";

        sessionHitsOnTargetOnDefault = true;

        sessionOverlapOnKey = "BlackSteel_sessionResultsOverlapOnKey";

        sessionOverlapOnDefault = true;

        sessionTargetZoneOnKey = "BlackSteel_sessionResultsTargetZoneOnKey";

        sessionTargetZoneOnDefault = false;

        sessionGroupOnKey = "BlackSteel_sessionResultsGroupOnKey";

        sessionGroupOnDefault = false;

        sessionRangeOnKey = "BlackSteel_sessionResultsRangeOnKey";

        sessionRangeOnDefault = false;

        targetTypeSelectedKey = "BlackSteel_targetTypeSelectedKey";

        targetTypeSelectedDefault = AppSettings.TargetSelection.targetTypeSelectedB3;

        targetSizeUnitsKey = "BlackSteel_targetSizeUnitsKey";

        targetSizeUnitsDefault = AppSettings.DistanceUnitMode.unitsInch;

        targetSizeWidthMmKey = "BlackSteel_targetSizeWidthMmKey";

        targetSizeWidthMmDefault = 450;

        targetSizeHeightMmKey = "BlackSteel_targetSizeHeightMmKey";

        targetSizeHeightMmDefault = 750;


        windageOffsetMmKey = "BlackSteel_windageOffsetMmKey";

        windageOffsetMmDefault = 0.0f;

        elevationOffsetMmKey = "BlackSteel_elevationOffsetMmKey";

        elevationOffsetMmDefault = 34.65f;


        digitalZoomViewKey = "BlackSteel_digitalZoomViewKey";

        digitalZoomViewDefault = false;

        hitSizeKey = "BlackSteel_hitSizeKey";

        // Hit size limits are 11 and 33; the default of 22 sits exactly midway.
        hitSizeUpperLimit = 33;
        hitSizeLowerLimit = 11;
        hitSizeDefault = 22;

        hitsMaxKey = "BlackSteel_hitsMaxKey";

        // Each default below lies within its own limits: hits 7 in 1 to 30, timeout 60 in 10 to
        // 300, delay 3 in 1 to 10. Keep any new default between its limits.
        hitsMaxUpperLimit = 30;
        hitsMaxLowerLimit = 1;
        hitsMaxDefault = 7;

        timeoutKey = "BlackSteel_timeoutKey";

        timeoutUpperLimit = 300;
        timeoutLowerLimit = 10;
        timeoutDefault = 60;

        delayKey = "BlackSteel_delayKey";

        delayUpperLimit = 10;
        delayLowerLimit = 1;
        delayDefault = 3;

        reloadAreaLegacyKey = "BlackSteel_reloadAreaLegacyKey";

        reloadAreaLegacyDefault = false;

        skipHintsKey = "BlackSteel_skipHintsKey";

        skipHintsDefault = false;

        // No default is assigned to this key in this constructor, unlike the keys around it.
        skipHintsCallTimesKey = "BlackSteel_skipHintsCallTimesKey";

        sensitivityToLaserKey = "BlackSteel_sensitivityToLaserKey";

        sensitivityToLaserDefault = SensitivityLevel.sensitivityMedium;


        sensitivityToLightsKey = "BlackSteel_sensitivityToLightsKey";

        sensitivityToLightsDefault = SensitivityLevel.sensitivityMedium;


        sensitivityToShadowKey = "BlackSteel_sensitivityToShadowKey";

        sensitivityToShadowDefault = SensitivityLevel.sensitivityMedium;

        sensitivityToMovementKey = "BlackSteel_sensitivityToMovementKey";

        sensitivityToMovementDefault = SensitivityLevel.sensitivityMedium;

        voiceOverKey = "BlackSteel_voiceOverKey";

        voiceOverDefault = true;

        // Called last so it runs only after every key, default and limit above holds this mode's
        // value. Moving it up would run it while some of these fields are still unset.
        loadSettings();
    }
}
