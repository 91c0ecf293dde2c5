/*
 * Shows a table with one row per recorded shot for the advanced and pro range setups, and hides it
 * for the basic setup. initializeStateMachine binds the layout and tables, writes the unit row and
 * sizes the minimum width; setState and updateResults depend on those bindings. updateResults
 * makes the row count match the shot list and calls populateRows, which writes text only into the
 * newest row but recomputes highlights on every row. During ceasefire it instead dims rows through
 * highlightRows. Updates that carry shots then schedule a delayed scroll.
 */
package com.brivotec.brivotec;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SplitResultsActivity extends CameraActivity {


    protected RelativeLayout resultsLayout;
    protected  TableLayout resultsTable;
    protected  TableLayout headerTable;

    /**
     * Set by computeMinWidth and read through getMinWidth; it stays 0 until computeMinWidth has
     * run.
     */
    private int minWidth;

    /**
     * Windage and elevation share one switch: both need the combined setting on and precision
     * units other than off, so they always show or hide together.
     */
    private boolean isWindageEnabled() {
        return baseSettings.windageElevationOn && baseSettings.getEffectiveUnits() != AppSettings.DistanceUnitMode.unitsOff;
    }

    private boolean isElevationEnabled() {
        return baseSettings.windageElevationOn && baseSettings.getEffectiveUnits() != AppSettings.DistanceUnitMode.unitsOff;
    }

    private float measureTextWidth(TextView label) {
        return label.getPaint().measureText(String.valueOf(label.getText()));
    }

    private boolean isRangeEnabled() {
        return baseSettings.rangeOn;
    }

    /**
     * Waits 500 ms before scrolling. Each call creates a new Timer, so rapid updates queue several
     * scrolls. The Timer runs off the UI thread, so the scroll is posted to the UI thread.
     */
    private void scheduleScroll() {
        Timer timerObj = new Timer();
        TimerTask timerTaskObj = new TimerTask() {
            @Override
            public void run() {

                // Cancelling from inside the task ends this one-shot Timer, so its background
                // thread stops instead of idling for tasks that never come.
                timerObj.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SplitResultsActivity.this.scrollToLatest();
                    }
                });
            }
        };
        timerObj.schedule(timerTaskObj, 500);
    }

    private boolean isTargetIndexEnabled() {
        return baseSettings.targetIndexOn;
    }

    /**
     * Scrolls only in the commence-firing and ceasefire states, and does nothing without a last
     * shot. Commence firing always scrolls to the bottom. Ceasefire also scrolls to the bottom,
     * unless more than 2500 ms have passed since the last shot and the touch point lies in the
     * upper half of the frame. For example, with a frame 720 high, a touch at y 360 or less
     * scrolls to the top.
     */
    private void scrollToLatest() {

        ShotRecord shot = getLastShot();

        if (shot == null) {
            return;
        }

        final ScrollView scrollView = (ScrollView)resultsLayout.findViewById(R.id.scrollView);

        boolean needsScroll = false;
        int direction = View.FOCUS_DOWN;

        if (getReadyState() == SessionState.ReadyState.ReadyStateCommenceFiring) {
            needsScroll = true;
        }
        else if (getReadyState() == SessionState.ReadyState.ReadyStateCeasefire) {
            // Some time after ceasefire, scroll up when the last hit lies in the upper half of the screen
            if (getTimeMillis() - shot.getTimestamp() > 2500) {

                Point point = getTouchPoint();

                if (point != null && point.y <= frameSize.getHeight() / 2) {

                    direction = View.FOCUS_UP;
                }
            }

            needsScroll = true;
        }

        if (needsScroll) {

            scrollView.fullScroll(direction);
        }

    }

    private boolean isHitsOnTargetEnabled() {
        return baseSettings.hitsOnTargetOn;
    }

    private boolean isTargetZoneEnabled() {
        return baseSettings.targetZoneOn;
    }

    private boolean isGroupEnabled() {
        return baseSettings.groupOn && baseSettings.getEffectiveUnits() != AppSettings.DistanceUnitMode.unitsOff;
    }


    private boolean isSplitTimeEnabled() {
        return baseSettings.splitTimeOn;
    }

    private boolean isElapsedTimeEnabled() {
        return baseSettings.elapsedTimeOn;
    }

    /**
     * Always true, so the hit number column is never hidden and computeMinWidth always adds its
     * label width plus 48.
     */
    private boolean isHitIndexEnabled() {
        return true;
    }

    /**
     * Inflated without attaching, so the row can get table-row layout params (full width, zero
     * height, weight 1) and its column visibility before it joins the header table.
     */
    private TableRow addHeaderRow() {

        LayoutInflater inflater = getLayoutInflater();

        ViewGroup.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                0, 1.0f);

        TableRow row = (TableRow)inflater.inflate(R.layout.layout_results_split_row_black_steel, headerTable, false);

        row.setLayoutParams(params);

        applyColumnVisibility(row);

        headerTable.addView(row);

        return row;
    }

    /**
     * Returns early unless the results layout is visible, which is why initializeStateMachine
     * makes it visible before calling this. The existing first header row only has its column
     * visibility refreshed. A new row is then appended with the unit labels in grey and blank
     * cells for the columns that have no unit. Each call appends another unit row.
     */
    private void fillHeaderRow() {

        if (resultsLayout.getVisibility() != View.VISIBLE) {

            return;
        }

        // Assumes the header table already holds a first row.
        TableRow headerRow = (TableRow)headerTable.getChildAt(0);

        applyColumnVisibility(headerRow);

        String unit = baseSettings.getDistanceUnitSymbol();
        String precisionUnit = unitLabel();

        int grey = getResources().getColor(R.color.colorLightGray);

        TableRow row = addHeaderRow();

        TextView nr = row.findViewById(R.id.hitIndexTextView);

        nr.setText("");

        TextView ringNr = row.findViewById(R.id.targetIndexTextView);

        ringNr.setText("");


        TextView range = row.findViewById(R.id.rangeTextView);

        range.setText(unit);

        range.setTextColor(grey);

        TextView hitsOnTarget = row.findViewById(R.id.hitsOnTargetTextView);

        hitsOnTarget.setText("");

        TextView target = row.findViewById(R.id.targetHitZoneTextView);

        target.setText("");

        TextView group = row.findViewById(R.id.hitsGroupTextView);

        group.setText(precisionUnit);

        group.setTextColor(grey);

        TextView windage = row.findViewById(R.id.windageTextView);

        windage.setText(precisionUnit);

        windage.setTextColor(grey);

        TextView elevation = row.findViewById(R.id.elevationTextView);

        elevation.setText(precisionUnit);

        elevation.setTextColor(grey);

        TextView elapsed = row.findViewById(R.id.elapsedTimeTextView);

        elapsed.setText("Sec");

        elapsed.setTextColor(grey);

        TextView split = row.findViewById(R.id.splitTimeTextView);

        split.setText("Sec");

        split.setTextColor(grey);

    }

    /**
     * Uses the same inflate-then-configure sequence as the header row, but adds the row to the
     * results table, whose row count updateResults keeps equal to the shot count.
     */
    private TableRow addResultRow() {

        LayoutInflater inflater = getLayoutInflater();

        ViewGroup.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                0, 1.0f);

        TableRow row = (TableRow)inflater.inflate(R.layout.layout_results_split_row_black_steel, resultsTable, false);

        row.setLayoutParams(params);

        applyColumnVisibility(row);

        resultsTable.addView(row);

        return row;
    }


    /**
     * Needs at least one table row per shot, which updateResults ensures before calling. Text is
     * written only into the last row, the newest shot; earlier rows keep the text they got when
     * they were last. Alpha, the favourite frame and the red tolerance colour are recomputed for
     * every row, since a new shot can change which one is best. A null list returns without
     * scheduling a scroll.
     */
    private void populateRows(ArrayList<ShotRecord> shots) {

        if (shots == null) {
            return;
        }

        // The frame drawable is loaded only when best results is on; otherwise every favourite
        // check below sets a null background.
        Drawable rect = null;

        if (baseSettings.isBestResultsOn()) {
            rect = getResources().getDrawable(R.drawable.rect_white_05);
        }

        int red = getResources().getColor(R.color.colorRed);

        for (int i=0; i<shots.size(); i++) {

            boolean isCurrent = i == shots.size() - 1;

            ShotRecord shot = shots.get(i);

            TableRow row = (TableRow) resultsTable.getChildAt(i);

            // Resets any dimming left by highlightRows during ceasefire.
            row.setAlpha(1.0f);

            if (shot.hasZone()) {

                row.setBackgroundColor(getResources().getColor(R.color.red_overlay));
            }

            if (isCurrent) {

                TextView nr = row.findViewById(R.id.hitIndexTextView);

                nr.setText(String.format(Locale.US, "%s", shot.getIndex() + 1));

                TextView ringNr = row.findViewById(R.id.targetIndexTextView);

                int ringIndex = shot.getRingIndex();

                // Ring index 0 shows as T1 and 1 as T2; a negative index means no target and shows
                // ---.
                String ringNrText = ringIndex >= 0 ? String.format(Locale.US, "T%s", ringIndex + 1) : "---";

                ringNr.setText(ringNrText);

                TextView range = row.findViewById(R.id.rangeTextView);

                String rangeText = shot.getScoreText();

                if (rangeText == null) {
                    rangeText = "---";
                }

                range.setText(rangeText);

                TextView hitsOnTarget = row.findViewById(R.id.hitsOnTargetTextView);

                // Counts every shot that hit a zone with the same ring index, so the number grows
                // as more shots land on that target.
                int hits = countHitsOnTarget(shot.getRingIndex());
                String hitsText = ringIndex >=0 ? String.format(Locale.US, "%s", hits) : "---";
                hitsOnTarget.setText(hitsText);

                TextView target = row.findViewById(R.id.targetHitZoneTextView);

                String targetHitText = shot.zoneLetter();

                if (targetHitText == null) {
                    targetHitText = "---";
                }

                target.setText(targetHitText);

            }

            double grpTolerance = shot.getTolerance();

            TextView group = row.findViewById(R.id.hitsGroupTextView);

            String groupText = shot.getDistanceText();

            groupText = groupText != null ? groupText : "---";

            if (isCurrent) {

                group.setText(groupText);
            }

            Drawable groupFavorite = rect;

            // The frame stays only on a non-negative value equal to minPositiveOffset, so tied
            // rows all get it. Unlike windage, a lone shot can be framed.
            if (shot.getRawValue() < 0 || shot.getRawValue() != minPositiveOffset()) {

                groupFavorite = null;
            }

            // setBackground first clears what an earlier pass left. setBackgroundColor then
            // replaces it with red when the value is within tolerance, so red wins over the frame.
            group.setBackground(groupFavorite);

            // Red applies from 0 up to the tolerance inclusive; a negative raw value never turns
            // red.
            if (shot.getRawValue() >= 0 && shot.getRawValue() <= grpTolerance) {

                group.setBackgroundColor(red);
            }

            TextView windage = row.findViewById(R.id.windageTextView);

            String windageText = shot.getHorizontalText();

            if (isCurrent) {

                windage.setText(windageText);
            }

            Drawable windageFavorite = rect;

            double windageVal = shot.getHorizontalOffset();

            // Compared by magnitude, so offsets 2 and -2 both count as best; a single shot or a
            // zero offset never gets the frame. With best results on and offsets 3, -1 and 1,
            // getBestWindage returns -1, so the second and third rows are framed.
            if (shots.size() <= 1 || windageVal == 0 ||
                    Math.abs(windageVal) != Math.abs(getBestWindage())) {

                windageFavorite = null;
            }

            windage.setBackground(windageFavorite);

            // Unlike the group column, this test uses the magnitude, so negative offsets within
            // tolerance also turn red.
            if (Math.abs(windageVal) <= grpTolerance) {

                windage.setBackgroundColor(red);
            }


            TextView elevation = row.findViewById(R.id.elevationTextView);

            String elevationText = shot.getVerticalText();

            if (isCurrent) {

                elevation.setText(elevationText);

            }

            double elevationVal = shot.getVerticalOffset();


            Drawable elevationFavorite = rect;

            // Same rule as windage, but measured against the magnitude of minOffset.
            if (shots.size() <= 1 || elevationVal == 0 ||
                    Math.abs(elevationVal) != Math.abs(minOffset())) {

                elevationFavorite = null;
            }

            elevation.setBackground(elevationFavorite);

            if (Math.abs(elevationVal) <= grpTolerance) {

                elevation.setBackgroundColor(red);
            }


            if (isCurrent) {
                TextView elapsed = row.findViewById(R.id.elapsedTimeTextView);

                String cutoffText = shot.getCutoffText();

                elapsed.setText(cutoffText);
            }

            String splitText = shot.getDistanceFormatted();

            TextView split = row.findViewById(R.id.splitTimeTextView);

            if (isCurrent) {

                split.setText(splitText);

            }

            Drawable splitFavorite = rect;

            // Needs exact equality with minDistance; one shot alone is never framed.
            if (shots.size() <= 1 || shot.getDistance() != minDistance()) {

                splitFavorite = null;
            }

            split.setBackground(splitFavorite);

        }

        scheduleScroll();
    }

    /**
     * Dims every row to a quarter opacity, then restores full opacity for the rows whose index
     * matches a listed shot, so only those stand out. Indexes at or beyond the row count are
     * skipped. A null or empty list leaves all rows dimmed and schedules no scroll.
     */
    private void highlightRows(ArrayList<ShotRecord> shots) {

        for (int i=0; i < resultsTable.getChildCount(); i++) {

            TableRow row = (TableRow) resultsTable.getChildAt(i);

            row.setAlpha(.25f);
        }

        if (shots == null || shots.isEmpty()) {
            return;
        }

        for (ShotRecord shot : shots) {

            // The row position comes from the shot's own index, relying on row i holding the shot
            // with index i.
            int index = shot.getIndex();

            if (index >= resultsTable.getChildCount()) {
                continue;
            }

            TableRow row = (TableRow) resultsTable.getChildAt(index);

            row.setAlpha(1.0f);

        }

        scheduleScroll();
    }

    /**
     * Applied to each row as it is created and to the existing header row, so a settings change
     * only reaches rows created or refreshed afterwards.
     */
    private void applyColumnVisibility(TableRow row) {

        TextView nr = row.findViewById(R.id.hitIndexTextView);

        nr.setVisibility(isHitIndexEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView ringNr = row.findViewById(R.id.targetIndexTextView);

        ringNr.setVisibility(isTargetIndexEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView range = row.findViewById(R.id.rangeTextView);

        range.setVisibility(isRangeEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView hitsOnTarget = row.findViewById(R.id.hitsOnTargetTextView);

        hitsOnTarget.setVisibility(isHitsOnTargetEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView target = row.findViewById(R.id.targetHitZoneTextView);

        target.setVisibility(isTargetZoneEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView group = row.findViewById(R.id.hitsGroupTextView);

        group.setVisibility(isGroupEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView windage = row.findViewById(R.id.windageTextView);

        windage.setVisibility(isWindageEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView elevation = row.findViewById(R.id.elevationTextView);

        elevation.setVisibility(isElevationEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView elapsed = row.findViewById(R.id.elapsedTimeTextView);

        elapsed.setVisibility(isElapsedTimeEnabled() ? TextView.VISIBLE : TextView.GONE);

        TextView split = row.findViewById(R.id.splitTimeTextView);

        split.setVisibility(isSplitTimeEnabled() ? TextView.VISIBLE : TextView.GONE);

    }

    /**
     * Counts only shots that hit a zone; with a null shot list the result is 0.
     */
    protected int countHitsOnTarget(int ringIndex) {

        int count = 0;

        ArrayList<ShotRecord> shots = getShots();

        if (shots != null) {

            for (ShotRecord shot : shots) {

                if (shot.hasZone()) {

                    if (shot.getRingIndex() == ringIndex) {

                        count++;
                    }
                }
            }
        }

        return count;

    }


    /**
     * Returns the horizontal offset with the smallest magnitude, keeping its sign, as minOffset
     * does for the vertical one. Double.MAX_VALUE means there were no shots.
     */
    protected double getBestWindage() {

        double offset = Double.MAX_VALUE;

        if (getShots() != null) {

            for (ShotRecord shot : getShots()) {

                // The strict comparison keeps the first shot when two tie in magnitude.
                if (Math.abs(shot.getHorizontalOffset()) < Math.abs(offset)) {

                    offset = shot.getHorizontalOffset();
                }
            }
        }

        return offset;
    }

    // The shot with the shortest time since commence firing; null with no shots.
    protected ShotRecord getBestShot() {

        ShotRecord best = null;

        if (getShots() != null) {

            for (ShotRecord shot : getShots()) {

                // Compares getDiameter; the strict test keeps the earlier shot when two are equal.
                if (best == null || shot.getDiameter() < best.getDiameter()) {

                    best = shot;
                }
            }
        }

        return best;
    }

    // Shots that hit a zone of any target.
    protected int getHitCount() {

        int count = 0;

        if (getShots() != null) {

            for (ShotRecord shot : getShots()) {

                if (shot.hasZone()) {

                    count++;
                }
            }
        }

        return count;
    }

    protected int getMinWidth() {

        return minWidth;
    }


    // Sums the label widths of the visible columns plus padding; never below 200.
    protected void computeMinWidth() {

        // Basic setup hides the table and takes the reload layout's width as it is. Other setups
        // hide the old results layout, show this one and add each visible column's label width
        // plus 24. The hit number column adds 48, and a final 24 is added. Example: with only the
        // hit number (30) and one more column (40) visible, the total is 30+48 + 40+24 + 24 = 166,
        // raised to 200. Any other setup value leaves 0, giving 200.
        float calculatedWidth = 0;

        switch(baseSettings.rangeSetup) {

            case rangeSetupBasic:

                resultsLayout.setVisibility(View.GONE);

                ViewGroup.LayoutParams params = reloadLayout.getLayoutParams();

                // The raw layout width is used, so a negative layout constant such as
                // MATCH_PARENT, or any value under 200, ends up as 200.
                calculatedWidth = params.width;

                break;

            case rangeSetupAdvanced:
            case rangeSetupPro:

                View old = findViewById(R.id.layout_results_black_steel);

                old.setVisibility(View.GONE);

                resultsLayout.setVisibility(View.VISIBLE);

                // findViewById returns the first matching view in the table, so each measured
                // label is the one in its first row.
                TextView nr = resultsTable.findViewById(R.id.hitIndexTextView);

                calculatedWidth += isHitIndexEnabled() ? measureTextWidth(nr) + 24 + 24 : 24;

                TextView ringNr = resultsTable.findViewById(R.id.targetIndexTextView);

                calculatedWidth += isTargetIndexEnabled() ? measureTextWidth(ringNr) + 24 : 0;

                TextView range = resultsTable.findViewById(R.id.rangeTextView);

                calculatedWidth += isRangeEnabled() ? measureTextWidth(range) + 24 : 0;

                TextView hitsOnTarget = resultsTable.findViewById(R.id.hitsOnTargetTextView);

                calculatedWidth += isHitsOnTargetEnabled() ? measureTextWidth(hitsOnTarget) + 24 : 0;

                TextView target = resultsTable.findViewById(R.id.targetHitZoneTextView);

                calculatedWidth += isTargetZoneEnabled() ? measureTextWidth(target) + 24 : 0;

                TextView group = resultsTable.findViewById(R.id.hitsGroupTextView);

                calculatedWidth += isGroupEnabled() ? measureTextWidth(group) + 24 : 0;

                TextView windage = resultsTable.findViewById(R.id.windageTextView);

                calculatedWidth += isWindageEnabled() ? measureTextWidth(windage) + 24 : 0;

                TextView elevation = resultsTable.findViewById(R.id.elevationTextView);

                calculatedWidth += isElevationEnabled() ? measureTextWidth(elevation) + 24 : 0;

                TextView elapsed = resultsTable.findViewById(R.id.elapsedTimeTextView);

                calculatedWidth += isElapsedTimeEnabled() ? measureTextWidth(elapsed) + 24 : 0;

                TextView split = resultsTable.findViewById(R.id.splitTimeTextView);

                calculatedWidth += isSplitTimeEnabled() ? measureTextWidth(split) + 24 : 0;

                calculatedWidth += 24;

                break;

        }

        minWidth = (int)(calculatedWidth < 200 ? 200 : calculatedWidth);

    }

    /**
     * Does nothing in basic setup. In ceasefire the rows are not rebuilt; the list is kept in
     * pendingShots and only used to highlight rows. Otherwise rows are removed from the end or
     * appended until the count equals the list size, so a null list empties the table. Then the
     * rows are filled.
     */
    protected void updateResults(ArrayList<ShotRecord> shots) {

        if (baseSettings.rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic) {

            return;
        }

        if (getReadyState() == SessionState.ReadyState.ReadyStateCeasefire) {

            pendingShots = shots;

            highlightRows(shots);

            return;
        }

        int target = 0;

        if (shots != null) {

            target = shots.size();
        }

        while (resultsTable.getChildCount() > target) {

            int index = resultsTable.getChildCount() - 1;

            TableRow row = (TableRow)resultsTable.getChildAt(index);

            resultsTable.removeView(row);

        }

        while (resultsTable.getChildCount() < target) {

            addResultRow();
        }

        populateRows(shots);

    }

    /**
     * Returns null, not an empty list, when the target is null or no shot matches it.
     */
    protected ArrayList<ShotRecord> getShotsForTarget(ZoneInfo target) {

        if (target == null) {
            return null;
        }

        ArrayList<ShotRecord> match = null;

        if (getShots() != null) {

            for (int i=0; i < getShots().size(); i++) {

                ShotRecord shot = getShots().get(i);

                if (shot.getRingIndex() != target.getIndex()) {

                    continue;
                }

                if (match == null) {

                    match = new ArrayList<>();
                }

                match.add(shot);

            }
        }

        return match;

    }

    protected ZoneInfo getTargetAtPoint() {

        Point point = getTouchPoint();

        if (point == null) {
            return null;
        }

        return ZoneInfo.findAt(point, targets);
    }

    protected ArrayList<ZoneInfo> getTargets() {

        return targets;
    }

    /**
     * Set only by loadTargets; while it is null, getTargets returns null and countTargetsWithShots
     * returns 0.
     */
    private ArrayList<ZoneInfo> targets;

    protected int countTargetsWithShots() {

        int count = 0;

        ArrayList<ShotRecord> shots = getShots();

        if (targets != null && shots != null) {

            for (ZoneInfo target : targets) {

                if (target.hasMatchingShot(shots)) {

                    count++;
                }
            }

        }

        return count;

    }


    /**
     * Rebuilds the targets from the given resource ids, scaled by the display scale and the
     * settings' distance scale.
     */
    protected void loadTargets(int[] targetRes) {

        targets = ZoneInfo.createTargets(targetRes, getDisplayScale(), baseSettings.getDistanceScale());

    }

    /**
     * Assigned in updateResults during ceasefire, holding the list last passed in.
     */
    private ArrayList<ShotRecord> pendingShots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppSettings.getInstance(this);

        SoundEffects.initialize(this);

        SetupProgress.getInstance(this);

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    /**
     * Does nothing until initializeStateMachine has bound resultsLayout. Basic setup always hides
     * the table. Reloading and commence firing clear every row through updateResults(null) and
     * show the table; paused and ceasefire show it with rows unchanged; any other state hides it.
     * The precision label always gets the same visibility as the table.
     */
    protected void setState(SessionState.ReadyState state) {

        if (resultsLayout == null) {
            return;
        }

        boolean hidden = false;

        if (baseSettings.rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic) {

            hidden = true;
        }

        switch (state) {

            case ReadyStateReloading:
            case ReadyStateCommenceFiring:

                updateResults(null);

                break;

            case ReadyStatePaused:

                break;

            case ReadyStateCeasefire:

                break;

            default:

                hidden = true;

                break;

        }

        int vis = hidden ? View.GONE :View.VISIBLE;

        resultsLayout.setVisibility(vis);
        findViewById(R.id.precisionTextView).setVisibility(vis);

    }


    @Override
    protected void initializeStateMachine() {

        super.initializeStateMachine();

        // These bindings must happen before fillHeaderRow, computeMinWidth or setState use the
        // views.
        resultsLayout = findViewById(R.id.layout_results_split_black_steel);

        resultsTable = resultsLayout.findViewById(R.id.layout_results_split_table_black_steel);

        headerTable = resultsLayout.findViewById(R.id.layout_results_split_table_black_steel_header);

        if (baseSettings.rangeSetup != AppSettings.RangeSetupMode.rangeSetupBasic) {

            View old = findViewById(R.id.layout_results_black_steel);

            old.setVisibility(View.GONE);

            // Made visible before fillHeaderRow, which returns early on a hidden layout.
            resultsLayout.setVisibility(View.VISIBLE);

            elapsedTimeView = resultsLayout.findViewById(R.id.elapsedTimeCounterTextView);

            fillHeaderRow();

            computeMinWidth();

        }

        // Hidden again whatever the setup; the table appears only when setState later shows it.
        resultsLayout.setVisibility(View.GONE);

    }

}
