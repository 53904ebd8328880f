// Stand-in for Google Play in-app billing: a purchase of one product (sku).
package de.calbenex.epaper.util;

public class Purchase {

    private String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
