/*
 * Configures the settings object for quick-hit practice in the same way, assigning inherited
 * BaseSettings keys, defaults and limits and calling loadSettings last. It sets only a subset of
 * the fields: the display, session-results, target-size, precision and virtual spotter fields are
 * not assigned here and keep whatever BaseSettings gives them.
 */
package com.brivotec.brivotec;

import android.app.Activity;

public class QuickHitSettings extends BaseSettings {

    public QuickHitSettings(Activity act) {
        this.activity = act;

        targetType = AppSettings.PracticeMode.quickHit;

        onboardingKey = "QuickHit_onboardingKey-4.4";
        onboardingDefault = true;

        rangeSetupKey = "QuickHit_rangeSetupKey";
        rangeSetupDefault = AppSettings.RangeSetupMode.rangeSetupBasic;

        // distance variables defined on base class
        distanceKey = "QuickHit_distanceKey";
        distanceDefault = 3.048f;

        distanceUnitsKey = "QuickHit_distanceUnitsKey";
        distanceUnitsDefault = AppSettings.DistanceUnit.distanceUnitsFeet;

        hitSizeKey = "QuickHit_hitSizeKey";
        hitSizeUpperLimit = 33;
        hitSizeLowerLimit = 11;
        hitSizeDefault = 22.0;

        timeoutKey = "QuickHit_timeoutKey";
        // Timeouts may reach 300 here, compared with 180 in free target.
        timeoutUpperLimit = 300;
        timeoutLowerLimit = 10;
        timeoutDefault = 60;

        hitsMaxKey = "QuickHit_maxKey";
        // Upper limit, lower limit and default are all 1, so the maximum-hits setting is fixed at
        // a single hit in this mode.
        hitsMaxUpperLimit = 1;
        hitsMaxLowerLimit = 1;
        hitsMaxDefault = 1;

        voiceOverKey = "QuickHit_voiceOverKey";
        voiceOverDefault = true;

        skipHintsKey = "QuickHit_skipHintsKey";
        skipHintsDefault = false;

        skipHintsCallTimesKey = "QuickHit_skipHintsCallTimesKey";

        delayKey = "QuickHit_delayKey";
        delayUpperLimit = 10;
        delayLowerLimit = 1;
        delayDefault = 3;

        // The random delay span is 1 to 30, wider than free target's 1 to 10, with defaults of 3
        // and 10.
        delayRandMinKey = "QuickHit_delayRandMinKey";
        delayRandMaxKey = "QuickHit_delayRandMaxKey";
        delayRandMaxUpperLimit = 30;
        delayRandMinLowerLimit = 1;
        delayRandMinDefault = 3;
        delayRandMaxDefault = 10;

        reloadAreaLegacyKey = "QuickHit_reloadAreaLegacyKey";
        reloadAreaLegacyDefault = false;

        sensitivityToLaserKey = "QuickHit_sensitivityToLaserKey";
        sensitivityToLaserDefault = BaseSettings.SensitivityLevel.sensitivityMedium;

        sensitivityToLightsKey = "QuickHit_sensitivityToLightsKey";
        sensitivityToLightsDefault = BaseSettings.SensitivityLevel.sensitivityMedium;

        sensitivityToShadowKey = "QuickHit_sensitivityToShadowKey";
        sensitivityToShadowDefault = BaseSettings.SensitivityLevel.sensitivityMedium;

        sensitivityToMovementKey = "QuickHit_sensitivityToMovementKey";
        sensitivityToMovementDefault = BaseSettings.SensitivityLevel.sensitivityMedium;

        // This call comes after every assignment above, so it runs with all keys and defaults in
        // place.
        loadSettings();
    }
}
