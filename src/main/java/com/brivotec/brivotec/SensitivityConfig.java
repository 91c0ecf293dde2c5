/*
 * Maps the user's four sensitivity settings to tuning values and sends them to the activity's
 * j-prefixed setters. apply first sends the block geometry with the cartridge type and a hardware
 * flag, then picks one value per setting from the Low, Medium and High fields below: the laser
 * level drives both the hit threshold and the two match cutoffs, shadow the minimum RGB
 * difference, movement the allowed match location error. The fields are protected and non-final,
 * so they can be changed before apply is called.
 */
package com.brivotec.brivotec;

/**
 * This file contains a class that defines sensitivity and detection settings for the app
 */
public class SensitivityConfig {

    // settings for hit detection cartridge size and spacing
    protected int   blockSize               = 5;    // 5 pixels
    protected double blockSpacing            = 3.0;
    protected double blockScale              = 1.0;

    // hit threshold factor for low medium and high laser sensitivity
    protected int hitThresholdLow         = 5;
    /**
     * Thresholds fall as sensitivity rises: 5, 4, 3.
     */
    protected int hitThresholdMedium      = 4;
    protected int hitThresholdHigh        = 3;

    // image match cutoffs for low medium and high laser sensitivity
    protected double matchCutoffLow          = 0.0;
    /**
     * Cutoffs rise with sensitivity, 0.0, 0.75, 0.9, with bust cutoffs at 0.9, 0.9 and 0.95.
     */
    protected double matchCutoffBustLow      = 0.9;
    protected double matchCutoffMedium       = 0.75;
    protected double matchCutoffBustMedium   = 0.9;
    protected double matchCutoffHigh         = 0.9;
    protected double matchCutoffBustHigh     = 0.95;

    // minimum RGB difference for low medium and high shadow sensitivity
    protected double diffMinLow              = 0.3;
    protected double diffMinMedium           = 0.5;
    protected double diffMinHigh             = 0.8;

    // maximum match location error for low medium and high movement sensitivity
    protected int    matchErrorLow           = 8;
    /**
     * Allowed error shrinks as movement sensitivity rises: 8, 4, then 2.
     */
    protected int    matchErrorMedium        = 4;
    protected int    matchErrorHigh          = 2;

    // apply to jni image processing
    protected void apply(CameraBaseActivity activity) {
        // A null activity sends nothing at all.
        if (activity == null) {
            return; 
        }
        AppSettings.CartridgeType cartridge = AppSettings.getInstanceOrThrow().loadCartridgeType();
        // parity is the inverse of isHardwareSupported, so supported hardware sends false.
        boolean parity = !AppSettings.getInstanceOrThrow().isHardwareSupported();
        // The cartridge goes out as its enum ordinal, so reordering CartridgeType constants
        // changes the number sent.
        activity.jBlock(cartridge.ordinal(), blockSize, parity, blockSpacing, blockScale);

        BaseSettings.SensitivityLevel laserLevel = activity.baseSettings.sensitivityToLaser;
        BaseSettings.SensitivityLevel ambientLightLevel = activity.baseSettings.sensitivityToLights;

        // A level outside the three cases leaves hitFactor at 0, and 0 is sent.
        int hitFactor = 0;
        switch (laserLevel) {
            case sensitivityLow:
                hitFactor = hitThresholdLow;  
                break;
            case sensitivityMedium:
                hitFactor = hitThresholdMedium;  
                break;
            case sensitivityHigh:
                hitFactor = hitThresholdHigh;  
                break;
            default:
        }
        activity.jHitThresholdFactor(hitFactor);

        // Unlike the other three mappings, an unmatched level here sends 0.5 and 0.75 instead of
        // zero; Medium, for example, sends 0.75 and 0.9.
        double laserCutoff = 0.0, laserBust = 0.0;
        switch (laserLevel) {
            case sensitivityLow:
                laserCutoff =    matchCutoffLow; 
                laserBust =      matchCutoffBustLow;
                break;
            case sensitivityMedium:
                laserCutoff =    matchCutoffMedium; 
                laserBust =      matchCutoffBustMedium;
                break;
            case sensitivityHigh:
                laserCutoff =    matchCutoffHigh; 
                laserBust =      matchCutoffBustHigh;
                break;
            default:
                laserCutoff = 0.5; laserBust = 0.75;        // fallback for any other level
        }
        activity.jImgMatchValCutoff(laserCutoff);
        activity.jImgMatchValCutoffBust(laserBust);

        // Shadow High sends 0.8; an unmatched level sends 0.0.
        double hitDiffMinRGB = 0.0;
        switch (activity.baseSettings.sensitivityToShadow) {
            case sensitivityLow:
                hitDiffMinRGB =    diffMinLow; 
                break;
            case sensitivityMedium:
                hitDiffMinRGB =    diffMinMedium; 
                break;
            case sensitivityHigh:
                hitDiffMinRGB =    diffMinHigh; 
                break;
            default:
        }
        activity.jHitDiffMinRGB(hitDiffMinRGB);

        int errorOkay = 0;
        switch (activity.baseSettings.sensitivityToMovement) {
            case sensitivityLow:
                errorOkay =    matchErrorLow; 
                break;
            case sensitivityMedium:
                errorOkay =    matchErrorMedium; 
                break;
            case sensitivityHigh:
                errorOkay =    matchErrorHigh; 
                break;
            default:
        }
        activity.jImgMatchMaxLocError(errorOkay);
    }
}
