/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 */
package com.android.billingclient.api;

public class ProductDetails {
    private final String m_ProductId;
    final String m_ProductType;
    private final String m_Title;
    private final String m_Description;
    private final OneTimePurchaseOfferDetails m_OneTimePurchaseOfferDetails;

    /**
     * Built from separate values here; Play Billing builds ProductDetails by parsing the product's
     * JSON.
     */
    ProductDetails(String productId, String productType, String title, String description, OneTimePurchaseOfferDetails offer) {
        m_ProductId = productId;
        m_ProductType = productType;
        m_Title = title;
        m_Description = description;
        m_OneTimePurchaseOfferDetails = offer;
    }

    public String getProductId() {
        return m_ProductId;
    }

    public String getTitle() {
        return m_Title;
    }

    public String getDescription() {
        return m_Description;
    }

    /** Null for subscriptions. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return m_OneTimePurchaseOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String m_FormattedPrice;
        private final long m_PriceAmountMicros;
        private final String m_PriceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            m_FormattedPrice = formattedPrice;
            m_PriceAmountMicros = priceAmountMicros;
            m_PriceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return m_FormattedPrice;
        }

        public long getPriceAmountMicros() {
            return m_PriceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return m_PriceCurrencyCode;
        }
    }
}
