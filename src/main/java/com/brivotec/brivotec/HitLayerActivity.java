/*
 * Keeps the shot list for a practice session and turns it into scores, counts, group size and
 * windage/elevation text for the screen and voice-over. processHit builds a ShotRecord from a hit
 * position, the aim point stored by updateHitOffset, the elapsed time and the settings, then
 * markNeighbors flags nearby shots as active. Pixel-to-unit conversions all go through
 * previewScale, which depends on imageRect, and through the native upscale factor, so most results
 * are -1, 0 or null until the image rect is known. Most methods read baseSettings, so setSettings
 * must run before them. Target and reload-mark states are kept as enums with query helpers, and
 * the ready state sits in a static SessionState shared by every instance.
 */
package com.brivotec.brivotec;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Size;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shot data, aim point, zoom and mark states are per instance; only hitState is static and so
 * shared across instances.
 */
public class HitLayerActivity extends VoiceOverActivity {

    /**
     * REPEAT_SCAN is reported by isTargetMoved, FOUND and SET both count as matched, and UNKNOWN
     * or a null state counts as missing.
     */
    protected enum TargetState {
        TARGET_STATE_UNKNOWN,
        TARGET_STATE_REPEAT_SCAN,
        TARGET_STATE_FOUND,
        TARGET_STATE_SET
    }

    /**
     * Written through setHitAreaId; REPEAT_SCAN means moved, FOUND and SET mean found, and UNKNOWN
     * or null means missing.
     */
    protected enum ReloadMark {
        RELOAD_MARK_UNKNOWN,
        RELOAD_MARK_REPEAT_SCAN,
        RELOAD_MARK_FOUND,
        RELOAD_MARK_SET,
    };

    /**
     * updateLockState hides the lock overlay only for screenLockOff or a null mode; the other two
     * values leave the overlay as it is.
     */
    public enum ScreenLockMode {
        screenLockOff,
        screenLockOn,
        ScreenLockOnAlert,
    }


    /**
     * Static, so every instance of this activity reads and writes the same session; it stays null
     * until setReadyState first runs.
     */
    static protected SessionState hitState;
    /**
     * A null imageRect makes hasImageRect false, which makes previewScale return -1 and
     * isSetupComplete return false.
     */
    protected Rect imageRect;
    /**
     * Assigned by setHitRect; its left and top are the origin removed from touch coordinates in
     * updateHitOffset.
     */
    protected Rect previewRect;
    protected BaseSettings baseSettings;
    protected AppSettings.PracticeMode shotType;
    protected AppSettings settings;
    /**
     * isCameraReady only checks this for null.
     */
    protected Size frameSize;
    // Reload mark rect in camera pixels, as the native side reports it.
    protected Rect hitRect;
    protected ScreenLockMode screenLockMode;
    protected SetupProgress resourceLoader;
    /**
     * A null mark counts as missing, the same as RELOAD_MARK_UNKNOWN.
     */
    private ReloadMark reloadMark;
    private Rect targetRect;
    /**
     * Divides touch coordinates in updateHitOffset and multiplies pixel scales in
     * scaledPixelsPerUnit and scaledSizeInUnits; the default of 1 leaves both unchanged.
     */
    private double zoom = 1;
    /**
     * Only stored and returned by setDisplayScale and getDisplayScale; the local scaleFactor in
     * diameterInUnits is a different value.
     */
    private double scaleFactor;

    private TargetState targetState;
    /**
     * Kept equal to targetState == TARGET_STATE_SET by both setTargetSet and setTargetState.
     */
    private boolean targetSet = true;

    /**
     * In image coordinates as computed by updateHitOffset; null until the first touch, in which
     * case processHit aims at the hit itself and the offset helpers return 0.
     */
    private PointF aimPoint;

    /**
     * Created by the first processHit call, so every reader must handle null; resetHitList empties
     * it but keeps the list object.
     */
    private ArrayList<ShotRecord> shots;
    /**
     * Set together with touchTime by recordHitPoint.
     */
    private Point touchPoint;
    private long touchTime;
    /**
     * Seconds, set by setElapsedSeconds and read by processHit to time each shot.
     */
    private double elapsedTime;

    /**
     * Counts all shots, active or not, and gives 0 before the first hit creates the list.
     */
    protected int shotCount()
    {
        return shots != null ? shots.size() : 0;
    }

    /**
     * Counts shots whose active flag is set, which markNeighbors does for shots within the
     * neighbour distance of a newer shot.
     */
    protected int getOverlapCount() {
        int nShots = 0;
        if (shots != null && shots.size() > 0) {
            for (ShotRecord shot : shots) {
                if (shot.getActive())
                    nShots += 1;
            }
        }
        return nShots;
    }

    protected PointF getAimPoint() { return aimPoint; }

