package com.brivotec.brivotec;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

/**
 * Application settings
 */
public class BaseSettings {

    protected boolean targetIndexOn;
    protected double delayLowerLimit;
    protected boolean sessionTargetZoneOn;
    /**
     * Stored with putInt after an (int) cast and read back with getInt, so a fraction such as 2.7
     * is saved as 2; setDelay keeps the value at or below delayUpperLimit.
     */
    protected double delay;
    protected boolean hitsOnTargetOn;
    protected boolean sessionGroupOn;
    /**
     * Floor that setDelayRandMin applies after non-positive input has been turned into 0.
     */
    protected double delayRandMinLowerLimit;
    protected boolean rangeOn;
    protected double delayRandMin;
    protected boolean sessionRangeOn;
    protected boolean targetZoneOn;
    /**
     * Ceiling that setDelayRandMax applies before raising the value to at least delayRandMin.
     */
    protected double delayRandMaxUpperLimit;
    protected double delayRandMax;
    protected AppSettings.TargetSelection targetTypeSelected;
    protected boolean groupOn;
    /**
     * Only matters outside basic setup; isReloadAreaLegacyEnabled reports true in basic whatever
     * this holds.
     */
    protected boolean reloadAreaLegacy;
    /**
     * Also sets the windage span: setWindageOffset keeps the offset within plus or minus half of
     * this width.
     */
    protected float targetSizeWidthMm;
    protected boolean windageElevationOn;
    /**
     * Only matters in basic setup; isSkipHintsEnabled forces true for advanced and pro.
     */
    protected boolean skipHints;
    /**
     * Also sets the elevation span: setElevationOffset keeps the offset within plus or minus half
     * of this height.
     */
    protected float targetSizeHeightMm;
    protected boolean elapsedTimeOn;
    /**
     * Stored under skipHintsCallTimesKey with 0 as the load default, and multiplied into the
     * threshold in isHitCountExceeded.
     */
    private int skipHintsCallCount;
    /**
     * Chooses inch or cm for the target size and offset conversions; any other mode leaves those
     * values in millimetres, and null makes the size setters do nothing.
     */
    protected AppSettings.DistanceUnitMode targetSizeUnits;
    protected double scoreMaxUpperLimit;
    protected boolean splitTimeOn;
    protected double scoreMaxLowerLimit;
    /**
     * Clamped to half the target width only when set through setWindageOffset; loadSettings stores
     * the saved float without checking it.
     */
    protected float windageOffsetMm;
    protected double scoreMax;
    protected boolean bestResultsOn;
    /**
     * The practice mode that nearly every predicate switches on; loadSettings and saveSettings do
     * not store it, so it must be assigned before those predicates run.
     */
    protected AppSettings.PracticeMode targetType;
    protected float elevationOffsetMm;
    protected boolean voiceOver;
    /**
     * Stored as a TargetHitMode ordinal under virtualSpotterTargetZoneOnKey, whose name differs
     * from this field.
     */
    protected TargetHitMode virtualSpotterTargetHit;
    /**
     * Starts true by default and stays true until saveIfPending clears it and saves.
     */
    protected boolean onboarding;
    /**
     * Held in millimetres; setReticleSizeInUnits clamps it between DisplayConstants.reticleSizeMin
     * and reticleSizeMax, but a loaded value is not clamped.
     */
    protected float reticleSize;
    protected SensitivityLevel sensitivityToLaser;
    protected boolean virtualSpotterSplitTimeOn;
    /**
     * The setup level that every predicate pairs with targetType; the switches handle basic,
     * advanced and pro.
     */
    protected AppSettings.RangeSetupMode rangeSetup;
    protected SensitivityLevel sensitivityToLights;
    protected boolean virtualSpotterGroupOn;
    protected boolean digitalZoomView;
    /**
     * Held in meters: setDistance converts from the display unit, and getDistanceMeters clamps
     * this field and writes the result back on each read.
     */
    protected float distance;
    protected SensitivityLevel sensitivityToShadow;
    /**
     * Stored as a VirtualSpotterMode ordinal under virtualSpotterWindageElevationKey.
     */
    protected AppSettings.VirtualSpotterMode virtualSpotterMode;
    protected double hitSizeUpperLimit;
    protected double hitSizeLowerLimit;
    protected AppSettings.DistanceUnit distanceUnits;
    protected SensitivityLevel sensitivityToMovement;
    protected boolean virtualSpotterRangeOn;
    /**
     * Reference size for getHitSizePixels; saved as an int, so any fraction is lost.
     */
    protected double hitSize;
    /**
     * May hold an unsnapped loaded value until getTargetScaleFactor snaps and stores it.
     */
    protected float targetScaleFactor;
    protected double hitsMaxUpperLimit;
    protected boolean soundTestOn;
    protected boolean sessionTotalTimeOn;
    protected double hitsMaxLowerLimit;
    /**
     * Together with repeatTimesMin, bounds setRepeatTimes: values above this are cut to it, and
     * anything below repeatTimesMin is then raised to that minimum.
     */
    protected double repeatTimesMax;
    protected double repeatTimesMin;
    protected double hitsMax;
    // Current laser color
    private LaserColor laserColor;
    protected boolean sessionTargetsHitOn;
    /**
     * getHitSizePixels reads display metrics through it and saveSettings gets the application
     * context from it, so both throw if it is null.
     */
    protected Activity activity;
    protected double repeatTimes;
    protected double timeoutUpperLimit;
    protected double timeoutLowerLimit;
    protected boolean sessionHitsOnTargetOn;
    /**
     * unitsOff hides the group, virtual spotter, windage/elevation and session group options; in
     * basic setup getEffectiveUnits may replace TMOA or MRAD here.
     */
    private AppSettings.DistanceUnitMode precisionUnits;
    protected double timeout;
    protected double delayUpperLimit;
    protected boolean sessionOverlapOn;

    // Units the Top Score settings screen shows the grouping in
    public enum GroupingUnits { kGroupingUnitsInch, kGroupingUnitsMm }
    /**
     * Neither read by loadSettings nor written by saveSettings, so each new instance starts at
     * inch.
     */
    protected GroupingUnits groupingUnits = GroupingUnits.kGroupingUnitsInch;

