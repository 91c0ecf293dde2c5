package com.brivotec.brivotec;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Drill Activity for FreeTarget.
 * <p>
 * Class is implemented using
 * <ul>
 *     <li>{@link DrillBaseActivity} base class.</li>
 *     <li>{@link DrillController} for drill specific behavior.</li>
 *     <li>{@link BrivoTecFreeTargetSettingsActivity} for calling related Drill Settings.</li>
 * </ul>
 */
public class DrillFreeTargetActivity extends DrillBaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppSettings.PracticeMode drillType = this.drillType = AppSettings.PracticeMode.freeTarget;
        drillSetup.configureFreeTarget();
        this.settingsIntent = new Intent(this,BrivoTecFreeTargetSettingsActivity.class);
        // The controller is created last among the drill fields, after the setup, the drill type
        // and the settings intent are all in place.
        this.drillController = new DrillController(this, drillType);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.BrivoTecFreeTargetActivity_titleTextView);

        practiceImageButton.setImageDrawable(getResources().getDrawable(R.drawable.stage_icon_free_target));
    }
}
