package com.brivotec.brivotec;

import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;

import billing.BillingActivity;
import billing.BillingHelper;

/**
 * Opens the camera screen of the saved practice mode and closes itself. A paid drill opens only
 * while it is bought or in its trial; otherwise its drill screen opens, with its purchase path.
 */
public class RangeSpecActivity extends BillingActivity implements BillingActivity.BillingListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switch (AppSettings.getInstance(this).getPracticeMode()) {
            // Black Steel opens its drill screen at once, without starting billing.
            case blackSteel:
                openDrill(BrivoTecBlackSteelActivity.class);
                break;
            case topScore:
            case quickHit:
                // The owned purchases are known only once billing has read them
                startBilling(this);
                break;
            default:
                // Any other mode, the free target included, opens the free target screen.
                openDrill(BrivoTecFreeTargetActivity.class);
                break;
        }
    }

    @Override
    public void onBillingResult(int code, BillingHelper.BillingStep type) {
        // Decided when the purchases are read, or when billing fails before that
        if (type != BillingHelper.BillingStep.billingPurchases && code == BillingClient.BillingResponseCode.OK) {
            // An OK result from an earlier step only means billing is still under way. Any failed
            // result falls through and decides without the purchases.
            return;
        }
        // The mode is read again here instead of being kept from onCreate.
        if (AppSettings.getInstanceOrThrow().getPracticeMode() == AppSettings.PracticeMode.topScore) {
            openDrill(isTopScorePurchased() || isTopScoreTrialActive() ? BrivoTecTopScoreActivity.class : DrillTopScoreActivity.class);
        } else {
            openDrill(isQuickHitPurchased() || isQuickHitTrialActive() ? BrivoTecQuickHitActivity.class : DrillQuickHitActivity.class);
        }
    }

    private void openDrill(Class<?> drillActivity) {
        startActivity(new Intent(this, drillActivity));
        // Finishing takes this screen off the back stack, so Back from the drill does not land
        // here.
        finish();
    }
}
