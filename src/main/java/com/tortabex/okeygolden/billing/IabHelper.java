/*
 * Wraps the remote in-app billing service. startSetup binds to it and checks support, and the
 * connected service object is then shared by the purchase, query and consume calls. A purchase is
 * started through an activity and finishes in handleActivityResult, which matches it by the saved
 * request code and pending listener. Inventory queries and consumption each run on a new thread
 * and post their outcome to the main looper. Every purchase handed to a listener or put in an
 * Inventory has first passed verify against the stored base64 public key.
 */
package com.tortabex.okeygolden.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service, version 3. Each purchase that the service reports
 * is checked against the app's public key before it is handed on.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Errors raised by this class itself use negative codes, which keeps them apart from the
     * store's response codes such as 0 and 3 above.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Every service call passes this version and the inapp item type, so only one-time in-app
     * items are queried, bought or consumed.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Keys of the Bundles exchanged with the service.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * The arguments are purchase first, then result, the reverse of the purchase listener.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so async results reach listeners on the UI thread whichever thread
     * created the helper.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    /**
     * Set when the binding connects and cleared on disconnect or dispose. The purchase, query and
     * consume calls use it directly, so they need a finished, successful setup first.
     */
    private IInAppBillingService service;
    /**
     * Kept so dispose can unbind. It is null when binding was refused or already undone.
     */
    private ServiceConnection connection;
    /**
     * These two fields describe the one purchase in flight. A second launch overwrites both, and
     * handleActivityResult clears the listener so each result is delivered at most once.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Uses the application context, so the helper does not keep the caller's activity alive
        // and the binding can outlive that activity.
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void logDebug(String msg) {
        if (debugLogging) Log.d(TAG, msg);
    }

    /**
     * Binds to the billing service. The listener hears a failure when no service answers the
     * intent or the service does not support in-app billing v3.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setup finishes here, asynchronously, once the binding connects. Connection callbacks
        // arrive on the main thread, so the setup listener runs there.
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(),
                            ITEM_TYPE_INAPP);
                    // Setup succeeds only when the service answers 0. For example, an answer of 3
                    // gives a failed result carrying code 3.
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing v3 is not supported."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the reference is dropped and the connection stays bound. If the system
                // reconnects, onServiceConnected runs again and calls the setup listener a second
                // time.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding to a service needs an explicit target, so the intent is pinned to the Play Store
        // package.
        intent.setPackage("com.android.vending");
        // bindService is tried only when some service resolves the intent. Either failure reports
        // code 3 synchronously, before startSetup returns.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only when a binding exists, because unbindService throws for a connection that
        // is not registered.
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Opens the store's purchase screen; its result comes back through handleActivityResult with
     * requestCode.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) {
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
            // Saved before the screen starts, so handleActivityResult can match the result to this
            // flow.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The zeros are the fill-in intent's flag mask, flag values and extra flags. The
            // result comes back through the activity's onActivityResult under requestCode.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | android.content.IntentSender.SendIntentException e) {
            // Cleared so a later result carrying the same request code is not taken for this
            // failed flow.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Failed to start the purchase flow: " + e), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The code must match the last launched flow and a flow must still be pending. For
        // example, a second result for the same code returns false because the first one cleared
        // the listener.
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;

        // Any activity result other than RESULT_OK, or a missing data intent, is reported as a
        // user cancel.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra defaults to 0, so the outcome then rests on the purchase
        // data and signature checks below.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String json = data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (json == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data."), null);
        } else if (!verify(json, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed."), null);
        } else {
            try {
                // Verified JSON that does not parse as an object still ends with
                // IABHELPER_BAD_RESPONSE and a null purchase.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(json, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * Reads the owned purchases and, if asked, the details of skus on a background thread, and
     * reports on the UI thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Created before the queries, so the listener always receives an inventory, partly
                // filled when a later step fails.
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                    // SKU details are fetched only after the purchases query succeeded, and only
                    // when the caller asked for them.
                    if (result.isSuccess() && querySkuDetails) result = querySkuDetails(skus, inv);
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                final IabResult finished = result;
                uiHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finished, inv);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Null asks for the first page. Each reply may carry a token for the next page, and the
        // loop ends when the token is null or empty.
        String continuation = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
            int response = owned.getInt(RESPONSE_CODE);
            // An error on any page returns at once, and purchases already added from earlier pages
            // stay in inv.
            if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying purchases.");
            ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // The two lists are read in parallel: the signature at index i belongs to the data at
            // index i. A purchase that fails verification is logged and skipped, and the query
            // still counts as successful.
            for (int i = 0; i < data.size(); i++) {
                if (verify(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, skipping: " + data.get(i));
                }
            }
            continuation = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (continuation != null && !continuation.isEmpty());
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(List<String> skus, Inventory inv) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied because a Bundle takes ArrayList values, while the caller may pass any List.
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error querying SKU details.");
        // Each entry is one SKU's JSON. SkuDetails throws JSONException when productId is missing,
        // which aborts the whole query, and queryInventoryAsync reports it as
        // IABHELPER_REMOTE_EXCEPTION.
        for (String json : details.getStringArrayList(DETAILS_LIST)) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Consumes the purchase by its token on a background thread, and reports on the UI thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The service's answer code is passed straight into the result. getToken
                    // yields an empty token when the purchase JSON has none.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
                }
                final IabResult finished = result;
                uiHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finished);
                    }
                });
            }
        }).start();
    }

    /** Checks the signature over json with the app's public key (SHA1withRSA). */
    private boolean verify(String json, String signature) {
        try {
            // The key is decoded and parsed again on every call. Bad base64
            // (IllegalArgumentException from Base64.decode) or an unparsable key makes verify
            // return false instead of throwing.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON text, so the string as
            // received must be checked, not a re-serialised object.
            sig.update(json.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
