/*
 * Holds package-visible, non-final static settings read elsewhere: calibration ranges and steps,
 * frame timing, color resource ids, unit conversions, clamps for scale, distance, target and
 * reticle size, and a few derived sizes. The static initializers run once, top to bottom, when the
 * class is first used.
 */
package com.brivotec.brivotec;

public class DisplayConstants {

    // camera image display and calibration options
    static float calibrationOffset =  0.00f;
    static float rangeNear         = 1000.0f;   // minimum calibration range
    static float rangeStep         =   10.0f;   // calibration step size
    static float rangeFar          = 2000.0f;   // medium calibration range
    static float rangeFineStep     =   10.0f;   // fine tuning calibration step size
    static float rangeMax          = 3000.0f;   // maximum calibration range
    static int   minPixelSize      = 70;

    /**
     * At 33.3 ms per frame the rate works out to about 30 frames per second (1000 / 33.3 ≈ 30.03).
     */
    static double frameDurationMs   = 33.3;
    static double exposureTimeMs    = 33.3;

    static float unitScale          = 1;
    static int maxScaleLabels = 5;

    // colors and dimensions
    static int colorWhiteId        = R.color.colorWhite;
    /**
     * These hold resource ids from R, not color values; they must be resolved through Resources
     * before drawing.
     */
    static int colorBlackId        = R.color.colorBlack;
    static int colorAccentYellowId = R.color.colorAccentYellow;
    static int colorAccentGreenId  = R.color.colorAccentGreen;

    static float maxZoomRatio      = 4;    // cap on the camera's digital zoom

    // conversion constants
    static double yardsPerMeter    = 1.09361;
    static double feetPerMeter     = 3.28084;
    static double mmPerCm          = 10.0;
    static double mmPerInch        = 25.4;
    /**
     * At 100 yards one TMOA spans 26.5938 mm against 25.4 mm for SMOA, a ratio of about 1.047.
     */
    static double mmPerTmoaAt100Yards  = 26.5938;
    static double mmPerSmoaAt100Yards  = 25.4;
    static double mmPerMradAt100Meters = 102.0;
    static double mmPerMilAt100Meters  = 100.0;

    static float scaleFactorMin             = 1;
    static float scaleFactorMaxFreeBasic    = 16.0F;
    static float scaleFactorMaxFreeAdvanced = 100.0F;
    static float scaleFactorMaxFreePro      = 100.0F;
    static float scaleFactorMaxBlackSteel   = 16.0F;
    static float scaleFactorMaxQuickHit     = 10.0F;
    static float scaleFactorMaxTopScore     = 10.0F;
    static float distanceMinMeters = 0.915F;


    static float distanceMaxFreeBasicMeters    = 12.5F;
    static float distanceMaxFreeAdvancedMeters = 16.1F;
    static float distanceMaxMeters             = 16.1F;
    static float distanceMaxTopScoreMeters     = 12.5F;

    // clamps for the target size and the vital-zone (reticle) radius, in mm
    static float targetWidthMinMm  = 100.0F;
    static float targetWidthMaxMm  = 2000.0F;
    static float targetHeightMinMm = 100.0F;
    static float targetHeightMaxMm = 2000.0F;
    static float reticleSizeMin    = 10.0F;
    static float reticleSizeMax    = 500.0F;

    /**
     * Evaluates to 10 × 25.4 = 254 mm for both fields; they must stay below mmPerCm and mmPerInch,
     * because a static initializer cannot read a field by simple name before its declaration.
     */
    static float targetDiameterMm = (float)(mmPerCm * mmPerInch);
    static float targetDiameterAltMm = (float)(mmPerCm * mmPerInch);

    /**
     * Each product is a plain float constant: 10, 10, 3, 6 and 3 in order.
     */
    static float scaledOne     =  1.0F * 10.0F;
    static float scaleLabelTextSize = 10.0F * 1.0F;
    static float scaledThree   =  1.0F * 3.0F;
    static float scaledSix     =  6.0F * 1.0F;
    static float scaledThreeAlt=  1.0F * 3.0F;

}
