/*
 * Sets up the settings screen for the black steel drill mode. After the base onCreate it fixes the
 * practice mode, builds a DrillController and a BlackSteelSettings object for it, binds views,
 * runs the black steel drill setup, then makes six settings rows visible.
 */
package com.brivotec.brivotec;

import android.os.Bundle;
import android.view.View;

/**
 * Setting Screen for BlackSteel, built on {@link BrivoTecBaseSettingsActivity}.
 */
public class BrivoTecBlackSteelSettingsActivity extends BrivoTecBaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assigned before the DrillController is built, because the controller takes this mode as
        // its argument.
        practiceMode = AppSettings.PracticeMode.blackSteel;
        drillController = new DrillController(this,practiceMode);
        hitSettings = new BlackSteelSettings(this);
        titleTextView.setText(R.string.BrivoTecBlackSteelSettingsActivity_titleTextView);
        bindViews();
        drillSetup.configureBlackSteel();

        // Display controls for Settings
        hitSizeLayout.setVisibility(View.VISIBLE);
        hitsMaxLayout.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.VISIBLE);

        repeatTimesLayout.setVisibility(View.VISIBLE);
        delayLayout.setVisibility(View.VISIBLE);
        skipHintsLayout.setVisibility(View.VISIBLE);
    }
}