    /**
     * Each setting pairs a preference key with a default. Load and save skip any setting whose key
     * is null, and changing a key string makes loadSettings miss the saved value and fall back to
     * the default.
     */
    protected String onboardingKey = "base_onboardingKey";
    protected boolean onboardingDefault = true;
    protected String rangeSetupKey = "base_rangeSetupKey";
    /**
     * Enum defaults are stored by ordinal, so reordering an enum's constants changes what the
     * stored numbers mean.
     */
    protected AppSettings.RangeSetupMode rangeSetupDefault = AppSettings.RangeSetupMode.rangeSetupBasic;
    protected String distanceKey = "base_distanceKey";
    protected float distanceDefault = 3.048F;
    protected String distanceUnitsKey = "base_distanceUnitsKey";
    protected AppSettings.DistanceUnit distanceUnitsDefault = AppSettings.DistanceUnit.distanceUnitsFeet;
    protected String targetScaleFactorKey = "base_targetScaleFactorKey";
    protected float targetScaleFactorDefault = 1.0F;
    protected String repeatTimesKey = "base_repeatTimesKey";
    protected double repeatTimesDefault = 0.0;
    protected String precisionUnitsKey = "base_precisionUnitsKey";
    protected AppSettings.DistanceUnitMode precisionUnitsDefault = AppSettings.DistanceUnitMode.unitsOff;
    protected String targetIndexOnKey = "base_targetIndexOnKey";
    protected boolean targetIndexOnDefault = false;
    protected String hitsOnTargetOnKey = "base_hitsOnTargetOnKey";
    protected boolean hitsOnTargetOnDefault = false;
    protected String rangeOnKey = "base_rangeOnKey";
    protected boolean rangeOnDefault = false;
    protected String targetZoneOnKey = "base_targetZoneOnKey";
    protected boolean targetZoneOnDefault = false;
    protected String groupOnKey = "base_groupOnKey";
    protected boolean groupOnDefault = false;
    protected String windageElevationOnKey = "base_windageElevationOnKey";
    protected boolean windageElevationOnDefault = false;
    protected String elapsedTimeOnKey = "base_elapsedTimeOnKey";
    protected boolean elapsedTimeOnDefault = false;
    protected String splitTimeOnKey = "base_splitTimeOnKey";
    protected boolean splitTimeOnDefault = false;
    protected String bestResultsOnKey = "base_bestResultsOnKey";
    protected boolean bestResultsOnDefault = false;
    /**
     * The key name mentions the target zone, but it stores the TargetHitMode of
     * virtualSpotterTargetHit.
     */
    protected String virtualSpotterTargetZoneOnKey = "base_virtualSpotterTargetZoneOnKey";
    protected TargetHitMode virtualSpotterTargetHitDefault = TargetHitMode.targetHitOff;
    protected String virtualSpotterSplitTimeOnKey = "base_virtualSpotterSplitTimeOnKey";
    protected boolean virtualSpotterSplitTimeOnDefault = false;
    protected String virtualSpotterGroupOnKey = "base_virtualSpotterGroupOnKey";
    protected boolean virtualSpotterGroupOnDefault = false;
    /**
     * Stores the VirtualSpotterMode ordinal despite its name.
     */
    protected String virtualSpotterWindageElevationKey = "base_virtualSpotterWindageElevationKey";
    protected AppSettings.VirtualSpotterMode virtualSpotterModeDefault = AppSettings.VirtualSpotterMode.virtualSpotterOff;
    protected String virtualSpotterRangeOnKey = "base_virtualSpotterRangeOnKey";
    protected boolean virtualSpotterRangeOnDefault = false;
    protected String sessionTotalTimeOnKey = "base_sessionResultsTotalTimeOnKey";
    protected boolean sessionTotalTimeOnDefault = false;
    protected String sessionTargetsHitOnKey = "base_sessionResultsTargetsHitOnKey";
    protected boolean sessionTargetsHitOnDefault = false;
    protected String sessionHitsOnTargetOnKey = "base_sessionResultsHitsOnTargetOnKey";
    protected boolean sessionHitsOnTargetOnDefault = false;
    protected String sessionOverlapOnKey = "base_sessionResultsOverlapOnKey";
    protected boolean sessionOverlapOnDefault = false;
    protected String sessionTargetZoneOnKey = "base_sessionResultsTargetZoneOnKey";
    protected boolean sessionTargetZoneOnDefault = false;
    protected String sessionGroupOnKey = "base_sessionResultsGroupOnKey";
    protected boolean sessionGroupOnDefault = false;
    protected String sessionRangeOnKey = "base_sessionResultsRangeOnKey";
    protected boolean sessionRangeOnDefault = false;
    protected String targetTypeSelectedKey = "base_targetTypeSelectedDKey";
    protected AppSettings.TargetSelection targetTypeSelectedDefault = AppSettings.TargetSelection.targetTypeSelectedB3;
    protected String targetSizeWidthMmKey = "base_targetSizeWidthMmDKey";
    /**
     * The default target is 450 mm wide and 750 mm tall, which puts the default windage and
     * elevation limits at plus or minus 225 and 375 mm.
     */
    protected float targetSizeWidthMmDefault = 450.0F;
    protected String targetSizeHeightMmKey = "base_targetSizeHeightMmKey";
    protected float targetSizeHeightMmDefault = 750.0F;
    protected String targetSizeUnitsKey = "base_targetSizeUnitsKey";
    protected AppSettings.DistanceUnitMode targetSizeUnitsDefault = AppSettings.DistanceUnitMode.unitsInch;
    protected String windageOffsetMmKey = "base_windageOffsetMmKey";
    protected float windageOffsetMmDefault = 0.0F;
    protected String elevationOffsetMmKey = "base_elevationOffsetMmKey";
    protected float elevationOffsetMmDefault = 34.65F;
    protected String reticleSizeKey = "base_reticleSizeKey";
    protected float reticleSizeDefault = 128.0F;
    protected String targetTrackingKey = "base_targetTrackingKey";
    protected AppSettings.VitalZoneTracking targetTrackingDefault = AppSettings.VitalZoneTracking.vitalZoneTrackingOff;
    protected String digitalZoomViewKey = "base_digitalZoomViewKey";
    protected boolean digitalZoomViewDefault = false;
    protected String hitSizeKey = "base_hitSizeKey";
    /**
     * In getHitSizePixels this gives 22 px on a screen whose shorter side is 540 px.
     */
    protected double hitSizeDefault = 22.0;
    protected String hitsMaxKey = "base_hitsMaxKey";
    protected double hitsMaxDefault = 10.0;
    protected String timeoutKey = "base_timeoutKey";
    protected double timeoutDefault = 6.0;
    protected String delayKey = "base_delayKey";
    protected double delayDefault = 3.0;
    protected String delayRandMinKey = "base_delayRandMinKey";
    protected double delayRandMinDefault = 3.0;
    protected String delayRandMaxKey = "base_delayRandMaxKey";
    protected double delayRandMaxDefault = 5.0;
    protected String reloadAreaLegacyKey = "base_reloadAreaLegacyKey";
    protected boolean reloadAreaLegacyDefault = false;
    protected String skipHintsKey = "base_skipHintsKey";
    protected boolean skipHintsDefault = false;
    /**
     * Has no matching default field; loadSettings uses 0 directly.
     */
    protected String skipHintsCallTimesKey = "base_skipHintsCallTimesKey";
    protected String scoreMaxKey = "base_scoreMaxKey";
    protected double scoreMaxDefault = 100.0;
    protected String voiceOverKey = "base_voiceOverKey";
    protected boolean voiceOverDefault = false;
    protected String sensitivityToLaserKey = "base_sensitivityToLaserKey";
    protected SensitivityLevel sensitivityToLaserDefault;
    protected String sensitivityToLightsKey;
    protected SensitivityLevel sensitivityToLightsDefault;
    protected String sensitivityToShadowKey;
    protected SensitivityLevel sensitivityToShadowDefault;
    protected String sensitivityToMovementKey;
    protected SensitivityLevel sensitivityToMovementDefault;
    protected String soundTestOnKey;
    protected boolean soundTestOnDefault;
    protected String laserColorKey;
    // Default laser color
    protected LaserColor laserColorDefault;

    /**
     * Field initializers run before this body, so the earlier keys already hold their strings when
     * it starts. It fills in the remaining sensitivity, audio and laser keys and defaults, and it
     * loads nothing from preferences.
     */
    public BaseSettings() {
        // One shared constant gives all four sensitivity defaults the medium level.
        SensitivityLevel sensitivityMedium = SensitivityLevel.sensitivityMedium;
        this.sensitivityToLaserDefault = sensitivityMedium;
        this.sensitivityToLightsKey = "base_sensitivityToLightsKey";
        this.sensitivityToLightsDefault = sensitivityMedium;
        this.sensitivityToShadowKey = "base_sensitivityToShadowKey";
        this.sensitivityToShadowDefault = sensitivityMedium;
        this.sensitivityToMovementKey = "base_sensitivityToMovementKey";
        this.sensitivityToMovementDefault = sensitivityMedium;

        // Audio settings:
        this.soundTestOnKey = "base_soundTestOnKey";
        this.soundTestOnDefault = true;

        this.laserColorKey = "base_laserColorKey";
        // Auto is the only color for which setLaserColor does not force the sound test on.
        this.laserColorDefault = LaserColor.LaserColorAuto;
    }

    /**
     * Clamps to plus or minus half the current target height: with a 750 mm target, 400 becomes
     * 375 and -500 becomes -375. It reads targetSizeHeightMm at call time, so set the height
     * first; a later height change does not clamp this offset again.
     */
    private void setElevationOffset(float elevationOffsetMm) {
        float maxValue = targetSizeHeightMm / 2.0F;
        float minValue = -1.0F * maxValue;
        if (elevationOffsetMm < minValue) elevationOffsetMm = minValue;
        if (elevationOffsetMm > maxValue) elevationOffsetMm = maxValue;
        this.elevationOffsetMm = elevationOffsetMm;
    }

    /**
     * The upper bound comes from target type and setup, and the lower bound is always distanceMinMeters. A
     * freeTarget with an unlisted setup keeps maxValue 0, so every distance collapses to at most
     * 0.
     */
    private float clampDistance(float distance) {
        // Stays 0 when no case below assigns a bound.
        float maxValue = 0.0F;
        // A null targetType, or a null rangeSetup under freeTarget, throws NullPointerException
        // here.
        switch (targetType) {

            case freeTarget:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        maxValue = DisplayConstants.distanceMaxFreeBasicMeters;
                        break;

                    case rangeSetupAdvanced:
                        maxValue = DisplayConstants.distanceMaxFreeAdvancedMeters;
                        break;

                    case rangeSetupPro:
                        maxValue = DisplayConstants.distanceMaxMeters;
                        break;
                }
                break;

            case blackSteel:
            case quickHit:
                maxValue = DisplayConstants.distanceMaxMeters;
                break;

            case topScore:
                maxValue = DisplayConstants.distanceMaxTopScoreMeters;
                break;
        }

        // The minimum is applied first and the maximum second, so when maxValue is below
        // distanceMinMeters the result is maxValue.
        float minValue = DisplayConstants.distanceMinMeters;
        if (distance < minValue) distance = minValue;
        if (distance > maxValue) distance = maxValue;

