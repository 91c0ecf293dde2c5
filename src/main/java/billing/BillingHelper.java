package billing;

/**
 * Names of the steps the billing base reports to {@link BillingActivity.BillingListener}.
 */
public class BillingHelper {

    /**
     * Reported with the library's response code; products and purchases may arrive in either
     * order.
     */
    public enum BillingStep { billingService, billingProducts, billingPurchases, billingConsume }
}