    /**
     * Returns null when basic range setup is on, units are off or there are no shots. The
     * direction is always worked out for hit placement, whatever mode the settings hold. When the
     * offset is within the precision the direction is null and the text becomes "< size": an
     * offset of 0.3 with a precision of 0.5 formats to "0.50" and gives "< 0.50".
     */
    protected String getElevationText() {
        String hint = null;
        if (!baseSettings.isBasicRangeSetupOn() && !baseSettings.isEffectiveUnitsOff()) {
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

    /**
     * Same rules as getElevationText but with the horizontal offset and Left/Right directions.
     */
    protected String getWindageText() {
        String hint = null;
        if (!baseSettings.isBasicRangeSetupOn() && !baseSettings.isEffectiveUnitsOff()) {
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
     * Screen y grows downward, so a shot above the aim point gives a positive value: aim y 100,
     * shot y 80 and size 0.5 give (100 - 80) * 0.5 = 10. Returns 0 when either argument is null.
     */
    protected float verticalOffsetOf(ShotRecord shot,
                                     PointF aimPoint) {
        float pixelOffset = 0.f;
        if (aimPoint != null && shot != null) {
            pixelOffset = (aimPoint.y - shot.getPosition().y) * shot.getSize();
        }
        return pixelOffset;
    }

    /**
     * A shot right of the aim point gives a positive value, scaled by the shot's size like the
     * vertical offset; 0 when either argument is null.
     */
    protected float horizontalOffsetOf(ShotRecord shot,
                                     PointF aimPoint) {
        float pixelOffset = 0.f;
        if (aimPoint != null && shot != null) {
            pixelOffset = (shot.getPosition().x - aimPoint.x) * shot.getSize();
        }
        return pixelOffset;
    }
    /**
     * True only for RELOAD_MARK_REPEAT_SCAN.
     */
    protected boolean isReloadMarkMoved() {
        return reloadMark == ReloadMark.RELOAD_MARK_REPEAT_SCAN;
    }

    // A mark that is set counts as found too.
    protected boolean isReloadMarkFound() {
        return reloadMark == ReloadMark.RELOAD_MARK_FOUND || reloadMark == ReloadMark.RELOAD_MARK_SET;
    }

    protected boolean isReloadMarkMissing() {
        return reloadMark == null || reloadMark == ReloadMark.RELOAD_MARK_UNKNOWN;
    }

    /**
     * True only for TARGET_STATE_REPEAT_SCAN; a null state returns false.
     */
    protected boolean isTargetMoved() {
        return targetState != null && targetState == TargetState.TARGET_STATE_REPEAT_SCAN;
    }

    // A target that is set counts as matched too.
    protected boolean isTargetMatched() {
        return targetState != null && (targetState == TargetState.TARGET_STATE_FOUND || targetState == TargetState.TARGET_STATE_SET);
    }

    protected boolean isTargetMissing() {
        return targetState == null || targetState == TargetState.TARGET_STATE_UNKNOWN;
    }

    /**
     * A null state is replaced with UNKNOWN as a side effect, so the target then reads as missing
     * rather than null.
     */
    protected boolean isTargetSet() {
        if (targetState == null)
            targetState = TargetState.TARGET_STATE_UNKNOWN;
        return (targetState != null && targetState == TargetState.TARGET_STATE_SET);
    }

    /**
     * Clearing the flag resets the state to UNKNOWN, not back to FOUND, so the target has to be
     * matched again.
     */
    protected void setTargetSet(boolean set) {
        this.targetSet = set;
        this.targetState = (set ? TargetState.TARGET_STATE_SET : TargetState.TARGET_STATE_UNKNOWN);
    }

    /**
     * Needs at least two shots, because a group diameter needs more than one hit. Sizes at or
     * below the precision get a "< " prefix. When units are off the label stays null.
     */
    protected String getGroupText() {
        String sizeStr = null;
        if (!baseSettings.isBasicTargetSetup() && !baseSettings.isGroupHidden()) {
            float precision = minimumPrecision();
            // Precision is -1 when no pixel scale is known, so the label also needs a known scale
            // as well as two shots.
            if (shotCount() > 1 && precision >= 0) {
                float shotSize = diameterInUnits();
                // Only unitsOff leaves the text null; every other unit mode formats the diameter.
                switch (baseSettings.getEffectiveUnits()) {
                    case unitsOff:
                        break;
                    default:
                        sizeStr = formatDistance(shotSize);
                        break;
                }
                // formatDistance already prints the precision for values below it, so this prefix
                // marks the value as an upper bound; a size equal to the precision also gets it.
                if (sizeStr != null && shotSize <= precision)
                    sizeStr = String.format(Locale.US, "< %s", sizeStr);
            }
        }
        return sizeStr;
    }

    /**
     * The unit label is always looked up, even when the group setting is off and null is returned.
     */
    protected String getGroupTitle() {
        String groupStr = null;
        String unitLabel = baseSettings.getUnitLabel(currentUnits());
        if (baseSettings.isGroupOn())
            groupStr = String.format(Locale.US, "GROUP, %s", unitLabel);
        return groupStr;
    }

    protected String getWindageTitle() {
        String windageStr = null;
        String unitLabel = baseSettings.getUnitLabel(currentUnits());
        // Windage and elevation titles share the same enable flag, so they appear or disappear
        // together.
        if (baseSettings.isWindageElevationEnabled())
            windageStr = String.format(Locale.US, "WINDAGE, %s", unitLabel);
        return windageStr;
    }

    protected String getElevationTitle() {
        String elevationStr = null;
        String unitLabel = baseSettings.getUnitLabel(currentUnits());
        if (baseSettings.isWindageElevationEnabled())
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
     * Also updates targetSet, so it stays true only while the state is TARGET_STATE_SET.
     */
    protected void setTargetState(TargetState state) {
        this.targetState = state;
        targetSet = (state == TargetState.TARGET_STATE_SET);
    }

    /**
     * Returns whether the mark changed; writing the same value again returns false.
     */
    protected boolean setHitAreaId(ReloadMark mark) {
        boolean update = (reloadMark != mark);
        reloadMark = mark;
        return update;
    }

    protected void setTargetRect(Rect targetRect) { this.targetRect = targetRect; }


    /**
     * Each failed check adds a positive amount, so the total is zero only when there is an image
     * rect, the reticle size is non-zero, sensitivity is not locked and units are not off. The
     * weights matter only for being non-zero.
     */
    protected boolean isSetupComplete() {
        int imageRectCnt = (hasImageRect()) ? 0 : 4;
        int reticleCnt = (baseSettings.reticleSize == 0.f)? 1: 0;
        int sensitivityCnt = (baseSettings.isSensitivityLocked())? 2: 0;
        int effectiveUnitsCnt = (baseSettings.isEffectiveUnitsOff())? 3: 0;
        int totalCnt = (reticleCnt + sensitivityCnt + effectiveUnitsCnt + imageRectCnt);
        boolean complete = (totalCnt == 0);
        return complete;
    }

    /**
     * Picks the vertical offset with the smallest magnitude but keeps its sign: offsets -2 and 3
     * give -2. Gives Double.MAX_VALUE when there are no shots.
     */
    protected double minOffset() {
        double offsetPixels = Double.MAX_VALUE;
        if (shots != null)
            for (ShotRecord shot : shots) {
                double shotPixels = shot.getVerticalOffset();
                if (Math.abs(shotPixels) < Math.abs(offsetPixels)) {
                    offsetPixels = shotPixels;
                }
            }
        return offsetPixels;
    }

    /**
     * Returns the smallest non-negative raw value, skipping negatives; -1 means none was found.
     * Values -3, 5 and 2 give 2, and -3 alone gives -1.
     */
    protected double minPositiveOffset() {
        double offsetPixels = -1.f;
        if (shots != null)
            for (ShotRecord shot : shots) {
                double shotPixels = shot.getRawValue();
                // The first branch takes the first non-negative value while offsetPixels still
                // holds the -1 marker; after that only smaller non-negative values replace it.
                if ((shotPixels >= 0 && offsetPixels < 0) || (shotPixels >= 0 && shotPixels < offsetPixels)) {
                    offsetPixels = shotPixels;
                }
            }
        return offsetPixels;
    }

    /**
     * Plain minimum, not by magnitude; Double.MAX_VALUE when there are no shots.
     */
    protected double minDistance() {
        double distanceValue = Double.MAX_VALUE;
        if (shots != null)
            for (ShotRecord shot : shots) {
                double shotValue = shot.getDistance();
                if (shotValue < distanceValue) {
                    distanceValue = shotValue;
                }
            }
        return distanceValue;
    }

    /**
     * Same search as minOffset applied to ring indices: the one closest to zero, sign kept, or
     * Double.MAX_VALUE when empty.
     */
    protected double minRingOffset() {
        double offsetPixels = Double.MAX_VALUE;
        if (shots != null)
            for (ShotRecord shot : shots) {
                double shotPixels = shot.getRingIndex();
                if (Math.abs(shotPixels) < Math.abs(offsetPixels)) {
                    offsetPixels = shotPixels;
                }
            }
        return offsetPixels;
    }

    /**
     * The result comes wholly from CircleFitter; the initial 0 is always overwritten.
     */
    protected double diameterOf(ArrayList<ShotRecord> shots)
    {
        double diameter = 0;
        diameter = CircleFitter.computeDiameter(shots);
        return diameter;
    }

    /**
     * The shot count and turn are read before the new shot is added, so a first shot gets turn 0
     * and total 0. The shot's "diameter" is its time (elapsed firing seconds) and its "distance"
     * the split: that time minus the previous shot's, or just the time for the first shot.
     */
    protected void processHit(int x, int y, BaseSettings.LaserColor laserColor) {
        if (null == shots) {
            shots = new ArrayList<ShotRecord>();
        }
        // The hit rect is a square centred on the hit, with integer division: a hit size of 9
        // gives half 4 and a rect 8 pixels wide.
        int offset = (int) (baseSettings.hitSize);
        int half = offset / 2;
        Rect rect = new Rect(x - half, y - half, x + half, y + half);
        PointF position = new PointF(x, y);
        // Built on System.nanoTime, so this is a monotonic stamp and only differences between
        // shots mean anything.
        long shotTime = getTimeMillis();
        PointF aimPos = getAimPoint();
        if (aimPos == null )
            aimPos = new PointF(x, y);

        int totalShots = shotCount() ;
        double distance = getElapsedTime();
        if (shots != null && !shots.isEmpty()) {
           distance -= getLastShot().getDiameter();
        }
        int turn = (shots == null)? 0: shots.size();
        // Passes settings.loadCartridgeType(), so settings must be set as well as baseSettings
        // before any hit is processed.
        ShotRecord newHit = new ShotRecord(turn, rect, position, laserColor, shotTime, getElapsedTime(), distance,
                totalShots,
                aimPos, baseSettings.getTargetScaleFactor(), baseSettings.getDistanceScale(), previewScale(),
                baseSettings.targetType, baseSettings.rangeSetup, settings.loadCartridgeType());
        shots.add(newHit);
        // Neighbour marking is skipped for black steel targets, so their shots keep whatever
        // active state ShotRecord gave them.
        if (baseSettings.targetType != AppSettings.PracticeMode.blackSteel )
            markNeighbors();
    }


    // Marks the latest shot and every other shot within the neighbour distance as active.
    protected void markNeighbors() {
        // The latest shot is the one processHit just added, so the list is non-empty here; calling
        // this on an empty list would fail at latestShot.
        ShotRecord latestShot = getLastShot();
        int distancePixels = 0;
        double sizeIn2Sigmas =  baseSettings.hitSize;
        // Basic range setup uses half the hit size as the radius: a hit size of 9 gives 4 pixels.
        if (baseSettings.rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic){
            distancePixels = (int) (sizeIn2Sigmas / 2 );
        } else {
            double localScale = latestShot.getScale();
            double distanceScale = previewScale();
            // Otherwise the radius is 10 divided by preview scale times the shot's scale: 0.5 and
            // 2 give 10 pixels, and a result under 1 is raised to 1. If either scale is not
            // positive the radius stays 0, so only shots that truncate to the same distance 0
            // count.
            if (localScale > 0 && distanceScale > 0) {
                final double SCALE_MAGIC = 10.;
                final double shotSize = distanceScale * localScale;
                distancePixels = (int) (SCALE_MAGIC / shotSize);
                if (distancePixels < 1)
                    distancePixels = 1;
            }
        }
        // Shots are compared by index, so only the latest shot's own index is skipped. Active
        // flags are only ever set here, never cleared, and the latest shot becomes active only
        // when some other shot lies within range.
        for (ShotRecord neighbor : shots) {
            if (latestShot.getIndex() == neighbor.getIndex())
                continue;
            // The distance is truncated to an int before the comparison, so a true distance of
            // 10.9 passes a 10-pixel radius.
            int distance = (int) Math.hypot(latestShot.getPosition().x - neighbor.getPosition().x,
                    latestShot.getPosition().y - neighbor.getPosition().y);
            if (distance <= distancePixels) {
                neighbor.setActive(true);
                latestShot.setActive(true);
            }
        }
    }


    protected void updateHitOffset(PointF touchPosition) {
        // A null preview rect or touch leaves the previous aim point in place.
        if (previewRect != null && touchPosition != null) {
            PointF aimPos = new PointF();
            // Converts a touch in view coordinates into image coordinates by removing the preview
            // origin and dividing by the zoom. For example, a touch at x=300 with left=100 and
            // zoom 2 gives x=100. Without a zoom set it is 1.
            aimPos.x = (touchPosition.x - previewRect.left) / (float) zoom;
            aimPos.y = (touchPosition.y - previewRect.top)/ (float) zoom;
            aimPoint = aimPos;
        }
    }

    /**
     * Only the shots go; aim point, elapsed time and mark states are kept.
     */
    protected void resetHitList() {
        if (shots != null) {
            shots.clear();
        }
    }

    // Means voice-over is on; VoiceOverActivity.isVoiceOverMuted means muted.
    protected boolean isVoiceOverOn() {
        boolean enabled = baseSettings.isVoiceOverOn();
        return enabled;
    }

    protected ArrayList<ShotRecord> getShots() {
        return this.shots;
    }
    /**
     * touchTime uses the same monotonic clock as shot times.
     */
    protected void recordHitPoint(int  x, int y) {
        this.touchPoint = new Point(x, y);
        touchTime = getTimeMillis();
    }

    /**
     * Converts the monotonic nanosecond clock to milliseconds, not wall-clock time.
     */
    protected long getTimeMillis() { return System.nanoTime()/1000000 ; }

    protected Point getTouchPoint() { return touchPoint ;}

    // How many hits.
    protected int countHitsOnTarget() {
        return countHitsIn(shots);
    }

    /**
     * A shot counts only when it is active and also has a zone; either one alone is not enough.
     */
    protected int countHitsIn(ArrayList<ShotRecord> shots) {
        int hitsInFlight = 0;
        if (shots != null && shots.size() > 0) {
            for (ShotRecord shot : shots) {
                if (shot.getActive())
                    if (shot.hasZone()) {
                        hitsInFlight += 1;
                    }
            }
        }
        return hitsInFlight;
    }

    // How many hits are flagged.
    protected int getXCount() {
        int hitFlagCnt = 0;
        if (shots != null && shots.size() > 0) {
            for (ShotRecord shot : shots) {
                if (shot.getHitFlags().tenX) {
                    hitFlagCnt += 1;
                }
            }
        }
        return hitFlagCnt;
    }

    /**
     * Sums the ring values of all shots, skipping negative rings, and returns -1 when no shot has
     * a ring of 0 or more. Rings -1, 8 and 9 give 17; a single ring of -1 gives -1.
     */
    protected int getTotalScore() {
        int hitScoreSum = -1;
        if (shots != null && shots.size() > 0) {
            for (ShotRecord shot : shots) {
                int count = shot.getHitFlags().ring;
                if (hitScoreSum < 0 && count >= 0)
                    hitScoreSum = count;
                else if(count >= 0)
                    hitScoreSum += count;
            }
        }
        return hitScoreSum;
    }

    /**
     * Unlike countHitsIn, the active flag is ignored here.
     */
    protected int countHitZone() {
        int zoneHits = 0;
        if (shots != null) {
            for (int  index = 0; index < getShots().size(); index++) {
                ShotRecord shot = shots.get(index);
                if (shot.hasZone())
                    zoneHits += 1;
            }
        }
        return zoneHits;
    }

    // Ratio of hits to shots.
    protected float getAverageScore() {
        int hits = getTotalScore();
        int shotCount = shotCount();
        return  (shotCount > 0 && hits >= 0) ? (float) hits / (float) shotCount: 0.f;
    }

    /**
     * Converts the fitted diameter with previewScale and gives -1 when that scale is unknown.
     */
    protected float diameterPxOf(ArrayList<ShotRecord> shots) {
        float diameter = 0;
        float scale = previewScale();
        if (scale > 0)
            diameter = (float) diameterOf(shots) * scale;
        else
            diameter = -1.f;
        return diameter;
    }

    /**
     * Same as diameterPxOf but over this activity's own shot list.
     */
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
     * Chains pixel diameter, unit conversion and target scaling. Nothing here checks for a -1
     * pixel diameter before it is converted.
     */
    protected float  diameterInUnits() {
        float shotSize = diameterPx();
        AppSettings.DistanceUnitMode units = baseSettings.getEffectiveUnits();
        float scaleFactor = baseSettings.getTargetScaleFactor();
        float shotAngularSize = baseSettings.convertMmToUnits(shotSize, units);
        float scaleDistance = baseSettings.scaleForUnits(shotAngularSize, units, scaleFactor);
        return scaleDistance;
    }

    /**
     * Null when there are no shots, which the other last-shot helpers rely on.
     */
    protected ShotRecord getLastShot() {
        ShotRecord latest = null;
        if (shots != null && shots.size() > 0)
            latest = shots.get(shots.size() - 1);
        return latest;
    }

    /**
     * The session is shared by all instances and created on first write. getReadyState needs
     * this to have run first.
     */
    protected void setReadyState(SessionState.ReadyState state) {
        if (hitState == null)
            hitState = new SessionState();
        hitState.setReadyState(state);
    }

    protected SessionState.ReadyState getReadyState() {
        SessionState.ReadyState state = hitState.getReadyState();
        return state;
    }

    /**
     * LaserColorAuto stands in when there are no shots.
     */
    protected BaseSettings.LaserColor laserColorOfLast() {
        ShotRecord latest = getLastShot();
        return (latest != null) ? latest.getShotType() : BaseSettings.LaserColor.LaserColorAuto;
    }

    /**
     * The vital half-width is reticleSize / targetScaleFactor: 20 and 2 give 10, so offsets (4,
     * -12) are not vital because 12 >= 10. If the scale factor is not positive the width stays 0,
     * and every hit then fails because any magnitude is >= 0.
     */
    protected boolean isVitalHit() {
        boolean hitPlacement = true;
        float offsetX = lastHorizontalOffset();
        float offsetY = lastVerticalOffset();
        float distance = 0;
        float targetScaleFactor = baseSettings.targetScaleFactor;
        if (targetScaleFactor > 0)
            distance = baseSettings.reticleSize / targetScaleFactor;
        if (Math.abs(offsetX) >= distance || Math.abs(offsetY) >= distance)
            hitPlacement = false;
        return hitPlacement;
    }

    // Distance between the current aimpoint and the shot.
    // horizontal and vertical is relative to the aimpoint.
    private float horizontalOffset() {
        float offset = lastHorizontalOffset();
        // Same conversion chain as aimOffsetInUnits: millimetres to the effective units, then
        // scaling by the target scale factor.
        float angular = baseSettings.convertMmToUnits(offset, baseSettings.getEffectiveUnits());
        float scaledAngular = baseSettings.scaleForUnits(angular, baseSettings.getEffectiveUnits(), baseSettings.targetScaleFactor);
        return scaledAngular;
    }

    protected float lastHorizontalOffset() {
        return horizontalOffsetOf(getLastShot(), aimPoint);
    }

    protected float lastVerticalOffset() {
        return verticalOffsetOf(getLastShot(), aimPoint);
    }

    /**
     * Vertical counterpart of horizontalOffset, keeping the sign where positive means above the
     * aim point.
     */
    private float aimOffsetInUnits() {
        float offset = lastVerticalOffset();
        float scaledAngular = baseSettings.convertMmToUnits(offset, baseSettings.getEffectiveUnits());
        float scaledDistance = baseSettings.scaleForUnits(scaledAngular, baseSettings.getEffectiveUnits(), baseSettings.targetScaleFactor);
        return scaledDistance;
    }

    /**
     * Describe horizontal distance to hit placement for calculated shot.
     */
    private String horizontalDistanceText() {
        String distance = null;
        int shotCount = shotCount();
        baseSettings.isWindageElevationEnabled();
        if (shotCount > 0) {
            float left = horizontalOffset();
            distance = formatDistance(Math.abs(left));
        }
        return distance;
    }

    /**
     * Formats the magnitude of the vertical offset in units, or returns null when there are no
     * shots.
     */
    private String verticalDistanceText() {
        String distance = null;
        int shotCount = shotCount();
        baseSettings.isWindageElevationEnabled();
        if (shotCount > 0) {
            float offset = aimOffsetInUnits();
            distance = formatDistance(Math.abs(offset));
        }
        return distance;
    }

    /**
     * Values below the precision print the precision itself with two decimals. Below 1 they get
     * two decimals, below 10 one decimal and otherwise none, after rounding with roundTo. A
     * precision of -1 means nothing is below it, so 0.034 then prints "0.03".
     */
    private String formatDistance(float value) {
        String formatted = null;
        float precision = minimumPrecision();
        if (value < precision) {
            formatted = String.format(Locale.US, "%.2f",  precision);
        } else if (value < 1.) {
            value = baseSettings.roundTo(value, 100);
            formatted = String.format(Locale.US, "%.2f", value);
        } else if (value < 10.) {
            value = baseSettings.roundTo(value, 10);
            formatted = String.format(Locale.US, "%.1f", value);
        } else {
            value = baseSettings.roundTo(value, 1);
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
        baseSettings.isWindageElevationEnabled();
        if (shotCount > 0) {
            // Which way we go depends on if we are trying to hit the target
            // or correcting an aiming point problem.
            float left = horizontalOffset();
            float vicinity = minimumPrecision();
            // Offsets within the precision give no direction, which callers show as "< size" or
            // leave out.
            if (Math.abs(left) > vicinity) {
                if (virtualSpotterMode == AppSettings.VirtualSpotterMode.virtualSpotterAimCorrection)
                    left *= -1;  // Aim correction is the opposite way.
                // In hit placement a positive offset, meaning the shot landed right of the aim
                // point, gives "Right".
                direction = (left > 0) ? "Right" : "Left";
            }
        }
        return direction;
    }

    /**
     * Positive means the shot is above the aim point and gives "Up" in hit placement; aim
     * correction flips the sign first, so it gives "Down".
     */
    private String verticalDirection(AppSettings.VirtualSpotterMode virtualSpotterMode) {
        String direction = null;
        int shotCount = shotCount();
        baseSettings.isWindageElevationEnabled();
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

    /**
     * Returns an empty string, not null, when the scaled distance is not positive. The title
     * becomes "Sim.Distance" once the target scale factor is above 1. Whole numbers print with no
     * decimals, so 25 shows as "25" and 25.5 as "25.5".
     */
    protected String  getDistanceText() {
        String summary = "";
        float distance = baseSettings.getScaledDistance();
        if (distance > 0) {

            String distanceTitle = (baseSettings.getTargetScaleFactor() > 1.)? "Sim.Distance" : "Distance";
            String distanceStr = (baseSettings.isWholeNumber(distance)) ? String.format(Locale.US, "%.0f", distance) : String.format(Locale.US, "%.1f", distance);
            String units = baseSettings.getDistanceUnitAbbrev();
            summary = String.format(Locale.US, "%s: %s %s", distanceTitle, distanceStr, units);
        }
        return summary;
    }

    protected String unitName() {
        return baseSettings.getUnitName(baseSettings.getEffectiveUnits());
    }

    /**
     * Multiplies the distance in the chosen unit by the target scale factor: 25 yards at factor 4
     * gives "100 yards". Returns null when the distance is not positive or the unit matches none
     * of the three cases.
     */
    protected String  getRangeLabel() {
        String distance = null;
        // Do the scaling in the distance units before creating our string.
        float m = baseSettings.getDistanceMeters();
        float targetScaleFactor = baseSettings.targetScaleFactor;
        if (m > 0) {

            switch (baseSettings.distanceUnits) {
                case distanceUnitsFeet:
                    distance = String.format(Locale.US, "%.0f feet", baseSettings.getDistanceInFeet() * targetScaleFactor);
                    break;
                case distanceUnitsMeters:
                    distance = String.format(Locale.US, "%.0f meters", baseSettings.getDistanceMeters() * targetScaleFactor);
                    break;
                case distanceUnitsYards:
                    distance = String.format(Locale.US, "%.0f yards", baseSettings.getDistanceYards() * targetScaleFactor);
                    break;
            }
        }
        return distance;
    }
    protected void setDisplayScale(double scale) { scaleFactor = scale; }

    protected double getDisplayScale() { return scaleFactor; }
    protected void setZoom(double z) { zoom = z; }

    protected double getZoom() { return zoom; }

    /**
     * Converts one preview pixel to the effective units at the given distance and inverts it,
     * giving how many pixels make one unit; -1 when that size is not positive.
     */
    protected float pixelsPerUnitAt(float distance) {
        float pixelsPerUnit = -1.f;
        float reticle = previewScale();
        AppSettings.DistanceUnitMode units = baseSettings.getEffectiveUnits();
        float pixelSize = baseSettings.convertMmToUnits(reticle, units);
        float targetSize = baseSettings.scaleForUnits(pixelSize, units, distance);
        if (targetSize > 0)
            pixelsPerUnit = 1.f / targetSize;  // How many pixels in units of measurement in effective distance.
        return pixelsPerUnit;
    }

    protected Rect getPreviewRect() {
        return previewRect;
    }

    /**
     * Assigns previewRect, the rect updateHitOffset uses for touch conversion.
     */
    protected void setHitRect(Rect rect) {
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
        return precisionForScale(baseSettings.getTargetScaleFactor());
    }

    /**
     * Precision is the size of one pixel in units times the native upscale factor: 20 pixels per
     * unit and an upscale of 2 give 2 / 20 = 0.1. It is -1 when the pixel scale is unknown.
     */
    protected float precisionForScale(float scaleFactor) {
        float precision = -1.f;
        float pixelsPerUnit = pixelsPerUnitAt(scaleFactor);
        float imageScale = upscaleFactor();
        if (pixelsPerUnit > 0)
            precision = imageScale * (1.f / pixelsPerUnit);
        return precision;
    }

    /**
     * Multiplies even when previewScale is -1, so the result can be negative without an image
     * rect.
     */
    protected float upscaledPreviewScale() {
        float imageScale = upscaleFactor();
        return previewScale() * imageScale;
    }

    /**
     * Displayed values are floored at 0.01, so 0.004 shows as "0.01"; with no known precision the
     * text is empty rather than null.
     */
    protected String getPrecisionText() {
        float precision = minimumPrecision();
        String units = null;
        if (precision > 0)
            units = baseSettings.getUnitLabel(baseSettings.getEffectiveUnits());
        String precisionStr;
        if (units != null) {
            float shownPrecision = (precision < 0.01f) ? 0.01f : precision;
            precisionStr = String.format(Locale.US, "Instr.Precision: %.2f %s", shownPrecision, units);
        } else {
            precisionStr = "";
        }
        return precisionStr;
    }

    /**
     * The value comes straight from native code.
     */
    protected float zoomRatioScaleFactor() {
        float scale = jZoomRatioScaleFactor();
        return scale;
    }


    /**
     * Uses the mode from the settings, so unlike getWindageText it can give aim-correction
     * wording. When one direction is missing its part is an empty string, which leaves a space at
     * one end of the joined text. With no direction at all, only freeTarget gets the "inside
     * circle" message and every other shot type returns null.
     */
    protected String getHitLabel() {
        String statusStr = null;
        AppSettings.VirtualSpotterMode virtualSpotterMode = baseSettings.virtualSpotterMode;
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
            switch (shotType) {
                case freeTarget:
                    statusStr = String.format(Locale.US, "Hit inside %s %s circle.", verticalDistance, units);
                    break;
            }
        }
        return statusStr;
    }

    /**
     * Needs a last shot and a target rect. Pixels below the target's bottom edge are divided by
     * pixels per unit: y 500, bottom 400 and 20 pixels per unit give 5. Shots at or above the edge
     * give 0.
     */
    protected float getOffScreenDistance() {
        float shotRatio = 0.f;
        float pixelOffset = 0.f;
        PointF position = getLastShot().getPosition();
        pixelOffset = (position.y - targetRect.bottom);
        float pixelSize = pixelScale();
        if (pixelSize > 0)
            shotRatio = pixelOffset / pixelSize;
        if (shotRatio > 0)
            return shotRatio;
        else
            return 0.f;
    }


    /**
     * Pixels per unit at the target scale factor; the local name aside, this is a scale, not a
     * precision.
     */
    protected float pixelScale() {
        float precision = pixelsPerUnitAt(baseSettings.getTargetScaleFactor());
        return precision;
    }

    /**
     * Multiplies by zoom, so zoom 2 doubles the on-screen size of one unit.
     */
    protected float scaledSizeInUnits() {
        float precision = pixelScale();
        float scaleSize = precision * (float) zoom;
        return scaleSize;
    }

    protected  AppSettings.DistanceUnitMode currentUnits() {
        return baseSettings.getEffectiveUnits();
    }
    protected  String unitLabel() {
        return baseSettings.getUnitLabel(baseSettings.getEffectiveUnits());
    }

    /**
     * Reticle size over preview scale over target factor: 20, 0.5 and 2 give 20. It is 0 when
     * either scale is not positive.
     */
    protected float pixelsPerUnit() {
        float reticle = previewScale();
        float pixelSize = baseSettings.reticleSize;
        float targetFactor = baseSettings.targetScaleFactor;
        float pxPerUnit = 0.f;
        if (reticle > 0 && targetFactor > 0)
            pxPerUnit =  pixelSize / reticle / targetFactor;
        return pxPerUnit;
    }

    /**
     * Scale from preview pixels to the fixed minimum pixel size, based on the shorter side of the
     * image rect. For example, a 1920x1080 image gives DisplayConstants.minPixelSize / 1080. Returns -1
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
                scaleValue = DisplayConstants.minPixelSize / previewFactor;
            }
        }
        return scaleValue;
    }


    /**
     * The value comes straight from native code.
     */
    protected float upscaleFactor() {
        return jUpscaleFactor();
    }

    /**
     * Both are implemented in native code through JNI; calling them before the library is loaded
     * throws UnsatisfiedLinkError.
     */
    private native float jUpscaleFactor();
    private native float jZoomRatioScaleFactor();

    /**
     * Gives -1 for a null rect; previewScale checks hasImageRect before calling these.
     */
    private int  rectHeight(Rect rect) {return (rect != null) ?  rect.bottom - rect.top : -1;}
    private int  rectWidth(Rect rect) {return  (rect != null) ? rect.right - rect.left : -1;}

    /**
     * False when there are no shots.
     */
    protected boolean lastShotHasZone() {
        ShotRecord lastShot = getLastShot();
        boolean hasZone = (lastShot != null) ? lastShot.hasZone(): false;
        return hasZone;
    }

    /**
     * Reads the active flag that markNeighbors set when this shot landed near another.
     */
    protected boolean isOverlapHit() {
        ShotRecord lastShot = getLastShot();
        boolean active = (lastShot != null) ? lastShot.getActive(): false;
        return active;
    }

    // Vital-zone tracking is a per-mode setting stored under the settings' target tracking key.
    protected boolean isVitalZoneTracking() {
        // The setting is stored as the enum's ordinal, so reordering VitalZoneTracking would
        // change the meaning of stored values; getInstanceOrThrow relies on AppSettings having
        // been set up, as onCreate does.
        int value = AppSettings.getInstanceOrThrow().getPreferences().getInt(baseSettings.targetTrackingKey,
                baseSettings.targetTrackingDefault.ordinal());
        return value == AppSettings.VitalZoneTracking.vitalZoneTrackingOn.ordinal();
    }

    // Free Target feedback: a scoring hit and a non-scoring hit sound different.
    protected void onScoringHit() {
        SoundEffects.getInstance().playHit3WithDelay();
    }

    protected void onNonScoringHit() {
        SoundEffects.getInstance().playHit1WithDelay();
    }

    /**
     * Entering target setup forgets the target found before, so it must be matched again.
     */
    protected void setTargetSetupMode(boolean setupMode) {
        if (setupMode)
            setTargetState(TargetState.TARGET_STATE_UNKNOWN);
    }

    /**
     * While locked the shooter is at the firing line: the navigation bar is hidden so a stray
     * touch cannot leave the session. Unlocked states wait for the user and show it again.
     */
    protected void setScreenLocked(boolean locked) {
        // Fullscreen is requested in both states; immersive sticky lets a swipe bring the bars
        // back only for a moment while locked.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (locked)
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * After a state change or on resume the bars follow the lock again (Android shows them on
     * resume), and the lock overlay goes once the lock mode no longer holds hits back.
     */
    protected void updateLockState(boolean locked) {
        setScreenLocked(locked);
        // This method never shows the overlay; it can only hide it.
        if (screenLockMode == null || screenLockMode == ScreenLockMode.screenLockOff)
            hideLockOverlay();
    }

    protected void showLockOverlay() {
        setLockOverlayVisibility(View.VISIBLE);
    }

    protected void hideLockOverlay() {
        setLockOverlayVisibility(View.GONE);
    }

    /**
     * A layout without the overlay view is ignored.
     */
    private void setLockOverlayVisibility(int visibility) {
        View overlay = findViewById(R.id.lock_overlay_view);
        if (overlay != null)
            overlay.setVisibility(visibility);
    }

    // The setup hint goes as soon as the user moves on; the next state shows its own.
    protected void hideHints() {
        // A layout without the hint view is ignored.
        View hints = findViewById(R.id.layout_setup_practice);
        if (hints != null)
            hints.setVisibility(View.GONE);
    }

    // The camera is ready once its frame size is known.
    protected boolean isCameraReady() {
        return frameSize != null;
    }

    /**
     * On-screen rect of the camera image in raw screen coordinates; a tap inside it asks for a
     * screenshot while firing.
     */
    protected Rect getCaptureRect() {
        Rect rect = new Rect();
        View cameraView = findViewById(R.id.camera_base_layout);
        if (cameraView != null)
            cameraView.getGlobalVisibleRect(rect);
        return rect;
    }

    // Hooks for the camera screen; the hit layer keeps no state for them.
    protected void onDetectionChanged(boolean enabled) { }

    protected void onWarningHidden() { }

    // Elapsed firing time in seconds, kept for the session reports.
    protected void setElapsedSeconds(double seconds) {
        elapsedTime = seconds;
    }

    protected double getElapsedTime() { return elapsedTime; }

    /**
     * Every method that reads baseSettings depends on this having been called first.
     */
    @Override
    protected void setSettings(BaseSettings settings)
    {
        super.setSettings(settings);
        this.baseSettings = settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the context-taking accessors of AppSettings, SoundEffects and SetupProgress before
        // the rest of the activity uses them.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);
    }
}
