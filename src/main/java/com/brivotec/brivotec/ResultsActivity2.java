/*
 * Shows a panel of shooting results inside freeTargetLayout. onCreate looks up six result blocks
 * (hits, connected hits, time, group, windage, elevation) inside that layout and hides them.
 * setState then shows or hides the whole panel according to session state, and on commence firing
 * and on reloading it calls updateResults. updateResults refreshes each block from shot data and
 * texts inherited from CameraActivity. Each block hides itself when it has nothing to show, and
 * counting vital hits rewrites the last shot's marked flag.
 */
package com.brivotec.brivotec;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import com.brivotec.brivotec.SessionState.ReadyState;

public class ResultsActivity2 extends CameraActivity {

    /**
     * setState toggles only this parent view, so a block can be VISIBLE and still unseen while the
     * panel is hidden.
     */
    protected RelativeLayout    freeTargetLayout;

    protected LinearLayout      hitsLayout;
    private TextView hitsTitleView;
    private TextView hitsTextView;

    protected  LinearLayout     connectedHitsLayout;
    private TextView connectedHitsTitleView;
    private TextView connectedHitsTextView;

    protected LinearLayout      timeLayout;
    private TextView timeTitleView;
    private TextView timeTextView;

    protected LinearLayout      groupLayout;
    private TextView groupTitleView;
    private TextView groupTextView;

    protected LinearLayout      windageLayout;
    private TextView windageTitleView;
    private TextView windageTextView;

    protected LinearLayout      elevationLayout;
    private TextView elevationTitleView;
    private TextView elevationTextView;

