/*
 * Stand-in for Google Play's in-app billing service (v3), which can't run here. Registered with
 * Robolectric as the service that IabHelper's BIND intent reaches. It serves the SKU details of the
 * catalogue it is given, owns nothing unless told to, consumes what it is asked to, and answers
 * unpaid: its purchase screen comes back cancelled. Only a test may set it to paid; then the screen
 * comes back with purchase data and a signature that the app's key check refuses, as no key exists
 * for it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Application app;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    public final List<String> consumed = new CopyOnWriteArrayList<>();
    /** Set by tests alone. */
    public boolean paid = false;
    private int orders = 0;
    private String lastSku;

    /** Registers the store as the service that the billing BIND intent reaches. */
    public PlayStore(Application app) {
        this.app = app;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), this);
    }

    public void sell(String sku, long priceMicros, String currency) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
    }

    /** Makes the store own a purchase until it is consumed; returns its JSON. */
    public synchronized String own(String sku, String signature) throws JSONException {
        String token = "token-" + (++orders);
        String json = new JSONObject().put("orderId", "GPA." + orders).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        owned.put(token, new String[] {json, signature});
        return json;
    }

    /** Answers the purchase screen that the last buy intent opened in act. */
    public void answerPurchaseScreen(Activity act) throws JSONException {
        int requestCode = shadowOf(act).getLastIntentSenderRequest().requestCode;
        if (!paid) {
            shadowOf(act).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            return;
        }
        String signature = Base64.encodeToString("not signed".getBytes(), Base64.NO_WRAP);
        Intent data = new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", own(lastSku, signature))
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(act).callOnActivityResult(requestCode, Activity.RESULT_OK, data);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        if (!catalogue.containsKey(sku)) {
            reply.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return reply;
        }
        lastSku = sku;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        reply.putInt("RESPONSE_CODE", OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", OK);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (owned.remove(purchaseToken) == null) return ITEM_NOT_OWNED;
        consumed.add(purchaseToken);
        return OK;
    }
}
