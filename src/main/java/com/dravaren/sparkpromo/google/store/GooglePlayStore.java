/*
 * Connects the Google Play Billing Library to native code: purchase, consume, restoreProducts,
 * getPurchaseDetails and getProductDetails each check the client connection, reject a second
 * request of the same kind while one is running, store an in-flight marker and start an
 * asynchronous billing call. Every outcome passes through a synchronized handle method that logs,
 * clears the matching marker and then calls the native notify method. Product types must be
 * registered through setProductType first, because purchase and getProductDetails pick the INAPP
 * or SUBS query from that registry and refuse or skip unregistered ids. A cache of owned purchases
 * keyed by product id is filled by purchase queries and supplies the purchase tokens that
 * consumption needs. pause and resume take a snapshot of the pending purchase so that purchase
 * updates arriving in between are dropped and the purchase is settled later from a purchase query.
 */
package com.dravaren.sparkpromo.google.store;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.JsonWriter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dravaren.sparkpromo.IStoreEventListener;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * The billing client is built with this object as its PurchasesUpdatedListener, so the outcome of
 * every billing flow launched by purchase arrives in onPurchasesUpdated.
 */
public class GooglePlayStore implements IStoreEventListener, PurchasesUpdatedListener
{
    private final String TAG = "GooglePlayStore";

    /**
     * Type codes stored by setProductType; PRODUCT_TYPE_UNDEFINED is what getProductType returns
     * for an id that was never registered.
     */
    private static final int PRODUCT_TYPE_NON_CONSUMABLE = 0;
    private static final int PRODUCT_TYPE_CONSUMABLE = 1;
    private static final int PRODUCT_TYPE_SUBSCRIPTION = 2;
    private static final int PRODUCT_TYPE_UNDEFINED = 3;

    /**
     * Used both to launch the billing flow and to move callbacks onto the UI thread with
     * runOnUiThread.
     */
    private final Activity m_Activity;
    private final BillingClient m_BillingClient;

    /**
     * Only chooses which log message handleServiceReady writes; the native side is notified the
     * same way on first setup and on reconnection.
     */
    private boolean m_IsFirstRun = true;
    /**
     * Product id of the purchase in flight, or null; while set, further purchase calls are
     * rejected, and it is passed as both token and product id to the purchase notifications.
     */
    private String m_PurchaseToken = null;
    /**
     * Copy of m_PurchaseToken taken in pause; while non-null, onPurchasesUpdated drops updates.
     * Only the purchase result handlers clear it.
     */
    private String m_PurchaseTokenOnPause = null;
    /**
     * Product id being consumed, or null; blocks a second consume until handleConsumeSucceeded or
     * handleConsumeFailed runs.
     */
    private String m_ConsumeToken = null;
    /**
     * The restore, details and query markers hold the fresh Object created by the call that
     * started them, and the failure handlers compare against them by reference.
     */
    private Object m_RestoreToken = null;
    private Object m_PurchaseDetailsToken = null;
    private Object m_QueryToken = null;

    /**
     * Owned purchases by product id, filled by addPurchaseInfo from purchase queries; all access
     * goes through a block synchronized on this map.
     */
    private final Map<String, PurchaseInfo> m_PurchaseInfo = new HashMap<>();
    /**
     * Written by setProductType under the object lock and read by getProductType.
     */
    private final Map<String, Integer> m_ProductTypes = new HashMap<>();

    /**
     * Builds the client with automatic service reconnection and pending purchases enabled for
     * one-time products, then starts connecting at once, so service notifications can arrive any
     * time after construction.
     */
    public GooglePlayStore(Activity activity)
    {
        this.m_Activity = activity;

        BillingClient.Builder clientBuilder = BillingClient.newBuilder(activity);
        clientBuilder.enableAutoServiceReconnection();
        clientBuilder.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());
        clientBuilder.setListener(this);

        this.m_BillingClient = clientBuilder.build();

