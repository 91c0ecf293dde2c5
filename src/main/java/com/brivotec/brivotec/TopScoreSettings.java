/*
 * Sets up BaseSettings for the top-score practice mode: a storage key, a default and, for numeric
 * values, a lower and upper limit for each option. Every field is assigned before loadSettings,
 * which the constructor calls last. Every key starts with "TopScore_", which keeps it apart from
 * keys that use other prefixes.
 */
package com.brivotec.brivotec;

import android.app.Activity;

public class TopScoreSettings extends BaseSettings {

    public TopScoreSettings(Activity activity) {
        this.activity = activity;
        targetType = AppSettings.PracticeMode.topScore;
        // The onboarding screen defaults to shown.
        onboardingKey = "TopScore_onboardingKey-4.4";
        onboardingDefault = true;
        rangeSetupKey = "TopScore_rangeSetupKey";
        rangeSetupDefault = AppSettings.RangeSetupMode.rangeSetupBasic;
        distanceKey = "TopScore_distanceKey";
        // The distance default is stored as given, with feet as the default unit for display.
        distanceDefault = 3.048f;
        distanceUnitsKey = "TopScore_distanceUnitsKey";
        distanceUnitsDefault = AppSettings.DistanceUnit.distanceUnitsFeet;
        precisionUnitsKey = "TopScore_precisionUnitsKey";
        precisionUnitsDefault = AppSettings.DistanceUnitMode.unitsOff;
        hitSizeKey = "TopScore_hitSizeKey";
        // Hit size ranges from 11 to 33, with a default of 22 in the middle of that range.
        hitSizeUpperLimit = 33.0;
        hitSizeLowerLimit = 11.0;
        hitSizeDefault = 22.0;
        delayKey = "TopScore_delayKey";
        // Delay ranges from 1 to 10, with a default of 3.
        delayUpperLimit = 10.0;
        delayLowerLimit = 1.0;
        delayDefault = 3.0;
        timeoutKey = "TopScore_timeoutKey";
        // Timeout ranges from 10 to 300, with a default of 60.
        timeoutUpperLimit = 300.0;
        timeoutLowerLimit = 10.0;
        timeoutDefault = 60.0;
        hitsMaxKey = "TopScore_hitsMaxKey";
        // Hit limit ranges from 1 to 100, with a default of 10.
        hitsMaxUpperLimit = 100.0;
        hitsMaxLowerLimit = 1.0;
        hitsMaxDefault = 10.0;
        repeatTimesKey = "TopScore_repeatTimesKey";
        // Minimum, maximum and default are all zero, so repeat times has no range to choose from.
        repeatTimesMin = 0.0;
        repeatTimesMax = 0.0;
        repeatTimesDefault = 0.0;
        scoreMaxKey = "TopScore_scoreMaxKey";
        // Score cap ranges from 10 to 999, with a default of 100.
        scoreMaxUpperLimit = 999.0;
        scoreMaxLowerLimit = 10.0;
        scoreMaxDefault = 100.0;
        groupOnKey = "TopScore_sessionResultsGroupOnKey";
        // Grouping is off by default. TopScoreActivity then keeps the group column hidden whatever
        // the shot count.
        groupOnDefault = false;
        sessionOverlapOnKey = "TopScore_sessionResultsOverlapOnKey";
        sessionOverlapOnDefault = true;
        voiceOverKey = "TopScore_voiceOverKey";
        voiceOverDefault = true;
        skipHintsKey = "TopScore_skipHintsKey";
        skipHintsDefault = false;
        // Only a key is set for the skip-hints call count; no default is assigned here.
        skipHintsCallTimesKey = "TopScore_skipHintsCallTimesKey";
        reloadAreaLegacyKey = "TopScore_reloadAreaLegacyKey";
        reloadAreaLegacyDefault = false;
        sensitivityToLaserKey = "TopScore_sensitivityToLaserKey";
        sensitivityToLaserDefault = SensitivityLevel.sensitivityMedium;
        sensitivityToLightsKey = "TopScore_sensitivityToLightsKey";
        sensitivityToLightsDefault = SensitivityLevel.sensitivityMedium;
        sensitivityToShadowKey = "TopScore_sensitivityToShadowKey";
        sensitivityToShadowDefault = SensitivityLevel.sensitivityMedium;
        sensitivityToMovementKey = "TopScore_sensitivityToMovementKey";
        sensitivityToMovementDefault = SensitivityLevel.sensitivityMedium;
        // Must stay last, so that every key and default above is in place when loading runs.
        loadSettings();
    }
}
