package com.brivotec.brivotec;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Size;

import java.util.ArrayList;
import java.util.Locale;

public class HitLayerActivity extends imaging.AppBaseActivity {

    protected enum TargetState {
        TARGET_STATE_UNKNOWN,
        TARGET_STATE_REPEAT_SCAN,
        TARGET_STATE_FOUND,
        TARGET_STATE_SET
    }

    protected enum ReloadMark {
        RELOAD_MARK_UNKNOWN,
        RELOAD_MARK_REPEAT_SCAN,
        RELOAD_MARK_FOUND,
        RELOAD_MARK_SET,
    };

    public enum ScreenLockMode {
        screenLockOff,
        screenLockOn,
        ScreenLockOnAlert,
    }


    static protected SessionState session;
    protected Rect imageRect;
    protected Rect previewRect;
    protected AppSettings appSettings;
    protected AppSettings.PracticeMode practiceMode;
    protected BaseSettings settings;
    protected Size viewSize;
    protected ScreenLockMode screenLockMode;
    protected SetupProgress setupProgress;
    private ReloadMark reloadMark;
    private Rect targetRect;
    private double zoom;
    private double scaleFactor;

    private TargetState targetState;
    private boolean targetSet = true;

    private PointF aimPoint;

    private ArrayList<ShotInfo> shots;
    private Point touchPoint;
    private long touchTime;

    protected int shotCount()
    {
        return shots != null ? shots.size() : 0;
    }

    protected int countActiveShots() {
        int nShots = 0;
        if (shots != null && shots.size() > 0) {
            for (ShotInfo shot : shots) {
                if (shot.getActive())
                    nShots += 1;
            }
        }
        return nShots;
    }

    protected PointF getAimPoint() { return aimPoint; }

    /**
     * When no direction is available because the offset is within the precision, the distance is
     * shown with "< " as an upper bound.
     */
    protected String hintText() {
        String hint = null;
        if (!settings.isBasicRangeSetupOn() && !settings.isUnitsNone()) {
            if (shotCount() > 0) {
                String sizeStr = verticalDistanceText();
                String directionStr = verticalDirection(AppSettings.VirtualSpotterMode.virtualSpotterHitPlacement);
                if (directionStr != null)
                    hint = String.format(Locale.US, "%s %s", sizeStr, directionStr);
                else
                    hint = String.format(Locale.US, "< %s", sizeStr);
            }
        }
        return hint;
    }

    protected String horizontalHintText() {
        String hint = null;
        if (!settings.isBasicRangeSetupOn() && !settings.isUnitsNone()) {
            if (shotCount() > 0) {
                String sizeStr = horizontalDistanceText();
                String directionStr = horizontalDirection(AppSettings.VirtualSpotterMode.virtualSpotterHitPlacement);
                if (directionStr != null)
                    hint = String.format(Locale.US, "%s %s", sizeStr, directionStr);
                else
                    hint = String.format(Locale.US, "< %s", sizeStr);
            }
        }
        return hint;
    }

    /**
     * Screen y grows downward, so a shot above the aim point gives a positive offset. The
     * horizontal offset is positive when the shot is right of the aim point. Both are scaled by
     * the shot size, and both are 0 when either argument is null.
     */
    protected float verticalOffsetOf(ShotInfo shot,
                                     PointF aimPoint) {
        float pixelOffset = 0.f;
        if (aimPoint != null && shot != null) {
            pixelOffset = (aimPoint.y - shot.getPosition().y) * shot.getSize();
        }
        return pixelOffset;
    }

    protected float horizontalOffsetOf(ShotInfo shot,
                                     PointF aimPoint) {
        float pixelOffset = 0.f;
        if (aimPoint != null && shot != null) {
            pixelOffset = (shot.getPosition().x - aimPoint.x) * shot.getSize();
        }
        return pixelOffset;
    }
    protected boolean isReloadRepeatScan() {
        return reloadMark == ReloadMark.RELOAD_MARK_REPEAT_SCAN;
    }

    protected boolean isReloadMarkSet() {
        return reloadMark == ReloadMark.RELOAD_MARK_SET;
    }

