/*
 * Handles the inventory query started by GoogleBilling.restore. On success, each owned sku is
 * reported to native code as a successful payment, using the same hex payload format as a
 * purchase. After a successful or failed query, the restore is closed with Natives.finishRestore.
 */
package hr.zalritro.arthur.common.inapp;

import android.text.TextUtils;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.encoding.DecodeException;
import hr.zalritro.arthur.common.encoding.HexEncoder;
import hr.zalritro.arthur.common.inapp.util.BillingResult;
import hr.zalritro.arthur.common.inapp.util.Inventory;
import hr.zalritro.arthur.common.inapp.util.Purchase;
import hr.zalritro.arthur.common.inapp.util.QueryInventoryListener;

final class RestoreListener implements QueryInventoryListener {

    final GoogleBilling owner;

    RestoreListener(GoogleBilling billing) {
        this.owner = billing;
    }

    @Override
    public final void onInventory(BillingResult result, Inventory inventory) {
        if (result.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            for (String sku : inventory.getSkus()) {
                if (inventory.hasPurchase(sku)) {
                    Purchase p = inventory.getPurchase(sku);
                    // One builder is reused for every sku, so it is emptied before each payload is
                    // built.
                    sb.setLength(0);
                    String signature = p.getSignature();
                    sb.append(HexEncoder.encode(p.getPurchaseData().getBytes()));
                    if (!TextUtils.isEmpty(signature))
                        try {
                            sb.append('&').append(
                                    HexEncoder.encode(HexEncoder
                                            .decode(signature)));
                        } catch (DecodeException e) {
                            e.getMessage();
                        }
                    Natives.setPaymentResult(true, p.getSku(), sb.toString(),
                            null, "Google");
                }
            }
        }
        // Runs after a failed query too, so native code is told that the restore has ended.
        Natives.finishRestore();
    }

}
