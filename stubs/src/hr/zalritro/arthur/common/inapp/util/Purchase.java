package hr.zalritro.arthur.common.inapp.util;

/**
 * Stand-in for one purchase the store made: its product, its data and the data's signature. The
 * billing stand-in makes none.
 */
public interface Purchase {

    String getSku();

    String getPurchaseData();

    String getSignature();
}
