/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    final List<ProductDetailsParams> m_ProductDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        m_ProductDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<ProductDetailsParams> m_ProductDetailsParamsList;

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            m_ProductDetailsParamsList = productDetailsParamsList;
            return this;
        }

        /**
         * Keeps any list, even null or empty; Play Billing's build rejects missing product
         * details.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(m_ProductDetailsParamsList);
        }
    }

    public static class ProductDetailsParams {
        final ProductDetails m_ProductDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            m_ProductDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private ProductDetails m_ProductDetails;

            public Builder setProductDetails(ProductDetails productDetails) {
                m_ProductDetails = productDetails;
                return this;
            }

            /**
             * Allows a null ProductDetails, which Play Billing's build rejects.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(m_ProductDetails);
            }
        }
    }
}