    protected boolean isTargetRepeatScan() {
        return targetState != null && targetState == TargetState.TARGET_STATE_REPEAT_SCAN;
    }

    protected boolean isTargetFound() {
        return targetState != null && targetState == TargetState.TARGET_STATE_FOUND;
    }

    /**
     * A null state is normalised to UNKNOWN as a side effect, so later reads of targetState see
     * UNKNOWN rather than null.
     */
    protected boolean isTargetSet() {
        if (targetState == null)
            targetState = TargetState.TARGET_STATE_UNKNOWN;
        return (targetState != null && targetState == TargetState.TARGET_STATE_SET);
    }

    /**
     * Keeps targetSet and targetState in step. Clearing goes back to UNKNOWN, not to FOUND.
     */
    protected void setTargetSet(boolean set) {
        this.targetSet = set;
        this.targetState = (set ? TargetState.TARGET_STATE_SET : TargetState.TARGET_STATE_UNKNOWN);
    }

    /**
     * Needs at least two shots, because a group diameter needs more than one hit. Sizes at or
     * below the precision get a "< " prefix. When units are off the label becomes "< null".
     */
    protected String sizeLabel() {
        String sizeStr = null;
        if (!settings.isBasicSetup() && !settings.isPrecisionUnitsOff()) {
            float precision = minimumPrecision();
            if (shotCount() > 1 && precision >= 0) {
                float shotSize = diameterInUnits();
                switch (settings.getEffectiveUnits()) {
                    case unitsOff:
                        break;
                    default:
                        sizeStr = formatDistance(shotSize);
                        break;
                }
                if (shotSize <= precision)
                    sizeStr = String.format(Locale.US, "< %s", sizeStr);
            }
        }
        return sizeStr;
    }

    protected String groupLabel() {
        String groupStr = null;
        String unitLabel = settings.getUnitLabel(currentUnits());
        if (settings.showGroupSize)
            groupStr = String.format(Locale.US, "GROUP, %s", unitLabel);
        return groupStr;
    }

    protected String windageLabel() {
        String windageStr = null;
        String unitLabel = settings.getUnitLabel(currentUnits());
        if (settings.isWindageElevationEnabled())
            windageStr = String.format(Locale.US, "WINDAGE, %s", unitLabel);
        return windageStr;
    }

    protected String elevationLabel() {
        String elevationStr = null;
        String unitLabel = settings.getUnitLabel(currentUnits());
        if (settings.isWindageElevationEnabled())
            elevationStr = String.format(Locale.US, "ELEVATION, %s", unitLabel);
        return elevationStr;
    }

    protected Rect getTargetRect() {
        return targetRect;
    }

    protected TargetState getTargetState() {
       return targetState;
    }

    /**
     * Keeps targetSet in step with the state, so only TARGET_STATE_SET counts as set.
     */
    protected void setTargetState(TargetState state) {
        this.targetState = state;
        targetSet = (state == TargetState.TARGET_STATE_SET);
    }

    /**
     * Returns true only when the mark actually changed, so callers can skip redundant updates.
     */
    protected boolean setReloadMark(ReloadMark mark) {
        boolean update = (reloadMark != mark);
        reloadMark = mark;
        return update;
    }

    protected void setTargetRect(Rect targetRect) { this.targetRect = targetRect; }


    /**
     * Each missing setup step adds a different nonzero weight, so any one of them makes the total
     * nonzero and setup incomplete. The weights only matter as "zero or not" here.
     */
    protected boolean isSetupComplete() {
        int imageRectCnt = (hasImageRect()) ? 0 : 4;
        int reticleCnt = (settings.reticleSize == 0.f)? 1: 0;
        int sensitivityCnt = (settings.isSensitivityLocked())? 2: 0;
        int effectiveUnitsCnt = (settings.isEffectiveUnitsOff())? 3: 0;
        int totalCnt = (reticleCnt + sensitivityCnt + effectiveUnitsCnt + imageRectCnt);
        boolean complete = (totalCnt == 0);
        return complete;
    }

