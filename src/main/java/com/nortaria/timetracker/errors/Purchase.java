package com.nortaria.timetracker.errors;

/**
 * One owned product, known by its SKU.
 */
public class Purchase {
    private String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
