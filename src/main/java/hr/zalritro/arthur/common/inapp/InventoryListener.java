/*
 * Used by PurchaseListener when the purchase flow returns response 7, to look the single product
 * id up in the inventory. A matching sku with a recorded purchase is reported as a success. Its
 * payload is the hex of the purchase data, followed by '&' and the re-encoded signature when one
 * exists. A match without a purchase, no match at all, or a failed query is each reported as a
 * failure.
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

final class InventoryListener implements QueryInventoryListener {

    final PurchaseListener parent;
    final String productId;

    InventoryListener(PurchaseListener parent, final String skus) {
        this.parent = parent;
        this.productId = skus;
    }

    @Override
    public final void onInventory(BillingResult result, Inventory inventory) {
        if (result.isSuccess()) {
            for (String sku : inventory.getSkus()) {
                // Only the first matching sku is handled; the return below keeps the not-found
                // failure from being sent as well.
                if (sku.equals(this.productId)) {
                    if (inventory.hasPurchase(sku)) {
                        Purchase p = inventory
                                .getPurchase(sku);
                        StringBuilder sb = new StringBuilder();
                        String signature = p.getSignature();
                        sb.append(HexEncoder.encode(p.getPurchaseData().getBytes()));
                        if (!TextUtils.isEmpty(signature))
                            try {
                                // The '&' is appended before the signature is decoded, so a
                                // DecodeException leaves the payload as the purchase data hex plus
                                // a trailing '&'.
                                sb.append('&').append(
                                        HexEncoder
                                                .encode(HexEncoder
                                                        .decode(signature)));
                            } catch (DecodeException e) {
                                e.getMessage();
                            }
                        Natives.setPaymentResult(true, p.getSku(),
                                sb.toString(), null, "Google");
                    } else
                        Natives.setPaymentResult(false, productId, "null", null, "Google");
                    return;
                }
            }
            Natives.setPaymentResult(false, productId, "null",
                    result.getMessage(), "Google");
            return;
        }
        // Reports a failed query with parent.productId, which is the same id PurchaseListener
        // passed in, and the result message.
        Natives.setPaymentResult(false, parent.productId, "null",
                result.getMessage(), "Google");
    }

}
