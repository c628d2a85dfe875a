/*
 * Connects the Google Play billing helper to BillingBackend and reports results to native code
 * through Natives. attach must run first: it reads the key from resources, keeps a weak reference
 * to the activity, builds the static helper and starts its setup. purchase posts a
 * PurchaseListener to the UI thread, restore hands a RestoreListener to an inventory query, and
 * queryPurchases asks for details of the collected product ids. Without a helper, each of these
 * answers native code at once with a failure or a finished restore. The helper is static, so it is
 * shared by all instances and cleared by dispose.
 */
package hr.zalritro.arthur.common.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.StringIds;
import hr.zalritro.arthur.common.inapp.util.BillingHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;

public final class GoogleBilling extends BillingBackend {

    static String licenseKey;

    static BillingHelper helper = null;
    public static int requestCode = 6578;

    static {
        licenseKey = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";
    }

    /**
     * Forwards an activity result to the helper; with no helper, for example after dispose, it
     * returns false, so the result counts as not consumed.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper != null)
            return helper.handleActivityResult(requestCode, resultCode, data);
        return false;
    }

    BillingManager manager;
    WeakReference<Activity> activityRef;
    HashSet<String> productIds = new HashSet<String>();

    /**
     * True only when the app holds the billing permission and the store package is installed with
     * a versionCode at or above the threshold; if the package is missing, the result stays false.
     */
    public static boolean isBillingAvailable(Context context) {
        boolean bAvailable = false;
        final String vending = "com.android.vending";
        String VENDING_BILLING_PERMISSION = "com.android.vending.BILLING";

        PackageManager pm = context.getPackageManager();
        boolean hasBillingPermission = context.checkCallingOrSelfPermission(VENDING_BILLING_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;

        if (hasBillingPermission) {
            try {
                PackageInfo pi = pm.getPackageInfo(vending, 0);
                bAvailable = pi.versionCode >= 3002300;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        return bAvailable;
    }

    @Override
    public final int addProductId(String skus) {
        this.productIds.add(skus);
        return 1;
    }

    @Override
    public final int purchase(final String productId, String marketCode) {
        // The activity is held weakly and may be gone. That, or a missing helper, fails the
        // purchase at once. The return is 0 whether or not the flow starts.
        Activity parent = activityRef.get();
        if (parent == null || helper == null)
            Natives.setPaymentResult(false, productId, "null",
                    marketCode, "Google");
        else
            parent.runOnUiThread(new PurchaseListener(this, productId));
        return 0;
    }

    @Override
    public final void dispose() {
        if (helper != null)
            try {
                helper.dispose();
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        // Cleared even when the helper's dispose throws, so later calls take the no-helper paths.
        helper = null;
    }

    @Override
    public final boolean attach(BillingManager manager) {
        this.manager = manager;
        // Replaces the static default key with the string resource before the helper is built from
        // it.
        licenseKey = manager.getParentActivity().getString(StringIds.billingKey);
        activityRef = new WeakReference<Activity>(manager.getParentActivity());
        helper = new BillingHelper(
                manager.getParentActivity(), licenseKey);
        helper.setTag("zalritro");
        helper.startSetup(new SetupListener(this));
        return true;
    }

    @Override
    public final int restore() {
        if (helper == null)
            Natives.finishRestore();
        else
            helper.queryInventory(new RestoreListener(this));
        return 0;
    }

    @Override
    public final int queryPurchases() {
        if (helper == null)
            for (String id : this.productIds)
                Natives.setInfoResult(false, id, null, null, null, 0.0,
                        "Google");
        else {
            // The HashSet has already merged duplicate ids; it is copied into a list for the
            // details query.
            ArrayList<String> moreSkus = new ArrayList<String>(
                    productIds);
            helper.queryDetails(moreSkus, new ProductInfoListener(this));
        }
        return 1;
    }

}
