package hr.zalritro.arthur.common.inapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the store's in-app billing service, which is not here. It answers unpaid: setup
 * reports billing unavailable, queries fail, a purchase flow fails and no activity result is
 * taken. Answers arrive on the main looper, as the store's service connection would deliver them.
 */
public class BillingHelper {

    static final int BILLING_UNAVAILABLE = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String publicKey) {
    }

    public void setTag(String tag) {
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(unavailable());
            }
        });
    }

    public void queryInventory(final QueryInventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventory(unavailable(), null);
            }
        });
    }

    public void queryDetails(List<String> skus, QueryInventoryListener listener) {
        queryInventory(listener);
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            final PurchaseFinishedListener listener, String developerPayload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchase(unavailable(), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        handler.removeCallbacksAndMessages(null);
    }

    private static BillingResult unavailable() {
        return new BillingResult(BILLING_UNAVAILABLE, "Billing service unavailable on device");
    }
}
