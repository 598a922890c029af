package com.nortaria.timetracker.errors;

/**
 * Store listing of one product: its price text and the currency it is given in.
 */
public class SkuDetails {
    private String price;
    private String currency;

    SkuDetails(String price, String currency) {
        this.price = price;
        this.currency = currency;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
