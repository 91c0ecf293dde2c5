/*
 * Derives the quick hit screen from the top score screen. The whole top score onCreate runs first;
 * this then replaces its mode, controller and settings object, hides three rows that parent
 * showed, and shows the random delay bounds instead.
 */
package com.brivotec.brivotec;

import android.os.Bundle;
import android.view.View;

/**
 * Setting Screen for QuickHit, built on {@link BrivoTecTopScoreSettingsActivity}.
 */
public class BrivoTecQuickHitSettingsActivity extends BrivoTecTopScoreSettingsActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        practiceMode = AppSettings.PracticeMode.quickHit;
        drillController = new DrillController(this,practiceMode);
        // The grouping listeners added by the parent read hitSettings only when they fire, so they
        // act on this QuickHitSettings object.
        hitSettings = new QuickHitSettings(this);

        titleTextView.setText(R.string.BrivoTecQuickHitSettingsActivity_titleTextView);

        drillSetup.configureQuickHit();

        scoreMaxLayout.setVisibility(View.GONE);
        hitsMaxLayout.setVisibility(View.GONE);
        delayLayout.setVisibility(View.GONE);
        delayRandMinLayout.setVisibility(View.VISIBLE);
        delayRandMaxLayout.setVisibility(View.VISIBLE);


    }
}
