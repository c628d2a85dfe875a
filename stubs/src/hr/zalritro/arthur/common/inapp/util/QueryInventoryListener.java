package hr.zalritro.arthur.common.inapp.util;

/**
 * Stand-in for the store's callback on the answer to an inventory or product query.
 */
public interface QueryInventoryListener {

    void onInventory(BillingResult result, Inventory inventory);
}
