/*
 * Runs a steel-target practice session on top of the camera activity base. Native code supplies
 * target rectangles: refresh compares them with the previous set, loads them into the base class,
 * and raises a fine-tune warning on the UI thread when they change during firing and detection.
 * refreshHits places the last shot in the closest target zone and updates its record. Depending on
 * the ready state, it then announces that hit or speaks a summary, built by chaining String.format
 * onto a growing string. clearHitBuffer adds the last shot's diameter value to ScoreHistory, which
 * backs the graph and best-time methods. The other overrides map SessionState.ReadyState values to
 * drawables, strings and newline-joined string arrays for setup screens, voice hints and timeout
 * dialogs.
 */
package com.brivotec.brivotec;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.opencv.android.Utils;

/**
 * Also acts as its own camera overlay controller: onCreate passes this to setCameraCallbacks, so
 * the base camera code calls back into refresh, setHitRect, clearHitBuffer and the other overrides
 * here.
 */
public class BrivoTecBlackSteelActivity extends BlackSteelTargetsActivity implements CameraBaseActivity.CameraOverlayController 
{
    /**
     * Created in onCreate. It receives a value from each clearHitBuffer call and serves every
     * graph and best-time override, so those must not run before onCreate.
     */
    private ScoreHistory scoreHistory;
    /**
     * Null until the first refresh, so the first refresh always counts as a change.
     */
    private int[] previousRects;

    /**
     * Receives the native address of the OpenCV Mat that onCreate loads from the template
     * drawable.
     */
    public native void jTemplateB3USPSA(long templateAddress);
    /**
     * Returns a flat array with four ints per target; refresh divides its length by 4 to count
     * targets.
     */
    public native int[] jRectsB3USPSA();

