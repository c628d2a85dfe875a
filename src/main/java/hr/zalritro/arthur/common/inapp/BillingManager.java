package hr.zalritro.arthur.common.inapp;

import android.app.Activity;

import hr.zalritro.arthur.common.Natives;

import java.util.Hashtable;

/**
 * Dispatches the billing requests of the native code to the installed
 * payment backends
 */
public class BillingManager {

    /**
     * Keyed by payment type flag. Only 1 is ever inserted.
     */
    private Hashtable<Integer, BillingBackend> handlers = new Hashtable<Integer, BillingBackend>();
    // Payment type flags: 1 is Google Play, 2 means no backend
    private int supportedFlags = 0;
    private final Activity activity;

    /**
     * initBilling runs in both branches after the flags are set, so the native side sees the final
     * supportedTypes.
     */
    public BillingManager(Activity activity) {
        this.activity = activity;
        if (GoogleBilling.isBillingAvailable(activity)) {
            BillingBackend ret = new GoogleBilling();
            ret.attach(this);
            handlers.put(1, ret);
            this.supportedFlags = 1;
            Natives.initBilling(this);
        } else {
            this.supportedFlags = 2;
            Natives.initBilling(this);
        }
    }

    /**
     * Sets the supported flag, only the Google flag is accepted
     *
     * @param flag Payment backend flag
     */
    public void addSupported(int flag) {
        // Replaces rather than combines. Any flag other than 1 is ignored.
        if(flag == 1)
            supportedFlags = flag;
    }

    /**
     * Destroys installed backends
     */
    public void destroy() {
        for (final BillingBackend b : handlers.values())
            b.dispose();
    }

    public final Activity getParentActivity() {
        return activity;
    }

    /**
     * Initiates the transaction for the given product id
     *
     * @param type Payment type used for the purchase
     * @param productId String id of the product that will be bought.
     * @param attached1 first extra parameter attached to the purchase. Unused
     * @param attached2 second extra parameter attached to the purchase. Unused
     * @param attached3 third extra parameter attached to the purchase. Unused
     * @param marketCode market name reported with a failed payment
     * @param currency value passed on to the backend
     * @param grossAmount Unused
     * @param taxAmount Unused
     * @param m3GPAmount Unused
     * @return value returned by the backend, 0 if no backend handles the type
     */
    public int pay(int type, String productId, String attached1,
            String attached2, String attached3, String marketCode,
            String currency, double grossAmount, double taxAmount,
            double m3GPAmount) {
        // type is tested as a bitmask. With flags 2 and type 1, 2 & 1 = 0, so the failure is
        // reported at once and 0 is returned.
        if ((this.supportedFlags & type) == 0) {
            Natives.setPaymentResult(false, productId, "null", currency,
                    marketCode);
            return 0;
        }
        // A type can pass the bit test yet have no handler. For example, flags 2 and type 2 still
        // fail here.
        BillingBackend backend = handlers.get(type);
        if (backend == null) {
            Natives.setPaymentResult(false, productId, "null", currency,
                    marketCode);
            return 0;
        }
        return backend.purchase(productId, currency);
    }

    /**
     * Queues a product id for the next purchase info request
     *
     * @param skus id of the product that should be queried
     * @return always 1
     */
    public int queuePurchaseInfo(String skus) {
        // Without the Google flag, or when the backend returns 0, the id is answered immediately
        // with empty details. GoogleBilling always returns 1, so its ids wait for
        // requestPurchaseInfos.
        if ((this.supportedFlags & 1) != 0) {
            BillingBackend backend = handlers.get(1);
            if (backend != null) {
                if (backend.addProductId(skus) == 0)
                    Natives.setInfoResult(true, skus,
                            null, null, null, 0.0, null);
            }
        } else
            Natives.setInfoResult(true, skus,
                    null, null, null, 0.0, null);

        return 1;
    }

    /**
     * Removes the flag query billing backend supports
     *
     * @param flag Payment backend flag
     */
    public void removeSupported(int flag) {
        this.supportedFlags &= ~flag;
        // Clearing the last flag falls back to 2, so supportedTypes is never 0. For example, flags
        // 1 with remove(1) gives 0, which becomes 2.
        if (this.supportedFlags == 0)
            this.supportedFlags = 2;
    }

    /**
     * Querying the purchase informations against all queries added by
     * <code>queuePurchaseInfo</code> method<br><br>
     * Batched calls which uses only one connection for requesting the specific
     * product information.
     *
     * @return value indicating whether the request is started or not.
     */
    public int requestPurchaseInfos() {
        if ((this.supportedFlags & 1) != 0) {
            BillingBackend backend = handlers.get(1);
            if (backend != null)
                return backend.queryPurchases();
        }
        return 0;
    }

    /**
     * Restores the earlier payments made by user
     *
     * @return always 0
     */
    public int restoreTransactions() {
        // finishRestore is signalled here only when a Google backend is installed.
        if ((supportedFlags & 1) != 0) {
            BillingBackend backend = handlers.get(1);
            if (backend != null) {
                backend.restore();
                Natives.finishRestore();
            }
        }
        return 0;
    }

    /**
     * Obtains the payment backends which are supported
     *
     * @return the supported payment type flags
     */
    public int supportedTypes() {
        return this.supportedFlags;
    }

}
