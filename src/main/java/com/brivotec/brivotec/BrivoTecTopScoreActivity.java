/*
 * Runs a top-score practice screen over a camera feed, where native code finds the target in each
 * frame and scores shot positions, and this activity turns the results into prompts, a target
 * scale factor, shot labels and round totals. On each camera refresh, the native ring array is
 * fetched and then applied on the UI thread to update the target state, target type, toolbar text
 * and scale. On each hit, refreshHits sets the last shot's ring and clock from native grouping,
 * then plays a sound and shows a label while firing, or builds the totals text at ceasefire.
 * clearHitBuffer appends one round's totals to four parallel lists that back the graph, and
 * resetGraph empties them. setState drops the cached native arrays on state changes, so the next
 * frame or shot fetches fresh data.
 */
package com.brivotec.brivotec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import com.brivotec.brivotec.SessionState.ReadyState;

/**
 * Registers itself through setCameraCallbacks in onCreate, and overrides the base activity's hooks
 * to supply per-state images, titles, subtitles, dialog text and the scoring behaviour below.
 */
public class BrivoTecTopScoreActivity extends TopScoreActivity implements CameraBaseActivity.CameraOverlayController
{
    /**
     * Starts from the saved settings in onCreate and is later replaced by the type index in the
     * native ring data. It selects the prompt strings, the reference size used for scaling, and
     * the type passed to applyHitFlags.
     */
    private AppSettings.TargetType detectedTargetType;
    /**
     * Holds the last native result for the last shot's position. It is nulled when commence firing
     * is entered, so getGroupingInch returns null until a shot is scored in that state.
     */
    private double groupingInch[];
    /**
     * Holds the latest native ring array, which refresh only uses when it has exactly 12 entries.
     * It is nulled in onResume during fine tune and on every state change other than commence
     * firing or ceasefire.
     */
    private int[] targetRings;
    /**
     * Starts as null, so the first valid frame always differs from it and runs the toolbar update
     * in refresh.
     */
    private HitLayerActivity.TargetState targetState;
    private ScoreHistory scoreHistory;
    /**
     * Set on every setElapsedTime call, including 0, and copied into shotTimes at each
     * clearHitBuffer.
     */
    private long lastElapsedTime;

    private final long pollIntervalMs = 10;
    private final long timeoutMs      = 1000;

    /**
     * Set to true in setState when the ready state becomes ceasefire.
     */
    private boolean ceasefireReached;

    /**
     * These four lists are created lazily by clearHitBuffer and emptied by resetGraph. They stay
     * null until the first clear.
     */
    private ArrayList<Integer> shotCounts;
    private ArrayList<Integer> xCounts;
    private ArrayList<Double> scores;
    private ArrayList<Long> shotTimes;

    /**
     * The first two calls read native detection and scoring results. The four load calls each
     * receive the native address of an OpenCV Mat that holds one reference image.
     */
    public native int[] jTargetRings();
    public native double[] jTargetScoreGroupingInch(int x, int y);
    public native void jTemplate25m(long mat);
    public native void jMark25m(long mat);
    public native void jTemplateB27(long mat);
    public native void jMarkB27(long mat);

    /**
     * Turns the last shot's pixel position into ring and clock flags. A native ring above 10 is
     * stored as ring 10 with tenX set: for example, 11 becomes ring 10 with tenX true, while 7
     * stays ring 7 with tenX false.
     */
    private void updateShotGroup()
    {
        ShotRecord shotRecord = getLastShot();
        if (shotRecord == null) {
            return;
        }

        PointF point = shotRecord.getPosition();
        if (point == null)
            return;

        // The casts truncate fractional pixels, so 123.8 becomes 123. The whole native array is
        // kept in the field for getGroupingInch.
        groupingInch = jTargetScoreGroupingInch((int)point.x, (int)point.y);
        // The native result must hold five values in order: ring, clock, dx, dy and distance. A
        // missing or shorter array leaves the last shot's flags unchanged.
        if (groupingInch == null || groupingInch.length < 5)
            return;

        int ring      = (int)groupingInch[0];
        int clock     = (int)groupingInch[1];
        double inchDx = groupingInch[2];
        double inchDy = groupingInch[3];
        double inchD  = groupingInch[4];

        ShotRecord.HitFlags  hitFlags = new ShotRecord.HitFlags();
        if (ring > 10) {
            hitFlags.ring = 10;
            hitFlags.tenX = true;
        } else {
            hitFlags.ring = ring;
            hitFlags.tenX = false;
        }
        hitFlags.clock = clock;

        // The flags are applied together with the currently detected target type, so a type change
        // between frames affects how the next shot is applied.
        shotRecord.applyHitFlags(hitFlags, detectedTargetType);
    }