    /**
     * Returns the vertical offset with the smallest magnitude, keeping its sign. Returns
     * Double.MAX_VALUE when there are no shots, so callers must check for that before using the
     * result as a distance.
     */
    protected double minOffset() {
        double offsetPixels = Double.MAX_VALUE;
        if (shots != null)
            for (ShotInfo shot : shots) {
                double shotPixels = shot.getVerticalOffset();
                if (Math.abs(shotPixels) < Math.abs(offsetPixels)) {
                    offsetPixels = shotPixels;
                }
            }
        return offsetPixels;
    }

    /**
     * Smallest raw value that is not negative. The -1 start is a sentinel, so the first value of 0
     * or more always replaces it. Returns -1 when there are no shots or every raw value is
     * negative.
     */
    protected double minPositiveOffset() {
        double offsetPixels = -1.f;
        if (shots != null)
            for (ShotInfo shot : shots) {
                double shotPixels = shot.getRawValue();
                if ((shotPixels >= 0 && offsetPixels < 0) || (shotPixels >= 0 && shotPixels < offsetPixels)) {
                    offsetPixels = shotPixels;
                }
            }
        return offsetPixels;
    }

    /**
     * Plain minimum, not by magnitude. Double.MAX_VALUE means there were no shots.
     */
    protected double minDistance() {
        double distanceValue = Double.MAX_VALUE;
        if (shots != null)
            for (ShotInfo shot : shots) {
                double shotValue = shot.getDistance();
                if (shotValue < distanceValue) {
                    distanceValue = shotValue;
                }
            }
        return distanceValue;
    }

    /**
     * Same rule as minOffset, applied to ring scores: the smallest magnitude wins, the sign is
     * kept, and Double.MAX_VALUE means there were no shots.
     */
    protected double minRingOffset() {
        double offsetPixels = Double.MAX_VALUE;
        if (shots != null)
            for (ShotInfo shot : shots) {
                double shotPixels = shot.getRingScore();
                if (Math.abs(shotPixels) < Math.abs(offsetPixels)) {
                    offsetPixels = shotPixels;
                }
            }
        return offsetPixels;
    }

    protected double diameterOf(ArrayList<ShotInfo> shots)
    {
        double diameter = 0;
        diameter = CircleFitter.computeDiameter(shots);
        return diameter;
    }

    /**
     * The shot count and turn are read before the new shot is added, so a first shot gets turn 0
     * and total 0. The distance is the scale factor minus the previous shot's diameter, or just
     * the scale factor for the first shot.
     */
    protected void addShot(int x, int y, BaseSettings.LaserColor shotType) {
        if (null == shots) {
            shots = new ArrayList<ShotInfo>();
        }
        int offset = (int) (settings.hitSize);
        int half = offset / 2;
        Rect rect = new Rect(x - half, y - half, x + half, y + half);
        PointF position = new PointF(x, y);
        long shotTime = nowMillis();
        PointF aimPos = getAimPoint();
        // Without an aim point the shot is its own aim point, which gives zero offsets for this
        // shot.
        if (aimPos == null )
            aimPos = new PointF(x, y);

        int totalShots = shotCount() ;
        double distance = getScaleFactor();
        if (shots != null && !shots.isEmpty()) {
           distance -= lastShot().getDiameter();
        }
        int turn = (shots == null)? 0: shots.size();
        ShotInfo newHit = new ShotInfo(turn, rect, position, shotType, shotTime, getScaleFactor(), distance,
                totalShots,
                aimPos, settings.getTargetScaleFactor(), settings.getDistanceScale(), previewScale(),
                settings.targetType, settings.rangeSetup, appSettings.loadCartridgeType());
        shots.add(newHit);
        // Neighbour marking is skipped for black steel targets, so their shots keep whatever
        // active state ShotInfo gave them.
        if (settings.targetType != AppSettings.PracticeMode.blackSteel )
            markNeighbors();
    }