        startConnection();
    }

    /**
     * Called from the constructor and again by the public operations when they find the client
     * disconnected; the listener sends each setup outcome to one of the three service handlers.
     */
    private void startConnection()
    {
        m_BillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {
                // Any response code other than OK is reported as not supported, along with its
                // debug message.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    handleServiceReady();
                else
                    handleServiceNotSupported(billingResult.getResponseCode(), billingResult.getDebugMessage());
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                handleServiceNotReady();
            }
        });
    }

    /**
     * After the connection ends, the operations below report "Billing service is not ready." and,
     * because they skip startConnection in the CLOSED state, do not reconnect.
     */
    @Override
    public void destroy()
    {
        m_BillingClient.endConnection();
    }

    /**
     * Left empty; the purchase flow reports its result to onPurchasesUpdated instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void pause()
    {
        Log.d(TAG, "Pause");
        // Stores null when no purchase is pending, so pausing then filters nothing.
        m_PurchaseTokenOnPause = m_PurchaseToken;
    }

    @Override
    public void resume()
    {
        Log.d(TAG, "Resume");
        queryPurchasesAfterResume();
    }

    /**
     * Only runs when a purchase was pending. It settles that purchase from the owned purchases of
     * its product type rather than from the update that may have been missed while paused.
     */
    private void queryPurchasesAfterResume()
    {
        if (m_PurchaseToken != null)
        {
            // Only a registered subscription is looked up among SUBS purchases; consumable,
            // non-consumable and unregistered ids are all looked up among INAPP purchases.
            String productType = getProductType(m_PurchaseToken) == PRODUCT_TYPE_SUBSCRIPTION ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(productType).build();

            m_BillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener()
            {
                // Returns the first owned purchase whose product list contains the id, or null
                // when none matches.
                private Purchase findProduct(List<Purchase> purchases, String productId)
                {
                    for (Purchase purchase: purchases)
                    {
                        if (purchase.getProducts().contains(productId))
                        {
                            return purchase;
                        }
                    }
                    return null;
                }

                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases)
                {
                    // A failed query reports its own result. If the pending product is not owned,
                    // the purchase is reported as cancelled, using a synthetic USER_CANCELED result
                    // with an empty message.
                    final Purchase pendingPurchase = findProduct(purchases, m_PurchaseToken);
                    final boolean tokenFound = pendingPurchase != null;
                    final BillingResult result = tokenFound || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ? billingResult : BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).setDebugMessage("").build();
                    // Three traced cases: query OK and product owned gives the OK result with a
                    // one-item list, so the purchase is acknowledged; query OK and product missing
                    // gives USER_CANCELED with a null list, so handlePurchaseCancelled runs; a
                    // failed query such as NETWORK_ERROR keeps its own code and reaches
                    // handlePurchaseFailed.
                    final List<Purchase> queriedPurchases = tokenFound ? Collections.singletonList(pendingPurchase) : null;

                    // Settles the purchase on the UI thread, the same thread used for the
                    // rejection callbacks in purchase.
                    m_Activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            handleOnPurchasesUpdated(result, queriedPurchases);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs after every successful setup, including reconnections made by the automatic
     * reconnection or by startConnection.
     */
    private void handleServiceReady()
    {
        if (m_IsFirstRun)
            Log.d(TAG, "Service ready.");
        else
            Log.d(TAG, "Service connected restored.");

        m_IsFirstRun = false;

        notifyServiceReady();
    }

    /**
     * Reported when the service disconnects after setup; the next operation that finds the client
     * disconnected calls startConnection again.
     */
    private void handleServiceNotReady()
    {
        Log.d(TAG, "Service connection lost.");

        notifyServiceNotReady();
    }

    private void handleServiceNotSupported(int resultCode, String reason)
    {
        Log.d(TAG, "Service not ready.");

        notifyServiceNotSupported(resultCode, reason);
    }

    /**
     * A later call for the same id replaces the earlier type; types must be set before purchase or
     * getProductDetails to take effect for that id.
     */
    public synchronized void setProductType(String productId, int productType)
    {
        m_ProductTypes.put(productId, productType);
    }

    /**
     * Never returns null: an unregistered id maps to PRODUCT_TYPE_UNDEFINED, which purchase
     * refuses and getProductDetails skips.
     */
    private Integer getProductType(String productId)
    {
        Integer productType = m_ProductTypes.get(productId);

        if (productType == null)
            productType = PRODUCT_TYPE_UNDEFINED;

        return productType;
    }

    /**
     * Returns the product id as the handle for later notifications, whether the request is started
     * or rejected; returns null only for an unregistered id, in which case no notification is sent
     * and no state changes. Rejections are reported later on the UI thread, not thrown.
     */
    public synchronized Object purchase(String productId)
    {
        // Read once and captured by the runnable, so the reconnect decision uses the state seen at
        // call time.
        int connectionState = m_BillingClient.getConnectionState();

        if (connectionState != BillingClient.ConnectionState.CONNECTED)
        {
            final String productIdCopy = productId;
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Reports ERROR, then reconnects only when the client is neither connecting
                    // nor closed, for example when it is disconnected.
                    handlePurchaseFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");

                    if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
        }
        else
        if (m_PurchaseToken != null)
        {
            // Picks the message only. Both cases report the failure straight away and leave
            // m_PurchaseToken to the pending purchase.
            boolean isConsumptionInProgress = m_ConsumeToken != null && m_ConsumeToken.equals(m_PurchaseToken);
            final boolean consumptionInProgress = isConsumptionInProgress;
            final String productIdCopy = productId;
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (consumptionInProgress)
                        notifyPurchaseFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Consumption of this product is already in progress.");
                    else
                        notifyPurchaseFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Purchase already in progress.");
                }
            });
        }
        else
        {
            // A purchase queries details for just this one product before the billing flow can
            // start.
            QueryProductDetailsParams.Product.Builder requestBuilder = QueryProductDetailsParams.Product.newBuilder();
            requestBuilder.setProductId(productId);

            // Consumable and non-consumable products both query INAPP details; only registered
            // subscriptions query SUBS.
            int productType = getProductType(productId);
            switch (productType)
            {
                case PRODUCT_TYPE_SUBSCRIPTION:
                    requestBuilder.setProductType(BillingClient.ProductType.SUBS);
                    break;
                case PRODUCT_TYPE_CONSUMABLE:
                case PRODUCT_TYPE_NON_CONSUMABLE:
                    requestBuilder.setProductType(BillingClient.ProductType.INAPP);
                    break;
                case PRODUCT_TYPE_UNDEFINED:
                default:
                    // Returns before m_PurchaseToken is set, so an unregistered id leaves any
                    // other pending purchase untouched.
                    return null;
            }

            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            products.add(requestBuilder.build());

            // Marked pending before the asynchronous query, so a purchase call made while the
            // details are loading is rejected as already in progress.
            m_PurchaseToken = productId;

            final String productIdCopy = productId;
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
            m_BillingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener()
            {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult)
                {
                    List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();

                    // A failed details query ends the purchase with that query's code and message.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        handlePurchaseFailed(m_PurchaseToken, productIdCopy, billingResult.getResponseCode(), billingResult.getDebugMessage());
                        return;
                    }
                    else if (skuDetailsList.size() == 0 || !skuDetailsList.get(0).getProductId().equals(productIdCopy))
                    {
                        // Reached when no details came back or the first entry is for another id,
                        // and reported as ITEM_UNAVAILABLE.
                        handlePurchaseFailed(m_PurchaseToken, productIdCopy, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "SKU not available");
                    }
                    else
                    {
                        // Only the first details entry is used, and it was just checked to match
                        // the requested id.
                        ProductDetails skuDetails = skuDetailsList.get(0);

                        BillingFlowParams.ProductDetailsParams skuDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(skuDetails)
                                        .build();
                        BillingFlowParams billingFlowParams =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(Collections.singletonList(skuDetailsParams))
                                        .build();
                        // The call only starts the flow; an OK result leaves m_PurchaseToken set,
                        // and the final outcome arrives in onPurchasesUpdated.
                        BillingResult responseCode = m_BillingClient.launchBillingFlow(m_Activity, billingFlowParams);

                        // A product that is already owned counts as restored rather than failed.
                        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                            handlePurchaseRestored(m_PurchaseToken, productIdCopy);
                        else if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            handlePurchaseFailed(m_PurchaseToken, productIdCopy, responseCode.getResponseCode(), responseCode.getDebugMessage());
                    }
                }
            });

            productId = m_PurchaseToken;
        }

        // Because m_PurchaseToken was set to this id, the returned handle is the same value later
        // passed as token to the purchase notifications.
        return productId;
    }

    @Override
    public void onPurchasesUpdated(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<Purchase> list)
    {
        // Ignore updates with no purchase pending or while paused; resume() queries them instead
        if (m_PurchaseToken == null || m_PurchaseTokenOnPause != null)
            return;

        // Reached only while a purchase is pending and no pause snapshot is held.
        handleOnPurchasesUpdated(billingResult, list);
    }

    /**
     * Maps one billing result to exactly one of succeeded, restored, cancelled or failed, each of
     * which clears the pending purchase. Only the first purchase in the list is looked at.
     */
    private synchronized void handleOnPurchasesUpdated(@NonNull @NotNull BillingResult billingResult, @Nullable @org.jetbrains.annotations.Nullable List<Purchase> list)
    {
        // An OK result with a null list is not treated as success; it falls through to
        // handlePurchaseFailed and reports the OK code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
        {
            final Purchase purchase = list.get(0);
            final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            // Every purchase, consumable or not, is acknowledged before success is reported; a
            // failed acknowledgement is reported as a failed purchase.
            m_BillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken, purchase.getOriginalJson(), purchase.getSignature());
                    else
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            });
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            handlePurchaseRestored(m_PurchaseToken, m_PurchaseToken);
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
        }
        else
        {
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    /**
     * All four purchase handlers clear both purchase fields before notifying, so a purchase
     * started from inside the native callback is not rejected as in progress.
     */
    private synchronized void handlePurchaseSucceeded(Object token, String productId, String purchaseData, String purchaseSignature)
    {
        Log.i(TAG, String.format("%s: Purchase succeeded.", productId));
        m_PurchaseToken = null;
        m_PurchaseTokenOnPause = null;
        notifyPurchaseSucceeded(token, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handlePurchaseRestored(Object token, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase restored.", productId));
        m_PurchaseToken = null;
        m_PurchaseTokenOnPause = null;
        notifyPurchaseRestored(token, productId);
    }

    private synchronized void handlePurchaseCancelled(Object token, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase cancelled.", productId));
        m_PurchaseToken = null;
        m_PurchaseTokenOnPause = null;
        notifyPurchaseCancelled(token, productId);
    }

    /**
     * Also used for rejections made before any purchase starts, so it clears m_PurchaseToken even
     * when that id belongs to another pending purchase.
     */
    private synchronized void handlePurchaseFailed(Object token, String productId, int resultCode, String reason)
    {
        Log.e(TAG, String.format("%s: Purchase failed with code '%s'. Reason: %s", productId, resultToString(resultCode), reason));
        m_PurchaseToken = null;
        m_PurchaseTokenOnPause = null;
        notifyPurchaseFailed(token, productId, resultCode, reason);
    }

    /**
     * Returns the product id as the handle and reports every outcome asynchronously. On a cache
     * miss, owned purchases are refreshed first, so the consume may follow one or two purchase
     * queries.
     */
    public synchronized Object consume(String productId)
    {
        int connectionState = m_BillingClient.getConnectionState();
        
        if (connectionState != BillingClient.ConnectionState.CONNECTED)
        {
            final String productIdCopy = productId;
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Same reconnect rule as purchase: reconnect unless the client is connecting
                    // or closed.
                    handleConsumeFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");

                    if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
        }
        else
        if (m_ConsumeToken != null)
        {
            // Only picks the message; in both cases the current consumption keeps m_ConsumeToken.
            boolean isPurchaseInProgress = m_PurchaseToken != null && m_PurchaseToken.equals(m_ConsumeToken);
            final boolean purchaseInProgress = isPurchaseInProgress;
            final String productIdCopy = productId;
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (purchaseInProgress)
                        notifyConsumeFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR,"Purchase of this product is already in progress.");
                    else
                        notifyConsumeFailed(productIdCopy, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Consumption already in progress.");
                }
            });
        }
        else
        {
            // Marked before the cache lookup, so a second consume is rejected while the refresh is
            // in progress.
            m_ConsumeToken = productId;
            PurchaseInfo purchaseInfo = getPurchaseInfo(productId);

            if (purchaseInfo == null)
            {
                final String productIdCopy = productId;
                this.updatePurchaseInfoAsync(new IUpdatePurchaseInfoListener()
                {
                    @Override
                    public void onReady(BillingResult billingResult)
                    {
                        PurchaseInfo purchaseInfo = getPurchaseInfo(productIdCopy);
                        // Runs even when the refresh failed; startConsume then reports "Product
                        // information is not available." if the id is still missing from the
                        // cache.
                        startConsume(productIdCopy, purchaseInfo, true);
                    }
                });
            }
            else
            {
                startConsume(productId, purchaseInfo, true);
            }

            productId = m_ConsumeToken;
        }

        return productId;
    }

    /**
     * allowRetry is true on the first attempt; an ITEM_NOT_OWNED reply then refreshes the cache
     * and tries again with false, so one consume call makes at most two consume requests.
     */
    private void startConsume(String productId, PurchaseInfo purchaseInfo, boolean allowRetry)
    {
        if (purchaseInfo != null && purchaseInfo.purchaseToken != null)
        {
            ConsumeResponseListener consumeHandler = new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String token)
                {
                    // The retry covers a cached token that no longer matches an owned purchase;
                    // the second ITEM_NOT_OWNED is reported as a failure by the branch below.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED && allowRetry)
                    {
                        updatePurchaseInfoAsync(new IUpdatePurchaseInfoListener()
                        {
                            @Override
                            public void onReady(BillingResult billingResult)
                            {
                                PurchaseInfo purchaseInfo = getPurchaseInfo(productId);
                                startConsume(productId, purchaseInfo, false);
                            }
                        });
                    }
                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // Success clears the marker and removes the cache entry through
                        // handleConsumeSucceeded.
                        handleConsumeSucceeded(m_ConsumeToken, productId);
                    }
                    else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                    {
                        handleConsumeFailed(m_ConsumeToken, productId, billingResult.getResponseCode(), "Product was not purchased therefore cannot be consumed.");
                    }
                    else
                    {
                        handleConsumeFailed(m_ConsumeToken, productId, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            };

            // Consumption is keyed by the purchase token from the cache, not by the product id.
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseInfo.purchaseToken).build();
            m_BillingClient.consumeAsync(consumeParams, consumeHandler);
        }
        else if (purchaseInfo != null)
        {
            // A cached entry exists but holds no purchase token.
            handleConsumeFailed(m_ConsumeToken, productId, BillingClient.BillingResponseCode.ERROR, "Product information does not contain purchase token.");
        }
        else
        {
            // No cached entry for the product even after any refresh done by the caller.
            handleConsumeFailed(m_ConsumeToken, productId, BillingClient.BillingResponseCode.ERROR, "Product information is not available.");
        }
    }

    private synchronized void handleConsumeSucceeded(Object token, String productId)
    {
        Log.i(TAG, String.format("Consume succeeded: %s", productId));
        m_ConsumeToken = null;
        // Removing the entry means a later consume of the same product refreshes the cache again
        // before trying.
        removePurchaseInfo(productId);
        notifyConsumeSucceeded(token, productId);
    }

    /**
     * Leaves the cache as it is; only the consume marker is cleared.
     */
    private synchronized void handleConsumeFailed(Object token, String productId, int resultCode, String reason)
    {
        Log.e(TAG, String.format("%s: Consume failed with code '%s'. Reason: %s", productId, resultToString(resultCode), reason));
        m_ConsumeToken = null;
        notifyConsumeFailed(token, productId, resultCode, reason);
    }

    /**
     * Creates a fresh token for each call and always returns it; when a restore starts, that token
     * is also stored in m_RestoreToken. Only INAPP purchases are queried here.
     */
    public Object restoreProducts()
    {
        final Object token = new Object();
        final int connectionState = m_BillingClient.getConnectionState();

        if (connectionState != BillingClient.ConnectionState.CONNECTED)
        {
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // This token was never stored in m_RestoreToken, so the failure handler leaves
                    // any running restore marked.
                    handleRestoreFailed(token, BillingClient.BillingResponseCode.ERROR,"Billing service is not ready.");

                    if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
        }
        else
        if (m_RestoreToken != null)
        {
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    handleRestoreFailed(token, BillingClient.BillingResponseCode.ERROR,"Restore already in progress.");
                }
            });
        }
        else
        {
            m_RestoreToken = token;
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();

            m_BillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // Each owned purchase is cached, then reported through
                        // notifyRestoreProduct, and a single success follows after the loop.
                        for (Purchase purchase : purchases)
                        {
                            addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                            // Only the first product id of each purchase is reported.
                            handleRestoreProduct(m_RestoreToken, purchase.getProducts().get(0));
                        }
                        handleRestoreSucceeded(m_RestoreToken);
                    }
                    else
                    {
                        handleRestoreFailed(m_RestoreToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
                    }
                }
            });

            return m_RestoreToken;
        }

        return token;
    }

    private synchronized void handleRestoreProduct(Object token, String productId)
    {
        Log.i(TAG, String.format("Product restored: %s", productId));
        notifyRestoreProduct(token, productId);
    }

    private synchronized void handleRestoreSucceeded(Object token)
    {
        Log.i(TAG, "Restore succeeded.");
        m_RestoreToken = null;
        notifyRestoreSucceeded(token);
    }

    /**
     * Clears the marker only when the failing token is the running restore, so an "already in
     * progress" rejection does not unblock the restore that is still running.
     */
    private synchronized void handleRestoreFailed(Object token, int resultCode, String reason)
    {
        Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(resultCode), reason));
        if (token == m_RestoreToken)
            m_RestoreToken = null;
        notifyRestoreFailed(token, resultCode, reason);
    }

    /**
     * Queries owned INAPP purchases, caches every one, then reads the requested product back from
     * the cache. The returned token is the one used in the matching notification.
     */
    public synchronized Object getPurchaseDetails(String productId)
    {
        final Object token = new Object();
        final int connectionState = m_BillingClient.getConnectionState();

        if (connectionState != BillingClient.ConnectionState.CONNECTED)
        {
            final String productIdCopy = productId;
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    handlePurchaseDetailsFailed(token, productIdCopy, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");

                    if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
        }
        else
        if (m_PurchaseDetailsToken != null)
        {
            final String productIdCopy = productId;
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    handlePurchaseDetailsFailed(token, productIdCopy, BillingClient.BillingResponseCode.ERROR,"Query already in progress.");
                }
            });
        }
        else
        {
            m_PurchaseDetailsToken = token;
            final String productIdCopy = productId;
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            m_BillingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener()
            {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases)
                {
                    // Caching happens before the result code is checked.
                    for (Purchase purchase : purchases)
                    {
                        addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                    }

                    PurchaseInfo purchaseInfo = getPurchaseInfo(productIdCopy);

                    // Success needs an OK query and a cache entry with both data and signature; an
                    // OK query for a product that is not owned is reported as a failure with the
                    // OK code.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseInfo != null && purchaseInfo.purchaseData != null && purchaseInfo.purchaseSignature != null)
                        handlePurchaseDetailsSucceeded(m_PurchaseDetailsToken, productIdCopy, purchaseInfo.purchaseData, purchaseInfo.purchaseSignature);
                    else
                        handlePurchaseDetailsFailed(m_PurchaseDetailsToken, productIdCopy, billingResult.getResponseCode(), billingResult.getDebugMessage());
                }
            });

            return m_PurchaseDetailsToken;
        }

        return token;
    }

    private synchronized void handlePurchaseDetailsSucceeded(Object token, String productId, String purchaseData, String purchaseSignature)
    {
        Log.i(TAG, "Purchase details query succeeded.");
        m_PurchaseDetailsToken = null;
        notifyPurchaseDetailsSucceeded(token, productId, purchaseData, purchaseSignature);
    }

    private synchronized void handlePurchaseDetailsFailed(Object token, String productId, int resultCode, String reason)
    {
        Log.e(TAG, String.format("Purchase details query failed with code '%s'. Reason: %s", resultToString(resultCode), reason));
        // Same rule as restore: only the running query's own token clears the marker.
        if (token == m_PurchaseDetailsToken)
            m_PurchaseDetailsToken = null;
        notifyPurchaseDetailsFailed(token, productId, resultCode, reason);
    }

    /**
     * Splits the ids by registered type into at most one INAPP and one SUBS details request and
     * gathers both answers into one notification. For ids a (consumable), b (subscription) and c
     * (unregistered), iap holds a, subs holds b, c is dropped, and two responses are expected.
     */
    public synchronized Object getProductDetails(String[] productIds)
    {
        final Object token = new Object();
        final int connectionState = m_BillingClient.getConnectionState();

        if (connectionState != BillingClient.ConnectionState.CONNECTED)
        {
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    handleQueryFailed(token, BillingClient.BillingResponseCode.ERROR, "Billing service is not ready.");

                    if (connectionState != BillingClient.ConnectionState.CONNECTING && connectionState != BillingClient.ConnectionState.CLOSED)
                        startConnection();
                }
            });
        }
        else
        if (m_QueryToken != null)
        {
            m_Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    handleQueryFailed(token, BillingClient.BillingResponseCode.ERROR, "Query already in progress.");
                }
            });
        }
        else
        {
            m_QueryToken = token;
            List<String> iapSkuList = new ArrayList<>();
            List<String> subsSkuList = new ArrayList<>();

            for (String productId : productIds)
            {
                if (getProductType(productId) == PRODUCT_TYPE_SUBSCRIPTION)
                    subsSkuList.add(productId);
                else if (getProductType(productId) == PRODUCT_TYPE_CONSUMABLE || getProductType(productId) == PRODUCT_TYPE_NON_CONSUMABLE)
                    iapSkuList.add(productId);
            }

            // Ranges from 0 to 2: one for each non-empty list, and equal to the number of requests
            // sent below.
            final int expectedResponseCount = (iapSkuList.isEmpty() ? 0 : 1) + (subsSkuList.isEmpty() ? 0 : 1);

            // With no typed id, no request is sent, so the empty result is reported here.
            if (expectedResponseCount == 0)
                m_Activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        handleQuerySucceeded(token, new String[0]);
                    }
                });

            // One listener serves both requests, so its counter, last result and collected JSON
            // strings are shared and guarded by m_SyncToken.
            ProductDetailsResponseListener skuListListener = new ProductDetailsResponseListener()
            {
                private int m_ResponseCount = 0;
                private final Object m_SyncToken = new Object();
                // Set only from OK responses, so it stays null when no response was OK.
                private BillingResult m_LastResult = null;
                // JSON strings from every OK response, in the order the responses arrive.
                private final List<String> m_Result = new ArrayList<>();

                // Writes productId, title and description, and adds price, price_amount_micros and
                // price_currency_code only when the product has one-time offer details. Returns
                // null if writing fails, and that null is added to the result list.
                private String productDetailsToSparkJson(ProductDetails pdt)
                {
                    String result = null;

                    try
                    {
                        StringWriter out = new StringWriter();
                        JsonWriter root = new JsonWriter(out);
                        root.beginObject();
                        root.name("productId");
                        root.value(pdt.getProductId());
                        root.name("title");
                        root.value(pdt.getTitle());
                        root.name("description");
                        root.value(pdt.getDescription());

                        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = pdt.getOneTimePurchaseOfferDetails();
                        if (oneTimePurchaseOfferDetails != null)
                        {
                            root.name("price");
                            root.value(oneTimePurchaseOfferDetails.getFormattedPrice());
                            root.name("price_amount_micros");
                            // Price in millionths of the currency unit as a long, so 1.99 is
                            // written as 1990000.
                            root.value(oneTimePurchaseOfferDetails.getPriceAmountMicros());
                            root.name("price_currency_code");
                            root.value(oneTimePurchaseOfferDetails.getPriceCurrencyCode());
                        }

                        root.endObject();
                        root.close();

                        result = out.toString();
                    }
                    catch (IOException ignored)
                    {
                    }

                    return result;
                }

                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult)
                {
                    List<ProductDetails> skuDetailsList = queryProductDetailsResult.getProductDetailsList();
                    boolean commit;

                    synchronized (m_SyncToken)
                    {
                        m_ResponseCount++;
                        // Decided inside the lock, so only the response that brings the count up
                        // to expectedResponseCount commits; with two requests, the first response
                        // gives 1 and waits, the second gives 2 and reports.
                        commit = m_ResponseCount == expectedResponseCount;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            for (ProductDetails productDetails : skuDetailsList)
                                m_Result.add(productDetailsToSparkJson(productDetails));

                            if (m_LastResult == null || m_LastResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                m_LastResult = billingResult;
                        }
                    }

                    if (commit)
                    {
                        // Null means no response was OK, so the committing response's own code and
                        // message are reported as the failure.
                        if (m_LastResult != null)
                        {
                            if (m_LastResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                // Example: INAPP OK with two entries and SUBS failing gives
                                // m_LastResult OK, so the query succeeds with those two strings
                                // and the failing half contributes nothing.
                                String[] result = new String[m_Result.size()];
                                result = m_Result.toArray(result);
                                handleQuerySucceeded(m_QueryToken, result);
                            }
                            else
                            {
                                handleQueryFailed(m_QueryToken, m_LastResult.getResponseCode(), m_LastResult.getDebugMessage());
                            }
                        }
                        else
                        {
                            handleQueryFailed(m_QueryToken, billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                }
            };

            if (!iapSkuList.isEmpty())
            {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String productId : iapSkuList)
                    products.add(QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.INAPP).setProductId(productId).build());

                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
                params.setProductList(products);
                m_BillingClient.queryProductDetailsAsync(params.build(), skuListListener);
            }

            if (!subsSkuList.isEmpty())
            {
                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                for (String productId : subsSkuList)
                    products.add(QueryProductDetailsParams.Product.newBuilder().setProductType(BillingClient.ProductType.SUBS).setProductId(productId).build());

                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
                params.setProductList(products);
                m_BillingClient.queryProductDetailsAsync(params.build(), skuListListener);
            }

            // Equals m_QueryToken until the query ends, so the caller can match the later
            // notification.
            return token;
        }

        return token;
    }

    private synchronized void handleQuerySucceeded(Object token, String[] result)
    {
        Log.i(TAG, "Query succeeded.");
        m_QueryToken = null;
        notifyQuerySucceeded(token, result);
    }

    /**
     * Clears the marker only for the running query's token, not for a rejected duplicate.
     */
    private synchronized void handleQueryFailed(Object token, int resultCode, String reason)
    {
        Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s", resultToString(resultCode), reason));
        if (token == m_QueryToken)
            m_QueryToken = null;
        notifyQueryFailed(token, resultCode, reason);
    }

    /**
     * Names for log messages only; unknown codes fall back to text that includes the number. The
     * lint suppression covers String.format without a locale.
     */
    @SuppressLint("DefaultLocale")
    private String resultToString(int resultCode)
    {
        String result;
        switch (resultCode)
        {
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                result = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                result = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                result = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                result = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                result = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                result = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                result = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                result = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                result = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                result = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                result = "ITEM_NOT_OWNED";
                break;
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                result = "NETWORK_ERROR";
                break;
            default:
                 result = String.format("Unknown result code %d.", resultCode);
                 break;
        }
        return result;
    }

    /**
     * Refreshes the cache in two passes through one listener: INAPP first, then SUBS. The caller's
     * listener runs once, either after the SUBS pass or on the first failure; for example, a
     * failed INAPP query calls onReady at once and SUBS is never queried.
     */
    private void updatePurchaseInfoAsync(IUpdatePurchaseInfoListener listener)
    {
        PurchasesResponseListener responseListener = new PurchasesResponseListener()
        {
            // Tells the INAPP response apart from the SUBS response, since both arrive at this
            // same listener object.
            boolean m_FirstPass = true;

            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases)
            {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    for (Purchase purchase : purchases)
                    {
                        addPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
                        // While a restore is running, every purchase found is also reported through
                        // notifyRestoreProduct under its m_RestoreToken.
                        if (m_RestoreToken != null)
                            handleRestoreProduct(m_RestoreToken, purchase.getProducts().get(0));
                    }
                    if (m_FirstPass)
                    {
                        m_FirstPass = false;

                        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
                        // Passing this sends the SUBS response back to the same listener, now with
                        // m_FirstPass false.
                        m_BillingClient.queryPurchasesAsync(queryPurchasesParams, this);
                    }
                    else
                    {
                        listener.onReady(billingResult);
                    }
                }
                else
                {
                    listener.onReady(billingResult);
                }
            }
        };

        {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            m_BillingClient.queryPurchasesAsync(queryPurchasesParams, responseListener);
        }
    }

    /**
     * Reads productId and purchaseToken from the purchase JSON and keeps the full JSON and
     * signature. If parsing or a missing key throws, the purchase is skipped without a cache entry
     * or any report.
     */
    private void addPurchaseInfo(String purchaseJson, String purchaseSignature)
    {
        try
        {
            PurchaseInfo purchaseInfo = new PurchaseInfo();
            JSONObject jsonObject = new JSONObject(purchaseJson);

            purchaseInfo.productId = jsonObject.getString("productId");
            purchaseInfo.purchaseToken = jsonObject.getString("purchaseToken");
            purchaseInfo.purchaseData = purchaseJson;
            purchaseInfo.purchaseSignature = purchaseSignature;

            synchronized (m_PurchaseInfo)
            {
                // A newer purchase for the same product id replaces the older entry, so each id
                // has one entry at most.
                m_PurchaseInfo.remove(purchaseInfo.productId);
                m_PurchaseInfo.put(purchaseInfo.productId, purchaseInfo);
            }
        }
        catch (Exception ignored)
        {
        }
    }

    private void removePurchaseInfo(String productId)
    {
        synchronized (m_PurchaseInfo)
        {
            m_PurchaseInfo.remove(productId);
        }
    }

    /**
     * Returns null for an id that is not cached; callers treat null as "information not
     * available".
     */
    private PurchaseInfo getPurchaseInfo(String productId)
    {
        PurchaseInfo purchaseInfo = null;

        synchronized (m_PurchaseInfo)
        {
            if (m_PurchaseInfo.containsKey(productId))
                purchaseInfo = m_PurchaseInfo.get(productId);
        }

        return purchaseInfo;
    }

    /**
     * One owned purchase as cached: product id, token used for consumption, and the raw JSON and
     * signature passed to native code.
     */
    private static class PurchaseInfo
    {
        public String productId;
        public String purchaseToken;
        public String purchaseData;
        public String purchaseSignature;
    }

    /**
     * onReady receives the result of the last purchase query that ran, either a failure or the OK
     * result of the SUBS pass.
     */
    private interface IUpdatePurchaseInfoListener
    {
        void onReady(BillingResult billingResult);
    }

    // Native code callbacks
    private native void notifyServiceReady();
    private native void notifyServiceNotReady();
    private native void notifyServiceNotSupported(int resultCode, String reason);
    /**
     * For purchase and consume notifications the token is the product id; for restore, details and
     * product queries it is the Object that the starting call returned.
     */
    private native void notifyPurchaseSucceeded(Object token, String productId, String purchaseData, String purchaseSignature);
    private native void notifyPurchaseCancelled(Object token, String productId);
    private native void notifyPurchaseFailed(Object token, String productId, int resultCode, String reason);
    private native void notifyPurchaseRestored(Object token, String productId);
    private native void notifyConsumeSucceeded(Object token, String productId);
    private native void notifyConsumeFailed(Object token, String productId, int resultCode, String reason);
    private native void notifyRestoreProduct(Object token, String productId);
    private native void notifyRestoreSucceeded(Object token);
    private native void notifyRestoreFailed(Object token, int resultCode, String reason);
    private native void notifyQuerySucceeded(Object token, String[] result);
    private native void notifyQueryFailed(Object token, int resultCode, String reason);
    private native void notifyPurchaseDetailsSucceeded(Object token, String productId, String purchaseData, String purchaseSignature);
    private native void notifyPurchaseDetailsFailed(Object token, String productId, int resultCode, String reason);
}
