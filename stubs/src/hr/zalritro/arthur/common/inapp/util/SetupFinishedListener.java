package hr.zalritro.arthur.common.inapp.util;

/**
 * Stand-in for the store's callback on the end of the billing setup.
 */
public interface SetupFinishedListener {

    void onSetupFinished(BillingResult result);
}
