package com.tortabex.okeygolden.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One item of the store's catalogue, read from the JSON that getSkuDetails returns.
 */
public class SkuDetails {
    private final String sku;
    private final String currency;
    private final long amount;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        currency = o.optString("price_currency_code");
        amount = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return sku;
    }

    public String getCurrency() {
        return currency;
    }

    /** The price in micros: 990000 is 0.99. */
    public long getAmount() {
        return amount;
    }
}
