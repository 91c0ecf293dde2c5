package com.brivotec.brivotec;

import android.app.Activity;

/**
 * The drill a drill screen or drill settings screen belongs to, with the screen that shows it.
 */
public class DrillController {

    protected final Activity activity;
    protected final AppSettings.PracticeMode drillType;

    /**
     * Both fields are final, so a controller serves one screen and one drill.
     */
    public DrillController(Activity activity, AppSettings.PracticeMode drillType) {
        this.activity = activity;
        this.drillType = drillType;
    }
}