    // Marks the latest shot and every other shot within the neighbour distance as active.
    protected void markNeighbors() {
        ShotInfo latestShot = lastShot();
        int distancePixels = 0;
        double sizeIn2Sigmas =  settings.hitSize;
        if (settings.rangeSetup == AppSettings.RangeSetupLevel.rangeSetupBasic){
            distancePixels = (int) (sizeIn2Sigmas / 2 );
        } else {
            double localScale = latestShot.getScale();
            double distanceScale = previewScale();
            if (localScale > 0 && distanceScale > 0) {
                final double SCALE_MAGIC = 10.;
                final double shotSize = distanceScale * localScale;
                distancePixels = (int) (SCALE_MAGIC / shotSize);
                if (distancePixels < 1)
                    distancePixels = 1;
            }
        }
        for (ShotInfo neighbor : shots) {
            // Shots are matched by index, not by reference, so the latest shot is never compared
            // with itself.
            if (latestShot.getIndex() == neighbor.getIndex())
                continue;
            int distance = (int) Math.hypot(latestShot.getPosition().x - neighbor.getPosition().x,
                    latestShot.getPosition().y - neighbor.getPosition().y);
            if (distance <= distancePixels) {
                neighbor.setActive(true);
                latestShot.setActive(true);
            }
        }
    }


    /**
     * When the preview rect or the touch is null, the previous aim point is kept.
     */
    protected void setAimPoint(PointF touchPosition) {
        if (previewRect != null && touchPosition != null) {
            PointF aimPos = new PointF();
            // Converts a touch in view coordinates into image coordinates by removing the preview
            // origin and dividing by the zoom. For example, a touch at x=300 with left=100 and
            // zoom 2 gives x=100. A zoom of 0 gives infinite coordinates.
            aimPos.x = (touchPosition.x - previewRect.left) / (float) zoom;
            aimPos.y = (touchPosition.y - previewRect.top)/ (float) zoom;
            aimPoint = aimPos;
        }
    }

    protected void clearShots() {
        if (shots != null) {
            shots.clear();
        }
    }

    protected boolean isVoiceOverEnabled() {
        boolean enabled = settings.isVoiceOverOn();
        return enabled;
    }

    protected ArrayList<ShotInfo> getShots() {
        return this.shots;
    }
    protected void setTouchPoint(int  x, int y) {
        this.touchPoint = new Point(x, y);
        touchTime = nowMillis();
    }

    /**
     * Based on nanoTime, which is monotonic, so times are only useful as differences. They are not
     * wall-clock times.
     */
    protected long nowMillis() { return System.nanoTime()/1000000 ; }

    protected Point getTouchPoint() { return touchPoint ;}

    // How many hits.
    protected int countHitsOnTarget() {
        return countHitsIn(shots);
    }

    protected int countHitsIn(ArrayList<ShotInfo> shots) {
        int hitsInFlight = 0;
        if (shots != null && shots.size() > 0) {
            for (ShotInfo shot : shots) {
                if (shot.getActive())
                    if (shot.hasZone()) {
                        hitsInFlight += 1;
                    }
            }
        }
        return hitsInFlight;
    }

    // How many hits are flagged.
    protected int countHitFlagged() {
        int hitFlagCnt = 0;
        if (shots != null && shots.size() > 0) {
            for (ShotInfo shot : shots) {
                if (shot.getHitFlags().flagged) {
                    hitFlagCnt += 1;
                }
            }
        }
        return hitFlagCnt;
    }

    /**
     * Sums only hit counts of 0 or more. The -1 start means no shot had a usable count, and the
     * first valid count replaces it instead of being added to -1. For example, counts -1, 2, 3
     * give 5.
     */
    protected int countHitsSum() {
        int hitScoreSum = -1;
        if (shots != null && shots.size() > 0) {
            for (ShotInfo shot : shots) {
                int count = shot.getHitFlags().hitCount;
                if (hitScoreSum < 0 && count >= 0)
                    hitScoreSum = count;
                else if(count >= 0)
                    hitScoreSum += count;
            }
        }
        return hitScoreSum;
    }

    protected int countHitZone() {
        int zoneHits = 0;
        if (shots != null) {
            for (int  index = 0; index < getShots().size(); index++) {
                ShotInfo shot = shots.get(index);
                if (shot.hasZone())
                    zoneHits += 1;
            }
        }
        return zoneHits;
    }

    // Ratio of hits to shots.
    protected float hitRatio() {
        int hits = countHitsSum();
        int shotCount = shotCount();
        return  (shotCount > 0) ? (float) hits / (float) shotCount: 0.f;
    }

