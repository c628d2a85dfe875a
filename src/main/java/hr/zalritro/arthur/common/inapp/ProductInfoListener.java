/*
 * Called when GoogleBilling's inventory query ends, and sends one setInfoResult per product id the
 * owner holds. Only the flag, the id and the store name are filled; the rest are null or zero.
 */
package hr.zalritro.arthur.common.inapp;

import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.inapp.util.BillingResult;
import hr.zalritro.arthur.common.inapp.util.Inventory;
import hr.zalritro.arthur.common.inapp.util.QueryInventoryListener;

/**
 * Answers every queued product id: one the store lists as known, any other as failed.
 */
final class ProductInfoListener implements QueryInventoryListener {

    final GoogleBilling owner;

    ProductInfoListener(GoogleBilling billing) {
        this.owner = billing;
    }

    @Override
    public final void onInventory(BillingResult result, Inventory inventory) {
        for (String id : owner.productIds) {
            // && short-circuits, so after a failed query the inventory is never read and every id
            // is reported false.
            boolean listed = result.isSuccess() && inventory.getSkus().contains(id);
            Natives.setInfoResult(listed, id, null, null, null, 0.0, "Google");
        }
    }
}
