/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    final List<Product> m_Products;

    private QueryProductDetailsParams(List<Product> products) {
        m_Products = products;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<Product> m_Products;

        public Builder setProductList(List<Product> products) {
            m_Products = products;
            return this;
        }

        /**
         * Takes any list; Play Billing rejects an empty one or mixed product types.
         */
        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(m_Products);
        }
    }

    public static class Product {
        final String m_ProductId;
        final String m_ProductType;

        private Product(String productId, String productType) {
            m_ProductId = productId;
            m_ProductType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String m_ProductId;
            private String m_ProductType;

            public Builder setProductId(String productId) {
                m_ProductId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                m_ProductType = productType;
                return this;
            }

            /**
             * Allows a missing id or type; Play Billing rejects both.
             */
            public Product build() {
                return new Product(m_ProductId, m_ProductType);
            }
        }
    }
}
