package com.brivotec.brivotec;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Drill Activity for QuickHit.
 * <p>
 * Class is implemented using
 * <ul>
 *     <li>{@link DrillBaseActivity} base class.</li>
 *     <li>{@link DrillController} for drill specific behavior.</li>
 *     <li>{@link BrivoTecQuickHitSettingsActivity} for calling related Drill Settings.</li>
 * </ul>
 */
public class DrillQuickHitActivity extends DrillBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local and the field share one value, so the controller below is built for the same
        // drill type the base class stores.
        AppSettings.PracticeMode drillType = this.drillType = AppSettings.PracticeMode.quickHit;
        drillSetup.configureQuickHit();
        this.settingsIntent = new Intent(this,BrivoTecQuickHitSettingsActivity.class);
        // The controller is built once the drill type, setup and settings intent are set, so it
        // starts with QuickHit state.
        this.drillController = new DrillController(this, drillType);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.BrivoTecQuickHitActivity_titleTextView);
        practiceImageButton.setImageDrawable(getResources().getDrawable(R.drawable.timed_drill_icon));
    }

}