    //Event listeners
    @Override
    public void clearHitBuffer()
    {
        // Creating the lists here lets a clear arrive before any resetGraph without failing.
        if (scores == null)
            scores = new ArrayList<>();
        if (xCounts == null)
            xCounts = new ArrayList<>();
        if (shotCounts == null)
            shotCounts = new ArrayList<>();
        if (shotTimes == null)
            shotTimes = new ArrayList<>();

        // These lists grow in step, one entry per clear, so the same index refers to one round's
        // score, X count, shot count and last elapsed time.
        scores.add((double) getTotalScore());
        xCounts.add(getXCount());
        shotCounts.add(shotCount());
        shotTimes.add(lastElapsedTime);

        // announceTotals returns without text unless the state is ceasefire, the mode is not quick
        // hit and at least one shot was fired.
        announceTotals();
    }

    /**
     * Ignores its argument, because the totals read the count from shotCount().
     */
    @Override
    public void setShotCount(int newShotCount) {

    }

    @Override
    public void setElapsedTime(long elapsedTime) {
        lastElapsedTime = elapsedTime;

        // The time is kept even when it is 0, but 0 adds no history entry.
        if (elapsedTime == 0)
            return;

        scoreHistory.addScore(elapsedTime);
    }

    @Override
    public ArrayList<Double> getGraphValues()
    {
        // Returns the same list that clearHitBuffer appends to, so holders see later rounds. It is
        // null until the first clear.
        return scores;
    }

    /**
     * Builds the label from the last shot's flags. tenX gives "10 X", ring 10 gives "10" and ring
     * 0 gives "0". Any other ring gives the ring and clock, so ring 8 at clock 3 gives "8, 3
     * o'clock.". It returns null when no shot exists.
     */
    private String buildGroupLabel()
    {
        ShotRecord lastShot = getLastShot();
        if (lastShot == null)
            return null;

        ShotRecord.HitFlags hitFlags = lastShot.getHitFlags();
        int ring = hitFlags.ring;
        boolean tenX = hitFlags.tenX;
        int clock = hitFlags.clock;

        if (tenX)
            return "10 X";
        if (ring == 10)
            return "10";
        if (ring == 0)
            return "0";

        return String.format(Locale.US, "%d, %d %s.", ring, clock, "o'clock");
    }

    private void showGroupLabel()
    {
        // Clearing first means a shot without a label leaves no text from the previous shot.
        setNextText(null);
        String groupLabel = buildGroupLabel();
        if (groupLabel == null || groupLabel.isEmpty())
            return;

        setNextText(groupLabel);
    }

    /**
     * Joins the totals into one sentence with spaces. For example, a total of 95 with 2 X over 10
     * shots averaging 9.5 gives "Total score 95. plus 2 X. Average score 9.5.", and Group and
     * Range parts are appended only when their texts exist.
     */
    private void announceTotals()
    {
        if (shotType == AppSettings.PracticeMode.quickHit)
            return;

        if (getReadyState() != ReadyState.ReadyStateCeasefire)
            return;

        int shotCount = shotCount();
        if (shotCount == 0)
            return;

        int totalScore = getTotalScore();
        int xCount = getXCount();
        float averageScore = getAverageScore();

        // The warning is hidden before the negative-total check, so a negative total still hides
        // it but sets no text.
        hideWarning();
        if (totalScore < 0)
            return;

        String totalString = String.format(Locale.US, "%s %d.", "Total score", totalScore);
        String xString = null;
        String averageString = null;

        // The X part is added only when at least one X was scored.
        if (xCount > 0) {
            xString = String.format(Locale.US, "%s %d %s.", "plus", xCount, "X");
        }

        if (xString != null)
            totalString = String.format(Locale.US, "%s %s", totalString, xString);

        // The average appears only with two or more shots. It has one decimal and uses Locale.US,
        // so it is written with a '.' separator.
        if (shotCount > 1) {
            averageString = String.format(Locale.US, "%s %.1f.", "Average score", averageScore);
        }

        if (averageString != null)
            totalString = String.format(Locale.US, "%s %s", totalString, averageString);

        String groupText = getGroupText();
        String unitText = unitName();
        // The group part needs the group setting on, non-null group and unit texts, and more than
        // one shot.
        if (baseSettings.isGroupOn() && groupText != null && unitText != null && shotCount > 1) {
            totalString = String.format(Locale.US, "%s Group %s %s.", totalString, groupText, unitText);
        }

        String rangeText = getRangeLabel();
        if (rangeText != null) {
            totalString = String.format(Locale.US, "%s %s %s.", totalString, "Range", rangeText);
        }
        setNextText(totalString);

        // A session report is sent each time totals are shown. Both clearHitBuffer and
        // refreshHits at ceasefire can reach here.
        LHReport report = new LHReport();
        report.reportTopScore(this);
    }

