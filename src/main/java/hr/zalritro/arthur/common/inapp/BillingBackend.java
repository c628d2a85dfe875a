package hr.zalritro.arthur.common.inapp;

/**
 * A payment backend that BillingManager hands the engine's billing requests to.
 */
public abstract class BillingBackend {

    public abstract boolean attach(BillingManager manager);

    public abstract int addProductId(String productId);

    public abstract int purchase(String productId, String marketCode);

    public abstract int restore();

    public abstract int queryPurchases();

    public abstract void dispose();
}
