/*
 * Robolectric test of PurchaseDBHelper against a real database. It inserts two order ids, with
 * GPA.1 inserted twice, and expects two records, where the later GPA.1 insert replaced the earlier
 * one. It then moves that record to REFUNDED and expects it to leave the PURCHASED list.
 */
package com.tortabex.okeygolden.billing;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Purchase records. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseDBHelperTest {
    @Test
    public void purchasesAreStoredReplacedAndMovedBetweenStates() {
        PurchaseDBHelper db = new PurchaseDBHelper(RuntimeEnvironment.getApplication());
        // Purchase state 0 makes the record appear under State.PURCHASED.
        db.insertPurchase(new Purchase("GPA.1", "gold100", 1000L, 0, "{\"orderId\":\"GPA.1\"}", "sig1"));
        db.insertPurchase(new Purchase("GPA.2", "gold500", 2000L, 0, "{}", "sig2"));
        // Same order id as the first insert, with a later time (3000) and a new signature; it must
        // overwrite that row, not add a third.
        db.insertPurchase(new Purchase("GPA.1", "gold100", 3000L, 0, "{\"orderId\":\"GPA.1\",\"v\":2}", "sig3"));

        List<Purchase> purchased = db.getByState(Purchase.State.PURCHASED);
        assertEquals(2, purchased.size());
        // The order that getByState returns is not relied on, so the GPA.1 record is picked by its
        // id.
        Purchase replaced = purchased.get(0).getOrderId().equals("GPA.1") ? purchased.get(0) : purchased.get(1);
        assertEquals(3000L, replaced.getPurchaseTime());
        assertEquals("sig3", replaced.getSignature());

        db.changeState(replaced, Purchase.State.REFUNDED);
        assertEquals(1, db.getByState(Purchase.State.PURCHASED).size());
        List<Purchase> refunded = db.getByState(Purchase.State.REFUNDED);
        assertEquals("GPA.1", refunded.get(0).getOrderId());
        // A refunded record reads back with purchase state 2.
        assertEquals(2, refunded.get(0).getPurchaseState());
        assertEquals(0, db.getByState(Purchase.State.CANCELED).size());
    }
}
