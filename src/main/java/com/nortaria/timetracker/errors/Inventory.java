package com.nortaria.timetracker.errors;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the purchases owned and the store details of products, both by
 * SKU. A SKU missing from either map is not owned or has no details.
 */
public class Inventory {
    private Map<String, Purchase> purchases = new HashMap<>();
    private Map<String, SkuDetails> details = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }
}