        return distance;
    }

    /**
     * Every ...Unset check and the laser and sound helpers share this test: a negative stream
     * volume from the AppSettings instance counts as unset.
     */
    private boolean isSettingUnset() {
        return AppSettings.getInstanceOrThrow().getStreamVolume() < 0;
    }

    /**
     * Clamps to plus or minus half the current target width: with the 450 mm default, 300 becomes
     * 225 and -300 becomes -225. A later width change does not clamp this offset again.
     */
    private void setWindageOffset(float windageOffsetMm) {
        float maxValue = targetSizeWidthMm / 2.0F;
        float minValue = -1.0F * maxValue;
        if (windageOffsetMm < minValue) windageOffsetMm = minValue;
        if (windageOffsetMm > maxValue) windageOffsetMm = maxValue;
        this.windageOffsetMm = windageOffsetMm;
    }

    /**
     * Limits the height to the DisplayConstants range; the elevation offset is not clamped again
     * to the new height.
     */
    private void setTargetHeight(float heightMm) {
        float minValue = DisplayConstants.targetHeightMinMm;
        if (heightMm < minValue) heightMm = minValue;
        float maxValue = DisplayConstants.targetHeightMaxMm;
        targetSizeHeightMm = heightMm > maxValue ? maxValue : heightMm;
    }

    /**
     * Limits the width to the DisplayConstants range; the windage offset is not clamped again to
     * the new width.
     */
    private void setTargetWidth(float widthMm) {
        float minValue = DisplayConstants.targetWidthMinMm;
        if (widthMm < minValue) widthMm = minValue;
        float maxValue = DisplayConstants.targetWidthMaxMm;
        targetSizeWidthMm = widthMm > maxValue ? maxValue : widthMm;
    }

    // Each "is...On" getter returns the stored value unless its "Locked" or "Hidden" check forces the default.

    protected boolean isSessionHitsOnTargetHidden() {
        // Returns false, so isSessionHitsOnTargetOn depends on the lock alone.
        return false;
    }

    /**
     * True for the four known practice modes in any of the three setups, and false for any other
     * mode or setup; isTargetSetupVisible applies the same rule.
     */
    protected boolean isRangeSetupVisible() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected boolean isTargetSetupVisible() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Locks the option in every setup for free target, top score and quick hit, and in basic for
     * black steel. Only black steel in advanced or pro lets the stored flag through, and many
     * session and virtual spotter locks below use this same table.
     */
    protected boolean isSessionHitsOnTargetLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Unlike most getters, a locked or hidden state gives false rather than the default; the lock
     * lets this be on only for black steel in advanced or pro.
     */
    protected boolean isTargetZoneOn() {
        return targetZoneOn && !isTargetZoneLocked() && !isTargetZoneHidden();
    }

    /**
     * Falls back to groupOnDefault when the mode locks grouping or precision units are off.
     */
    protected boolean isGroupOn() {
        return (!isGroupLocked() && !isGroupHidden()) ? groupOn : groupOnDefault;
    }

    protected boolean isSessionOverlapOn() {
        return (!isSessionOverlapLocked() && !isSessionOverlapHidden()) ? sessionOverlapOn : sessionOverlapOnDefault;
    }

    protected boolean isTargetZoneHidden() {
        return false;
    }

    /**
     * Reads precisionUnits directly, not getEffectiveUnits, so only unitsOff hides grouping.
     */
    protected boolean isGroupHidden() {
        return precisionUnits == AppSettings.DistanceUnitMode.unitsOff;
    }

    protected boolean isSessionOverlapHidden() {
        return false;
    }

    /**
     * Only black steel in advanced or pro returns false; every other combination, including the
     * empty switch for the other modes, reaches the final true.
     */
    protected boolean isTargetZoneLocked() {
        switch (targetType) {

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return false;

                    default:
                        return true;
                }

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Free target and black steel lock grouping only in basic, top score never locks it, and quick
     * hit locks it in all three setups.
     */
    protected boolean isGroupLocked() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
                switch (rangeSetup) {
                }
                break;

            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected boolean isSessionOverlapLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected double getTimeout() {
        return timeout;
    }

    // Hit size scaled to the shorter screen side (reference 540 px)
    protected double getHitSizePixels() {
        // getMetrics fills the structure from the activity's default display, so activity must be
        // set.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;
        // A 1080 by 2340 screen uses 1080, so the default hitSize of 22 gives 22 * 1080 / 540 = 44
        // px; rotating the screen does not change this because the shorter side is taken.
        return hitSize * Math.min(heightPixels, widthPixels) / 540.0;
    }

    protected boolean isSessionRangeOn() {
        return (!isSessionRangeLocked() && !isSessionRangeHidden()) ? sessionRangeOn : sessionRangeOnDefault;
    }

    /**
     * Any value outside the open range (0, timeoutUpperLimit) becomes timeoutUpperLimit, including
     * 0, negatives, NaN and the limit itself: with a limit of 10, 4 stays 4, and 0 or 12 become
     * 10.
     */
    protected void setTimeout(double value) {
        timeout = (value < timeoutUpperLimit && value > 0.0) ? value : timeoutUpperLimit;
    }

    /**
     * Returns false for every non-null mode and setup.
     */
    protected boolean isPrecisionEnabled() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return false;
    }

    protected boolean isSessionRangeHidden() {
        return false;
    }

    /**
     * Same shape as isPrecisionEnabled: every path returns false.
     */
    protected boolean isAdvancedSetupRequired() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return false;
    }

    protected double getHitsMax() {
        return hitsMax;
    }

    protected boolean isSessionRangeLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * True only in basic setup for the four known modes, the same answers as isRangeAvailable.
     */
    protected boolean isCustomSetupAllowed() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Same rule as setTimeout with hitsMaxUpperLimit: 0 or an over-limit count becomes the limit,
     * not a minimum.
     */
    protected void setHitsMax(double value) {
        hitsMax = (value < hitsMaxUpperLimit && value > 0.0) ? value : hitsMaxUpperLimit;
    }

    /**
     * Open in every setup for free target, top score and quick hit; black steel allows it only in
     * basic.
     */
    protected boolean isTargetZoneSetupAvailable() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Basic setup merges SMOA and TMOA into MOA and merges MIL and MRAD into MIL, the same pairs
     * getEffectiveUnits folds in basic. Advanced and pro name each unit separately, and an unknown
     * setup or unit gives null.
     */
    protected String getUnitLabel(AppSettings.DistanceUnitMode unitsMode) {
        switch (rangeSetup) {

            case rangeSetupBasic:
                switch (unitsMode) {

                    case unitsInch:
                        return "Inch";

                    case unitsCm:
                        return "cm";

                    case unitsSMOA:
                    case unitsTMOA:
                        return "MOA";

                    case unitsMIL:
                    case unitsMRAD:
                        return "MIL";

                    case unitsOff:
                        return "OFF";

                    default:
                        return null;
                }

            case rangeSetupAdvanced:
            case rangeSetupPro:
                switch (unitsMode) {

                    case unitsInch:
                        return "Inch";

                    case unitsCm:
                        return "cm";

                    case unitsSMOA:
                        return "SMOA";

                    case unitsTMOA:
                        return "TMOA";

                    case unitsMIL:
                        return "MIL";

                    case unitsMRAD:
                        return "MRAD";

                    case unitsOff:
                        return "OFF";

                    default:
                        return null;
                }

            default:
                break;
        }

        return null;
    }

    /**
     * Only quick hit counts, in any of the three setups.
     */
    protected boolean isReloadTarget() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
                switch (rangeSetup) {
                }
                break;

            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected boolean isSessionTargetZoneOn() {
        return (!isSessionTargetZoneLocked() && !isSessionTargetZoneHidden()) ? sessionTargetZoneOn : sessionTargetZoneOnDefault;
    }

    /**
     * unitsOff has no name here and falls through to null, so callers must handle null. The result
     * is the same in all three setups.
     */
    protected String getUnitName(AppSettings.DistanceUnitMode unitsMode) {
        switch (rangeSetup) {

            case rangeSetupBasic:
            case rangeSetupAdvanced:
            case rangeSetupPro:
                switch (unitsMode) {

                    case unitsInch:
                        return "Inch";

                    case unitsCm:
                        return "Centimeters";

                    case unitsSMOA:
                    case unitsTMOA:
                        return "em o a";

                    case unitsMIL:
                        return "Mils";

                    case unitsMRAD:
                        return "Milliradians";

                    default:
                        return null;
                }

            default:
                break;
        }

        return null;
    }

    protected boolean isHitSizeSupported() {
        return false;
    }

    protected boolean isSessionTargetZoneHidden() {
        return false;
    }

    /**
     * The early isFreeSetupOnly return already covers top score in the three setups. Overall,
     * every known mode and setup returns true except black steel in advanced or pro.
     */
    protected boolean isDistanceSupported() {
        if (isFreeSetupOnly()) return true;

        switch (targetType) {

            case freeTarget:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Same table as isTargetZoneLocked: unlocked only for black steel in advanced or pro.
     */
    protected boolean isSessionTargetZoneLocked() {
        switch (targetType) {

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return false;

                    default:
                        return true;
                }

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Snaps to 0.5 steps for scored targets and 0.1 steps otherwise, then clamps between scaleFactorMin
     * and a maximum that depends on target and setup. With a step of 0.5, 1.3 becomes 1.5.
     */
    protected float snapToStep(float value) {
        float stepValue;
        // Scored modes snap to halves and the rest to tenths; with a 0.1 step, 1.23 becomes about
        // 1.2, because float steps are not exact.
        switch (targetType) {
            case topScore:
            case quickHit:
                stepValue = 0.5F;
                break;
            default:
                stepValue = 0.1F;
                break;
        }

        value = snapTo(value, stepValue);
        float maxValue;
        switch (targetType) {
            case freeTarget:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        maxValue = DisplayConstants.scaleFactorMaxFreeBasic;
                        break;

                    case rangeSetupAdvanced:
                        maxValue = DisplayConstants.scaleFactorMaxFreeAdvanced;
                        break;

                    case rangeSetupPro:
                        maxValue = DisplayConstants.scaleFactorMaxFreePro;
                        break;

                    default:
                        maxValue = 1.0F;
                        break;
                }
                break;

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        maxValue = DisplayConstants.scaleFactorMaxBlackSteel;
                        break;

                    default:
                        maxValue = 1.0F;
                        break;
                }
                break;

            case topScore:
                maxValue = DisplayConstants.scaleFactorMaxTopScore;
                break;

            case quickHit:
                maxValue = DisplayConstants.scaleFactorMaxQuickHit;
                break;

            default:
                maxValue = 1.0F;
                break;
        }

        // NaN fails both comparisons and passes through these clamps unchanged, which is why the
        // NaN check comes after them.
        float minValue = DisplayConstants.scaleFactorMin;
        if (value < minValue) value = minValue;
        if (value > maxValue) value = maxValue;

        // NaN falls back to 1
        return value == value ? value : 1.0F;
    }

    protected LaserColor getLaserColor() {
        return laserColor;
    }

    protected boolean isSessionTargetsHitOn() {
        return (!isSessionTargetsHitLocked() && !isSessionTargetsHitHidden()) ? sessionTargetsHitOn : sessionTargetsHitOnDefault;
    }

    /**
     * Both distances are computed first, which clamps and stores the distance even for inch and
     * cm. Angular units scale with range: a value equal to mmPerSmoaAt100Yards reads 1 at 100
     * yards and 2 at 50 yards, and MIL and MRAD work the same way with meters. unitsOff and other
     * modes return -1.
     */
    protected float convertMmToUnits(float valueBase, AppSettings.DistanceUnitMode valueOffsetUnits) {
        float distanceMeters = getDistanceMeters();
        float distanceYards = getDistanceYards();
        switch (valueOffsetUnits) {
            case unitsInch:
                return valueBase / (float) DisplayConstants.mmPerInch;
            case unitsCm:
                return valueBase / (float) DisplayConstants.mmPerCm;
            case unitsSMOA:
                // Zero distance gives infinity. clampDistance keeps the distance at or above
                // distanceMinMeters.
                return valueBase / (float) DisplayConstants.mmPerSmoaAt100Yards * 100.0F / distanceYards;
            case unitsTMOA:
                return valueBase / (float) DisplayConstants.mmPerTmoaAt100Yards * 100.0F / distanceYards;
            case unitsMIL:
                return valueBase / (float) DisplayConstants.mmPerMilAt100Meters * 100.0F / distanceMeters;
            case unitsMRAD:
                return valueBase / (float) DisplayConstants.mmPerMradAt100Meters * 100.0F / distanceMeters;
            default:
                return -1.0F;
        }
    }

    /**
     * A non-Auto color switches the sound test on, and setSoundTestOn(false) resets the color to
     * Auto, so these setters never leave a custom color with the sound test off. Neither path
     * calls back into the other, so there is no loop.
     */
    protected void setLaserColor(LaserColor laserColor) {
        this.laserColor = laserColor;

        if (laserColor != LaserColor.LaserColorAuto) setSoundTestOn(true);
    }

    protected boolean isSessionTargetsHitHidden() {
        return false;
    }

    /**
     * Converts first, then scales only inch and cm results: with scale 2, 3 cm becomes 6, while
     * angular values stay as converted.
     */
    protected float convertWithScale(float valueBase, AppSettings.DistanceUnitMode valueOffsetUnits, float scale) {
        return scaleForUnits(convertMmToUnits(valueBase, valueOffsetUnits), valueOffsetUnits, scale);
    }

    /**
     * Disabled when the setting counts as unset or the stored sound test flag is off.
     */
    protected boolean isSoundTestDisabled() {
        return isSettingUnset() || !isSoundTestOn();
    }

    protected boolean isSessionTargetsHitLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Angular units and unitsOff pass through unscaled.
     */
    protected float scaleForUnits(float value, AppSettings.DistanceUnitMode distanceUnits, float scale) {
        switch (distanceUnits) {
            case unitsInch:
            case unitsCm:
                value *= scale;
                break;
            default:
                break;
        }
        return value;
    }

    protected boolean isRangeFinderSupported() {
        return false;
    }

    protected boolean isSessionTotalTimeOn() {
        return (!isSessionTotalTimeLocked() && !isSessionTotalTimeHidden()) ? sessionTotalTimeOn : sessionTotalTimeOnDefault;
    }

    /**
     * Here step is a count per unit, not a step size: roundTo(1.26, 10) = round(12.6) / 10 = 1.3,
     * whereas snapTo takes a step size such as 0.1.
     */
    protected float roundTo(float x, float step) {
        return Math.round(x * step) / step;
    }

    /**
     * True for free target, black steel and top score in any of the three setups, and false for
     * quick hit; isTargetHitSupported gives the same answers.
     */
    protected boolean isTargetsHitEnabled() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case quickHit:
                switch (rangeSetup) {
                }
                return false;

            default:
                return false;
        }
    }

    protected boolean isSessionTotalTimeHidden() {
        return false;
    }

    /**
     * decimals is a multiplier, not a digit count: 10 keeps one decimal and 100 keeps two, so
     * roundToDecimals(1.234, 100) = round(123.4) / 100 = 1.23. A value of 2 rounds to halves, and
     * 0 gives 0 / 0, which is NaN.
     */
    protected float roundToDecimals(float x, int decimals) {
        float divisor = decimals;
        return Math.round(x * divisor) / divisor;
    }

    protected boolean isTargetHitSupported() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case quickHit:
                switch (rangeSetup) {
                }
                return false;

            default:
                return false;
        }
    }

    /**
     * Uses the same lock table as isSessionHitsOnTargetLocked.
     */
    protected boolean isSessionTotalTimeLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Rounds to the nearest multiple of step: snapTo(1.24, 0.5) = round(2.48) * 0.5 = 1.0. A step
     * of 0 gives zero, because x / 0 is infinite or NaN and the rounded result is then multiplied
     * by 0.
     */
    protected float snapTo(float x, float step) {
        return Math.round(x / step) * step;
    }

    /**
     * Inverse of convertMmToUnits for the same unit and distance. Unknown units give 0 rather than
     * -1.
     */
    protected float convertUnitsToMm(float valueBase, AppSettings.DistanceUnitMode valueOffsetUnits) {
        switch (valueOffsetUnits) {
            case unitsInch:
                return valueBase * (float) DisplayConstants.mmPerInch;
            case unitsCm:
                return valueBase * (float) DisplayConstants.mmPerCm;
            case unitsSMOA:
                // Two SMOA at 50 yards give mmPerSmoaAt100Yards * 2 * 50 / 100, the size of one
                // SMOA at 100 yards, which reverses convertMmToUnits.
                return (float) DisplayConstants.mmPerSmoaAt100Yards * valueBase * getDistanceYards() / 100.0F;
            case unitsTMOA:
                return (float) DisplayConstants.mmPerTmoaAt100Yards * valueBase * getDistanceYards() / 100.0F;
            case unitsMIL:
                return (float) DisplayConstants.mmPerMilAt100Meters * valueBase * getDistanceMeters() / 100.0F;
            case unitsMRAD:
                return (float) DisplayConstants.mmPerMradAt100Meters * valueBase * getDistanceMeters() / 100.0F;
            default:
                return 0.0F;
        }
    }

    protected void loadSettings() {
        // Reads through the preferences that AppSettings supplies, while saveSettings writes to
        // the BrivoTecSettings file through the activity context.
        SharedPreferences mPref = AppSettings.getInstanceOrThrow().getPreferences();

        if (onboardingKey != null) onboarding = mPref.getBoolean(onboardingKey, onboardingDefault);
        if (rangeSetupKey != null) {
            // Enums are stored by ordinal; a stored number at or past the enum's length, for
            // example 5 when three setups exist, falls back to the default.
            int intValue = mPref.getInt(rangeSetupKey, rangeSetupDefault.ordinal());
            rangeSetup = (intValue < AppSettings.RangeSetupMode.values().length) ? AppSettings.RangeSetupMode.values()[intValue] : rangeSetupDefault;
        }
        // Loaded values are not range-checked here; getDistanceMeters clamps distance later and
        // getTargetScaleFactor snaps the scale factor.
        if (distanceKey != null) distance = mPref.getFloat(distanceKey, distanceDefault);
        if (distanceUnitsKey != null) {
            int intValue = mPref.getInt(distanceUnitsKey, distanceUnitsDefault.ordinal());
            distanceUnits = (intValue < AppSettings.DistanceUnit.values().length) ? AppSettings.DistanceUnit.values()[intValue] : distanceUnitsDefault;
        }
        if (targetScaleFactorKey != null)
            targetScaleFactor = mPref.getFloat(targetScaleFactorKey, targetScaleFactorDefault);
        // Read with getInt although the field is a double, matching the int that saveSettings
        // writes; Android's getInt throws ClassCastException if the key holds another type.
        if (repeatTimesKey != null)
            repeatTimes = mPref.getInt(repeatTimesKey, (int) repeatTimesDefault);

        if (precisionUnitsKey != null) {
            int intValue = mPref.getInt(precisionUnitsKey, precisionUnitsDefault.ordinal());
            precisionUnits = (intValue < AppSettings.DistanceUnitMode.values().length) ? AppSettings.DistanceUnitMode.values()[intValue] : precisionUnitsDefault;
        }
        if (hitsOnTargetOnKey != null)
            hitsOnTargetOn = mPref.getBoolean(hitsOnTargetOnKey, hitsOnTargetOnDefault);
        if (targetIndexOnKey != null)
            targetIndexOn = mPref.getBoolean(targetIndexOnKey, targetIndexOnDefault);
        if (rangeOnKey != null) rangeOn = mPref.getBoolean(rangeOnKey, rangeOnDefault);
        if (targetZoneOnKey != null)
            targetZoneOn = mPref.getBoolean(targetZoneOnKey, targetZoneOnDefault);
        if (groupOnKey != null) groupOn = mPref.getBoolean(groupOnKey, groupOnDefault);

        if (windageElevationOnKey != null) {
            windageElevationOn = mPref.getBoolean(windageElevationOnKey, windageElevationOnDefault);
        }

        if (elapsedTimeOnKey != null) elapsedTimeOn = mPref.getBoolean(elapsedTimeOnKey, elapsedTimeOnDefault);
        if (splitTimeOnKey != null) splitTimeOn = mPref.getBoolean(splitTimeOnKey, splitTimeOnDefault);
        if (bestResultsOnKey != null)
            bestResultsOn = mPref.getBoolean(bestResultsOnKey, bestResultsOnDefault);

        if (virtualSpotterTargetZoneOnKey != null) {
            int intValue = mPref.getInt(virtualSpotterTargetZoneOnKey, virtualSpotterTargetHitDefault.ordinal());
            virtualSpotterTargetHit = (intValue < TargetHitMode.values().length) ? TargetHitMode.values()[intValue] : virtualSpotterTargetHitDefault;
        }
        if (virtualSpotterSplitTimeOnKey != null) {
            virtualSpotterSplitTimeOn = mPref.getBoolean(virtualSpotterSplitTimeOnKey, virtualSpotterSplitTimeOnDefault);
        }
        if (virtualSpotterGroupOnKey != null) {
            virtualSpotterGroupOn = mPref.getBoolean(virtualSpotterGroupOnKey, virtualSpotterGroupOnDefault);
        }
        if (virtualSpotterWindageElevationKey != null) {
            int intValue = mPref.getInt(virtualSpotterWindageElevationKey, virtualSpotterModeDefault.ordinal());
            virtualSpotterMode = (intValue < AppSettings.VirtualSpotterMode.values().length) ? AppSettings.VirtualSpotterMode.values()[intValue] : virtualSpotterModeDefault;
        }
        if (virtualSpotterRangeOnKey != null) {
            virtualSpotterRangeOn = mPref.getBoolean(virtualSpotterRangeOnKey, virtualSpotterRangeOnDefault);
        }

        if (sessionTotalTimeOnKey != null) {
            sessionTotalTimeOn = mPref.getBoolean(sessionTotalTimeOnKey, sessionTotalTimeOnDefault);
        }
        if (sessionTargetsHitOnKey != null) {
            sessionTargetsHitOn = mPref.getBoolean(sessionTargetsHitOnKey, sessionTargetsHitOnDefault);
        }
        if (sessionHitsOnTargetOnKey != null) {
            sessionHitsOnTargetOn = mPref.getBoolean(sessionHitsOnTargetOnKey, sessionHitsOnTargetOnDefault);
        }
        if (sessionOverlapOnKey != null) {
            sessionOverlapOn = mPref.getBoolean(sessionOverlapOnKey, sessionOverlapOnDefault);
        }
        if (sessionTargetZoneOnKey != null) {
            sessionTargetZoneOn = mPref.getBoolean(sessionTargetZoneOnKey, sessionTargetZoneOnDefault);
        }
        if (sessionGroupOnKey != null) {
            sessionGroupOn = mPref.getBoolean(sessionGroupOnKey, sessionGroupOnDefault);
        }
        if (sessionRangeOnKey != null) {
            sessionRangeOn = mPref.getBoolean(sessionRangeOnKey, sessionRangeOnDefault);
        }

        if (targetTypeSelectedKey != null) {
            int intValue = mPref.getInt(targetTypeSelectedKey, targetTypeSelectedDefault.ordinal());
            targetTypeSelected = (intValue < AppSettings.TargetSelection.values().length) ? AppSettings.TargetSelection.values()[intValue] : targetTypeSelectedDefault;
        }
        if (targetSizeUnitsKey != null) {
            int intValue = mPref.getInt(targetSizeUnitsKey, targetSizeUnitsDefault.ordinal());
            targetSizeUnits = (intValue < AppSettings.DistanceUnitMode.values().length) ? AppSettings.DistanceUnitMode.values()[intValue] : targetSizeUnitsDefault;
        }
        if (targetSizeWidthMmKey != null)
            targetSizeWidthMm = mPref.getFloat(targetSizeWidthMmKey, targetSizeWidthMmDefault);
        if (targetSizeHeightMmKey != null)
            targetSizeHeightMm = mPref.getFloat(targetSizeHeightMmKey, targetSizeHeightMmDefault);
        if (windageOffsetMmKey != null)
            windageOffsetMm = mPref.getFloat(windageOffsetMmKey, windageOffsetMmDefault);
        if (elevationOffsetMmKey != null) {
            elevationOffsetMm = mPref.getFloat(elevationOffsetMmKey, elevationOffsetMmDefault);
        }
        if (reticleSizeKey != null) {
            reticleSize = mPref.getFloat(reticleSizeKey, reticleSizeDefault);
        }

        if (digitalZoomViewKey != null)
            digitalZoomView = mPref.getBoolean(digitalZoomViewKey, digitalZoomViewDefault);

        // These numeric settings are stored as ints, so loaded values are whole numbers, and none
        // of their limit setters run here.
        if (hitSizeKey != null) hitSize = mPref.getInt(hitSizeKey, (int) hitSizeDefault);
        if (hitsMaxKey != null) hitsMax = mPref.getInt(hitsMaxKey, (int) hitsMaxDefault);
        if (timeoutKey != null)
            timeout = mPref.getInt(timeoutKey, (int) timeoutDefault);
        if (delayKey != null)
            delay = mPref.getInt(delayKey, (int) delayDefault);
        if (delayRandMinKey != null)
            delayRandMin = mPref.getInt(delayRandMinKey, (int) delayRandMinDefault);
        if (delayRandMaxKey != null)
            delayRandMax = mPref.getInt(delayRandMaxKey, (int) delayRandMaxDefault);
        if (scoreMaxKey != null)
            scoreMax = mPref.getInt(scoreMaxKey, (int) scoreMaxDefault);

        if (reloadAreaLegacyKey != null) {
            reloadAreaLegacy = mPref.getBoolean(reloadAreaLegacyKey, reloadAreaLegacyDefault);
        }
        if (skipHintsKey != null) skipHints = mPref.getBoolean(skipHintsKey, skipHintsDefault);
        // A load default of 0 makes isHitCountExceeded use its first-threshold branch.
        if (skipHintsCallTimesKey != null)
            skipHintsCallCount = mPref.getInt(skipHintsCallTimesKey, 0);

        if (soundTestOnKey != null) soundTestOn = mPref.getBoolean(soundTestOnKey, soundTestOnDefault);
        if (sensitivityToLaserKey != null) {
            int intValue = mPref.getInt(sensitivityToLaserKey, sensitivityToLaserDefault.ordinal());
            sensitivityToLaser = (intValue < SensitivityLevel.values().length) ? SensitivityLevel.values()[intValue] : sensitivityToLaserDefault;
        }
        if (sensitivityToLightsKey != null) {
            int intValue = mPref.getInt(sensitivityToLightsKey, sensitivityToLightsDefault.ordinal());
            sensitivityToLights = (intValue < SensitivityLevel.values().length) ? SensitivityLevel.values()[intValue] : sensitivityToLightsDefault;
        }
        if (sensitivityToShadowKey != null) {
            int intValue = mPref.getInt(sensitivityToShadowKey, sensitivityToShadowDefault.ordinal());
            sensitivityToShadow = (intValue < SensitivityLevel.values().length) ? SensitivityLevel.values()[intValue] : sensitivityToShadowDefault;
        }
        if (sensitivityToMovementKey != null) {
            int intValue = mPref.getInt(sensitivityToMovementKey, sensitivityToMovementDefault.ordinal());
            sensitivityToMovement = (intValue < SensitivityLevel.values().length) ? SensitivityLevel.values()[intValue] : sensitivityToMovementDefault;
        }

        // Assigned directly rather than through setLaserColor, so loading a custom color does not
        // turn the sound test on.
        if (laserColorKey != null) {
            int intValue = mPref.getInt(laserColorKey, laserColorDefault.ordinal());
            laserColor = (intValue < LaserColor.values().length) ? LaserColor.values()[intValue] : laserColorDefault;
        }
        if (voiceOverKey != null) voiceOver = mPref.getBoolean(voiceOverKey, voiceOverDefault);
    }

    protected boolean isVirtualSpotterGroupOn() {
        return (!isVirtualSpotterGroupLocked() && !isVirtualSpotterGroupHidden()) ? virtualSpotterGroupOn : virtualSpotterGroupOnDefault;
    }

    /**
     * True only in basic setup for the four known modes.
     */
    protected boolean isRangeAvailable() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected void saveSettings() {
        // activity must be non-null when saving.
        Context mContext = activity.getApplicationContext();
        SharedPreferences mPref = mContext.getSharedPreferences("BrivoTecSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPref.edit();

        if (onboardingKey != null) editor.putBoolean(onboardingKey, onboarding);
        // Every enum field with a non-null key must be non-null here, because ordinal() on null
        // throws NullPointerException; loadSettings assigns each of them.
        if (rangeSetupKey != null) editor.putInt(rangeSetupKey, rangeSetup.ordinal());

        if (distanceKey != null) editor.putFloat(distanceKey, distance);
        if (distanceUnitsKey != null) editor.putInt(distanceUnitsKey, distanceUnits.ordinal());
        if (targetScaleFactorKey != null) editor.putFloat(targetScaleFactorKey, targetScaleFactor);
        // The (int) cast truncates toward zero, so 2.9 repetitions are saved as 2.
        if (repeatTimesKey != null) editor.putInt(repeatTimesKey, (int) repeatTimes);

        if (precisionUnitsKey != null) editor.putInt(precisionUnitsKey, precisionUnits.ordinal());
        if (targetIndexOnKey != null) editor.putBoolean(targetIndexOnKey, targetIndexOn);
        if (hitsOnTargetOnKey != null) editor.putBoolean(hitsOnTargetOnKey, hitsOnTargetOn);
        if (rangeOnKey != null) editor.putBoolean(rangeOnKey, rangeOn);
        if (targetZoneOnKey != null) editor.putBoolean(targetZoneOnKey, targetZoneOn);
        if (groupOnKey != null) editor.putBoolean(groupOnKey, groupOn);

        if (windageElevationOnKey != null)
            editor.putBoolean(windageElevationOnKey, windageElevationOn);

        if (splitTimeOnKey != null) editor.putBoolean(splitTimeOnKey, splitTimeOn);
        if (elapsedTimeOnKey != null) editor.putBoolean(elapsedTimeOnKey, elapsedTimeOn);
        if (bestResultsOnKey != null) editor.putBoolean(bestResultsOnKey, bestResultsOn);

        if (virtualSpotterTargetZoneOnKey != null)
            editor.putInt(virtualSpotterTargetZoneOnKey, virtualSpotterTargetHit.ordinal());
        if (virtualSpotterSplitTimeOnKey != null)
            editor.putBoolean(virtualSpotterSplitTimeOnKey, virtualSpotterSplitTimeOn);
        if (virtualSpotterGroupOnKey != null)
            editor.putBoolean(virtualSpotterGroupOnKey, virtualSpotterGroupOn);
        if (virtualSpotterWindageElevationKey != null)
            editor.putInt(virtualSpotterWindageElevationKey, virtualSpotterMode.ordinal());
        if (virtualSpotterRangeOnKey != null)
            editor.putBoolean(virtualSpotterRangeOnKey, virtualSpotterRangeOn);

        if (sessionTotalTimeOnKey != null)
            editor.putBoolean(sessionTotalTimeOnKey, sessionTotalTimeOn);
        if (sessionTargetsHitOnKey != null)
            editor.putBoolean(sessionTargetsHitOnKey, sessionTargetsHitOn);
        if (sessionHitsOnTargetOnKey != null)
            editor.putBoolean(sessionHitsOnTargetOnKey, sessionHitsOnTargetOn);
        if (sessionOverlapOnKey != null) editor.putBoolean(sessionOverlapOnKey, sessionOverlapOn);
        if (sessionTargetZoneOnKey != null)
            editor.putBoolean(sessionTargetZoneOnKey, sessionTargetZoneOn);
        if (sessionGroupOnKey != null) editor.putBoolean(sessionGroupOnKey, sessionGroupOn);
        if (sessionRangeOnKey != null) editor.putBoolean(sessionRangeOnKey, sessionRangeOn);

        if (targetTypeSelectedKey != null)
            editor.putInt(targetTypeSelectedKey, targetTypeSelected.ordinal());
        if (targetSizeUnitsKey != null)
            editor.putInt(targetSizeUnitsKey, targetSizeUnits.ordinal());
        if (targetSizeWidthMmKey != null)
            editor.putFloat(targetSizeWidthMmKey, targetSizeWidthMm);
        if (targetSizeHeightMmKey != null)
            editor.putFloat(targetSizeHeightMmKey, targetSizeHeightMm);
        if (windageOffsetMmKey != null) editor.putFloat(windageOffsetMmKey, windageOffsetMm);
        if (elevationOffsetMmKey != null)
            editor.putFloat(elevationOffsetMmKey, elevationOffsetMm);
        if (reticleSizeKey != null) editor.putFloat(reticleSizeKey, reticleSize);

        if (digitalZoomViewKey != null)
            editor.putBoolean(digitalZoomViewKey, digitalZoomView);

        if (hitSizeKey != null) editor.putInt(hitSizeKey, (int) hitSize);
        if (hitsMaxKey != null) editor.putInt(hitsMaxKey, (int) hitsMax);
        if (timeoutKey != null) editor.putInt(timeoutKey, (int) timeout);
        if (delayKey != null) editor.putInt(delayKey, (int) delay);
        if (delayRandMaxKey != null) editor.putInt(delayRandMaxKey, (int) delayRandMax);
        if (delayRandMinKey != null) editor.putInt(delayRandMinKey, (int) delayRandMin);
        if (scoreMaxKey != null) editor.putInt(scoreMaxKey, (int) scoreMax);

        if (reloadAreaLegacyKey != null)
            editor.putBoolean(reloadAreaLegacyKey, reloadAreaLegacy);
        if (skipHintsKey != null) editor.putBoolean(skipHintsKey, skipHints);
        if (skipHintsCallTimesKey != null)
            editor.putInt(skipHintsCallTimesKey, skipHintsCallCount);

        if (soundTestOnKey != null) editor.putBoolean(soundTestOnKey, soundTestOn);
        if (sensitivityToLaserKey != null)
            editor.putInt(sensitivityToLaserKey, sensitivityToLaser.ordinal());
        if (sensitivityToLightsKey != null)
            editor.putInt(sensitivityToLightsKey, sensitivityToLights.ordinal());
        if (sensitivityToShadowKey != null)
            editor.putInt(sensitivityToShadowKey, sensitivityToShadow.ordinal());
        if (sensitivityToMovementKey != null) {
            editor.putInt(sensitivityToMovementKey, sensitivityToMovement.ordinal());
        }

        if (laserColorKey != null)
            editor.putInt(laserColorKey, laserColor.ordinal());
        if (voiceOverKey != null) editor.putBoolean(voiceOverKey, voiceOver);

        // apply updates the in-memory preferences at once and writes to disk in the background
        // without reporting failure.
        editor.apply();
    }

    protected boolean isVirtualSpotterGroupHidden() {
        return precisionUnits == AppSettings.DistanceUnitMode.unitsOff;
    }

    /**
     * 3.0 is whole and 3.5 is not; NaN and values beyond the int range are reported as not whole,
     * because the cast gives 0 or saturates.
     */
    protected boolean isWholeNumber(float value) {
        return value == (int) value;
    }

    /**
     * Both getters write back normalized values, so this call also clamps the distance and snaps
     * the scale factor. A distance of 20 in the display unit with scale 1.5 gives 30.0, rounded to
     * tenths.
     */
    protected float getScaledDistance() {
        float scaleFactor = getTargetScaleFactor();
        float distanceScale = getDistanceScale();
        return roundToDecimals(distanceScale * scaleFactor, 10);
    }

    /**
     * Uses the same lock table as isSessionHitsOnTargetLocked.
     */
    protected boolean isVirtualSpotterGroupLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Free target and black steel qualify only in basic, while top score and quick hit qualify in
     * all three setups. Several predicates return early on this, and isVoiceOverSupported gives
     * the same answers.
     */
    protected boolean isFreeSetupOnly() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Returns null for any unit other than feet, yards and meters; getDistanceUnitSymbol passes
     * the same value on.
     */
    protected String getDistanceUnitAbbrev() {
        switch (distanceUnits) {

            case distanceUnitsFeet:
                return "Ft";

            case distanceUnitsYards:
                return "Yds";

            case distanceUnitsMeters:
                return "m";

            default:
                return null;
        }
    }

    protected boolean isVirtualSpotterRangeOn() {
        return (!isVirtualSpotterRangeLocked() && !isVirtualSpotterRangeHidden()) ? virtualSpotterRangeOn : virtualSpotterRangeOnDefault;
    }

    /**
     * Saves everything at most once per true onboarding flag: it clears the flag first, so the
     * saved value is false and later calls do nothing.
     */
    protected void saveIfPending() {
        if (onboarding) {
            onboarding = false;
            saveSettings();
        }
    }

    // set by the camera screen when a back request restarts firing
    protected boolean firingRestart;

    protected void setFiringRestart(boolean restart) {
        firingRestart = restart;
    }

    /**
     * Changes memory only; saveSettings must run for the value to be stored.
     */
    protected void setSkipHints(boolean value) {
        skipHints = value;
    }

    protected boolean isVirtualSpotterRangeHidden() {
        return false;
    }

    protected boolean isBlackSteelTarget() {
        switch (targetType) {

            case blackSteel:
                return true;

            default:
                return false;
        }
    }

    /**
     * Advanced and pro always skip hints; basic follows the stored flag.
     */
    protected boolean isSkipHintsEnabled() {
        boolean result = skipHints;
        switch (rangeSetup) {

            case rangeSetupAdvanced:
            case rangeSetupPro:
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    protected boolean isVirtualSpotterRangeLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    // In basic setup the fine angular units fall back to their basic ones
    protected AppSettings.DistanceUnitMode getEffectiveUnits() {

        // The fold is written back through setPrecisionUnits, so this getter changes state: after
        // one call in basic, TMOA stays SMOA even if the setup later becomes advanced. A null
        // precisionUnits in basic setup throws NullPointerException.
        switch (rangeSetup) {

            case rangeSetupBasic:
                switch (precisionUnits) {

                    case unitsTMOA:
                        setPrecisionUnits(AppSettings.DistanceUnitMode.unitsSMOA);
                        break;

                    case unitsMRAD:
                        setPrecisionUnits(AppSettings.DistanceUnitMode.unitsMIL);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        return precisionUnits;
    }

    /**
     * Counts in memory only until saveSettings stores the count under skipHintsCallTimesKey.
     */
    protected void incrementSkipHintsCount() {
        this.skipHintsCallCount++;
    }

    protected boolean isVoiceOverSupported() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Not validated; getEffectiveUnits also calls this to fold the fine units in basic setup.
     */
    protected void setPrecisionUnits(AppSettings.DistanceUnitMode value) {
        this.precisionUnits = value;
    }

    /**
     * The threshold grows with the call count. With skipHintsCount 5 and no calls yet, 6 hits
     * exceed it and 5 do not; after 2 calls the limit is 10, so 11 hits exceed it.
     */
    protected boolean isHitCountExceeded(AppSettings settings, int skipHintsCount) {
        int hits = settings.getHitsForPractice(targetType);
        int hintsCallCount = skipHintsCallCount;
        return hintsCallCount == 0 && hits > skipHintsCount
                || hintsCallCount > 0 && hits > hintsCallCount * skipHintsCount;
    }

    protected boolean isVirtualSpotterSplitTimeOn() {
        return (!isVirtualSpotterSplitTimeLocked() && !isVirtualSpotterSplitTimeHidden()) ? virtualSpotterSplitTimeOn : virtualSpotterSplitTimeOnDefault;
    }

    /**
     * True for every mode except free target and black steel, including modes not named in these
     * switches.
     */
    protected boolean isRangeTargetType() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
                return false;

            default:
                return true;
        }
    }

    /**
     * Allowed for free target and black steel only in basic, for quick hit in every setup, and for
     * top score in none.
     */
    protected boolean isDistanceSetupAllowed() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
                switch (rangeSetup) {
                }
                break;

            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected int getSkipHintsCallCount() {
        return this.skipHintsCallCount;
    }

    protected boolean isVirtualSpotterSplitTimeHidden() {
        return false;
    }

    /**
     * Gives false, not the default, when locked or when no overlay is on. The lock leaves only
     * black steel in advanced or pro, and even then windage/elevation, grouping or split time must
     * be on.
     */
    protected boolean isBestResultsOn() {
        return (!isBestResultsLocked() && !isNoOverlayOn()) ? bestResultsOn : false;
    }

    /**
     * Returns true whatever the mode, because the switch has no cases.
     */
    protected boolean isAlwaysAvailable() {
        switch (targetType) {
        }
        return true;
    }

    protected boolean isScoreEnabled() {
        return false;
    }

    protected boolean isVirtualSpotterSplitTimeLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * True when none of windage/elevation, grouping and split time is on, each judged through its
     * own lock and hidden checks.
     */
    protected boolean isNoOverlayOn() {
        return !isWindageElevationEnabled() && !isGroupOn() && !isSplitTimeOn();
    }

    protected boolean isScoredTarget() {
        switch (targetType) {

            case topScore:
            case quickHit:
                return true;

            default:
                return false;
        }
    }

    protected boolean isRangeSetupNonBasic() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * The lock leaves only black steel in advanced or pro, so everywhere else this returns
     * targetHitOff.
     */
    protected TargetHitMode getVirtualSpotterTargetHit() {
        return (!isVirtualSpotterTargetHitLocked() && !isVirtualSpotterTargetHitHidden()) ? virtualSpotterTargetHit : virtualSpotterTargetHitDefault;
    }

    /**
     * Together with the early isFreeSetupOnly return, only black steel in advanced or pro is
     * unlocked; the switch locks free target in advanced or pro.
     */
    protected boolean isBestResultsLocked() {
        if (isFreeSetupOnly()) return true;

        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected String getDistanceUnitName() {
        switch (distanceUnits) {

            case distanceUnitsFeet:
                return "Feet";

            case distanceUnitsYards:
                return "Yards";

            case distanceUnitsMeters:
                return "Meters";

            default:
                return null;
        }
    }

    protected boolean isVirtualSpotterTargetHitHidden() {
        return false;
    }

    /**
     * Sessions are never enabled for free target, only in basic for black steel, and in any setup
     * for top score and quick hit.
     */
    protected boolean isSessionEnabled() {
        switch (targetType) {

            case freeTarget:
                switch (rangeSetup) {
                }
                break;

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected String getDistanceUnitSymbol() {
        return getDistanceUnitAbbrev();
    }

    /**
     * Turning the sound test off also resets the laser color to Auto; turning it on leaves the
     * color as it is.
     */
    protected void setSoundTestOn(boolean value) {
        soundTestOn = value;
        if (!value) setLaserColor(LaserColor.LaserColorAuto);
    }

    /**
     * Same table as isTargetZoneLocked.
     */
    protected boolean isVirtualSpotterTargetHitLocked() {
        switch (targetType) {

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return false;

                    default:
                        return true;
                }

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Only free target in advanced or pro is unlocked; every other known combination is locked.
     */
    protected boolean isSensitivityLocked() {
        switch (targetType) {

            case freeTarget:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected String getDistanceUnitFullName() {
        return getDistanceUnitName();
    }

    protected boolean isSoundTestOn() {
        return soundTestOn;
    }

    /**
     * On only when the mode is unlocked (free target or black steel in advanced or pro), precision
     * units are not off, and the stored mode is not virtualSpotterOff.
     */
    protected boolean isVirtualSpotterModeOn() {
        boolean locked = isVirtualSpotterModeLocked();
        boolean hidden = isVirtualSpotterModeHidden();
        AppSettings.VirtualSpotterMode mode = this.virtualSpotterMode;
        return !locked && !hidden && mode != AppSettings.VirtualSpotterMode.virtualSpotterOff;
    }

    protected double getDelay() {
        return delay;
    }

    protected boolean isOverlapSupported() {
        return false;
    }

    /**
     * Same expression as isBrightLaserPending: true when the setting counts as unset or a non-Auto
     * color is selected.
     */
    protected boolean isLaserColorCustom() {
        return isSettingUnset() || (getLaserColor() != LaserColor.LaserColorAuto);
    }

    protected boolean isVirtualSpotterModeHidden() {
        return precisionUnits == AppSettings.DistanceUnitMode.unitsOff;
    }

    /**
     * Same out-of-range rule as setTimeout, using delayUpperLimit.
     */
    protected void setDelay(double value) {
        delay = (value < delayUpperLimit && value > 0.0) ? value : delayUpperLimit;
    }

    /**
     * Black steel in advanced or pro is the only combination reported as invalid.
     */
    protected boolean isSetupValid() {
        switch (targetType) {

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return false;

                    default:
                        return true;
                }

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return true;
    }

    protected boolean isRangeCheckEnabled() {
        return false;
    }

    /**
     * Free target and black steel lock it only in basic, while top score and quick hit lock it in
     * every setup; isWindageElevationLocked uses the same table.
     */
    protected boolean isVirtualSpotterModeLocked() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected double getDelayRandMax() {
        return delayRandMax;
    }

    /**
     * Basic setup always uses the legacy reload area; the other setups follow the stored flag.
     */
    protected boolean isReloadAreaLegacyEnabled() {
        boolean result = reloadAreaLegacy;
        switch (rangeSetup) {

            case rangeSetupBasic:
                result = true;
                break;

            default:
                break;
        }
        return result;
    }

    protected boolean isSplitTimeOn() {
        return (!isSplitTimeLocked() && !isSplitTimeHidden()) ? splitTimeOn : splitTimeOnDefault;
    }

    protected float getReticleSizeInUnits() {
        // getEffectiveUnits runs first and may rewrite precisionUnits, so the switch below sees
        // the folded unit.
        float value = convertMmToUnits(reticleSize, getEffectiveUnits());
        switch (precisionUnits) {
            case unitsSMOA:
            case unitsTMOA:
            case unitsMIL:
            case unitsMRAD:
                // Angular sizes are divided by the scale factor, so 4.0 SMOA at scale 2 reads 2.0.
                // A zero, negative or NaN scale fails the test, skips the break and returns the
                // raw millimetre size instead.
                if (targetScaleFactor > 0.0F) {
                    value /= targetScaleFactor;
                    break;
                }
                value = reticleSize;
                break;
            default:
                break;
        }
        // Rounded to hundredths; with unitsOff the conversion gives -1, which is returned as -1.
        return roundToDecimals(value, 100);
    }

    /**
     * Non-positive and NaN input becomes 0, is capped at delayRandMaxUpperLimit, then raised to
     * delayRandMin. With a minimum of 3 and a limit of 10, 12 gives 10 and 2 gives 3, and the
     * minimum wins if it exceeds the limit.
     */
    protected void setDelayRandMax(double value) {
        if (!(value > 0.0)) value = 0.0;
        if (value > delayRandMaxUpperLimit) value = delayRandMaxUpperLimit;
        delayRandMax = value > delayRandMin ? value : delayRandMin;
    }

    /**
     * Every path returns false.
     */
    protected boolean isRecordingEnabled() {
        switch (rangeSetup) {
        }
        return false;
    }

    protected boolean isSplitTimeHidden() {
        return false;
    }

    protected void setReticleSizeInUnits(float size) {
        // Input is rounded to hundredths before conversion; with unitsOff, convertUnitsToMm gives
        // 0, which the clamp below raises to reticleSizeMin.
        float value = convertUnitsToMm(roundToDecimals(size, 100), getEffectiveUnits());
        switch (precisionUnits) {
            case unitsSMOA:
            case unitsTMOA:
            case unitsMIL:
            case unitsMRAD:
                // Multiplying by the scale factor reverses the division in getReticleSizeInUnits;
                // a non-positive scale leaves the millimetre value unscaled.
                if (targetScaleFactor > 0.0F) {
                    value *= targetScaleFactor;
                }
                break;
            default:
                break;
        }
        float minValue = DisplayConstants.reticleSizeMin;
        if (value < minValue) value = minValue;
        float maxValue = DisplayConstants.reticleSizeMax;
        reticleSize = value > maxValue ? maxValue : value;
    }

    protected double getDelayRandMin() {
        return delayRandMin;
    }

    protected boolean isBasicRangeSetupOn() {
        switch (rangeSetup) {

            case rangeSetupBasic:
                return true;

            default:
                return false;
        }
    }

    /**
     * Together with the early return, only black steel in advanced or pro is unlocked.
     */
    protected boolean isSplitTimeLocked() {
        if (isFreeSetupOnly()) return true;

        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Calls getEffectiveUnits, so in basic setup it may fold TMOA or MRAD as a side effect.
     */
    protected boolean isEffectiveUnitsOff() {
        return getEffectiveUnits() == AppSettings.DistanceUnitMode.unitsOff;
    }

    /**
     * Non-positive and NaN input becomes 0, is raised to delayRandMinLowerLimit, then capped at
     * delayRandMax. With a floor of 1 and a maximum of 5, 0 gives 1 and 7 gives 5, and the maximum
     * wins if it is below the floor.
     */
    protected void setDelayRandMin(double value) {
        if (!(value > 0.0)) value = 0.0;
        if (value < delayRandMinLowerLimit) value = delayRandMinLowerLimit;
        delayRandMin = value < delayRandMax ? value : delayRandMax;
    }

    /**
     * Outside basic setup, repeats count as 0.
     */
    protected double getRepeatTimesBasic() {
        return (rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic) ? repeatTimes : 0.0;
    }

    protected boolean isRangeCheckOn() {
        return false;
    }

    /**
     * False only for free target in advanced or pro; isSensitivitySupported uses the same table.
     */
    protected boolean isWindageSupported() {
        switch (targetType) {

            case freeTarget:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Quick hit is the only mode that supports best results.
     */
    protected boolean isBestResultsSupported() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
                switch (rangeSetup) {
                }
                break;

            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Non-positive input becomes 0, is capped at repeatTimesMax, then raised to repeatTimesMin, so
     * the minimum wins when the two bounds conflict.
     */
    protected void setRepeatTimes(double value) {
        if (!(value > 0.0)) value = 0.0;
        if (value > repeatTimesMax) value = repeatTimesMax;
        repeatTimes = value > repeatTimesMin ? value : repeatTimesMin;
    }

    /**
     * Same outcome as isDistanceSupported: true for every known mode and setup except black steel
     * in advanced or pro.
     */
    protected boolean isAnyRangeTarget() {
        if (isFreeSetupOnly()) return true;

        switch (targetType) {

            case freeTarget:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return false;
    }

    protected boolean isVoiceOverOn() {
        return voiceOver;
    }

    /**
     * Needs the stored flag, the black steel advanced-or-pro unlock and a passed hidden check; a
     * locked or hidden state gives false.
     */
    protected boolean isDigitalZoomViewOn() {
        return digitalZoomView && !isDigitalZoomViewLocked() && !isDigitalZoomViewHidden();
    }

    // Scored targets and every advanced setup count; basic setups only for scored targets
    protected boolean isBasicTargetSetup() {
        boolean result = true;
        boolean scored;

        switch (targetType) {

            case freeTarget:
            case blackSteel:
                scored = false;
                break;

            default:
                scored = true;
                break;
        }

        switch (rangeSetup) {

            case rangeSetupBasic:
                result = scored;
                break;

            default:
                break;
        }

        return result;
    }

    protected float getTargetScaleFactor() {
        // Snaps and stores, so an unsnapped loaded value is normalized on first read; the setter
        // applies the same snapping.
        float value = snapToStep(this.targetScaleFactor);
        this.targetScaleFactor = value;
        return value;
    }

    protected boolean isWindageElevationEnabled() {
        return (!isWindageElevationLocked() && !isWindageElevationHidden()) ? windageElevationOn : windageElevationOnDefault;
    }

    protected boolean isDigitalZoomViewHidden() {
        // The hidden check only applies at a scale factor of 50 or more; below that the option is
        // never hidden.
        boolean hidden = precisionUnits == AppSettings.DistanceUnitMode.unitsOff || !isWindageElevationEnabled();
        return targetScaleFactor >= 50.0 ? hidden : false;
    }

    protected double getScoreMax() {
        return scoreMax;
    }

    protected void setTargetScaleFactor(float value) {
        this.targetScaleFactor = snapToStep(value);
    }

    protected boolean isWindageElevationHidden() {
        return precisionUnits == AppSettings.DistanceUnitMode.unitsOff;
    }

    /**
     * Same table as isTargetZoneLocked: unlocked only for black steel in advanced or pro.
     */
    protected boolean isDigitalZoomViewLocked() {
        switch (targetType) {

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return false;

                    default:
                        return true;
                }

            default:
                break;
        }

        return true;
    }

    /**
     * Same out-of-range rule as setTimeout, using scoreMaxUpperLimit.
     */
    protected void setScoreMax(double value) {
        scoreMax = (value < scoreMaxUpperLimit && value > 0.0) ? value : scoreMaxUpperLimit;
    }

    /**
     * Split time is never shown for free target, shown for black steel in advanced or pro, and
     * shown in any setup for top score and quick hit.
     */
    protected boolean isSplitTimeVisible() {
        switch (targetType) {

            case freeTarget:
                switch (rangeSetup) {
                }
                break;

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected boolean isWindageElevationLocked() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Gives the distance in the selected display unit; each branch goes through getDistanceMeters
     * and so clamps the stored distance.
     */
    protected float getDistanceScale() {
        switch (distanceUnits) {

            case distanceUnitsFeet:
                return getDistanceInFeet();

            case distanceUnitsYards:
                return getDistanceYards();

            case distanceUnitsMeters:
                return getDistanceMeters();

            default:
                return 0.0f;
        }
    }

    /**
     * Top score is the only known mode without elapsed time.
     */
    protected boolean isElapsedTimeSupported() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case topScore:
                switch (rangeSetup) {
                }
                break;

            default:
                break;
        }

        return false;
    }

    protected boolean isSensitivitySupported() {
        switch (targetType) {

            case freeTarget:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Unlike getTargetHeightUnits, a null targetSizeUnits throws here, and modes other than inch
     * and cm return millimetres.
     */
    protected float getWindageOffsetInUnits() {
        float value = windageOffsetMm;
        switch (targetSizeUnits) {

            case unitsInch:
                return value / (float) DisplayConstants.mmPerInch;

            case unitsCm:
                return value / (float) DisplayConstants.mmPerCm;

            default:
                return value;
        }
    }

    protected void setDistance(float distance) {
        // Input is in the display unit and is rounded to tenths before conversion: 30.04 yards
        // becomes 30.0 yards, is divided by yardsPerMeter to get meters, and is then clamped.
        // Meters pass through unchanged.
        distance = roundToDecimals(distance, 10);

        switch (distanceUnits) {

            case distanceUnitsFeet:
                distance /= (float) DisplayConstants.feetPerMeter;
                break;

            case distanceUnitsYards:
                distance /= (float) DisplayConstants.yardsPerMeter;
                break;

            default:
                break;
        }

        this.distance = clampDistance(distance);
    }

    protected boolean isDistanceSettingUnset() {
        return isSettingUnset();
    }

    /**
     * Null units give -1, and modes other than inch and cm give 0 rather than millimetres.
     */
    protected float getTargetHeightUnits() {
        if (targetSizeUnits == null) return -1;
        switch (targetSizeUnits) {

            case unitsInch:
                return targetSizeHeightMm / (float) DisplayConstants.mmPerInch;

            case unitsCm:
                return targetSizeHeightMm / (float) DisplayConstants.mmPerCm;

            default:
                return 0;
        }
    }

    protected void setWindageOffsetInUnits(float value) {
        // Null units ignore the call; other modes treat the value as millimetres before it is
        // clamped to half the current width.
        if (targetSizeUnits != null) {
            switch (targetSizeUnits) {

                case unitsInch:
                    value *= (float) DisplayConstants.mmPerInch;
                    break;

                case unitsCm:
                    value *= (float) DisplayConstants.mmPerCm;
                    break;

                default:
                    break;
            }
            setWindageOffset(value);
        }
    }

    protected float getDistanceInFeet() {
        return getDistanceMeters() * (float) DisplayConstants.feetPerMeter;
    }

    protected boolean isTargetSettingUnset() {
        return isSettingUnset();
    }

    /**
     * True once the target settings screen saved a target that this practice mode offers:
     * B3 for free target and black steel, 25 m or B-27 for top score and quick hit.
     */
    protected boolean isTargetConfigured() {
        AppSettings.TargetType type = AppSettings.getInstanceOrThrow().getTargetTypeOrUnknown();
        switch (targetType) {
            case freeTarget:
            case blackSteel:
                return type == AppSettings.TargetType.targetB3;
            // Top score, quick hit and any other mode accept the 25 m or B-27 target.
            default:
                return type == AppSettings.TargetType.target25M || type == AppSettings.TargetType.targetB27;
        }
    }

    protected void setTargetHeightInUnits(float value) {
        // Null units ignore the call; other modes treat the value as millimetres. The elevation
        // offset keeps its old clamp.
        if (targetSizeUnits != null) {
            switch (targetSizeUnits) {

                case unitsInch:
                    value *= (float) DisplayConstants.mmPerInch;
                    break;

                case unitsCm:
                    value *= (float) DisplayConstants.mmPerCm;
                    break;

                default:
                    break;
            }
            setTargetHeight(value);
        }
    }

    protected float getDistanceMeters() {
        // Clamps and writes back on each read, so every unit conversion and displayed distance
        // sees a value inside the current mode's limits.
        distance = clampDistance(this.distance);
        return distance;
    }

    protected boolean isSoundSettingUnset() {
        return isSettingUnset();
    }

    /**
     * True for the four known modes in any of the three setups.
     */
    protected boolean isTargetTypeSetupAllowed() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected boolean isTimerSupported() {
        // Returns false whatever the mode, because the switch has no cases.
        switch (targetType) {
        }
        return false;
    }

    protected boolean isBrightLaserPending() {
        return isSettingUnset() || (getLaserColor() != LaserColor.LaserColorAuto);
    }

    protected boolean isRepeatTimesEnabled() {
        return true;
    }

    protected float getDistanceYards() {
        return getDistanceMeters() * (float) DisplayConstants.yardsPerMeter;
    }

    protected boolean isSessionResultsSupported() {
        return false;
    }

    protected boolean isTargetTrackingSupported() {
        switch (targetType) {

            case freeTarget:
            case blackSteel:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected boolean isCalibrationShown() {
        return false;
    }

    protected boolean isSessionGroupOn() {
        return (!isSessionGroupLocked() && !isSessionGroupHidden()) ? sessionGroupOn : sessionGroupOnDefault;
    }

    /**
     * Null units give -1 and other modes give 0, as in getTargetHeightUnits.
     */
    protected float getTargetWidthUnits() {
        if (targetSizeUnits == null) return -1;
        switch (targetSizeUnits) {

            case unitsInch:
                return targetSizeWidthMm / (float) DisplayConstants.mmPerInch;

            case unitsCm:
                return targetSizeWidthMm / (float) DisplayConstants.mmPerCm;

            default:
                return 0;
        }
    }

    /**
     * With the early return, black steel in advanced or pro is the only known combination that
     * returns false.
     */
    protected boolean isAutoAdvanceSupported() {
        if (isFreeSetupOnly()) return true;

        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    /**
     * Hidden exactly when precision units are off, as the group and virtual spotter checks are.
     */
    protected boolean isSessionGroupHidden() {
        return precisionUnits == AppSettings.DistanceUnitMode.unitsOff;
    }

    protected void setTargetWidthInUnits(float value) {
        // Null units ignore the call; other modes treat the value as millimetres. The windage
        // offset is not clamped again to the new width.
        if (targetSizeUnits != null) {
            switch (targetSizeUnits) {

                case unitsInch:
                    value *= (float) DisplayConstants.mmPerInch;
                    break;

                case unitsCm:
                    value *= (float) DisplayConstants.mmPerCm;
                    break;

                default:
                    break;
            }
            setTargetWidth(value);
        }
    }

    /**
     * A null targetSizeUnits throws; modes other than inch and cm return millimetres.
     */
    protected float getElevationOffsetInUnits() {
        float value = elevationOffsetMm;
        switch (targetSizeUnits) {

            case unitsInch:
                return value / (float) DisplayConstants.mmPerInch;

            case unitsCm:
                return value / (float) DisplayConstants.mmPerCm;

            default:
                return value;
        }
    }

    protected boolean isSessionGroupLocked() {
        switch (targetType) {

            case freeTarget:
            case topScore:
            case quickHit:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                    case rangeSetupAdvanced:
                    case rangeSetupPro:
                        return true;

                    default:
                        return false;
                }

            case blackSteel:
                switch (rangeSetup) {

                    case rangeSetupBasic:
                        return true;

                    default:
                        return false;
                }

            default:
                break;
        }

        return false;
    }

    protected void setElevationOffsetInUnits(float value) {
        // Null units ignore the call; other modes treat the value as millimetres before it is
        // clamped to half the current height.
        if (targetSizeUnits != null) {
            switch (targetSizeUnits) {

                case unitsInch:
                    value *= (float) DisplayConstants.mmPerInch;
                    break;

                case unitsCm:
                    value *= (float) DisplayConstants.mmPerCm;
                    break;

                default:
                    break;
            }
            setElevationOffset(value);
        }
    }

    protected boolean isSessionHitsOnTargetOn() {
        return (!isSessionHitsOnTargetLocked() && !isSessionHitsOnTargetHidden()) ? sessionHitsOnTargetOn : sessionHitsOnTargetOnDefault;
    }

    protected boolean isVoiceOverAvailable() {
        return false;
    }

    /**
     * Stored by ordinal, so adding constants at the end keeps saved values, while reordering
     * changes their meaning.
     */
    public enum TargetHitMode {
        targetHitOff, targetHitOn, targetHitZone
    }

    /**
     * Stored by ordinal for all four sensitivity settings, so the order of these constants must
     * stay fixed.
     */
    protected enum SensitivityLevel {
        sensitivityLow, sensitivityMedium, sensitivityHigh
    }

    /**
     * LaserColorAuto is the color that setSoundTestOn(false) restores, and the only one that
     * leaves the sound test as it is; colors are stored by ordinal.
     */
    protected enum LaserColor {
        LaserColorAuto,
        LaserColorRed,
        LaserColorGreen,
        LaserColorBlue,
    }
}
