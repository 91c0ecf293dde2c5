/*
 * Builds a landscape settings screen whose rows each edit one value of hitSettings. bindViews
 * wires the number rows through bindNumberRow and the two switch rows directly, and every row adds
 * a redraw task to rowRefreshers. onResume runs those tasks so each row shows the current values.
 * hitSettings is read only when a row is tapped or redrawn, so it must be set before the first
 * resume or tap. bindViews needs the layout that onCreate sets.
 */
package com.brivotec.brivotec;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;

/**
 * Base of the four drill settings screens: one row per setting, all hidden until a subclass shows
 * the rows of its drill. A number row steps its value within the mode's limits, a switch row turns
 * its setting on or off; every change is saved at once.
 */
public class BrivoTecBaseSettingsActivity extends BaseActivity {

    /**
     * A number setting of {@link #hitSettings} with its limits.
     */
    private interface NumberSetting {
        /**
         * Each call reads the live value, so a limit that is another setting's current value moves
         * with that setting at every tap.
         */
        double get();
        void set(double value);
        double lower();
        double upper();
    }

    // The drill these settings belong to
    protected AppSettings.PracticeMode practiceMode;
    protected DrillController drillController;
    protected BaseSettings hitSettings;
    protected DrillSetup drillSetup = new DrillSetup();

    protected TextView titleTextView;
    protected View hitSizeLayout;
    protected View hitsMaxLayout;
    protected View timeoutLayout;
    protected View repeatTimesLayout;
    protected View delayLayout;
    protected View delayRandMinLayout;
    protected View delayRandMaxLayout;
    protected View scoreMaxLayout;
    protected View skipHintsLayout;
    protected View connectedHitsLayout;
    protected View groupingLayout;
    protected Switch groupingSwitch;
    protected Button groupingUpButton;
    protected Button groupingDownButton;

    // Redraw each row from hitSettings, which a subclass may replace after bindViews
    private final List<Runnable> rowRefreshers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before any findViewById, including those in bindViews, because rows are
        // looked up in this layout.
        setContentView(R.layout.activity_brivotec_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshers run on each return to the screen, so values saved elsewhere show here. The
        // list stays empty until bindViews runs, so resuming before binding redraws nothing.
        for (Runnable refresher : rowRefreshers)
            refresher.run();
    }

