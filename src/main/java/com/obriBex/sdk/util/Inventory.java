/*
 * Collects the user's purchases by product id and hands out a copy of them in the order their ids
 * were first added.
 */
package com.obriBex.sdk.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the user owns, by product id.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same sku replaces the first but keeps the first one's
        // position in the LinkedHashMap.
        mPurchases.put(purchase.getSku(), purchase);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases.values());
    }
}
