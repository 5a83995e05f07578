package com.tortabex.okeygolden.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * What queryInventoryAsync found: the details of the SKUs asked for and the purchases still owned.
 */
public class Inventory {
    private final List<SkuDetails> skues = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();

    void addSkuDetails(SkuDetails details) {
        skues.add(details);
    }

    void addPurchase(Purchase purchase) {
        purchases.add(purchase);
    }

    public List<SkuDetails> getAllSkues() {
        return skues;
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
