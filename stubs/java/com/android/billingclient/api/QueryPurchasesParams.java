/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    final String m_ProductType;

    private QueryPurchasesParams(String productType) {
        m_ProductType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String m_ProductType;

        public Builder setProductType(String productType) {
            m_ProductType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(m_ProductType);
        }
    }
}
