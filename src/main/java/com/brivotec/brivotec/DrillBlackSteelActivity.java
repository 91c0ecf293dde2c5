package com.brivotec.brivotec;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Drill Activity for BlackSteel.
 * <p>
 * Class is implemented using
 * <ul>
 *     <li>{@link DrillBaseActivity} base class.</li>
 *     <li>{@link DrillController} for drill specific behavior.</li>
 *     <li>{@link BrivoTecBlackSteelSettingsActivity} for calling related Drill Settings.</li>
 * </ul>
 */

public class DrillBlackSteelActivity extends DrillBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same value is stored on the instance and in a local, so the controller built below
        // gets the same drill type the base class sees.
        AppSettings.PracticeMode drillType = this.drillType = AppSettings.PracticeMode.blackSteel;
        drillSetup.configureBlackSteel();
        this.settingsIntent = new Intent(this,BrivoTecBlackSteelSettingsActivity.class);
        // The controller is built after drillType and settingsIntent are set, so it is created
        // with the drill type already in place.
        this.drillController = new DrillController(this, drillType);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.BrivoTecBlackSteelActivity_titleTextView);
        practiceImageButton.setImageDrawable(getResources().getDrawable(R.drawable.stage_icon_free_target));
    }
}
