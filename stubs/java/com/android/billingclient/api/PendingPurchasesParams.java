/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 */
package com.android.billingclient.api;

public class PendingPurchasesParams {
    final boolean m_OneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        m_OneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean m_OneTimeProducts;

        public Builder enableOneTimeProducts() {
            m_OneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(m_OneTimeProducts);
        }
    }
}
