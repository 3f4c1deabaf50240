/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> m_ProductDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        m_ProductDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return m_ProductDetailsList;
    }
}