    /**
     * Returns -1 when the preview scale is unusable, so a diameter of -1 means "no scale", not "no
     * shots".
     */
    protected float diameterPxOf(ArrayList<ShotInfo> shots) {
        float diameter = 0;
        float scale = previewScale();
        if (scale > 0)
            diameter = (float) diameterOf(shots) * scale;
        else
            diameter = -1.f;
        return diameter;
    }

    private float diameterPx() {
        float diameter = 0;
        float scale = previewScale();
        if (scale > 0)
            diameter = (float) diameterOf(shots) * scale;
        else
            diameter = -1.f;
        return diameter;
    }

    /**
     * Pixel diameter, then angular size, then linear size at the target scale. A -1 pixel diameter
     * is passed through this conversion unchanged in meaning.
     */
    protected float  diameterInUnits() {
        float shotSize = diameterPx();
        AppSettings.ScopeUnits units = settings.getEffectiveUnits();
        float scaleFactor = settings.getTargetScaleFactor();
        float shotAngularSize = settings.convertToAngular(shotSize, units);
        float scaleDistance = settings.scaleForUnits(shotAngularSize, units, scaleFactor);
        return scaleDistance;
    }

    protected ShotInfo lastShot() {
        ShotInfo latest = null;
        if (shots != null && shots.size() > 0)
            latest = shots.get(shots.size() - 1);
        return latest;
    }

    /**
     * The session is shared by all instances and created on first write. sessionReadyState needs
     * this to have run first.
     */
    protected void setSessionReadyState(SessionState.ReadyState state) {
        if (session == null)
            session = new SessionState();
        session.setReadyState(state);
    }

    protected SessionState.ReadyState sessionReadyState() {
        SessionState.ReadyState state = session.getReadyState();
        return state;
    }

    /**
     * Auto is the fallback colour when there are no shots.
     */
    protected BaseSettings.LaserColor laserColorOfLast() {
        ShotInfo latest = lastShot();
        return (latest != null) ? latest.getShotType() : BaseSettings.LaserColor.LaserColorAuto;
    }

    /**
     * True only when both offsets are strictly inside the reticle size divided by the target
     * scale. With a scale of 0 or below the limit is 0, so the result is always false.
     */
    protected boolean isAimingClose() {
        boolean hitPlacement = true;
        float offsetX = lastHorizontalOffset();
        float offsetY = lastVerticalOffset();
        float distance = 0;
        float targetScaleFactor = settings.targetScaleFactor;
        if (targetScaleFactor > 0)
            distance = settings.reticleSize / targetScaleFactor;
        if (Math.abs(offsetX) >= distance || Math.abs(offsetY) >= distance)
            hitPlacement = false;
        return hitPlacement;
    }

    // Distance between the current aimpoint and the shot.
    // horizontal and vertical is relative to the aimpoint.
    private float horizontalOffset() {
        float offset = lastHorizontalOffset();
        float angular = settings.convertToAngular(offset, settings.getEffectiveUnits());
        float scaledAngular = settings.scaleForUnits(angular, settings.getEffectiveUnits(), settings.targetScaleFactor);
        return scaledAngular;
    }

    protected float lastHorizontalOffset() {
        return horizontalOffsetOf(lastShot(), aimPoint);
    }

    protected float lastVerticalOffset() {
        return verticalOffsetOf(lastShot(), aimPoint);
    }

    private float aimOffsetInUnits() {
        float offset = lastVerticalOffset();
        float scaledAngular = settings.convertToAngular(offset, settings.getEffectiveUnits());
        float scaledDistance = settings.scaleForUnits(scaledAngular, settings.getEffectiveUnits(), settings.targetScaleFactor);
        return scaledDistance;
    }

    /**
     * Describe horizontal distance to hit placement for calculated shot.
     */
    private String horizontalDistanceText() {
        String distance = null;
        int shotCount = shotCount();
        settings.isWindageElevationEnabled();
        if (shotCount > 0) {
            float left = horizontalOffset();
            distance = formatDistance(Math.abs(left));
        }
        return distance;
    }

    private String verticalDistanceText() {
        String distance = null;
        int shotCount = shotCount();
        settings.isWindageElevationEnabled();
        if (shotCount > 0) {
            float offset = aimOffsetInUnits();
            distance = formatDistance(Math.abs(offset));
        }
        return distance;
    }