    protected void bindViews() {
        // Steps differ by row: hit size moves by 1, timeout by 5 and score max by 10 per tap.
        hitSizeLayout = bindNumberRow(R.id.hitSizeLayout, R.string.BrivoTecSettings_hitSize, 1, new NumberSetting() {
            public double get() { return hitSettings.hitSize; }
            public void set(double value) { hitSettings.hitSize = value; }
            public double lower() { return hitSettings.hitSizeLowerLimit; }
            public double upper() { return hitSettings.hitSizeUpperLimit; }
        });
        hitsMaxLayout = bindNumberRow(R.id.hitsMaxLayout, R.string.BrivoTecSettings_hitsMax, 1, new NumberSetting() {
            public double get() { return hitSettings.getHitsMax(); }
            public void set(double value) { hitSettings.setHitsMax(value); }
            public double lower() { return hitSettings.hitsMaxLowerLimit; }
            public double upper() { return hitSettings.hitsMaxUpperLimit; }
        });
        timeoutLayout = bindNumberRow(R.id.timeoutLayout, R.string.BrivoTecSettings_timeout, 5, new NumberSetting() {
            public double get() { return hitSettings.getTimeout(); }
            public void set(double value) { hitSettings.setTimeout(value); }
            public double lower() { return hitSettings.timeoutLowerLimit; }
            public double upper() { return hitSettings.timeoutUpperLimit; }
        });
        repeatTimesLayout = bindNumberRow(R.id.repeatTimesLayout, R.string.BrivoTecSettings_repeatTimes, 1, new NumberSetting() {
            public double get() { return hitSettings.repeatTimes; }
            public void set(double value) { hitSettings.setRepeatTimes(value); }
            public double lower() { return hitSettings.repeatTimesMin; }
            public double upper() { return hitSettings.repeatTimesMax; }
        });
        delayLayout = bindNumberRow(R.id.delayLayout, R.string.BrivoTecSettings_delay, 1, new NumberSetting() {
            public double get() { return hitSettings.getDelay(); }
            public void set(double value) { hitSettings.setDelay(value); }
            public double lower() { return hitSettings.delayLowerLimit; }
            public double upper() { return hitSettings.delayUpperLimit; }
        });
        // The random delay's min stays at or below its max, and the max at or above the min.
        delayRandMinLayout = bindNumberRow(R.id.delayRandMinLayout, R.string.BrivoTecSettings_delayRandMin, 1, new NumberSetting() {
            public double get() { return hitSettings.getDelayRandMin(); }
            public void set(double value) { hitSettings.setDelayRandMin(value); }
            public double lower() { return hitSettings.delayRandMinLowerLimit; }
            // Example: with min 3 and max 4, one up tap on the min row gives 4. The next computes
            // 5, which is clamped back to 4. The max row is stopped at the min in the same way.
            public double upper() { return hitSettings.getDelayRandMax(); }
        });
        delayRandMaxLayout = bindNumberRow(R.id.delayRandMaxLayout, R.string.BrivoTecSettings_delayRandMax, 1, new NumberSetting() {
            public double get() { return hitSettings.getDelayRandMax(); }
            public void set(double value) { hitSettings.setDelayRandMax(value); }
            public double lower() { return hitSettings.getDelayRandMin(); }
            public double upper() { return hitSettings.delayRandMaxUpperLimit; }
        });
        scoreMaxLayout = bindNumberRow(R.id.scoreMaxLayout, R.string.BrivoTecSettings_scoreMax, 10, new NumberSetting() {
            public double get() { return hitSettings.getScoreMax(); }
            public void set(double value) { hitSettings.setScoreMax(value); }
            public double lower() { return hitSettings.scoreMaxLowerLimit; }
            public double upper() { return hitSettings.scoreMaxUpperLimit; }
        });
        skipHintsLayout = findViewById(R.id.skipHintsLayout);
        final Switch skipHintsSwitch = (Switch) findViewById(R.id.skipHintsSwitch);
        // setChecked in the refresher below also fires this listener when it changes the state,
        // which writes the same value back and saves again.
        skipHintsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hitSettings.setSkipHints(isChecked);
                hitSettings.saveSettings();
            }
        });
        rowRefreshers.add(new Runnable() {
            public void run() { skipHintsSwitch.setChecked(hitSettings.skipHints); }
        });
        // Connected hits are hits that overlap on the target, counted in the session results.
        connectedHitsLayout = findViewById(R.id.connectedHitsLayout);
        final Switch connectedHitsSwitch = (Switch) findViewById(R.id.connectedHitsSwitch);
        connectedHitsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hitSettings.sessionOverlapOn = isChecked;
                hitSettings.saveSettings();
            }
        });
        rowRefreshers.add(new Runnable() {
            public void run() { connectedHitsSwitch.setChecked(hitSettings.sessionOverlapOn); }
        });
        groupingLayout = findViewById(R.id.groupingLayout);
    }

    /**
     * Binds the row with the given id: its title, value and the down and up buttons that step the
     * value by step, kept within the setting's limits, and save it.
     */
    private View bindNumberRow(int layoutId, int titleId, final double step, final NumberSetting setting) {
        // Every row layout holds children with the same ids, so the lookups below are scoped to
        // this row rather than the whole screen.
        View layout = findViewById(layoutId);
        ((TextView) layout.findViewById(R.id.rowTitleTextView)).setText(titleId);
        final TextView valueTextView = (TextView) layout.findViewById(R.id.rowValueTextView);
        final Runnable refresher = new Runnable() {
            // Math.round shows the nearest whole number, for example 2.5 as 3, even where the
            // stored value is fractional.
            public void run() { valueTextView.setText(String.valueOf(Math.round(setting.get()))); }
        };
        View.OnClickListener stepListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up and down buttons share one listener, and the button's id picks the sign.
                // Any id other than the up button steps down.
                double value = setting.get() + (v.getId() == R.id.rowUpButton ? step : -step);
                // The value is clamped, not rejected. Example: a timeout of 12 with an upper limit
                // of 15 becomes 17 on an up tap and is stored as 15. If lower ever exceeds upper,
                // Math.max makes lower win.
                setting.set(Math.max(setting.lower(), Math.min(setting.upper(), value)));
                // Saving comes before the redraw, and the redraw reads back through get(), so the
                // text shows the clamped value that was stored.
                hitSettings.saveSettings();
                refresher.run();
            }
        };
        layout.findViewById(R.id.rowDownButton).setOnClickListener(stepListener);
        layout.findViewById(R.id.rowUpButton).setOnClickListener(stepListener);
        // The refresher is only registered here, not run, so the value text keeps its layout
        // default until the next onResume.
        rowRefreshers.add(refresher);
        return layout;
    }
}
