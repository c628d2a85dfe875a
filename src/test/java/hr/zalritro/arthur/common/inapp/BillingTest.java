/*
 * Tests BillingManager, which start() hands to the engine through initBilling, and its Google
 * backend. It reads the answers the engine gets through setPaymentResult, setInfoResult and
 * finishRestore. Without the store, and with the store whose setup fails, every payment is
 * answered unpaid at once and the supported types fall back to 2.
 */
package hr.zalritro.arthur.common.inapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import hr.zalritro.arthur.common.AppTestCase;
import hr.zalritro.arthur.common.inapp.util.BillingResult;
import hr.zalritro.arthur.host.Host;

import java.util.Hashtable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class BillingTest extends AppTestCase {

    /**
     * The manager is the first argument of the latest initBilling call, so it belongs to the last
     * start().
     */
    static BillingManager billing() {
        return (BillingManager) lastCall("initBilling")[0];
    }

    /**
     * Passes when no payment was answered at all, too.
     */
    static void assertNoPayment() {
        for (Object[] result : calls("setPaymentResult")) {
            assertEquals(false, result[0]);
        }
    }

    @Test
    public void withoutTheStoreEveryRequestIsAnsweredUnpaidAtOnce() {
        start();
        BillingManager billing = billing();

        assertEquals(2, billing.supportedTypes());
        assertEquals(0, billing.pay(1, "gold", null, null, null, "Play", "EUR", 1.99, 0, 0));
        // The third field is the text "null", not null.
        assertArrayEquals(new Object[] {false, "gold", "null", "EUR", "Play"}, lastCall("setPaymentResult"));
        assertEquals(1, billing.queuePurchaseInfo("gold"));
        assertEquals(true, lastCall("setInfoResult")[0]);
        assertEquals("gold", lastCall("setInfoResult")[1]);
        assertEquals(0, billing.requestPurchaseInfos());
        assertEquals(0, billing.restoreTransactions());
        assertTrue(calls("finishRestore").isEmpty());
    }

    @Test
    public void withTheStoreGoogleBillingIsAttachedAndItsFailedSetupFallsBack() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 3002300;
        // With the store package installed and the billing permission granted, the manager
        // attaches GoogleBilling under type 1.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
        start();
        BillingManager billing = billing();
        Hashtable<Integer, BillingBackend> handlers = ReflectionHelpers.getField(billing, "handlers");
        GoogleBilling google = (GoogleBilling) handlers.get(1);
        assertEquals(billing, google.manager);
        assertEquals("YOUR_GOOGLE_PLAY_PUBLIC_KEY", GoogleBilling.licenseKey);

        // After 50 ms the setup has failed, so type 1 is dropped and only 2 is reported again.
        Host.run(50);
        assertEquals(2, billing.supportedTypes());
        assertEquals(0, billing.pay(1, "gold", null, null, null, "Play", "EUR", 1.99, 0, 0));

        google.addProductId("gold");
        assertEquals(1, google.queryPurchases());
        google.purchase("gold", "Play");
        google.restore();
        Host.run(50);
        // Each request is then answered failed and tagged "Google": info with price 0.0, payment
        // with the service's message, and one finishRestore.
        assertArrayEquals(new Object[] {false, "gold", null, null, null, 0.0, "Google"}, lastCall("setInfoResult"));
        assertArrayEquals(new Object[] {false, "gold", "null", "Billing service unavailable on device", "Google"}, lastCall("setPaymentResult"));
        assertEquals(1, calls("finishRestore").size());
        assertNoPayment();
        assertEquals(false, GoogleBilling.onActivityResult(GoogleBilling.requestCode, 0, null));
    }

    @Test
    public void payTestsTheTypeMaskAndTheLastTypeRemovedFallsBackToTwo() {
        start();
        BillingManager billing = billing();
        // Removing 2 leaves nothing and reports 2; adding 4 still reports 2; adding 1 reports 1.
        billing.removeSupported(2);
        assertEquals(2, billing.supportedTypes());
        billing.addSupported(4);
        assertEquals(2, billing.supportedTypes());
        billing.addSupported(1);
        assertEquals(1, billing.supportedTypes());

        // Both payments, for the unsupported type 2 and the supported type 1, are answered at once
        // and unpaid.
        assertEquals(0, billing.pay(2, "gold", null, null, null, "Play", "EUR", 1.99, 0, 0));
        assertEquals(0, billing.pay(1, "silver", null, null, null, "Play", "EUR", 0.99, 0, 0));
        assertEquals(2, calls("setPaymentResult").size());
        assertNoPayment();
        billing.removeSupported(1);
        assertEquals(2, billing.supportedTypes());
    }

    @Test
    public void listenersGiveTheEngineFailedAnswersWhenTheStoreFails() {
        start();
        GoogleBilling google = new GoogleBilling();
        google.manager = billing();
        google.manager.addSupported(1);
        // Code 6 with message "error" is the failure each listener gets.
        BillingResult failed = new BillingResult(6, "error");

        new SetupListener(google).onSetupFinished(failed);
        assertEquals(2, google.manager.supportedTypes());
        PurchaseListener purchase = new PurchaseListener(google, "gold");
        purchase.onPurchase(failed, null);
        assertArrayEquals(new Object[] {false, "gold", "null", "error", "Google"}, lastCall("setPaymentResult"));
        // A failed inventory answers the same product unpaid a second time.
        new InventoryListener(purchase, "gold").onInventory(failed, null);
        assertEquals(2, calls("setPaymentResult").size());
        assertArrayEquals(new Object[] {false, "gold", "null", "error", "Google"}, lastCall("setPaymentResult"));
        new RestoreListener(google).onInventory(failed, null);
        assertEquals(1, calls("finishRestore").size());
        // "gold" is added twice, yet only two info answers follow, one for each distinct product.
        google.addProductId("gold");
        google.addProductId("silver");
        google.addProductId("gold");
        new ProductInfoListener(google).onInventory(failed, null);
        assertEquals(2, calls("setInfoResult").size());
        for (Object[] info : calls("setInfoResult")) {
            assertEquals(false, info[0]);
        }
        assertNoPayment();
    }
}
