/*
 * Tests the GooglePlayStore that the game's FeaturePack creates, backed by the BillingClient stub.
 * The stub's books are static, so openGame empties them before each test and adds an in-app "gems"
 * product with a price and a "club" subscription with none. Store calls return a handle or null,
 * and the engine calls they lead to carry that handle as their first argument. Results are posted
 * to the main looper, so a test drains it, then reads what the engine was told with engineHeard.
 */
package com.dravaren.sparkpromo.google.store;

import static com.dravaren.timemysteries2.gp.free.GameFixture.engineHeard;
import static com.dravaren.timemysteries2.gp.free.GameFixture.feature;
import static com.dravaren.timemysteries2.gp.free.GameFixture.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.dravaren.timemysteries2.gp.free.TM2Activity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The store that the game's FeaturePack creates, called as the engine calls it; what it reports is what the engine
 * stand-in heard.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreTest
{
    /**
     * Product details as the engine receives them: gems has price fields from its one-time offer,
     * while club has only id, title and description.
     */
    private static final String GEMS_DETAILS = "{\"productId\":\"gems\",\"title\":\"Gems\",\"description\":\"A bag of gems\","
            + "\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}";
    private static final String CLUB_DETAILS = "{\"productId\":\"club\",\"title\":\"Club\",\"description\":\"Monthly club\"}";

    private ActivityController<TM2Activity> m_Game;
    private GooglePlayStore m_Store;

    @Before
    public void openGame()
    {
        // The stub's catalogue, payments and owned purchases are static and shared, so each test
        // starts from an empty store.
        BillingClient.resetService();
        BillingClient.addProduct(BillingClient.ProductType.INAPP, "gems", "Gems", "A bag of gems", "$1.99", 1990000, "USD");
        BillingClient.addProduct(BillingClient.ProductType.SUBS, "club", "Club", "Monthly club", null, 0, null);
        m_Game = game();
        m_Store = feature(m_Game.get(), "m_Store");
        // In this setup, type 1 goes with the in-app gems and type 2 with the club subscription.
        m_Store.setProductType("gems", 1);
        m_Store.setProductType("club", 2);
    }

    private static String heardLast()
    {
        // Billing results are posted, so the looper is drained before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = engineHeard();
        return heard.get(heard.size() - 1);
    }

    private void buyGems()
    {
        // The payment comes first so that the stub's purchase flow succeeds instead of being
        // cancelled.
        BillingClient.pay("gems");
        m_Store.purchase("gems");
        heardLast();
    }

    @Test
    public void purchaseUnpaidIsCancelledPaidSucceedsOwnedIsRestored()
    {
        assertTrue(engineHeard().contains("notifyServiceReady()"));

        // The handle is returned at once; the outcome reaches the engine only after the looper
        // runs.
        assertEquals("gems", m_Store.purchase("gems"));
        // Unpaid, the stub answers USER_CANCELED, which is reported as cancelled.
        assertEquals("notifyPurchaseCancelled(gems, gems)", heardLast());

        BillingClient.pay("gems");
        m_Store.purchase("gems");
        String succeeded = heardLast();
        assertTrue(succeeded, succeeded.startsWith("notifyPurchaseSucceeded(gems, gems, {"));
        assertTrue(succeeded, succeeded.contains("\"productId\":\"gems\""));

        // Gems are now owned, so the stub answers ITEM_ALREADY_OWNED, which the store reports as
        // restored.
        m_Store.purchase("gems");
        assertEquals("notifyPurchaseRestored(gems, gems)", heardLast());
    }

    @Test
    public void purchaseOfUnknownTypeOrWhilePendingFails()
    {
        int heard = engineHeard().size();
        // A product with no type set gives null and reaches the engine with nothing, even after
        // draining.
        assertNull(m_Store.purchase("unknown"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard, engineHeard().size());

        m_Store.purchase("gems");
        // The second call comes before the first settles and fails at once with code 6, ERROR in
        // the stub's table.
        m_Store.purchase("gems");
        assertTrue(engineHeard().contains("notifyPurchaseFailed(gems, gems, 6, Purchase already in progress.)"));
        // The first purchase is still settled under its own token
        assertEquals("notifyPurchaseCancelled(gems, gems)", heardLast());
    }

    @Test
    public void serviceNotReadyFailsThenReconnects()
    {
        // Set before the game opens, so its connection at setup gets BILLING_UNAVAILABLE (3).
        BillingClient.setServiceAvailable(false);
        GooglePlayStore store = feature(game().get(), "m_Store");
        assertEquals("notifyServiceNotSupported(3, Billing service unavailable on device.)", heardLast());

        BillingClient.setServiceAvailable(true);
        // The purchase is made before the reconnect completes, so it fails as not ready; only
        // after that does the engine hear the service is ready.
        store.purchase("gems");
        heardLast();
        List<String> heard = engineHeard();
        assertEquals(List.of("notifyPurchaseFailed(gems, gems, 6, Billing service is not ready.)", "notifyServiceReady()"),
                heard.subList(heard.size() - 2, heard.size()));
    }

    @Test
    public void consumeOfOwnedSucceedsWhilePendingOrOfOtherFails()
    {
        buyGems();

        assertEquals("gems", m_Store.consume("gems"));
        // Consuming again before the first consume settles fails with code 6.
        m_Store.consume("gems");
        assertTrue(engineHeard().contains("notifyConsumeFailed(gems, gems, 6, Consumption already in progress.)"));
        assertEquals("notifyConsumeSucceeded(gems, gems)", heardLast());

        // The purchase is gone once consumed, so the store has nothing to consume for gems.
        m_Store.consume("gems");
        assertEquals("notifyConsumeFailed(gems, gems, 6, Product information is not available.)", heardLast());
    }

    @Test
    public void restoreAndDetailsQueriesReportEachResult()
    {
        buyGems();

        String restore = String.valueOf(m_Store.restoreProducts());
        // The second call is made while the first is pending, and the last two reports carry the
        // first call's handle.
        m_Store.restoreProducts();
        heardLast();
        List<String> heard = engineHeard();
        assertEquals(List.of("notifyRestoreProduct(" + restore + ", gems)", "notifyRestoreSucceeded(" + restore + ")"),
                heard.subList(heard.size() - 2, heard.size()));

        String details = String.valueOf(m_Store.getPurchaseDetails("gems"));
        m_Store.getPurchaseDetails("gems");
        String purchaseDetails = heardLast();
        assertTrue(purchaseDetails, purchaseDetails.startsWith("notifyPurchaseDetailsSucceeded(" + details + ", gems, {"));

        String query = String.valueOf(m_Store.getProductDetails(new String[] { "gems", "club", "untyped" }));
        m_Store.getProductDetails(new String[] { "gems" });
        // "untyped" has no type and is left out; gems and club come back in the order asked.
        assertEquals("notifyQuerySucceeded(" + query + ", [" + GEMS_DETAILS + ", " + CLUB_DETAILS + "])", heardLast());

        // Only untyped ids: an empty result, and the next query is not blocked
        String untyped = String.valueOf(m_Store.getProductDetails(new String[] { "untyped" }));
        assertEquals("notifyQuerySucceeded(" + untyped + ", [])", heardLast());
        String gems = String.valueOf(m_Store.getProductDetails(new String[] { "gems" }));
        assertEquals("notifyQuerySucceeded(" + gems + ", [" + GEMS_DETAILS + "])", heardLast());
    }

    @Test
    public void resumeSettlesPurchasePendingOverPauseWithItsOwnProduct()
    {
        buyGems();
        BillingClient.addProduct(BillingClient.ProductType.INAPP, "coins", "Coins", "A pile of coins", "$0.99", 990000, "USD");
        m_Store.setProductType("coins", 1);
        BillingClient.pay("coins");
        m_Store.purchase("coins");
        // Only one queued task runs, so the coins purchase is still unsettled when the game
        // pauses.
        shadowOf(Looper.getMainLooper()).runOneTask();

        m_Game.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is settled while paused.
        assertFalse(engineHeard().stream().anyMatch(call -> call.startsWith("notifyPurchaseSucceeded(coins")));

        // On resume, owned purchases are queried and the pending one is matched to coins, though
        // gems are owned as well.
        m_Game.resume();
        String succeeded = heardLast();
        assertTrue(succeeded, succeeded.startsWith("notifyPurchaseSucceeded(coins, coins, {"));
        assertTrue(succeeded, succeeded.contains("\"productId\":\"coins\""));
    }

    @Test
    public void resumeSettlesSubscriptionAndReportsFailedQuery()
    {
        BillingClient.pay("club");
        m_Store.purchase("club");
        shadowOf(Looper.getMainLooper()).runOneTask();
        m_Game.pause();
        shadowOf(Looper.getMainLooper()).idle();
        m_Game.resume();
        String succeeded = heardLast();
        assertTrue(succeeded, succeeded.startsWith("notifyPurchaseSucceeded(club, club, {"));

        m_Store.purchase("gems");
        shadowOf(Looper.getMainLooper()).runOneTask();
        m_Game.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Unavailable at resume, the purchase query answers SERVICE_UNAVAILABLE (2), which is
        // reported as the pending gems purchase failing.
        BillingClient.setServiceAvailable(false);
        m_Game.resume();
        assertEquals("notifyPurchaseFailed(gems, gems, 2, Billing service unavailable on device.)", heardLast());
    }
}
