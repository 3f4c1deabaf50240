/*
 * Stand-in for the Play Billing client API (com.android.billingclient.api), whose billing service is not rebuilt.
 * The client keeps real books of the service, shared by every client as on a device, and answers unpaid: only a
 * test's own call adds products, pays for one or makes the service unavailable. Results come on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The service's books: catalogue by product id, paid-for product ids, owned purchases by product id.
    private static final Map<String, ProductDetails> s_Catalogue = new HashMap<>();
    private static final Map<String, Integer> s_Paid = new HashMap<>();
    private static final Map<String, Purchase> s_Owned = new LinkedHashMap<>();
    private static boolean s_Available = true;

    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener m_Listener;
    private volatile int m_State = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_Listener = listener;
    }

    /** Test call: puts a product in the catalogue; an INAPP product gets a one-time offer at that price. */
    public static synchronized void addProduct(String productType, String productId, String title, String description,
            String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
        ProductDetails.OneTimePurchaseOfferDetails offer = ProductType.INAPP.equals(productType)
                ? new ProductDetails.OneTimePurchaseOfferDetails(formattedPrice, priceAmountMicros, priceCurrencyCode) : null;
        s_Catalogue.put(productId, new ProductDetails(productId, productType, title, description, offer));
    }

    /** Test call: pays for one purchase of the product. */
    public static synchronized void pay(String productId) {
        s_Paid.merge(productId, 1, Integer::sum);
    }

    /** Test call: an unavailable service answers BILLING_UNAVAILABLE at setup and SERVICE_UNAVAILABLE to purchase queries. */
    public static synchronized void setServiceAvailable(boolean available) {
        s_Available = available;
    }

    /** Test call: empties the books and makes the service available. */
    public static synchronized void resetService() {
        s_Catalogue.clear();
        s_Paid.clear();
        s_Owned.clear();
        s_Available = true;
    }

    /**
     * The context is ignored; a client built here reaches no device service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener m_Listener;
        private boolean m_PendingPurchases;

        /**
         * Does nothing in this stub. The real client reconnects on its own after the service
         * disconnects.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            m_PendingPurchases = params.m_OneTimeProducts;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_Listener = listener;
            return this;
        }

        public BillingClient build() {
            if (m_Listener == null || !m_PendingPurchases)
                throw new IllegalArgumentException("A listener and pending purchases for one-time products are required.");
            return new BillingClient(m_Listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public int getConnectionState() {
        return m_State;
    }

    public void startConnection(BillingClientStateListener listener) {
        m_State = ConnectionState.CONNECTING;
        m_Handler.post(() -> {
            synchronized (BillingClient.class) {
                m_State = s_Available ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            }
            if (m_State == ConnectionState.CONNECTED)
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            else
                listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        });
    }

    /**
     * Answers OK without checking the connection state or the service's availability, unlike Play
     * Billing, which answers SERVICE_DISCONNECTED when not connected.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.m_Products) {
                ProductDetails details = s_Catalogue.get(product.m_ProductId);
                if (details != null && details.m_ProductType.equals(product.m_ProductType))
                    found.add(details);
            }
        }
        m_Handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    /**
     * Shows the purchase: the outcome reaches the listener. Unpaid, the user cancels; paid, the product is owned.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.m_ProductDetailsParamsList.get(0).m_ProductDetails;
        BillingResult outcome;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (s_Owned.containsKey(details.getProductId())) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (s_Paid.getOrDefault(details.getProductId(), 0) > 0) {
                s_Paid.merge(details.getProductId(), -1, Integer::sum);
                Purchase purchase = newPurchase(activity.getPackageName(), details.getProductId());
                s_Owned.put(details.getProductId(), purchase);
                purchases = new ArrayList<>(List.of(purchase));
                outcome = result(BillingResponseCode.OK, "");
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled.");
            }
        }
        final List<Purchase> updated = purchases;
        m_Handler.post(() -> m_Listener.onPurchasesUpdated(outcome, updated));
        return result(BillingResponseCode.OK, "");
    }

    private static Purchase newPurchase(String packageName, String productId) {
        try {
            String json = new JSONObject().put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", UUID.randomUUID().toString()).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            // The signature is a Base64 SHA-256 digest of the JSON, not the RSA signature Google
            // Play signs, so a check against a public key would reject it.
            return new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> owned = new ArrayList<>();
        BillingResult outcome;
        synchronized (BillingClient.class) {
            outcome = s_Available ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable on device.");
            for (Purchase purchase : s_Available ? s_Owned.values() : List.<Purchase>of()) {
                ProductDetails details = s_Catalogue.get(purchase.getProducts().get(0));
                if (details != null && details.m_ProductType.equals(params.m_ProductType))
                    owned.add(purchase);
            }
        }
        m_Handler.post(() -> listener.onQueryPurchasesResponse(outcome, owned));
    }

    /**
     * Only the state changes: later calls on a closed client are still served, whereas the real
     * client cannot be used again after endConnection.
     */
    public void endConnection() {
        m_State = ConnectionState.CLOSED;
    }

    /**
     * Answers OK for any token and marks nothing as acknowledged, unlike Play Billing, which
     * acknowledges the given purchase or reports an error.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        m_Handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    /**
     * An owned purchase's token is consumed, and the product is no longer owned.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = s_Owned.values().removeIf(purchase -> purchase.getPurchaseToken().equals(params.m_PurchaseToken));
        }
        BillingResult outcome = consumed ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        m_Handler.post(() -> listener.onConsumeResponse(outcome, params.m_PurchaseToken));
    }
}
