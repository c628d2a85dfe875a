/*
 * Runs the Google purchase flow for one product and turns its outcome into a native payment
 * result. GoogleBilling.purchase posts run on the UI thread; run launches the flow with this
 * object as the finish listener and reports failure with the exception message if launching
 * throws. onPurchase reports success with the hex payload. For response 7 it starts an inventory
 * lookup through InventoryListener, and for any other response it reports failure.
 */
package hr.zalritro.arthur.common.inapp;

import android.text.TextUtils;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.encoding.DecodeException;
import hr.zalritro.arthur.common.encoding.HexEncoder;
import hr.zalritro.arthur.common.inapp.util.BillingResult;
import hr.zalritro.arthur.common.inapp.util.Purchase;
import hr.zalritro.arthur.common.inapp.util.PurchaseFinishedListener;

final class PurchaseListener implements PurchaseFinishedListener, Runnable {

    final GoogleBilling owner;
    final String productId;

    public PurchaseListener(GoogleBilling _owner, final String productId) {
        this.owner = _owner;
        this.productId = productId;
    }

    @Override
    public final void onPurchase(BillingResult result, Purchase info) {
        if (result.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            String signature = info.getSignature();
            // Payload format: hex of the purchase data bytes, then, when a signature is present,
            // '&' and the signature after a decode and re-encode round trip.
            sb.append(HexEncoder.encode(info.getPurchaseData().getBytes()));
            if (!TextUtils.isEmpty(signature))
                try {
                    sb.append('&').append(
                            HexEncoder.encode(HexEncoder.decode(signature)));
                } catch (DecodeException e) {
                    e.getMessage();
                }
            Natives.setPaymentResult(true, info.getSku(), sb.toString(), null,
                    "Google");
        } else if (result.getResponse() == 7) {
            // Look the purchase up in the inventory
            GoogleBilling.helper.queryInventory(new InventoryListener(this, productId));
        } else
            Natives.setPaymentResult(false, this.productId, "null",
                    result.getMessage(), "Google");
    }

    @Override
    public final void run() {
        try {
            // The static helper and the weak activity are read when run executes. If dispose has
            // cleared the helper since posting, this throws a NullPointerException, which the
            // catch reports as a failed payment.
            GoogleBilling.helper.launchPurchaseFlow(this.owner.activityRef.get(),
                    this.productId, "inapp",
                    GoogleBilling.requestCode, this, "");
        } catch (Exception e) {
            e.getMessage();
            Natives.setPaymentResult(false, this.productId, "null",
                    e.getMessage(), "Google");
        }
    }

}
