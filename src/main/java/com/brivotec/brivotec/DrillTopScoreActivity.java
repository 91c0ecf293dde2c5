package com.brivotec.brivotec;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Drill Activity for TopScore.
 * <p>
 * Class is implemented using
 * <ul>
 *     <li>{@link DrillBaseActivity} base class.</li>
 *     <li>{@link DrillController} for drill specific behavior.</li>
 *     <li>{@link BrivoTecTopScoreSettingsActivity} for calling related Drill Settings.</li>
 * </ul>
 */
public class DrillTopScoreActivity extends DrillBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local mirrors the field, so the DrillController below is built with the same drill
        // type the base class keeps.
        AppSettings.PracticeMode drillType = this.drillType = AppSettings.PracticeMode.topScore;
        drillSetup.configureTopScore();
        this.settingsIntent = new Intent(this,BrivoTecTopScoreSettingsActivity.class);
        // The controller is created only after setup and the settings intent exist, so TopScore
        // state is already in place.
        this.drillController = new DrillController(this, drillType);

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(R.string.BrivoTecTopScoreActivity_titleTextView);
        practiceImageButton.setImageDrawable(getResources().getDrawable(R.drawable.timed_drill_icon));
    }
}