    /**
     * Values below the instrument precision are shown as the precision itself. Otherwise the
     * rounding gets coarser as the value grows: 0.734 gives "0.73", 3.46 gives "3.5", 12.6 gives
     * "13".
     */
    private String formatDistance(float value) {
        String formatted = null;
        float precision = minimumPrecision();
        if (value < precision) {
            formatted = String.format(Locale.US, "%.2f",  precision);
        } else if (value < 1.) {
            value = settings.roundTo(value, 100);
            formatted = String.format(Locale.US, "%.2f", value);
        } else if (value < 10.) {
            value = settings.roundTo(value, 10);
            formatted = String.format(Locale.US, "%.1f", value);
        } else {
            value = settings.roundTo(value, 1);
            formatted = String.format(Locale.US, "%.0f", value);
        }
        return formatted;
    }
    /**
     * Get the direction to move for the horizontal scope position to get to the calculated shot
     * location.
      */
    private String horizontalDirection(AppSettings.VirtualSpotterMode virtualSpotterMode) {
        String direction = null;
        int shotCount = shotCount();
        settings.isWindageElevationEnabled();
        if (shotCount > 0) {
            // Which way we go depends on if we are trying to hit the target
            // or correcting an aiming point problem.
            float left = horizontalOffset();
            float vicinity = minimumPrecision();
            if (Math.abs(left) > vicinity) {
                if (virtualSpotterMode == AppSettings.VirtualSpotterMode.virtualSpotterAimCorrection)
                    left *= -1;  // Aim correction is the opposite way.
                direction = (left > 0) ? "Right" : "Left";
            }
        }
        return direction;
    }

    /**
     * Positive means the shot landed above the aim point (see verticalOffsetOf), so hit placement
     * gives "Up". Aim correction reverses it, the same way as for horizontal directions.
     */
    private String verticalDirection(AppSettings.VirtualSpotterMode virtualSpotterMode) {
        String direction = null;
        int shotCount = shotCount();
        settings.isWindageElevationEnabled();
        if (shotCount > 0) {
            // Which way we go depends on if we are trying to hit the target
            // or correcting an aiming point problem.
            float up = aimOffsetInUnits();
            float vicinity = minimumPrecision();
            if (Math.abs(up) > vicinity) {
                if (virtualSpotterMode == AppSettings.VirtualSpotterMode.virtualSpotterAimCorrection)
                    up *= -1;
                direction = (up > 0) ? "Up" : "Down";
            }
        }
        return direction;
    }

    protected String  distanceSummary() {
        String summary = "";
        float distance = settings.getScaledDistance();
        if (distance > 0) {

            // A target scale above 1 means a simulated distance, and the title says so.
            String distanceTitle = (settings.getTargetScaleFactor() > 1.)? "Sim.Distance" : "Distance";
            String distanceStr = (settings.isWholeNumber(distance)) ? String.format(Locale.US, "%.0f", distance) : String.format(Locale.US, "%.1f", distance);
            String units = settings.getDistanceUnitAbbrev();
            summary = String.format(Locale.US, "%s: %s %s", distanceTitle, distanceStr, units);
        }
        return summary;
    }

    protected String unitName() {
        return settings.getUnitName(settings.getEffectiveUnits());
    }

    /**
     * Distance is first checked in meters and then shown in the chosen unit, multiplied by the
     * target scale. Units not listed leave the result null.
     */
    protected String  distanceLabelFromUnits() {
        String distance = null;
        // Do the scaling in the distance units before creating our string.
        float m = settings.getDistanceMeters();
        float targetScaleFactor = settings.targetScaleFactor;
        if (m > 0) {

            switch (settings.distanceUnits) {
                case distanceUnitsFeet:
                    distance = String.format(Locale.US, "%.0f feet", settings.getDistanceInFeet() * targetScaleFactor);
                    break;
                case distanceUnitsMeters:
                    distance = String.format(Locale.US, "%.0f meters", settings.getDistanceMeters() * targetScaleFactor);
                    break;
                case distanceUnitsYards:
                    distance = String.format(Locale.US, "%.0f yards", settings.getDistanceYards() * targetScaleFactor);
                    break;
            }
        }
        return distance;
    }
    protected void setScaleFactor(double scale) { scaleFactor = scale; }

