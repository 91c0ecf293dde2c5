/*
 * Builds the top score settings screen. After binding views and running the top score drill setup
 * it shows seven settings rows, wires a grouping switch and two unit buttons to fields of
 * hitSettings, then forces grouping off and hides the switch. Each handler reports a user action
 * to ActivityTracker, writes the field, then calls a helper that copies the stored value back onto
 * the widgets.
 */
package com.brivotec.brivotec;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Setting Screen for TopScore, built on {@link BrivoTecBaseSettingsActivity}.
 */
public class BrivoTecTopScoreSettingsActivity extends BrivoTecBaseSettingsActivity {

    /**
     * Mirrors the stored grouping flag onto the switch. setChecked fires the change listener only
     * when the state actually changes, so calling this from that listener does not loop as long as
     * isGroupOn reports the value just written.
     */
    private void updateCheckedState()
    {
        final boolean groupingOn = hitSettings.isGroupOn();

        groupingSwitch.setChecked(groupingOn);
    }

    /**
     * Marks the selected unit with full opacity and dims the other button to half. Inch selects
     * the inch button (groupingUpButton) and mm selects the mm button; any other unit leaves both
     * alphas as they are.
     */
    private void updateGroupingUnitsAlpha()
    {
        final BaseSettings.GroupingUnits units = hitSettings.groupingUnits;
        
        if ( units == BaseSettings.GroupingUnits.kGroupingUnitsInch )
        {
            groupingUpButton.setAlpha(1.0f);
            groupingDownButton.setAlpha(0.5f);
        }
        else
        if ( units == BaseSettings.GroupingUnits.kGroupingUnitsMm )
        {
            groupingUpButton.setAlpha(0.5f);
            groupingDownButton.setAlpha(1.0f);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        practiceMode = AppSettings.PracticeMode.topScore;
        drillController = new DrillController(this,practiceMode);
        hitSettings = new TopScoreSettings(this);
        titleTextView.setText(R.string.BrivoTecTopScoreSettingsActivity_titleTextView);
        bindViews();

        drillSetup.configureTopScore();

        // Display controls for Settings
        hitSizeLayout.setVisibility(View.VISIBLE);
        hitsMaxLayout.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.VISIBLE);

        skipHintsLayout.setVisibility(View.VISIBLE);
        scoreMaxLayout.setVisibility(View.VISIBLE);
        groupingLayout.setVisibility(View.VISIBLE);
        delayLayout.setVisibility(View.VISIBLE);

        // Bind instance of additional controls
        groupingSwitch = (Switch) groupingLayout.findViewById(R.id.groupingSwitch);
        groupingDownButton = (Button) groupingLayout.findViewById(R.id.groupingUnitsMmButton);
        groupingUpButton = (Button) groupingLayout.findViewById(R.id.groupingUnitsInchButton);

        groupingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ActivityTracker.getInstance(BrivoTecTopScoreSettingsActivity.this).onUserAction();
                hitSettings.groupOn = isChecked;
                updateCheckedState();
            }
        });

        //force grouping off
        hitSettings.groupOn = false;
        groupingSwitch.setEnabled(false);
        groupingSwitch.setVisibility(View.INVISIBLE);

        View.OnClickListener groupingDownClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTracker.getInstance(BrivoTecTopScoreSettingsActivity.this).onUserAction();
                hitSettings.groupingUnits = BaseSettings.GroupingUnits.kGroupingUnitsMm;
                updateGroupingUnitsAlpha();
            }
        };

        groupingDownButton.setOnClickListener(groupingDownClickListener);

        View.OnClickListener groupingUpClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTracker.getInstance(BrivoTecTopScoreSettingsActivity.this).onUserAction();
                hitSettings.groupingUnits = BaseSettings.GroupingUnits.kGroupingUnitsInch;
                updateGroupingUnitsAlpha();
            }
        };

        groupingUpButton.setOnClickListener(groupingUpClickListener);

        // Runs last so the widgets show the stored unit and flag. The switch listener is already
        // attached, so if setChecked changes the state here it runs that listener too.
        updateGroupingUnitsAlpha();
        updateCheckedState();
    }
}
