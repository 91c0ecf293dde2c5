/*
 * onCreate builds the Play client and connects; startBilling only sets a listener and connects
 * again. Each working connection reads the two products into productDetails and the owned
 * purchases into ownedPurchases, and every step, failed or not, reaches the listener through
 * reportStep on the UI thread. Purchase flows answer in onPurchasesUpdated, which keeps completed
 * purchases and acknowledges new ones; the purchase checks read only that in-memory list, so they
 * answer false until a query or flow has returned. Trials live apart from Play: each check builds
 * a fresh Session over the shared preferences, and isDrillEnabled combines both sources.
 */
package billing;

import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.brivotec.brivotec.AlertDialogManager;
import com.brivotec.brivotec.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import base.BaseActivity;

/**
 * Billing base of the drill screens, over the Play Billing Library: connects, reads the products
 * and the owned purchases of the two paid drills (Top Score, Quick Hit), launches their purchase
 * flow and consumes; keeps the app's own trials through {@link SessionManager.Session}.
 */
public class BillingActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Receives every billing step with the library's response code, always on the UI thread and
     * never once the activity is finishing.
     */
    public interface BillingListener {
        void onBillingResult(int code, BillingHelper.BillingStep type);
    }

    /**
     * Receives the outcome of a trial start: errorCode is 0 when the trial began now and
     * TRIAL_ALREADY_USED when it had been started before; startTrial calls it directly on the
     * caller's thread.
     */
    public interface SessionListener {
        void onSessionChanged(int errorCode, SessionManager.Session session);
    }

    // Product ids of the paid drills in the Play Console
    static final String TOP_SCORE_PRODUCT_ID = "top_score";
    static final String QUICK_HIT_PRODUCT_ID = "quick_hit";

    // onSessionChanged code when a trial was used before and is not started again
    public static final int TRIAL_ALREADY_USED = 1;

    /**
     * Built in onCreate and ended in onDestroy; every other method expects it to exist between the
     * two.
     */
    private BillingClient billingClient;
    /**
     * Null until startBilling, so steps reported by the connection started in onCreate are dropped
     * by reportStep.
     */
    private BillingListener billingListener;
    private SessionListener sessionListener;
    /**
     * Keyed by product id and filled by queryProducts; launchPurchase can only sell a product
     * found here.
     */
    private final Map<String, ProductDetails> productDetails = new HashMap<>();
    /**
     * Rebuilt on each successful purchase query, added to by purchase flows and shrunk by
     * consumption; isPurchased reads nothing else.
     */
    private final List<Purchase> ownedPurchases = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending one-time purchases are enabled, so a purchase can arrive still PENDING;
        // addPurchases skips it until it is PURCHASED.
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();
        // Connects before any listener is set, so products and purchases may already be loaded
        // when startBilling runs; its own connect then reports all steps again.
        reconnectBilling();
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }

    /**
     * Connects (again) and reports each step to the listener: service, then products and purchases.
     */
    public void startBilling(BillingListener listener) {
        billingListener = listener;
        reconnectBilling();
    }

    public void reconnectBilling() {
        // The library answers at once with OK when the connection is still up.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // The service step is reported for failures too, so the listener can tell a
                // missing connection from an empty product list.
                reportStep(result.getResponseCode(), BillingHelper.BillingStep.billingService);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Both reads run only on a working connection; their two reports arrive in
                    // whatever order the library answers.
                    queryProducts();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // isBillingAvailable turns false; the next reconnectBilling connects again.
            }
        });
    }

    public boolean isBillingAvailable() {
        return billingClient.isReady();
    }

    private void queryProducts() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Both drills are asked for in one request as one-time (INAPP) products; a product Play
        // does not know is simply absent from detailsList.
        for (String productId : new String[]{TOP_SCORE_PRODUCT_ID, QUICK_HIT_PRODUCT_ID}) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }
        billingClient.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(products).build(),
            (result, detailsList) -> {
                // Entries are overwritten per returned id and never cleared, so a later read that
                // returns fewer products keeps those already known.
                for (ProductDetails details : detailsList)
                    productDetails.put(details.getProductId(), details);
                reportStep(result.getResponseCode(), BillingHelper.BillingStep.billingProducts);
            });
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
            (result, purchases) -> {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Clearing only on OK keeps the last known ownership when a query fails; on OK
                    // the list is rebuilt from what Play returns, which also drops consumed
                    // purchases.
                    ownedPurchases.clear();
                    addPurchases(purchases);
                }
                reportStep(result.getResponseCode(), BillingHelper.BillingStep.billingPurchases);
            });
    }

    /**
     * The library's answer to a purchase flow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancelled or failed flow adds nothing but still reports its code as a billingPurchases
        // step, so the screen can react.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
            addPurchases(purchases);
        reportStep(result.getResponseCode(), BillingHelper.BillingStep.billingPurchases);
    }

    /**
     * Keeps the completed purchases; Play refunds one that is not acknowledged within three days.
     */
    private void addPurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Pending purchases are not kept, so a drill is not unlocked until payment completes;
            // a later purchase query picks it up then.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            ownedPurchases.add(purchase);
            if (!purchase.isAcknowledged()) {
                // The acknowledgement's own result is ignored; the purchase counts as owned at
                // once either way.
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build(), ackResult -> { });
            }
        }
    }

    private boolean isPurchased(String productId) {
        for (Purchase purchase : ownedPurchases) {
            // A purchase can cover several products, so its product list is searched; the first
            // match answers, so a purchase listed twice counts the same.
            if (purchase.getProducts().contains(productId))
                return true;
        }
        return false;
    }

    public boolean isTopScorePurchased() {
        return isPurchased(TOP_SCORE_PRODUCT_ID);
    }

    public boolean isQuickHitPurchased() {
        return isPurchased(QUICK_HIT_PRODUCT_ID);
    }

    public void purchaseTopScore(AppSettings settings) {
        launchPurchase(TOP_SCORE_PRODUCT_ID);
    }

    public void purchaseQuickHit(AppSettings settings) {
        launchPurchase(QUICK_HIT_PRODUCT_ID);
    }

    private void launchPurchase(String productId) {
        ProductDetails details = productDetails.get(productId);
        // Absent when the product read failed or has not returned yet, e.g. a tap right after
        // onCreate before queryProducts answered.
        if (details == null) {
            // The product was never read from Play: connect again and tell the user.
            reconnectBilling();
            AlertDialogManager.getInstance().showBillingUnavailable(this);
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
            .build();
        BillingResult result = billingClient.launchBillingFlow(this, params);
        // On OK the outcome arrives later through onPurchasesUpdated; only a launch that fails at
        // once is reported here.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
            reportStep(result.getResponseCode(), BillingHelper.BillingStep.billingPurchases);
    }

    /**
     * Consumes every owned purchase, so both drills can be bought again (a reset for testing).
     */
    public void consumePurchases() {
        // Iterates a copy because each successful consume removes its purchase from ownedPurchases
        // inside the callback.
        for (Purchase purchase : new ArrayList<>(ownedPurchases)) {
            billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (result, token) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        ownedPurchases.remove(purchase);
                    // One billingConsume step per purchase, so with both drills owned the listener
                    // hears two results.
                    reportStep(result.getResponseCode(), BillingHelper.BillingStep.billingConsume);
                });
        }
    }

    private void reportStep(final int code, final BillingHelper.BillingStep step) {
        // The library may answer on its own thread; the listeners change views.
        runOnUiThread(() -> {
            // Checked when the runnable runs, not when it is queued, so a listener set or a finish
            // in between is respected.
            if (billingListener != null && !isFinishing())
                billingListener.onBillingResult(code, step);
        });
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    private SessionManager.Session trialSession(String productId) {
        // Needs AppSettings.getInstance(Activity) to have run first, else getInstanceOrThrow
        // throws; each call builds a fresh Session that reads the preferences live.
        return new SessionManager.Session(AppSettings.getInstanceOrThrow(), productId);
    }

    private void startTrial(SessionManager.Session session) {
        // Session.start leaves the stored start time untouched when it returns false, so a used
        // trial is never restarted or lengthened.
        int errorCode = session.start() ? 0 : TRIAL_ALREADY_USED;
        if (sessionListener != null)
            sessionListener.onSessionChanged(errorCode, session);
    }

    public boolean isTopScoreTrialActive() {
        return trialSession(TOP_SCORE_PRODUCT_ID).isActive();
    }

    public boolean isQuickHitTrialActive() {
        return trialSession(QUICK_HIT_PRODUCT_ID).isActive();
    }

    public String getTopScoreTrialTimeLeft() {
        return trialSession(TOP_SCORE_PRODUCT_ID).getTimeLeftText();
    }

    public String getQuickHitTrialTimeLeft() {
        return trialSession(QUICK_HIT_PRODUCT_ID).getTimeLeftText();
    }

    public void startTopScoreTrial(AppSettings settings) {
        startTrial(new SessionManager.Session(settings, TOP_SCORE_PRODUCT_ID));
    }

    public void startQuickHitTrial(AppSettings settings) {
        startTrial(new SessionManager.Session(settings, QUICK_HIT_PRODUCT_ID));
    }

    /**
     * A paid drill can be opened while it is owned, its trial is unused or running, or Play can
     * sell it.
     */
    private boolean isDrillEnabled(String productId) {
        SessionManager.Session trial = trialSession(productId);
        // E.g. not owned, trial started and expired, client not ready: every term is false, the
        // only case that locks the drill; once reconnectBilling makes the client ready the drill
        // opens again so it can be bought.
        return isPurchased(productId) || !trial.isStarted() || trial.isActive() || isBillingAvailable();
    }

    public boolean isTopScoreEnabled() {
        return isDrillEnabled(TOP_SCORE_PRODUCT_ID);
    }

    public boolean isQuickHitEnabled() {
        return isDrillEnabled(QUICK_HIT_PRODUCT_ID);
    }
}
