/*
 * Holds one store purchase, either built from separate fields or parsed from the purchase JSON the
 * store signs. The raw JSON and signature are kept verbatim beside the extracted orderId,
 * productId (as sku), purchaseTime and purchaseState.
 */
package com.tortabex.okeygolden.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON and the signature over that JSON.
 */
public class Purchase {

    /** Google Play's purchase states. */
    public enum State {
        /**
         * These are the numbers the store sends in purchaseState. The class keeps that value as a
         * raw int and does not convert it to this enum.
         */
        PURCHASED(0), CANCELED(1), REFUNDED(2);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String originalJson;
    private final String signature;

    public Purchase(String orderId, String sku, long purchaseTime, int state, String originalJson,
                    String signature) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseState = state;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /**
     * Only a string that is not a JSON object throws. Missing fields fall back to the opt
     * defaults: for example, JSON without purchaseTime gives 0, and without orderId gives an empty
     * orderId.
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this(new JSONObject(originalJson), originalJson, signature);
    }

    /**
     * Private, so the object parsed once by the public constructor feeds the field constructor.
     */
    private Purchase(JSONObject o, String originalJson, String signature) {
        this(o.optString("orderId"), o.optString("productId"), o.optLong("purchaseTime"),
                o.optInt("purchaseState"), originalJson, signature);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /** The token that consuming the purchase needs, or "" when the JSON has none. */
    public String getToken() {
        try {
            // The raw JSON is parsed again on each call, since the token is not kept in a field.
            return new JSONObject(originalJson).optString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return "Purchase(order " + orderId + ", sku " + sku + "): " + originalJson;
    }
}