    protected double getScaleFactor() { return scaleFactor; }
    protected void setZoom(double z) { zoom = z; }

    protected double getZoom() { return zoom; }

    /**
     * Converts the preview scale into measurement units at the given distance and inverts it.
     * Returns -1 when the size is 0 or below, for example when there is no image rect.
     */
    protected float pixelsPerUnitAt(float distance) {
        float pixelsPerUnit = -1.f;
        float reticle = previewScale();
        AppSettings.ScopeUnits units = settings.getEffectiveUnits();
        float pixelSize = settings.convertToAngular(reticle, units);
        float targetSize = settings.scaleForUnits(pixelSize, units, distance);
        if (targetSize > 0)
            pixelsPerUnit = 1.f / targetSize;  // How many pixels in units of measurement in effective distance.
        return pixelsPerUnit;
    }

    protected Rect getPreviewRect() {
        return previewRect;
    }

    protected void setPreviewRect(Rect rect) {
        previewRect = rect;
    }


    protected boolean hasImageRect() { return (null != imageRect);}

    // Zoom changes it.
    protected float scaledPixelsPerUnit() {
        float pixels = pixelsPerUnit();
        float zoomFactor = (float) zoom;
        float scaledPixels = pixels * zoomFactor;
        return scaledPixels;
    }


    /**
     * How many pixels are needed for minimum hit precision in units, don't forget to convert
     * from distance to angular measurement.
     */
    protected float minimumPrecision() {
        return precisionForScale(settings.getTargetScaleFactor());
    }

    /**
     * The precision is the size of one preview pixel in units, multiplied by the native upscale
     * factor. Returns -1 when pixels per unit is not positive.
     */
    protected float precisionForScale(float scaleFactor) {
        float precision = -1.f;
        float pixelsPerUnit = pixelsPerUnitAt(scaleFactor);
        float imageScale = upscaleFactor();
        if (pixelsPerUnit > 0)
            precision = imageScale * (1.f / pixelsPerUnit);
        return precision;
    }

    protected float upscaledPreviewScale() {
        float imageScale = upscaleFactor();
        return previewScale() * imageScale;
    }

    /**
     * Shown precision is held at 0.01 or more so the two-decimal format never prints 0.00. Returns
     * an empty string when the precision is not positive.
     */
    protected String precisionText() {
        float precision = minimumPrecision();
        String units = null;
        if (precision > 0)
            units = settings.getUnitLabel(settings.getEffectiveUnits());
        String precisionStr;
        if (units != null) {
            float shownPrecision = (precision < 0.01f) ? 0.01f : precision;
            precisionStr = String.format(Locale.US, "Instr.Precision: %.2f %s", shownPrecision, units);
        } else {
            precisionStr = "";
        }
        return precisionStr;
    }

    protected float zoomRatioScaleFactor() {
        float scale = jZoomRatioScaleFactor();
        return scale;
    }


    /**
     * Builds text only when at least one axis has a direction. With neither, only freeTarget mode
     * gets a message, and other modes return null.
     */
    protected String statusText() {
        String statusStr = null;
        AppSettings.VirtualSpotterMode virtualSpotterMode = settings.virtualSpotterMode;
        String units = unitName();
        String verticalDistance = verticalDistanceText();
        String verticalDirection = verticalDirection(virtualSpotterMode);
        String horizontalDistance = horizontalDistanceText();
        String horizontalDirection = horizontalDirection(virtualSpotterMode);
        if (verticalDirection != null || horizontalDirection != null) {
            String vertical = "";
            String horizontal = "";
            switch (virtualSpotterMode)
            {
                case virtualSpotterAimCorrection:
                    if (verticalDirection != null)
                        vertical = String.format(Locale.US, "Dial. %s, %s %s.", verticalDirection, verticalDistance, units);
                    if (horizontalDirection != null)
                        horizontal = String.format(Locale.US, "Dial. %s, %s %s.", horizontalDirection, horizontalDistance, units);
                    statusStr = String.format(Locale.US, "%s %s", vertical, horizontal);
                    break;
                case virtualSpotterHitPlacement:
                    if (verticalDirection != null)
                        vertical = String.format(Locale.US, "%s, %s %s.", verticalDirection, verticalDistance, units);
                    if (horizontalDirection != null)
                        horizontal = String.format(Locale.US, "%s, %s %s.", horizontalDirection, horizontalDistance, units);
                    statusStr = String.format(Locale.US, "%s %s", vertical, horizontal);
                    break;
                default:
                    break;
            }
        } else {
            switch (practiceMode) {
                case freeTarget:
                    statusStr = String.format(Locale.US, "Hit inside %s %s circle.", verticalDistance, units);
                    break;
            }
        }
        return statusStr;
    }

