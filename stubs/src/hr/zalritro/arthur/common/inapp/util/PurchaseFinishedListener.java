package hr.zalritro.arthur.common.inapp.util;

/**
 * Stand-in for the store's callback on the end of a purchase flow.
 */
public interface PurchaseFinishedListener {

    void onPurchase(BillingResult result, Purchase purchase);
}
