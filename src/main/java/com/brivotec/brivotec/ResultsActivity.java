/*
 * Shows a results overlay of hit, overlap, total-shot, time and target counters, filled from the
 * parent's shot data, only when the basic range setup is active. onCreate binds every counter view
 * inside the black steel layout and starts each counter group hidden. updateResults lets the
 * parent update first, then fills the counters and reveals each group. setState decides per
 * session state whether the overlay is visible and refreshes it while firing or reloading. The
 * views must be bound in onCreate before updateResults or setState run, because the update methods
 * use them directly.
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

public class ResultsActivity extends SplitResultsActivity {

    private TextView hitsTitleTextView;
    protected LinearLayout hitsCounterView;

    private TextView hitsTextView;

    private TextView hitsTotalTitleTextView;
    protected LinearLayout hitsTotalView;

    private TextView hitsTotalTextView;

    private TextView connectedHitsTextView;
    protected LinearLayout hitsAndConnectedHitsView;

    private TextView timeTitleTextView;
    protected LinearLayout timeCounterView;

    private TextView timeCounterTextView;

    private TextView targetsTitleTextView;
    protected LinearLayout targetsView;

    private TextView targetsTextView;

    protected RelativeLayout blackSteelLayout;

    /**
     * Shows the overlap count with a leading plus, so 3 becomes "+3". A zero or negative count
     * sets GONE, which removes the badge from the layout entirely.
     */
    private void updateConnectedHitsText() {

        int connectedHitsCount = super.getOverlapCount();

        if (connectedHitsCount > 0) {
            connectedHitsTextView.setVisibility(View.VISIBLE);
            connectedHitsTextView.setText(String.format(Locale.US, "+%d", connectedHitsCount));
        } else {
            connectedHitsTextView.setVisibility(View.GONE);
        }

    }

    private void updateHitsText() {
        String hitCount = String.valueOf(super.getHitCount());
        hitsTextView.setText(hitCount);
        hitsCounterView.setVisibility(View.VISIBLE);
    }


    /**
     * The title changes to "HITS+OVERLAP" under the same condition that shows the "+N" badge, so
     * the two stay consistent.
     */
    private void updateHitsTitle() {
        hitsTitleTextView.setText(super.getOverlapCount() > 0 ? "HITS+OVERLAP" : "HITS");
    }

    private void updateHitsTotal() {

        String totalHits = String.valueOf(shotCount());

        hitsTotalTextView.setText(totalHits);

        hitsTotalView.setVisibility(View.VISIBLE);

    }

    /**
     * A null target list counts as zero, so this shows "0" rather than failing.
     */
    private void updateTargets() {

        String targetCount = String.valueOf(getTargetCount());
        targetsView.setVisibility(View.VISIBLE);
        targetsTextView.setText(targetCount);

    }


    /**
     * With at least one shot, this shows the best shot's getDiameter value to one decimal place,
     * so 12.34 shows as "12.3". With no shots it shows "-.-", and getBestShot is not called at
     * all.
     */
    @SuppressLint("DefaultLocale")
    private void updateTimeCounter() {

        if (shotCount() > 0) {

            double totalTime = super.getBestShot().getDiameter();

            String time = String.format(Locale.US, "%.1f", totalTime);

            timeCounterTextView.setText(time);

        } else {

            timeCounterTextView.setText("-.-");

        }

        timeCounterView.setVisibility(View.VISIBLE);

    }

    @Override
    protected void updateResults(ArrayList<ShotRecord> shots) {

        // The parent's update runs first, and the counters below then read values through its
        // getters.
        super.updateResults(shots);

        // In any other range setup the counters are left exactly as they were, including hidden.
        if (baseSettings.rangeSetup == AppSettings.RangeSetupMode.rangeSetupBasic)

        {

            updateHitsTitle();

            updateHitsText();

            updateConnectedHitsText();

            updateHitsTotal();

            updateTimeCounter();

            updateConnectedHitsText();

            updateTargets();
        }

    }

    protected int getTargetCount() {
        return getTargets() != null ? getTargets().size() : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppSettings.getInstance(this);

        SoundEffects.initialize(this);

        SetupProgress.getInstance(this);

        // Every counter is looked up inside this layout rather than the whole window. The
        // connected-hits view is nested one level deeper, inside the hits counter. Each counter
        // group starts GONE and becomes visible only once updateResults reaches it in basic mode.
        blackSteelLayout = findViewById(R.id.layout_results_black_steel);
        blackSteelLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        blackSteelLayout.setVisibility(View.VISIBLE);

        elapsedTimeView = blackSteelLayout.findViewById(R.id.elapsedTimeCounterTextView);

        hitsCounterView = blackSteelLayout.findViewById(R.id.hitsCounterView);
        hitsTitleTextView = hitsCounterView.findViewById(R.id.hitsTitleTextView);
        hitsTextView = hitsCounterView.findViewById(R.id.hitsTextView);
        hitsCounterView.setVisibility(View.GONE);

        hitsTotalView = blackSteelLayout.findViewById(R.id.hitsTotalView);
        hitsTotalTitleTextView = hitsTotalView.findViewById(R.id.hitsTotalTitleTextView);
        hitsTotalTextView = hitsTotalView.findViewById(R.id.hitsTotalTextView);

        hitsTotalView.setVisibility(View.GONE);

        hitsAndConnectedHitsView = hitsCounterView.findViewById(R.id.hitsAndConnectedHitsView);
        connectedHitsTextView = hitsAndConnectedHitsView.findViewById(R.id.connectedHitsTextView);
        connectedHitsTextView.setVisibility(View.GONE);

        timeCounterView = blackSteelLayout.findViewById(R.id.timeCounterView);
        timeTitleTextView = timeCounterView.findViewById(R.id.timeTitleTextView);
        timeCounterTextView = timeCounterView.findViewById(R.id.timeCounterTextView);
        timeCounterView.setVisibility(View.GONE);

        targetsView = blackSteelLayout.findViewById(R.id.targetsView);
        targetsTitleTextView = targetsView.findViewById(R.id.targetsTitleTextView);
        targetsTextView = targetsView.findViewById(R.id.targetsTextView);
        targetsView.setVisibility(View.GONE);

    }

    @Override
    protected void setState(ReadyState state) {

        super.setState(state);

        // The results overlay is shown only for the basic range setup, and only in the listed states
        boolean hide = baseSettings.rangeSetup != AppSettings.RangeSetupMode.rangeSetupBasic;

        // CommenceFiring and Reloading refresh the counters, then fall through to the break, so
        // hide is not changed. Paused and Ceasefire keep the value set by the range-mode check.
        // Any other state forces the overlay hidden. For example, Paused in basic mode stays
        // visible, while Paused in another mode is hidden.
        switch (state) {

            case ReadyStateCommenceFiring:
            case ReadyStateReloading:
                updateResults(null);
            case ReadyStatePaused:
            case ReadyStateCeasefire:
                break;
            default:
                hide = true;
                break;
        }

        // INVISIBLE hides the overlay but keeps its space in the layout, unlike the GONE used for
        // the individual counters.
        blackSteelLayout.setVisibility(hide == true? View.INVISIBLE : View.VISIBLE);

    }
}
