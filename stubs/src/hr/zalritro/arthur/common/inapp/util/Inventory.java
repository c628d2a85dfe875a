package hr.zalritro.arthur.common.inapp.util;

import java.util.List;

/**
 * Stand-in for the store's inventory: the products it lists and the purchases it owns. The
 * billing stand-in never answers with one, as its queries fail.
 */
public interface Inventory {

    List<String> getSkus();

    boolean hasPurchase(String sku);

    Purchase getPurchase(String sku);
}
