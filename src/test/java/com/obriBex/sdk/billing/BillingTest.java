/*
 * Tests the SDK's Play billing path on Robolectric with the test billing service. startWithBilling
 * waits until BillingManager has registered its broadcast receiver and the game has shown its init
 * line. Purchases are driven through the game's buy call, and the fake Play screen's result is fed
 * back to the game under request code 10001. The later tests cover the signature check on owned
 * purchases, the cleanup on the game's destroy, and setup when the billing service is missing.
 */
package com.obriBex.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.obriBex.example.GameHost;
import com.obriBex.sdk.SdkTestBase;
import com.obriBex.sdk.util.IabBroadcastReceiver;
import com.obriBex.sdk.util.IabHelper;
import com.obriBex.sdk.util.Inventory;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** Payment, and the billing helper's disposal on destroy. */
public class BillingTest extends SdkTestBase {
    /**
     * Its package-visible mHelper and mBroadcastReceiver fields are read directly to see the
     * billing state.
     */
    private final BillingManager billing = BillingManager.getInstance();

    private void startWithBilling() throws Exception {
        startGame(true);
        assertTrue(GameHost.pump(() -> billing.mBroadcastReceiver != null && game.shown().contains("init: ")));
    }

    /** Buys sku for the order, the person's payment handed back to the game as Play's screen would. */
    private void buyAndPay(String sku, String orderId) {
        game.buy(sku, orderId, "0.99");
        Intent paid = GameHost.buyScreen(game);
        assertNotNull(paid);
        // The paid extras are copied into a fresh Intent and delivered to the game's
        // onActivityResult with RESULT_OK under request code 10001.
        shadowOf(game).callOnActivityResult(10001, Activity.RESULT_OK, new Intent().putExtras(paid));
    }

    @Test
    public void anUnpaidPurchaseOpensNoScreenAndReportsNothing() throws Exception {
        startWithBilling();
        game.buy("gem", "order-1", "0.99");
        // Without setPaying(true) no buy screen is started, and no success result appears.
        assertNull(GameHost.buyScreen(game));
        assertFalse(game.shown().contains("result 0"));
    }

    @Test
    public void aPaidPurchaseIsReportedAndARepeatedOrderRefused() throws Exception {
        startWithBilling();
        host.billing.setPaying(true);
        buyAndPay("gem", "order-1");
        assertTrue(GameHost.pump(() -> game.shown().contains("result 0: success")));
        // Reusing order-1 for another sku makes the platform reject the order with error 100201.
        buyAndPay("coin", "order-1");
        assertTrue(GameHost.pump(() -> game.shown().contains("error 100201: ")));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsNotTrusted() throws Exception {
        startWithBilling();
        host.billing.setPaying(true);
        // Creates a gem purchase straight on the billing service, outside the SDK's purchase flow.
        host.billing.getBuyIntent(3, host.app.getPackageName(), "gem", "inapp", "");
        AtomicReference<Inventory> inventory = new AtomicReference<>();
        billing.mHelper.queryInventoryAsync((result, found) -> inventory.set(found));
        assertTrue(GameHost.pump(() -> inventory.get() != null));
        assertTrue(inventory.get().getAllPurchases().isEmpty());
        // The service still holds the purchase, so the empty inventory comes from the helper
        // dropping an unverified purchase, not from there being nothing to find.
        assertEquals(1, host.billing.getPurchases(3, host.app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }

    @Test
    public void destroyUnregistersTheReceiverAndDisposesTheHelper() throws Exception {
        startWithBilling();
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(IabBroadcastReceiver.ACTION)));
        // Takes the game through pause, stop and destroy, which is when billing is released.
        host.game.pause().stop().destroy();
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(IabBroadcastReceiver.ACTION)));
        assertNull(billing.mHelper);
        // The destroy unbinds exactly one service connection.
        assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutPlayBillingSetupFailsAndNothingIsRegistered() throws Exception {
        host = new GameHost(true);
        // Removing the InAppBillingService component leaves the helper's setup with no billing
        // service to bind.
        shadowOf(host.app.getPackageManager()).removeService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
        game = host.launchGame();
        GameHost.pump(() -> game.shown().contains("init: "));
        assertNull(billing.mBroadcastReceiver);
        // Nested and anonymous classes of IabHelper have names that start with its class name, so
        // this covers any connection the helper could have bound.
        for (Object connection : shadowOf(host.app).getBoundServiceConnections()) {
            assertFalse(connection.getClass().getName().startsWith(IabHelper.class.getName()));
        }
    }
}