    /**
     * With vital zone tracking on, shows vital hits over all hits under VITAL HITS (for example, 3
     * of 5 as "3 / 5"); otherwise shows the plain total, such as "5".
     */
    private void showHits() {
        int hits = shotCount();
        boolean hasHits = (hits > 0);

        if (hasHits) {
            String hitsTitle;
            String hitsText;
            if (isVitalZoneTracking()) {
                // Reached only with at least one shot; this call also re-marks the last shot
                // before counting.
                int vitalHits = countVitalHits();
                hitsTitle = "VITAL HITS";
                hitsText = String.format(Locale.US, "%d / %d", vitalHits, hits);
            }
            else {
                hitsTitle = "HITS, TOTAL";
                hitsText = String.valueOf(hits);
            }
            hitsTitleView.setText(hitsTitle);
            hitsTextView.setText(hitsText);
            hitsLayout.setVisibility(View.VISIBLE);
        }
        else {
            // Uses INVISIBLE rather than the GONE used elsewhere, so after an update with no shots
            // this block still takes its space in the layout.
            hitsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows overlapping shots over all shots (for example, "2 / 7") only when vital zone tracking
     * is off and at least one overlap exists. The title view is never set here, so it keeps
     * whatever text it already has.
     */
    private void showConnectedHits() {
        boolean killzone = super.isVitalZoneTracking();
        int connectedHits = super.getOverlapCount();
        int hits = super.shotCount();

        if (!killzone && connectedHits > 0) {
            connectedHitsLayout.setVisibility(View.VISIBLE);
            connectedHitsTextView.setText(String.format(Locale.US, "%d / %d", connectedHits, hits));
        }
        else {
            connectedHitsLayout.setVisibility(View.GONE);
        }
    }

    @SuppressLint("DefaultLocale")
    private void showTime() {
        int hits = shotCount();
        boolean hasHits = (hits > 0);

        if (hasHits) {
            ShotRecord lastShot = super.getLastShot();
            double spread = lastShot.getDiameter();
            String text = String.format(Locale.US, "%.1f", spread);
            timeLayout.setVisibility(View.VISIBLE);
            timeTextView.setText(text);
        }
        else {
            timeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Group, windage and elevation follow one rule: the block is shown only when both title and
     * text are non-null, and is GONE otherwise.
     */
    private void showGroup() {
        String title = super.getGroupTitle();
        String text = super.getGroupText();
        if (title != null && text != null) {
            groupLayout.setVisibility(View.VISIBLE);
            groupTitleView.setText(title);
            groupTextView.setText(text);
        }
        else {
            groupLayout.setVisibility(View.GONE);
        }
    }

    private void showWindage() {
        String title = super.getWindageTitle();
        String text = super.getWindageText();
        if (title != null && text != null) {
            windageLayout.setVisibility(View.VISIBLE);
            windageTitleView.setText(title);
            windageTextView.setText(text);
        }
        else {
            windageLayout.setVisibility(View.GONE);
        }
    }

    private void showElevation() {
        String title = super.getElevationTitle();
        String text = super.getElevationText();
        if (title != null && text != null) {
            elevationLayout.setVisibility(View.VISIBLE);
            elevationTitleView.setText(title);
            elevationTextView.setText(text);
        }
        else {
            elevationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each show method decides its own block's visibility, so any call can make blocks appear or
     * disappear.
     */
    protected void updateResults() {
        showHits();
        showConnectedHits();
        showTime();
        showGroup();
        showWindage();
        showElevation();
    }

    // Marks the last shot, then counts all marked shots
    protected int countVitalHits() {
        ShotRecord lastShot = super.getLastShot();
        if (lastShot == null) {
            return 0;
        }
        // The mark is overwritten on every call with the current isVitalHit result, and this code
        // never changes any earlier shot's mark. Marking before reading the list lets the newest
        // shot be counted.
        lastShot.setMarked(isVitalHit());

        ArrayList<ShotRecord> shots = super.getShots();
        // A null or empty list yields 0 even though the last shot was just marked.
        if (shots == null || shots.size() <= 0) {
            return 0;
        }

        // For example, marks true, false, true give 2.
        int count = 0;
        for (ShotRecord shot : shots) {
            if (shot.getMarked()) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned instances are not kept, and these calls run before any view is looked up.
        AppSettings.getInstance(this);
        SoundEffects.initialize(this);
        SetupProgress.getInstance(this);

        freeTargetLayout = (RelativeLayout) findViewById(R.id.layout_results_free_target);
        freeTargetLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        freeTargetLayout.setVisibility(View.VISIBLE);

        // Looked up inside freeTargetLayout, not the whole window, so a view with the same id
        // elsewhere (the black-steel panel) is not picked up.
        elapsedTimeView = (TextView) freeTargetLayout.findViewById(R.id.elapsedTimeCounterTextView);

        hitsLayout = (LinearLayout) freeTargetLayout.findViewById(R.id.hitsCounterView);
        hitsTitleView = (TextView) freeTargetLayout.findViewById(R.id.hitsTitleTextView);
        hitsTextView = (TextView) freeTargetLayout.findViewById(R.id.hitsTextView);
        // Each block starts GONE, so nothing appears until the first updateResults decides its
        // visibility.
        hitsLayout.setVisibility(View.GONE);

        connectedHitsLayout = (LinearLayout) freeTargetLayout.findViewById(R.id.connectedHitsView);
        connectedHitsTitleView = (TextView) freeTargetLayout.findViewById(R.id.connectedHitsTitleTextView);
        connectedHitsTextView = (TextView) freeTargetLayout.findViewById(R.id.connectedHitsTextView);
        connectedHitsLayout.setVisibility(View.GONE);

        timeLayout = (LinearLayout) freeTargetLayout.findViewById(R.id.timeCounterView);
        timeTitleView = (TextView) freeTargetLayout.findViewById(R.id.timeTitleTextView);
        timeTextView = (TextView) freeTargetLayout.findViewById(R.id.timeCounterTextView);
        timeLayout.setVisibility(View.GONE);

        groupLayout = (LinearLayout) freeTargetLayout.findViewById(R.id.groupView);
        groupTitleView = (TextView) freeTargetLayout.findViewById(R.id.groupTitleTextView);
        groupTextView = (TextView) freeTargetLayout.findViewById(R.id.groupTextView);
        groupLayout.setVisibility(View.GONE);

        windageLayout = (LinearLayout) freeTargetLayout.findViewById(R.id.windageView);
        windageTitleView = (TextView) freeTargetLayout.findViewById(R.id.windageTitleTextView);
        windageTextView = (TextView) freeTargetLayout.findViewById(R.id.windageTextView);
        windageLayout.setVisibility(View.GONE);

        elevationLayout = (LinearLayout) freeTargetLayout.findViewById(R.id.elevationView);
        elevationTitleView = (TextView) freeTargetLayout.findViewById(R.id.elevationTitleTextView);
        elevationTextView = (TextView) freeTargetLayout.findViewById(R.id.elevationTextView);
        elevationLayout.setVisibility(View.GONE);
    }

    /**
     * Commence firing refreshes the blocks and shows the panel. Ceasefire and paused show the
     * panel without refreshing, so they display values from the last update. Reloading refreshes
     * while the panel stays hidden, and any other state hides it.
     */
    protected void setState(ReadyState newState) {
        boolean isHidden = true;

        switch (newState) {
            case ReadyStateCommenceFiring:
                updateResults();
                isHidden = false;
                break;

            case ReadyStateCeasefire:
                isHidden = false;
                break;

            case ReadyStatePaused:
                isHidden = false;
                break;

            case ReadyStateReloading:
                isHidden = true;
                updateResults();
                break;

            default:
                break;
        }

        // Results stay visible only while firing, in ceasefire or paused
        int visibility = isHidden ? View.INVISIBLE : View.VISIBLE;
        freeTargetLayout.setVisibility(visibility);
    }
}
