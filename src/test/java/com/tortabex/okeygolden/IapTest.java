/*
 * Tests the iap bridge and its use of IabHelper inside a Robolectric-built OkeyX. Before each
 * test, iap's static flags are reset by reflection, so each test sets billing up again, and a
 * PurchaseServer is started whose receipts list shows what iap sent. When a PlayStore selling two
 * items is present, the tests cover the price list sent to the game, refused purchases, crediting
 * and consuming a purchase, and failure redelivery without billing. A last test covers opening a
 * URL.
 */
package com.tortabex.okeygolden;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tortabex.okeygolden.billing.IabResult;
import com.tortabex.okeygolden.billing.Purchase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NativeGame;
import standin.PlayStore;
import standin.PurchaseServer;

/** The store, purchases, outcome redelivery and opening a URL. */
@RunWith(RobolectricTestRunner.class)
public class IapTest {
    private PurchaseServer server;
    private PlayStore store;

    @Before
    public void setUp() throws Exception {
        NativeGame.CALLS.clear();
        // Static state outlives each test within one JVM, so the public flag and both private
        // flags are set back to false here.
        iap.isInitialized = false;
        for (String flag : new String[] {"isHelperInitialized", "m_needNotify"}) {
            Field field = iap.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, false);
        }
        server = new PurchaseServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private OkeyX startWithStore() throws Exception {
        store = new PlayStore(RuntimeEnvironment.getApplication());
        // Prices are in micros: 990000 and 1990000 are expected back as 0.99 and 1.99.
        store.sell("gold100", 990000, "TRY");
        store.sell("gold500", 1990000, "TRY");
        OkeyX game = Robolectric.buildActivity(OkeyX.class).setup().get();
        // Idling lets setup work posted during onCreate finish before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** Starts at iap's purchase-finished step, behind the signature check. */
    private static void purchaseFinished(Purchase purchase) throws Exception {
        // Called with a success result, so only iap's own handling of the given purchase is
        // exercised.
        Method step = iap.class.getDeclaredMethod("onIabPurchaseFinished", IabResult.class, Purchase.class);
        step.setAccessible(true);
        step.invoke(null, new IabResult(0, "Success"), purchase);
    }

    @Test
    public void priceListComesFromTheStoreAndUnverifiedPurchasesAreNotSent() throws Exception {
        iap.setSkuList("[\"gold100\",\"gold500\"]");
        startWithStore();
        // This owned purchase's signature does not verify, so queryPurchases drops it and no
        // receipt reaches the server.
        store.own("gold100", "forged");

        // Two seconds of main-looper time let the background inventory query post its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        JSONObject list = new JSONObject(NativeGame.await("SetPurchaseList").get(0));

        assertEquals("TRY", list.getJSONObject("gold100").getString("currency"));
        assertEquals(0.99, list.getJSONObject("gold100").getDouble("price"), 0);
        assertEquals(1.99, list.getJSONObject("gold500").getDouble("price"), 0);
        assertEquals(0, server.receipts.size());
    }

    @Test
    public void purchaseFailsWhenTheStoreIsUnpaidOrTheSignatureIsRefused() throws Exception {
        OkeyX game = startWithStore();
        iap.iapGooglePlay("gold100");
        // While the store is unpaid, the answer to the purchase screen is a failure.
        store.answerPurchaseScreen(game);
        assertEquals(1, NativeGame.count("OnPurchaseFailed"));

        // Now paid, but the store's signature does not verify against the app key. The second try
        // fails too, and nothing is credited or consumed.
        store.paid = true;
        iap.iapGooglePlay("gold100");
        store.answerPurchaseScreen(game);
        assertEquals(2, NativeGame.count("OnPurchaseFailed"));
        assertEquals(0, NativeGame.count("OnPurchaseSuccess"));
        assertEquals(0, server.receipts.size());
        assertEquals(0, store.consumed.size());
    }

    @Test
    public void creditedPurchaseIsConsumedAndARefusedOneFails() throws Exception {
        startWithStore();
        // own supplies the purchase JSON and the signature is passed as given. The purchase is fed
        // in twice to show that crediting the same purchase again is refused.
        Purchase purchase = new Purchase(store.own("gold100", "c2lnbmVk"), "c2lnbmVk");

        purchaseFinished(purchase);
        assertEquals(1, NativeGame.count("OnPurchaseSuccess"));
        assertEquals(purchase.getOriginalJson(), server.receipts.get(0)[0]);
        assertEquals("c2lnbmVk", server.receipts.get(0)[1]);
        // Consumption runs on IabHelper's own thread, so the test idles until the store records
        // it, then checks that this purchase's token was used.
        NativeGame.idleUntil(() -> !store.consumed.isEmpty());
        assertEquals(purchase.getToken(), store.consumed.get(0));

        purchaseFinished(purchase);
        // The repeat gives OnPurchaseFailed while the success count stays at 1.
        assertEquals(1, NativeGame.count("OnPurchaseFailed"));
        assertEquals(1, NativeGame.count("OnPurchaseSuccess"));
    }

    @Test
    public void withoutBillingAPurchaseFailsAtOnceAndUpdateRedeliversItOnce() throws Exception {
        // No PlayStore is created here, so billing setup cannot succeed.
        Robolectric.buildActivity(OkeyX.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        iap.iapGooglePlay("gold100");
        assertEquals(1, NativeGame.count("OnPurchaseFailed"));

        // Two updates add only one OnPurchaseFailed, so the stored outcome is redelivered once,
        // not on every update.
        iap.update();
        iap.update();
        assertEquals(2, NativeGame.count("OnPurchaseFailed"));
    }

    @Test
    public void openUrlStartsAViewIntent() {
        OkeyX game = Robolectric.buildActivity(OkeyX.class).setup().get();

        iap.openURL("https://okeygolden.test/rules");

        // openURL must start an ACTION_VIEW intent for the given URL from the running activity.
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://okeygolden.test/rules"), view.getData());
    }
}
