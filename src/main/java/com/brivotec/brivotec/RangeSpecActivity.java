package com.brivotec.brivotec;

import android.content.Intent;
import android.os.Bundle;

import base.BaseActivity;

/**
 * Opens the camera screen of the saved practice mode and closes itself.
 */
public class RangeSpecActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<?> drillActivity = BrivoTecFreeTargetActivity.class;
        switch (AppSettings.getInstance(this).getPracticeMode()) {
            case blackSteel:
                drillActivity = BrivoTecBlackSteelActivity.class;
                break;
            case topScore:
                drillActivity = BrivoTecTopScoreActivity.class;
                break;
            case quickHit:
                drillActivity = BrivoTecQuickHitActivity.class;
                break;
        }
        startActivity(new Intent(this, drillActivity));
        finish();
    }
}
