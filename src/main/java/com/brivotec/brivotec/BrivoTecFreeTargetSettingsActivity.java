/*
 * Follows the same order as the black steel screen but for free target mode. Mode, controller and
 * FreeTargetSettings are set after the base onCreate, views are bound, the free target drill setup
 * runs, and seven settings rows are shown, including the connected-hits row.
 */
package com.brivotec.brivotec;

import android.os.Bundle;
import android.view.View;

/**
 * Setting Screen for FreeTarget, built on {@link BrivoTecBaseSettingsActivity}.
 */
public class BrivoTecFreeTargetSettingsActivity extends BrivoTecBaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        practiceMode = AppSettings.PracticeMode.freeTarget;
        drillController = new DrillController(this,practiceMode);
        hitSettings = new FreeTargetSettings(this);
        titleTextView.setText(R.string.BrivoTecFreeTargetSettingsActivity_titleTextView);
        // bindViews is called before any of the layout fields below are touched.
        bindViews();
        drillSetup.configureFreeTarget();

        // Display controls for Settings
        hitSizeLayout.setVisibility(View.VISIBLE);
        hitsMaxLayout.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.VISIBLE);

        repeatTimesLayout.setVisibility(View.VISIBLE);
        delayLayout.setVisibility(View.VISIBLE);
        skipHintsLayout.setVisibility(View.VISIBLE);
        connectedHitsLayout.setVisibility(View.VISIBLE);
    }
}