    /**
     * Only the positive part is returned, and negative ratios are clamped to 0. Reads the last
     * shot and the target rect without null checks, so both must be set.
     */
    protected float verticalShotRatio() {
        float shotRatio = 0.f;
        float pixelOffset = 0.f;
        PointF position = lastShot().getPosition();
        pixelOffset = (position.y - targetRect.bottom - targetRect.top);
        float pixelSize = pixelScale();
        if (pixelSize > 0)
            shotRatio = pixelOffset / pixelSize;
        if (shotRatio > 0)
            return shotRatio;
        else
            return 0.f;
    }


    protected float pixelScale() {
        float precision = pixelsPerUnitAt(settings.getTargetScaleFactor());
        return precision;
    }

    protected float scaledSizeInUnits() {
        float precision = pixelScale();
        float scaleSize = precision * (float) zoom;
        return scaleSize;
    }

    protected  AppSettings.ScopeUnits currentUnits() {
        return settings.getEffectiveUnits();
    }
    protected  String unitLabel() {
        return settings.getUnitLabel(settings.getEffectiveUnits());
    }

    /**
     * Returns 0 rather than a sentinel when the preview scale or target scale is not positive.
     */
    protected float pixelsPerUnit() {
        float reticle = previewScale();
        float pixelSize = settings.reticleSize;
        float targetFactor = settings.targetScaleFactor;
        float pxPerUnit = 0.f;
        if (reticle > 0 && targetFactor > 0)
            pxPerUnit =  pixelSize / reticle / targetFactor;
        return pxPerUnit;
    }

    /**
     * Scale from preview pixels to the fixed minimum pixel size, based on the shorter side of the
     * image rect. For example, a 1920x1080 image gives Constants.minPixelSize / 1080. Returns -1
     * when there is no image rect or the shorter side is 0 or negative.
     */
    protected float previewScale() {
        // Map the minPixelSize into the display rect.
        float scaleValue = -1.f;
        if (hasImageRect()) {
            float previewHeight = rectHeight(imageRect);
            float previewWidth = rectWidth(imageRect);
            float previewFactor = Math.min(previewHeight, previewWidth);
            if (previewFactor > 0) {
                scaleValue = Constants.minPixelSize / previewFactor;
            }
        }
        return scaleValue;
    }


    protected float upscaleFactor() {
        return jUpscaleFactor();
    }

    private native float jUpscaleFactor();
    private native float jZoomRatioScaleFactor();

    private int  rectHeight(Rect rect) {return (rect != null) ?  rect.bottom - rect.top : -1;}
    private int  rectWidth(Rect rect) {return  (rect != null) ? rect.right - rect.left : -1;}

    protected boolean lastShotHasZone() {
        ShotInfo lastShot = lastShot();
        boolean hasZone = (lastShot != null) ? lastShot.hasZone(): false;
        return hasZone;
    }

    protected boolean lastShotActive() {
        ShotInfo lastShot = lastShot();
        boolean active = (lastShot != null) ? lastShot.getActive(): false;
        return active;
    }

    /**
     * Keeps a typed reference to the same settings object the base class holds.
     */
    @Override
    protected void setSettings(BaseSettings settings)
    {
        super.setSettings(settings);
        this.settings = settings;
    }

    /**
     * Static helpers are initialised after the base onCreate, so they can use the activity
     * context.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.initialize(this);
        SoundEffects.initialize(this);
        SetupProgress.initialize(this);
    }
}