    @Override
    public void refresh()
    {
        int[] rects = jRectsB3USPSA();
        // A first call or a length mismatch counts as a change at once. The element-by-element
        // loop runs only when both lengths match, so indexing previousRects is in range.
        boolean rectsChanged = previousRects == null || rects.length != previousRects.length;

        if(!rectsChanged) {
            for(int i = 0; i < rects.length; ++i) {
                if(rects[i] != previousRects[i]) {
                    rectsChanged = true;
                    break;
                }
            }
        }

        // Stored on every call, changed or not, so the next call compares against the latest
        // native array.
        previousRects = rects;
        // Integer division: 8 ints give 2 targets, 4 give 1, and any trailing ints short of a full
        // group of four are dropped (10 gives 2).
        final int targetCount = rects.length / 4;

        if(rectsChanged) {
            loadTargets(rects);
            // Steel targets in view set the target that fine-tune and hit detection wait for.
            setTargetSet(targetCount > 0);
        }

        // The dry-fire sound and the warning fire only on a change, and only while both the firing
        // and the detection state checks hold.
        if(rectsChanged && isFiringState() && isDetectionState()) {
            SoundEffects.getInstance().playDryFire();

            // View and warning work is posted with runOnUiThread; targetCount is final so the
            // Runnable can capture it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String titleText = null;
                    String subtitleText = null;

                    if(targetCount == 1) {
                        titleText = getResources().getString(R.string.BrivoTecBlackSteelActivity_toolbarTitle_ReadyStateFineTune1);
                        subtitleText = getResources().getString(R.string.BrivoTecBlackSteelActivity_toolbarSubtitle_ReadyStateFineTune1);
                    }
                    else if(targetCount > 1) {
                        titleText = getResources().getString(R.string.BrivoTecBlackSteelActivity_toolbarTitle_ReadyStateFineTune2);
                        // The subtitle is the count, a space, then the title text, so 3 targets
                        // give "3 " followed by the title string.
                        subtitleText = String.valueOf(targetCount) + " " + titleText;
                    }
                    else {
                        // Zero targets: the target-set flag is cleared and any warning hidden, and
                        // the return skips setTargetSet(true) and showWarning below.
                        setTargetSet(false);
                        hideWarning();

                        return;
                    }

                    // Reached only with one or more targets.
                    setTargetSet(true);
                    showWarning(titleText, subtitleText, getResources().getColor(R.color.colorAccentYellow), true);
                }
            });
        }
    }

    /**
     * Empty override: the spoken total time in speakSessionSummary comes from the elapsedMinutes
     * and elapsedSeconds fields instead.
     */
    @Override
    public void setElapsedTime(long time)
    {
    }

    /**
     * Speaks the hit built by buildHitSpeech, but only in the advanced and pro setup modes; every
     * other mode leaves voiceOverEnabled false and does nothing.
     */
    private void announceCommencement()
    {
        AppSettings.RangeSetupMode setupMode = baseSettings.rangeSetup;
        boolean voiceOverEnabled = false;

        switch(setupMode) {
            case rangeSetupAdvanced:
            case rangeSetupPro:
                voiceOverEnabled = true;
                break;
        }

        if(voiceOverEnabled) {
            // Null is passed first, and the built text only when it is non-null and non-empty, so
            // with no shot or empty speech the last call made is with null.
            setNextText(null);

            String text = buildHitSpeech();
            // buildHitSpeech returns null while there is no shot yet, so nothing is announced.
            if(text != null && text.isEmpty() == false) {
                setNextText(text);
            }
        }
    }

    /**
     * Spoken after a shot, from clearHitBuffer or refreshHits. The early returns inside the
     * do-while leave before the LHReport call, so a report is made only with a last shot in the
     * ceasefire state.
     */
    private void speakSessionSummary()
    {
        // Each format puts the text so far in front with "%s ", so the result starts with a space,
        // e.g. " Total time 12 seconds. Targets hit 2 out of 3."
        String text = "";

        do {
            if(getLastShot() == null) {
                return;
            }
            SessionState.ReadyState readyState = getReadyState();

            if(readyState != SessionState.ReadyState.ReadyStateCeasefire) {
                return;
            }

            // Speak a summery of all the shots
            final int targetCount = getTargetCount();
            int hitCount = getHitCount();
            final int targetsHitCount = countTargetsWithShots();
            final int shotCount = shotCount();

            if(baseSettings.isSessionTotalTimeOn()) {
                // A null elapsedMinutes gives the seconds-only form.
                if(elapsedMinutes != null) {
                    text = String.format(Locale.US, "%s Total time %s minutes, %s seconds.", text, elapsedMinutes, elapsedSeconds);
                }
                else {
                    text = String.format(Locale.US, "%s Total time %s seconds.", text, elapsedSeconds);
                }
            }

            // Only spoken when there is more than one target, since "1 out of 1" is not announced
            // here.
            if (baseSettings.isSessionTargetsHitOn() && targetCount > 1) {
                text = String.format(Locale.US, "%s %s %d %s %d.", text, "Targets hit", targetsHitCount, "out of", targetCount);
            }

            if (baseSettings.isSessionHitsOnTargetOn()) {

                // Both branches append the same sentence, so it is spoken whenever there are
                // targets and either targetsHitCount or hitCount is positive.
                if(targetCount > 0 && targetsHitCount > 0) {
                    text = String.format(Locale.US, "%s %s %d %s %d.", text, "Hits on target", hitCount, "out of", shotCount);
                }
                else if(targetCount > 0 && hitCount > 0) {
                    text = String.format(Locale.US, "%s %s %d %s %d.", text, "Hits on target", hitCount, "out of", shotCount);
                }
            }

            if (baseSettings.isSessionOverlapOn()) {
                int overlapCount = getOverlapCount();
                if(overlapCount > 0) {
                    text = String.format(Locale.US, "%s %s %d %s %d.", text, "Overlap on target", overlapCount, "out of", shotCount);
                }
            }

            String targetSummary = null;

            if(baseSettings.isSessionTargetZoneOn()) {
                // getTargetsSummary returns null when no shot has a zone index from 0 to 4, so
                // nothing is appended then.
                targetSummary = getTargetsSummary();

                if(targetSummary != null) {
                    text = String.format(Locale.US, "%s %s", text, targetSummary);
                }
            }
            ShotRecord shot = getLastShot();

            if(baseSettings.isSessionGroupOn() && shot != null) {
                // The group size is only announced when exactly one target has shots.
                if(targetsHitCount == 1) {
                    ArrayList<ShotRecord> shots = getShots();
                    String distanceText = getLargestGroup(shots);
                    String distanceUnit = unitName();

                    if (distanceText != null && distanceUnit != null) {
                        text = String.format(Locale.US, "%s Group %s %s.", text, distanceText, distanceUnit);
                    }
                }
            }

            String rangeScore = null;
            if(baseSettings.isSessionRangeOn()) {
                // Like the group, the range is spoken only when exactly one target has shots, and
                // only when every zoned shot shares one ring.
                if(targetsHitCount == 1) {
                    rangeScore = getRangeSummary();
                    if(rangeScore != null) {
                        String unit = baseSettings.getDistanceUnitName();
                        text = String.format(Locale.US, "%s Range %s %s.", text, rangeScore, unit);
                    }
                }
            }
        } while(false);

        // Empty when no enabled setting produced text; the report below is still made.
        if(!text.isEmpty()) {
            setNextText(text);
        }
        new LHReport().reportBlackSteel(this);
    }


    /**
     * Speaks the summary of the displayed shots. buildCeasefireSpeech never returns null, so the
     * isEmpty check is enough.
     */
    private void speakCeasefireSummary()
    {
        String text = buildCeasefireSpeech();
        if(!text.isEmpty()) {
            setNextText(text);
        }
        new LHReport().reportBlackSteel(this);
    }

    /**
     * Range over all session shots rather than only the displayed ones.
     */
    private String getRangeSummary()
    {
        ArrayList<ShotRecord> shots = getShots();
        return getConsistentRange(shots);
    }

    /**
     * Returns the score detail of the last zoned shot when all zoned shots share one ring index.
     * Returns null on a mismatch, on a null list or when no shot has a zone. Rings 2, 2, 2 give
     * the third shot's detail; rings 2, 3 give null. Shots without a zone are skipped and never
     * break the match.
     */
    private String getConsistentRange(ArrayList<ShotRecord> shots)
    {
        String commonScoreDetail = null;

        if(shots != null) {
            int commonRingIndex = -1;

            for(ShotRecord shot : shots) {
                boolean hasZone = shot.hasZone();
                int ringIndex = shot.getRingIndex();

                if(hasZone) {
                    // commonRingIndex starts at -1, so the first zoned shot always sets it.
                    if(commonRingIndex < 0 || commonRingIndex == ringIndex) {
                        commonScoreDetail = shot.getScoreDetail();
                        commonRingIndex = ringIndex;
                    }
                    else {
                        // On the first differing ring the result is cleared and the loop stops;
                        // later shots cannot restore it.
                        commonScoreDetail = null;
                        break;
                    }
                }
            }
        }
        return commonScoreDetail;
    }

    private String getTargetsSummary()
    {
        ArrayList<ShotRecord> shots = getShots();
        return buildHitCountSummary(shots);
    }

    /**
     * Counts shots per zone index 0 to 4 and lists each non-zero count in that order; any other
     * index is ignored. Two shots in zone 1 and one in zone 3 give " 2 Alpha. 1 Charlie."
     */
    private String buildHitCountSummary(ArrayList<ShotRecord> shots)
    {
        String summary = "";

        if(shots != null) {
            int alphaHeadCount = 0;
            int alphaCount = 0;
            int bravoCount = 0;
            int charlieCount = 0;
            int deltaCount = 0;

            for (ShotRecord shot : shots) {
                int zoneIndex = shot.getZoneIndex();

                if (zoneIndex == 0) {
                    ++alphaHeadCount;
                }
                if (zoneIndex == 1) {
                    ++alphaCount;
                }
                if (zoneIndex == 2) {
                    ++bravoCount;
                }
                if (zoneIndex == 3) {
                    ++charlieCount;
                }
                if (zoneIndex == 4) {
                    ++deltaCount;
                }
            }
            // The array order must match zone indices 0 to 4 counted above.
            final String zoneNames[] = { "Alpha head", "Alpha", "Bravo", "Charlie", "Delta" };

            if(alphaHeadCount > 0) {
                summary = String.format(Locale.US, "%s %d %s.", summary, alphaHeadCount, zoneNames[0]);
            }
            if(alphaCount > 0) {
                summary = String.format(Locale.US, "%s %d %s.", summary, alphaCount, zoneNames[1]);
            }
            if(bravoCount > 0) {
                summary = String.format(Locale.US, "%s %d %s.", summary, bravoCount, zoneNames[2]);
            }
            if(charlieCount > 0) {
                summary = String.format(Locale.US, "%s %d %s.", summary, charlieCount, zoneNames[3]);
            }
            if(deltaCount > 0) {
                summary = String.format(Locale.US, "%s %d %s.", summary, deltaCount, zoneNames[4]);
            }
        }
        // An empty summary becomes null, which callers test for to skip the sentence.
        return summary.isEmpty() ? null : summary;
    }

    // Overlapping hits among the given shots, counted as getOverlapCount counts all shots.
    private int countOverlapShots(ArrayList<ShotRecord> shots)
    {
        // No null check: the caller passes a list it has already checked for null and empty.
        int count = 0;

        for (ShotRecord shot : shots) {
            if (shot.getActive()) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Returns the distance text of the shot with the largest raw value. The comparison is strictly
     * greater, so on a tie the earlier shot wins. Because deviation starts at 0.0, a list whose
     * raw values are all zero or below returns null.
     */
    private String getLargestGroup(ArrayList<ShotRecord> shots)
    {
        String distanceText = null;

        if (shots != null && !shots.isEmpty()) {
            double deviation = 0.0;

            for (ShotRecord r : shots) {
                double v = r.getRawValue();
                if (v > deviation) {
                    deviation = v;
                    distanceText = r.getDistanceText();
                }
            }
        }
        return distanceText;
    }

    /**
     * Without a last shot this returns null. Otherwise it returns a string that may be empty.
     */
    private String buildHitSpeech() {
        String text = null;

        if(getLastShot() == null) {
            return text;
        }
        ShotRecord shot = getLastShot();
        String distanceUnit = unitName();

        int shotIndex = shot.getIndex();
        int ringIndex = shot.getRingIndex();
        int hitCount = countHitsOnTarget(shot.getRingIndex());
        String cutoffText = shot.getCutoffText();

        String zoneName = null;
        BaseSettings.TargetHitMode targetHitMode = baseSettings.getVirtualSpotterTargetHit();

        // zoneName is assigned inside the condition; in zone mode with a null zone name, this
        // falls through to the other branches.
        if(targetHitMode == BaseSettings.TargetHitMode.targetHitZone && (zoneName = shot.zoneName()) != null) {
            text = String.format(Locale.US, "%s.", zoneName);
        }
        else if(targetHitMode == BaseSettings.TargetHitMode.targetHitOn && shot.hasZone()) {
            text = "Hit.";
        }
        else {
            // Starting from an empty string means later "%s ..." formats begin with a space.
            text = "";
        }

        if(baseSettings.isVirtualSpotterSplitTimeOn()) {
            String splitInfo = null;

            if((splitInfo = shot.getDistanceFormatted()) != null) {
                text = String.format(Locale.US, "%s Split %s seconds.", text, splitInfo);
            }
        }

        // Group, vertical and horizontal details are joined into one phrase, and the unit is added
        // once at the end. With all three present the phrase is "Group G, V, H". With group off
        // but offsets present it starts with ", ".
        String distanceText = "";
        String distanceDetail = null;

        // Each detail part also needs a non-null unit, so without a unit nothing distance-related
        // is spoken.
        if(baseSettings.isVirtualSpotterGroupOn() && (distanceDetail = shot.getDistanceDetail()) != null && distanceUnit != null) {
            distanceText = String.format(Locale.US, "Group %s", distanceDetail);
        }
        String verticalInfo = null;

        if(baseSettings.isVirtualSpotterModeOn() && (verticalInfo = shot.getVerticalDetail()) != null && distanceUnit != null) {
            distanceText = String.format(Locale.US, "%s, %s", distanceText, verticalInfo);
        }

        String horizontalInfo = null;

        if(baseSettings.isVirtualSpotterModeOn() && (horizontalInfo = shot.getHorizontalDetail()) != null && distanceUnit != null) {
            distanceText = String.format(Locale.US, "%s, %s", distanceText, horizontalInfo);
        }

        if(!distanceText.isEmpty()) {
            text = String.format(Locale.US, "%s %s %s.", text, distanceText, distanceUnit);
        }

        // "Dead center" is inferred only for a shot with a positive ring index while spotter mode
        // is on and neither offset was reported.
        if(ringIndex > 0) {
            // If we don't have vertical and horizontal offsets and we have a ring index, then assume dead center
            if(baseSettings.isVirtualSpotterModeOn() && verticalInfo == null && horizontalInfo == null) {
                if(distanceUnit != null) {
                    text = String.format(Locale.US, "%s Dead center.", text);
                }
            }
        }

        if(baseSettings.isVirtualSpotterRangeOn()) {
            String rangeScore = null;
            String rangeUnit = null;

            // The range is added only when both the shot's score detail and the settings unit name
            // are non-null.
            if ((rangeScore = shot.getScoreDetail()) != null && (rangeUnit = baseSettings.getDistanceUnitName()) != null) {
                text = String.format(Locale.US, "%s Range %s %s.", text, rangeScore, rangeUnit);
            }
        }

        // Any positive off-screen distance is appended, rounded to a whole number by %.0f, so 3.6
        // is spoken as 4.
        float dist = getOffScreenDistance();

        if(dist > 0) {
            String unit = unitName();
            text = String.format(Locale.US, "%s. Hit off screen by %.0f %s.", text, dist, unit);
        }
        return text;
    }

    /**
     * Builds the ceasefire summary from the displayed shots and never returns null. The result is
     * empty unless there is a last shot, the state is ceasefire and the displayed list is
     * non-empty. The do-while(false) lets each of those checks break out early.
     */
    private String buildCeasefireSpeech() {
        String text = "";
        boolean hasActiveSession = getLastShot() != null;
        SessionState.ReadyState readyState = getReadyState();

        ArrayList<ShotRecord> shots = getDisplayedShots();

        do {
            if(!hasActiveSession) {
                break;
            }
            if(readyState != SessionState.ReadyState.ReadyStateCeasefire || shots == null || shots.isEmpty()) {
                break;
            }
            int n = shots.size();

            // The last displayed shot supplies the time; n is at least 1 here because empty lists
            // broke out above.
            ShotRecord s = shots.get(n - 1);

            if(baseSettings.isSessionTotalTimeOn()) {
                double sec = s.getDiameter();
                // The time is the last shot's diameter value printed with two decimals, so 1.234
                // becomes "1.23"; this sentence replaces, rather than extends, the empty start
                // text.
                text = String.format(Locale.US, "Time on target %s %.2f seconds.", "", sec);
            }

            if(baseSettings.isSessionHitsOnTargetOn()) {
                int hits = 0;

                // Hits are the shots that have a zone, reported out of all n displayed shots.
                for (ShotRecord r : shots) {
                    if(r.hasZone()) {
                        ++hits;
                    }
                }
                String hitsText = "Hits on target";

                text = String.format(Locale.US, "%s %s %d %s %d.", text, hitsText, hits, "out of", n);
            }

            String hitCounts = null;

            if(baseSettings.isSessionTargetZoneOn() && (hitCounts = buildHitCountSummary(shots)) != null) {
                text = String.format(Locale.US, "%s %s.", text, hitCounts);
            }

            if(baseSettings.isSessionOverlapOn()) {
                // Counts active shots among the displayed list only, not the whole session.
                int overlapCount = countOverlapShots(shots);
                if(overlapCount > 0) {
                    String overlapText = "Overlap on target";
                    text = String.format(Locale.US, "%s %s %d %s %d.", text, overlapText, overlapCount, "out of", n);
                }
            }

            if(baseSettings.isSessionGroupOn() && s != null) {
                String groupText = getLargestGroup(shots);
                String distanceUnit = unitName();

                if(groupText != null && distanceUnit != null) {
                    text = String.format(Locale.US, "%s Group %s %s.", text, groupText, distanceUnit);
                }
            }

            if(baseSettings.isSessionRangeOn()) {
                // Unlike speakSessionSummary, the range here does not require exactly one hit
                // target; the ring match alone decides.
                String rangeScore = getConsistentRange(shots);

                if(rangeScore != null) {
                    String unit = baseSettings.getDistanceUnitName();
                    text = String.format(Locale.US, "%s Range %s %s.", text, rangeScore, unit);
                }
            }
        } while(false);
        return text;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The settings and progress singletons are set up before settings, resourceLoader and
        // baseSettings are read, and setSettings runs before baseSettings.rangeSetup is used.
        super.onCreate(savedInstanceState);

        AppSettings.getInstance(this);
        SoundEffects.initialize(this);

        SetupProgress.getInstance(BrivoTecBlackSteelActivity.this);

        // Marks this activity as black-steel practice before the base settings and native practice
        // mode are set.
        shotType = AppSettings.PracticeMode.blackSteel;
        settings = AppSettings.getInstanceOrThrow();
        resourceLoader = SetupProgress.requireInstance();

        setCameraCallbacks(this);

        super.setSettings(new BlackSteelSettings(BrivoTecBlackSteelActivity.this));

        AppSettings.RangeSetupMode setupMode = baseSettings.rangeSetup;
        // The setup mode is passed to native code as its enum ordinal, so reordering
        // RangeSetupMode changes the value native code receives.
        jPractice(1, setupMode.ordinal());

        // The state machine is started before scoreHistory exists, so any callback it triggers at
        // once must not reach the graph methods.
        initializeStateMachine();

        scoreHistory = new ScoreHistory(BrivoTecBlackSteelActivity.this);

        try {
            // OpenCV Utils.loadResource reads the drawable into a Mat, and its native address is
            // handed to native code. On IOException the trace is printed and setup continues
            // without a template.
            jTemplateB3USPSA(Utils.loadResource(this, R.drawable.template_b3uspsa).getNativeObjAddr());
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }
        // Runs last, after settings, state machine, history and template are in place.
        updateSetupPractice();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reports run on every resume, not only the first.
        new LHReport().reportShotInfo(settings, baseSettings);
        new LHReport().reportShotDetails(baseSettings);
    }

    @Override
    public void setHitRect(Rect rect)
    {
        // Lays out the views around the hit rectangle. It derives the target area by moving the
        // top down by the toolbar height and pulling the right edge in by the reload width. With
        // rect (0,0,1000,600), toolbar height 80 and reload width 120, the target rect is
        // (0,80,880,600) and the highlight height is 520.
        int targetWidth = rect.right - rect.left;

        reloadLayout.invalidate();
        ImageView logoView = findViewById(R.id.logo_image_view);
        logoView.invalidate();
        toolbarLayout.getLayoutParams().width = targetWidth;
        toolbarTitleView.invalidate();
        toolbarSubtitleView.invalidate();

        int toolbarHeight = toolbarLayout.getLayoutParams().height;
        int reloadButtonWidth = reloadLayout.getLayoutParams().width;

        AppSettings.RangeSetupMode setupMode = baseSettings.rangeSetup;

        // Outside basic mode, the reload column is forced to the minimum width value and written
        // back to its layout, so both the view and the target area use the same width.
        if(setupMode != AppSettings.RangeSetupMode.rangeSetupBasic) {
            reloadButtonWidth = getMinWidth();
            reloadLayout.getLayoutParams().width = reloadButtonWidth;
        }
        int targetLeft = rect.left;
        int targetRight = rect.right;
        int targetTop = rect.top;
        int targetBottom = rect.bottom;
        int targetLayoutTop = targetTop + toolbarHeight;

        Rect adjustedRect = new Rect();

        adjustedRect.bottom = targetBottom;
        adjustedRect.left = targetLeft;
        adjustedRect.top = targetLayoutTop;
        adjustedRect.right = targetRight - reloadButtonWidth;

        // The adjusted rect goes to setTargetRect, while super.setHitRect below still gets the
        // original rect.
        setTargetRect(adjustedRect);

        toolbarControlsLayout.getLayoutParams().width = targetWidth;

        invalidateViews();

        // The highlight height spans from below the toolbar to the rect bottom.
        targetHighlightLayout.getLayoutParams().height = targetBottom - targetLayoutTop;
        super.setHitRect(rect);

        // Runs after the base class has handled the hit rect.
        updateReloadAreaWidth();
    }

    @Override
    public void clearHitBuffer()
    {
        // The last shot's diameter value is stored as one score before the summary is spoken; with
        // no shot, only the summary call runs, and it returns at once without a last shot.
        ShotRecord shot = getLastShot();

        if(shot != null) {
            double sec = shot.getDiameter();
            scoreHistory.addScore(sec);
        }
        speakSessionSummary();
    }

    @Override
    public void refreshHits()
    {
        if(getShots() != null) {

            ShotRecord shot = getLastShot();
            if(shot != null) {
                PointF position = shot.getPosition();
                // The shot is matched to the closest target zone; with none, the else branch
                // resets it with -1 indices and sizes, zero offsets and a null zone.
                ZoneInfo zone = ZoneInfo.findClosest(position, getTargets());

                if(zone != null) {

                    int hitZone = ZoneInfo.getHitZone(this, zone, position);

                    // setRing runs first because getRingIndex and hasZone below read what it
                    // stores.
                    shot.setRing(zone.getIndex(), hitZone);

                    ArrayList<ShotRecord> zoneHits = getHitsForZone(shot.getRingIndex());
                    // -1 marks that the shot has no zone, so no group size was measured.
                    double groupSize = -1.0;

                    if(shot.hasZone()) {
                        groupSize = diameterOf(zoneHits);
                    }

                    PointF zoneCenter = zone.getCenter();
                    float verticalOffset = verticalOffsetOf(shot, zoneCenter);
                    float horizontalOffset = horizontalOffsetOf(shot, zoneCenter);
                    // Offsets are measured from the matched zone's center, and the tolerance comes
                    // from minimumPrecision.
                    double tolerance = minimumPrecision();

                    shot.update(hitZone, tolerance, groupSize, horizontalOffset, verticalOffset, zone, baseSettings);
                }
                else {
                    shot.update(-1, -1.0, -1.0, 0.0f, 0.0f, null, baseSettings);
                }
            }
        }
        updateTargetsView();

        SessionState.ReadyState currentState = getReadyState();

        // After the view update, commence-firing announces the single hit, while ceasefire speaks
        // one of the two summaries.
        if(currentState == SessionState.ReadyState.ReadyStateCommenceFiring) {
            announceCommencement();
        }
        else if(currentState == SessionState.ReadyState.ReadyStateCeasefire) {
            boolean usingShownTargets = isUsingShownTargets();
            // The displayed-shot summary is used only when shown targets are in use and it has
            // text; otherwise the session summary is spoken. buildCeasefireSpeech therefore runs
            // twice on that path.
            String summaryText = buildCeasefireSpeech();

            if(usingShownTargets && !summaryText.isEmpty()) {
                speakCeasefireSummary();
            }
            else {
                speakSessionSummary();
            }
        }
    }

    /**
     * Returns null rather than an empty list when no zoned shot has the given ring index, so
     * callers must handle null.
     */
    protected ArrayList<ShotRecord> getHitsForZone(int zoneIndex)
    {
        ArrayList<ShotRecord> result = null;

        if(getShots() != null) {
            for (int i = 0; i < getShots().size(); i++) {

                ShotRecord shot = getShots().get(i);
                if(shot.getRingIndex() == zoneIndex && shot.hasZone()) {

                    if(result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(shot);
                }
            }
        }
        return result;
    }

    @Override
    public void setOverlayVisible(boolean visible)
    {
        if(blackSteelLayout != null) {
            // Inverted on purpose: showing the camera overlay makes the steel layout fully
            // transparent, and hiding it makes the layout opaque.
            float alpha = visible ? 0.0f : 1.0f;
            blackSteelLayout.setAlpha(alpha);
        }
    }

    @Override
    public ArrayList<Double> getGraphValues()
    {
        // The graph values are the per-session values added in clearHitBuffer.
        return scoreHistory.getScores();
    }

    @Override
    public int getGraphColor(int shotIndex)
    {
        return scoreHistory.getScoreColor(shotIndex);
    }

    @Override
    public void resetGraph()
    {
        scoreHistory.clearScores();
    }

    @Override
    public String getBestTime()
    {
        // The best time is ScoreHistory's formatted minimum, so the lowest stored value counts as
        // best.
        return scoreHistory.formatMinScore();
    }

    /**
     * Empty override: hit and shot counts from the base class are not shown by this activity.
     */
    @Override
    public void setHitCount(int hitCount)
    {
    }

    @Override
    public void setShotCount(int shotCount)
    {
    }

    @Override
    public Bitmap getStateImage(SessionState.ReadyState readyState)
    {
        // Returns a freshly decoded bitmap for the five setup and warning states and null for
        // every other state; nothing is cached, so each call decodes again.
        int imageResId = 0;
        Bitmap bitmap = null;

        // drawable resource ids
        if(readyState == SessionState.ReadyState.ReadyStateSetupTargetWarning) {
            Resources resources = getResources();
            imageResId = R.drawable.setup_target_warning;
            bitmap = BitmapFactory.decodeResource(resources, imageResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateSetupReloadWarning) {
            Resources resources = getResources();
            imageResId = R.drawable.setup_reload_warning;
            bitmap = BitmapFactory.decodeResource(resources, imageResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateCheckLightWarning) {
            Resources resources = getResources();
            imageResId = R.drawable.setup_check_light_warning;
            bitmap = BitmapFactory.decodeResource(resources, imageResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateFineTuneWarning) {
            Resources resources = getResources();
            imageResId = R.drawable.setup_fine_tune_warning;
            bitmap = BitmapFactory.decodeResource(resources, imageResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateGetReady) {
            Resources resources = getResources();
            imageResId = R.drawable.setup_get_ready;
            bitmap = BitmapFactory.decodeResource(resources, imageResId);
        }
        return bitmap;
    }

    @Override
    public String getSetupTitle(SessionState.ReadyState readyState)
    {
        // Null for states not listed. The reload warning picks a reload-area title in basic mode
        // and the standard reload title in other modes.
        String text = null;
        int stringResId = 0;

        if(readyState == SessionState.ReadyState.ReadyStateSetupTargetWarning) {
            stringResId = R.string.BrivoTecBlackSteelActivity_ReadyStateSetupTargetWarning_titleTextView;
            text = getResources().getString(stringResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateSetupReloadWarning) {
            AppSettings.RangeSetupMode setupMode = baseSettings.rangeSetup;

            if(setupMode == AppSettings.RangeSetupMode.rangeSetupBasic) {
                stringResId = R.string.BrivoTecFreeTargetActivity_ReadyStateSetupReloadAreaWarning_setupTitle;
                text = getResources().getString(stringResId);
            }
            else {
                stringResId = R.string.BrivoTecFreeTargetActivity_ReadyStateSetupReloadWarning_setupTitle;
                text = getResources().getString(stringResId);
            }
        }
        else if(readyState == SessionState.ReadyState.ReadyStateCheckLightWarning) {
            stringResId = R.string.BrivoTecFreeTargetActivity_ReadyStateCheckLightWarning_setupTitle;
            text = getResources().getString(stringResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateFineTuneWarning) {
            stringResId = R.string.BrivoTecBlackSteelActivity_ReadyStateFineTuneWarning_titleTextView;
            text = getResources().getString(stringResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateGetReady) {
            stringResId = R.string.BrivoTecFreeTargetActivity_ReadyStateGetReady_setupTitle;
            text = getResources().getString(stringResId);
        }
        return text;
    }

    @Override
    public String getSetupSubtitle(SessionState.ReadyState readyState)
    {
        // Each listed state maps to a string array whose lines are joined with "\n"; unlisted
        // states give null.
        String text = null;
        int stringArrayResId = 0;
        String texts[] = null;

        if(readyState == SessionState.ReadyState.ReadyStateSetupTargetWarning) {
            stringArrayResId = R.array.BrivoTecBlackSteelActivity_ReadyStateSetupTargetWarning_subtitleTextView;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateSetupReloadWarning) {
            AppSettings.RangeSetupMode setupMode = baseSettings.rangeSetup;

            if(setupMode == AppSettings.RangeSetupMode.rangeSetupBasic) {
                stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateSetupReloadAreaWarning_setupSubtitle;
                texts = getResources().getStringArray(stringArrayResId);
            }
            else {
                stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateSetupReloadWarning_setupSubtitle;
                texts = getResources().getStringArray(stringArrayResId);
            }
        }
        else if(readyState == SessionState.ReadyState.ReadyStateCheckLightWarning) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLightWarning_setupSubtitle;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateFineTuneWarning) {
            stringArrayResId = R.array.BrivoTecBlackSteelActivity_ReadyStateFineTuneWarning_subtitleTextView;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateGetReady) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateGetReady_setupSubtitle;
            texts = getResources().getStringArray(stringArrayResId);
        }

        if(texts != null) {
            text = TextUtils.join("\n", texts);
        }
        return text;
    }

    @Override
    public String getStateText(SessionState.ReadyState readyState)
    {
        String text = null;
        int stringArrayResId = 0;
        String texts[] = null;
        // Only the check-light state reads these. With hints skipped, basic and advanced each get
        // their own array. Pro mode, or hints not skipped, gets the default array.
        boolean skipHints = baseSettings.isSkipHintsEnabled();
        AppSettings.RangeSetupMode setupMode = baseSettings.rangeSetup;

        if(readyState == SessionState.ReadyState.ReadyStateSetupTargetWarning) {
            stringArrayResId = R.array.BrivoTecBlackSteelActivity_ReadyStateSetupTargetWarning_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateSetupTarget) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateSetupTarget_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateSetupReloadWarning) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateSetupReloadWarning_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateSetupReload) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateSetupReload_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateCheckLightWarning) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLightWarning_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateCheckLight) {
            if(skipHints && setupMode == AppSettings.RangeSetupMode.rangeSetupBasic) {
                stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLight_setupHintsVoiceOver_skipHints_basic;
                texts = getResources().getStringArray(stringArrayResId);
            }
            else if(skipHints && setupMode == AppSettings.RangeSetupMode.rangeSetupAdvanced) {
                stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLight_setupHintsVoiceOver_skipHints_adv;
                texts = getResources().getStringArray(stringArrayResId);
            }
            else {
                stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateCheckLight_setupHintsVoiceOver;
                texts = getResources().getStringArray(stringArrayResId);
            }
        }
        else if(readyState == SessionState.ReadyState.ReadyStateFineTuneWarning) {
            stringArrayResId = R.array.BrivoTecBlackSteelActivity_ReadyStateFineTuneWarning_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateFineTune) {
            stringArrayResId = R.array.BrivoTecBlackSteelActivity_ReadyStateFineTune_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateGetReady) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateGetReady_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateCountdown) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateCountdown_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }
        else if(readyState == SessionState.ReadyState.ReadyStateHitReload) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_ReadyStateHitReload_setupHintsVoiceOver;
            texts = getResources().getStringArray(stringArrayResId);
        }

        if(texts != null) {
            text = TextUtils.join("\n", texts);
        }
        return text;
    }

    @Override
    public String getDialogTitle(SessionState.ReadyState readyState)
    {
        // Separate ifs rather than else-if, but the states are distinct, so at most one matches.
        // Calibrating gets a different title from the other three.
        String text = null;
        int stringResId = 0;

        if(readyState == SessionState.ReadyState.ReadyStateCalibrating) {
            stringResId = R.string.BrivoTecFreeTargetActivity_AlertDialogTimeout_Title;
            text = getResources().getString(stringResId);
        }
        if(readyState == SessionState.ReadyState.ReadyStateCheckLight) {
            stringResId = R.string.BrivoTecBlackSteelActivity_AlertDialogTimeout_Title;
            text = getResources().getString(stringResId);
        }
        if(readyState == SessionState.ReadyState.ReadyStateFineTune) {
            stringResId = R.string.BrivoTecBlackSteelActivity_AlertDialogTimeout_Title;
            text = getResources().getString(stringResId);
        }
        if(readyState == SessionState.ReadyState.ReadyStateHitReload) {
            stringResId = R.string.BrivoTecBlackSteelActivity_AlertDialogTimeout_Title;
            text = getResources().getString(stringResId);
        }
        return text;
    }

    @Override
    public String getDialogMessage(SessionState.ReadyState readyState)
    {
        // Same pattern as the title: one joined message for each of four states, null otherwise.
        String text = null;
        int stringArrayResId = 0;
        String texts[] = null;

        if(readyState == SessionState.ReadyState.ReadyStateCalibrating) {
            stringArrayResId = R.array.BrivoTecFreeTargetActivity_AlertDialogTimeout_message_ReadyStateCalibrating;
            texts = getResources().getStringArray(stringArrayResId);
        }
        if(readyState == SessionState.ReadyState.ReadyStateCheckLight) {
            stringArrayResId = R.array.BrivoTecBlackSteelActivity_AlertDialogTimeout_message_ReadyStateCheckLight;
            texts = getResources().getStringArray(stringArrayResId);
        }
        if(readyState == SessionState.ReadyState.ReadyStateFineTune) {
            stringArrayResId = R.array.BrivoTecBlackSteelActivity_AlertDialogTimeout_message_ReadyStateFineTune;
            texts = getResources().getStringArray(stringArrayResId);
        }
        if(readyState == SessionState.ReadyState.ReadyStateHitReload) {
            stringArrayResId = R.array.BrivoTecBlackSteelActivity_AlertDialogTimeout_message_ReadyStateHitReload;
            texts = getResources().getStringArray(stringArrayResId);
        }

        if(texts != null) {
            text = TextUtils.join("\n", texts);
        }

        return text;
    }

    @Override
    public String getDialogButtonText(SessionState.ReadyState readyState)
    {
        // The same positive button text is returned for every state; readyState is not read.
        String text = null;
        int resId = R.string.BrivoTecBlackSteelActivity_AlertDialogTimeout_positiveButton;

        text = getResources().getString(resId);
        return text;
    }


    @Override
    public void setState(SessionState.ReadyState readyState)
    {
        // Only delegates to the base class; no extra handling happens here.
        super.setState(readyState);
    }
}
