/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String m_PurchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        m_PurchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String m_PurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            m_PurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Builds with no token set, unlike Play Billing, which throws.
         */
        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(m_PurchaseToken);
        }
    }
}