    /**
     * Maps the last shot's sound to one of the four delayed hit sounds. Any other enum value plays
     * nothing.
     */
    private void playHitSound()
    {
        ShotRecord lastShot = getLastShot();
        if (lastShot == null)
            return;

        ShotRecord.ShotSound soundToPlay = lastShot.getSound();
        switch (soundToPlay) {
            case hit1Sound:
                SoundEffects.getInstance().playHit1WithDelay();
                break;
            case hit2Sound:
                SoundEffects.getInstance().playHit2WithDelay();
                break;
            case hit3Sound:
                SoundEffects.getInstance().playHit3WithDelay();
                break;
            case hit4Sound:
                SoundEffects.getInstance().playHit4WithDelay();
                break;
        }
    }

    /**
     * Returns the field itself, which may be null after a state change or in onResume.
     */
    public int[] getTargetRings()
    {
        return targetRings;
    }

    /**
     * Returns the field itself. It is null before the first scored shot and after commence firing
     * is entered.
     */
    public double[] getGroupingInch()
    {
        return groupingInch;
    }

    private void setTargetType(AppSettings.TargetType targetType)
    {
        detectedTargetType = targetType;
    }

    /**
     * Loads four reference images and passes each to native code. The Mats are held only in locals
     * here.
     */
    private void loadTargetImages()
    {
        Mat template25m = null;
        Mat mark25m = null;
        Mat templateB27 = null;
        Mat markB27 = null;

        // Each image is handed to native code by its native address right after loading, and only
        // when it loaded. The order is template then mark, for 25M then B27.
        try {
            // Each image has its own try block, so an IOException on one image is logged and the
            // remaining images still load.
            template25m = Utils.loadResource(this, R.drawable.template_25m);
            jTemplate25m(template25m.getNativeObjAddr());
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            mark25m =  Utils.loadResource(this, R.drawable.mark_25m);
            jMark25m(mark25m.getNativeObjAddr());
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            templateB27 = Utils.loadResource(this, R.drawable.template_b27);
            jTemplateB27(templateB27.getNativeObjAddr());
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            markB27 =  Utils.loadResource(this, R.drawable.mark_b27);
            jMarkB27(markB27.getNativeObjAddr());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refresh()
    {
        // Without target tracking, no native ring data is fetched and the scale factor is left as
        // it is.
        if (!baseSettings.isTargetTrackingSupported())
            return;

        // The native ring array is fetched on the camera callback thread and read later on the UI
        // thread. The field can be replaced or nulled in between by a new frame, setState or
        // onResume, so the runnable checks and reads one copy of it.
        targetRings = jTargetRings();
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                int[] targetRings = BrivoTecTopScoreActivity.this.targetRings;
                // ring data: [2] target state, [3] target type, [6] detected target size in pixels
                if (targetRings == null || targetRings.length != 12)
                    return;

                // These indexes come straight from native ints and are mapped onto the enum
                // constants by position.
                int stateIndex = targetRings[2];
                int typeIndex  = targetRings[3];
                int ringPixels = targetRings[6];

                HitLayerActivity.TargetState newState;
                // An index at or past the number of constants falls back to the unknown state, and
                // likewise for the type below.
                if (stateIndex < HitLayerActivity.TargetState.values().length) {
                    newState = HitLayerActivity.TargetState.values()[stateIndex];
                } else {
                    newState = HitLayerActivity.TargetState.TARGET_STATE_UNKNOWN;
                }

                AppSettings.TargetType newType;
                if (typeIndex < AppSettings.TargetType.values().length) {
                    newType = AppSettings.TargetType.values()[typeIndex];
                } else {
                    newType = AppSettings.TargetType.targetUnknown;
                }

                float scale = 1.0f;
                // The toolbar, sounds and size text are refreshed only when the state or type
                // changes, not on every frame. pauseSounds cuts any playing sound before the new
                // prompt text is shown.
                if (newState != targetState || newType != detectedTargetType) {
                    targetState = newState;
                    detectedTargetType = newType;

                    // Only TARGET_STATE_SET picks the SET strings. Every other state of a known
                    // type uses the FOUND strings.
                    boolean targetSet = targetState == HitLayerActivity.TargetState.TARGET_STATE_SET;
                    AppSettings.DistanceUnit distanceUnits = baseSettings.distanceUnits;
                    SoundEffects.getInstance().pauseSounds();

                    String sizeText = null;
                    String title;
                    String subtitle;
                    switch (detectedTargetType) {
                        case targetUnknown:
                        case targetNotSet:
                            // An unknown or unset type resets the scale factor to 1.0, shows
                            // generic prompts and leaves the size text null.
                            baseSettings.setTargetScaleFactor(1.0f);
                            title = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarTitle);
                            subtitle = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarSubtitle);
                            break;
                        case target25M:
                            if (targetSet) {
                                title = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarTitle_targetType_25M_SET);
                                subtitle = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarSubtitle_targetType_25M_SET);
                            } else {
                                title = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarTitle_targetType_25M_FOUND);
                                subtitle = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarSubtitle_targetType_25M_FOUND);
                            }
                            // The size text follows the distance unit setting: millimetres for
                            // meters, otherwise inches.
                            if (distanceUnits == AppSettings.DistanceUnit.distanceUnitsMeters) {
                                sizeText = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_targetSizeTextView_targetType_25M_mm);
                            } else {
                                sizeText = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_targetSizeTextView_targetType_25M_inch);
                            }
                            break;
                        case targetB27:
                            if (targetSet) {
                                title = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarTitle_targetType_B27_SET);
                                subtitle = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarSubtitle_targetType_B27_SET);
                            } else {
                                title = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarTitle_targetType_B27_FOUND);
                                subtitle = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_toolbarSubtitle_targetType_B27_FOUND);
                            }
                            if (distanceUnits == AppSettings.DistanceUnit.distanceUnitsMeters) {
                                sizeText = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_targetSizeTextView_targetType_B27_mm);
                            } else {
                                sizeText = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTune_targetSizeTextView_targetType_B27_inch);
                            }
                            break;
                        default:
                            // Shows the type's ordinal, so a type with ordinal 5 reads
                            // "UNSUPPORTED TYPE 5".
                            title = "UNSUPPORTED TYPE " + detectedTargetType.ordinal();
                            subtitle = "VERIFY SETUP";
                            break;
                    }

                    // Pushes the size text, type, state and prompt to the base activity, in that
                    // order.
                    setTargetSizeText(sizeText);
                    setTargetType(detectedTargetType);
                    setTargetState(targetState);
                    setPendingStatus(title, subtitle);
                }

                // Read after the switch, so it already reflects any 1.0 reset made there.
                float currentScale = baseSettings.getTargetScaleFactor();
                // When ringPixels is 0 or less, scale stays 1.0, so any other stored factor is set
                // back to 1.0.
                if (ringPixels > 0) {
                    // reference size of the detected target type
                    double targetSize;
                    switch (detectedTargetType) {
                        case target25M:
                            targetSize = 200.0;
                            break;
                        case targetB27:
                            targetSize = 548.64;
                            break;
                        default:
                            targetSize = 0.0;
                            break;
                    }
                    // Example: with a preview width of 700, 70.0/700 is 0.1. With 100 ring pixels
                    // the divisor is 10, so a 25M target gives a ratio of 20, which snapToStep
                    // then rounds to a step. Other types use a size of 0, which gives a ratio of
                    // 0.
                    float ratio = (float)(targetSize / (ringPixels * (70.0 / previewRect.width())));
                    scale = baseSettings.snapToStep(ratio);
                }

                // Compares floats exactly. Only a change refreshes the distance label and redraws
                // the views.
                if (scale != currentScale) {
                    baseSettings.setTargetScaleFactor(scale);
                    updateDistanceLabel();
                    invalidateViews();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // These singletons are created first, so that the getInstanceOrThrow and requireInstance
        // lookups below have instances to return.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);

        settings = AppSettings.getInstanceOrThrow();
        shotType = AppSettings.PracticeMode.topScore;
        detectedTargetType = settings.getTargetTypeOrUnknown();

        this.resourceLoader = SetupProgress.requireInstance();

        setCameraCallbacks(this);

        TopScoreSettings topScoreSettings = new TopScoreSettings(this);
        setSettings(topScoreSettings);

        // Called after setSettings, and reads baseSettings to pass the range setup ordinal to
        // native code.
        jPractice(2, baseSettings.rangeSetup.ordinal());

        initializeStateMachine();
        updateSetupPractice();

        scoreHistory = new ScoreHistory(this);

        // The reference images are handed to native code after the state machine and practice
        // setup are in place, and before the first refreshScreen.
        loadTargetImages();

        refreshScreen();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resuming in fine tune drops the cached ring array, so the UI works from the next native
        // fetch.
        if (HitLayerActivity.hitState.getReadyState() == ReadyState.ReadyStateFineTune) {
            targetRings = null;
        }

        // Sends the shot info and shot score reports only when baseSettings.targetType equals
        // PracticeMode.topScore.
        if (baseSettings.targetType == AppSettings.PracticeMode.topScore) {
            new LHReport().reportShotInfo(settings, baseSettings);
            new LHReport().reportShotScore(baseSettings);
        }
    }

    /**
     * Picks a drawable by saved target type and state. Other states, or types other than 25M and
     * B27, return null.
     */
    @Override
    public Bitmap getStateImage(ReadyState requestedState)
    {
        Bitmap bitmap = null;
        AppSettings.TargetType targetType = settings.getTargetTypeOrUnknown();

        if (targetType == AppSettings.TargetType.target25M) {
            if (requestedState == ReadyState.ReadyStateSetupTargetWarning) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_armload_top_25m);
            } else if (requestedState == ReadyState.ReadyStateSetupReloadWarning) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_reload_top_25m);
            } else if (requestedState == ReadyState.ReadyStateCheckLightWarning) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_checklight_25m);
            } else if (requestedState == ReadyState.ReadyStateFineTuneWarning) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_finetune_top_25m);
            } else if (requestedState == ReadyState.ReadyStateGetReady) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_getready_25m);
            }
        } else if (targetType == AppSettings.TargetType.targetB27) {
            if (requestedState == ReadyState.ReadyStateSetupTargetWarning) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_armload_top_full);
            } else if (requestedState == ReadyState.ReadyStateSetupReloadWarning) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_reload_top_full);
            } else if (requestedState == ReadyState.ReadyStateCheckLightWarning) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_checklight_top_full);
            } else if (requestedState == ReadyState.ReadyStateFineTuneWarning) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_finetune_top_full);
            } else if (requestedState == ReadyState.ReadyStateGetReady) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dryfire_getready_full);
            }
        }

        return bitmap;
    }

    @Override
    public String getSetupTitle(ReadyState state)
    {
        String titleString = null;

        // Only the five setup states have titles. Any other state returns null.
        if (state == ReadyState.ReadyStateSetupTargetWarning) {
            titleString = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateSetupTargetWarning_titleTextView);
        } else if (state == ReadyState.ReadyStateSetupReloadWarning) {
            titleString = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateSetupReloadWarning_titleTextView);
        } else if (state == ReadyState.ReadyStateCheckLightWarning) {
            titleString = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateCheckLightWarning_titleTextView);
        } else if (state == ReadyState.ReadyStateFineTuneWarning) {
            titleString = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateFineTuneWarning_titleTextView);
        } else if (state == ReadyState.ReadyStateGetReady) {
            titleString = getResources().getString(R.string.BrivoTecTopScoreActivity_ReadyStateGetReady_titleTextView);
        }
        return titleString;
    }

    @Override
    public String getSetupSubtitle(ReadyState state)
    {
        String subtitleString = null;
        String[] lines = null;

        if (state == ReadyState.ReadyStateSetupTargetWarning) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateSetupTargetWarning_subtitleTextViw);
        } else if (state == ReadyState.ReadyStateSetupReloadWarning) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateSetupReloadWarning_subtitleTextView);
        } else if (state == ReadyState.ReadyStateCheckLightWarning) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateCheckLightWarning_subtitleTextView);
        } else if (state == ReadyState.ReadyStateFineTuneWarning) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateFineTuneWarning_subtitleTextView);
        } else if (state == ReadyState.ReadyStateGetReady) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateGetReady_subtitleTextView);
        }

        // The resource array is joined with newlines, so ["Aim", "Fire"] becomes "Aim\nFire".
        // Unlisted states return null.
        if (lines != null) {
            subtitleString = TextUtils.join("\n", lines);
        }

        return subtitleString;
    }

    @Override
    public String getStateText(ReadyState state)
    {
        String voiceOverString = null;
        String[] lines = null;

        // Covers ten states, including the non-warning setup, check light, fine tune and countdown
        // states. Any other state returns null.
        if (state == ReadyState.ReadyStateSetupTargetWarning) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateSetupTargetWarning_voiceOver);
        } else if (state == ReadyState.ReadyStateSetupReloadWarning) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateSetupReloadWarning_voiceOver);
        } else if (state == ReadyState.ReadyStateSetupReload) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateSetupReload_voiceOver);
        } else if (state == ReadyState.ReadyStateCheckLightWarning) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateCheckLightWarning_voiceOver);
        } else if (state == ReadyState.ReadyStateCheckLight) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateCheckLight_voiceOver);
        } else if (state == ReadyState.ReadyStateFineTuneWarning) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateFineTuneWarning_voiceOver);
        } else if (state == ReadyState.ReadyStateFineTune) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateFineTune_voiceOver);
        } else if (state == ReadyState.ReadyStateGetReady) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateGetReady_voiceOver);
        } else if (state == ReadyState.ReadyStateCountdown) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateCountdown_voiceOver);
        } else if (state == ReadyState.ReadyStateSetupTarget) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_ReadyStateSetupTarget_voiceOver);
        }

        if (lines != null) {
            voiceOverString = TextUtils.join("\n", lines);
        }

        return voiceOverString;
    }

    @Override
    public String getDialogTitle(ReadyState state)
    {
        String dialogTitle = null;

        // These checks are separate ifs rather than a chain, but each state matches at most one.
        // Calibrating uses a FreeTarget string, and the other three share one title.
        if (state == ReadyState.ReadyStateCalibrating) {
            dialogTitle = getResources().getString(R.string.BrivoTecFreeTargetActivity_AlertDialogTimeout_Title);
        }
        if (state == ReadyState.ReadyStateCheckLight) {
            dialogTitle = getResources().getString(R.string.BrivoTecTopScoreActivity_AlertDialogTimeout_Title);
        }
        if (state == ReadyState.ReadyStateFineTune) {
            dialogTitle = getResources().getString(R.string.BrivoTecTopScoreActivity_AlertDialogTimeout_Title);
        }
        if (state == ReadyState.ReadyStateHitReload) {
            dialogTitle = getResources().getString(R.string.BrivoTecTopScoreActivity_AlertDialogTimeout_Title);
        }

        return dialogTitle;
    }

    @Override
    public String getDialogMessage(ReadyState state)
    {
        String dialogMessage = null;
        String[] lines = null;

        // Only the four states listed here get a message, joined with newlines. Any other state
        // returns null.
        if (state == ReadyState.ReadyStateCalibrating) {
            lines = getResources().getStringArray(R.array.BrivoTecFreeTargetActivity_AlertDialogTimeout_message_ReadyStateCalibrating);
        }
        if (state == ReadyState.ReadyStateCheckLight) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_AlertDialogTimeout_message_ReadyStateCheckLight);
        }
        if (state == ReadyState.ReadyStateFineTune) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_AlertDialogTimeout_message_ReadyStateFineTune);
        }
        if (state == ReadyState.ReadyStateHitReload) {
            lines = getResources().getStringArray(R.array.BrivoTecTopScoreActivity_AlertDialogTimeout_message_ReadyStateHitReload);
        }

        if (lines != null) {
            dialogMessage = TextUtils.join("\n", lines);
        }

        return dialogMessage;
    }

    @Override
    public String getDialogButtonText(ReadyState state)
    {
        String dialogButtonText;

        // The same button text is used for every state.
        dialogButtonText = getResources().getString(R.string.BrivoTecTopScoreActivity_AlertDialogTimeout_positiveButton);
        return dialogButtonText;
    }

    @Override
    public int getGraphColor(int colorIndex)
    {
        // Every index gets the same overlay color.
        return getResources().getColor(R.color.colorWhiteOverlay);
    }

    @Override
    public void resetGraph()
    {

        // Empties the lists but keeps the list objects, so getGraphValues keeps returning the same
        // list. Null lists are skipped.
        if (scores != null)
            scores.clear();

        if (xCounts != null)
            xCounts.clear();

        if (shotCounts != null)
            shotCounts.clear();

        if (shotTimes != null)
            shotTimes.clear();
    }

    public boolean isFlagEnabled()
    {
        // Mirrors the group setting, which also gates the group part of the totals text.
        return baseSettings.isGroupOn();
    }

    /*  Process State changes  */
    @Override
    public void setState(ReadyState newState)
    {
        // The switch reads getReadyState() after super.setState, not the newState argument.
        super.setState(newState);

        switch (getReadyState()) {
            case ReadyStateCommenceFiring: {
                // Entering commence firing drops the last grouping result, so scoring starts
                // without a value from the previous round.
                groupingInch = null;
                break;
            }

            case ReadyStateCeasefire:
                ceasefireReached = true;
                break;

            default:
                // Any state other than commence firing or ceasefire drops the ring array, so stale
                // detection is not reused.
                targetRings = null;
                break;

        }
    }

    @Override
    public void refreshHits()
    {
        // Shot flags are updated before the screen refresh and the sound and label steps, so those
        // read this shot's ring and clock.
        updateShotGroup();

        super.refreshScreen();

        AppSettings.PracticeMode practiceMode = baseSettings.targetType;
        ReadyState state = getReadyState();
        if (state == ReadyState.ReadyStateCommenceFiring) {
            playHitSound();

            if (practiceMode == AppSettings.PracticeMode.topScore)
                showGroupLabel();
        } else if (state == ReadyState.ReadyStateCeasefire) {
            announceTotals();
        }
    }

    @Override
    public void setOverlayVisible(boolean visible)
    {
        // Applies an alpha of 0.0 when visible is true and 1.0 otherwise. A null layout is
        // skipped.
        if (topScoreLayout != null)
            topScoreLayout.setAlpha(visible ? 0.0f : 1.0f);
    }

    @Override
    public void setHitRect(Rect hitRect)
    {
        super.setHitRect(hitRect);

        // The target frame is a square of the hit rect's height on its left, and the toolbars take
        // the remaining width. For example, a hit rect 1000 wide and 400 tall gives a target frame
        // whose right edge is 400 past left and a toolbar width of 600.
        int width  = hitRect.right - hitRect.left;
        int height = hitRect.bottom - hitRect.top;

        reloadLayout.invalidate();

        ImageView rightImageView = (ImageView)findViewById(R.id.logo_image_view);
        rightImageView.invalidate();


        Rect targetFrame = new Rect();
        targetFrame.bottom = hitRect.bottom;
        targetFrame.left   = hitRect.left;
        targetFrame.top    = hitRect.top;
        targetFrame.right  = height + hitRect.left;
        super.setTargetRect(targetFrame);

        toolbarLayout.getLayoutParams().width = width - height;
        toolbarTitleView.invalidate();
        toolbarSubtitleView.invalidate();
        reloadLayout.getLayoutParams().width = width - height;
        topScoreLayout.invalidate();
        // Equals the hit rect's height, because the target frame's right edge is height plus the
        // left edge.
        toolbarControlsLayout.getLayoutParams().width = targetFrame.right - hitRect.left;
        toolbarControlsLayout.setBackgroundColor(getResources().getColor(R.color.dim));

        super.invalidateViews();

        // The highlight layout takes the full hit rect height. It is set after invalidateViews.
        targetHighlightLayout.getLayoutParams().height = height;
    }

    @Override
    public String getBestTime()
    {
        // No best time is kept in this mode, so an empty string is returned.
        return "";
    }

    @Override
    public void setHitCount(int hitCount)
    {

    }


}
