/*
 * Bridges the game's native code to Google Play in-app billing: initialize builds the billing
 * helper on the UI thread and, once setup succeeds, waits two seconds and queries inventory for
 * the SKUs previously passed to setSkuList. The query sends prices back through SetPurchaseList
 * and re-checks each owned purchase. iapGooglePlay starts a purchase, and its result comes back
 * through onActivityResult into onIabPurchaseFinished. Successful purchases reach buyGolden, which
 * asks a server to confirm them before reporting success or failure to the native side and
 * consuming the item. The outcome is also stored so that update can deliver it once more from the
 * caller's loop.
 */
package com.tortabex.okeygolden;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.tortabex.okeygolden.billing.IabHelper;
import com.tortabex.okeygolden.billing.IabResult;
import com.tortabex.okeygolden.billing.Inventory;
import com.tortabex.okeygolden.billing.Purchase;
import com.tortabex.okeygolden.billing.SkuDetails;

import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iap {

    /**
     * observer functions
     */
    private native static void SetPurchaseList(String listJson);

    /**
     * Native callback invoked both directly by firePurchaseSuccess and later by update while a
     * stored success is pending.
     */
    private native static void OnPurchaseSuccess();

    private native static void OnPurchaseFailed();

    /**
     * Supplies the base URL for server confirmation; buyGolden appends parameters starting with
     * "&", so the returned string is expected to already contain a query part.
     */
    private native static String GetPurchaseUrl();

    public static void authOK() {

    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW, started from the OkeyX activity instance.
     */
    public static void openURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        OkeyX.getInstance().startActivity(browserIntent);
    }

    /**
     * Set before the UI-thread work is posted, so repeated calls to initialize schedule helper
     * setup only once.
     */
    static boolean isInitialized = false;
    static private Handler m_handler;
    private static final String TAG = "OkeyGoldenTAG";

    private static IabHelper helper;
    /**
     * Becomes true only after a successful setup; until then iapGooglePlay reports failure without
     * contacting billing.
     */
    private static boolean isHelperInitialized;

    /**
     * Pending-notification flag and its outcome, written by the fire methods and consumed by
     * update.
     */
    private static boolean m_needNotify = false;
    private static boolean m_result = false;

    public static void initialize() {
        if (isInitialized == false) {
            isInitialized = true;
            OkeyX.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Created on the UI thread, so the handler is bound to the main looper and the
                    // delayed inventory query later runs there.
                    m_handler = new Handler() {
                    };
                    // compute your public key and store it in base64EncodedPublicKey
                    String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh8ZDOM/qSZPEX/PF+jlBBiN0zz8M2T64Pb6CUewiQeFqe3ivSz00yk7ng5VUc6J34FVVz9xA0D8QlcfphtMU0K3u+4lxos1xbLrCTfC9gAR4SfVAOiGDK+RZNxCDBg2NpB79c1mqu5W4qh1grpmtQJwScohva3a2aq8muo6SEgXDudZJlU1qQNjLVFUshQLHLgiaI0socdZF+zA3bhGso0Ya6XBFA0deX8G5WD0L96sOusTRVdG14bMv4YH7f3e9iszgLMjRet61eKcCTuxNYMfLy2IWrlg3dIZd7AcW+QBUl1wNEcxyOQgEqbfGMoN8v6qcdu0hBMdX2X73cJ5awwIDAQAB";

                    // Create the helper, passing it our context and the public key to verify signatures with
                    helper = new IabHelper(OkeyX.getInstance(), base64EncodedPublicKey);

                    // enable debug logging (for a production application, you should set this to false).
                    helper.enableDebugLogging(true);

                    // Start setup. This is asynchronous and the specified listener
                    // will be called once setup completes.
                    helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            iap.onIabSetupFinished(result);
                        }
                    });

                }

            });
        }
    }

    /**
     * Returns false while the helper does not exist yet, so callers can treat the result as not
     * handled by billing.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null) return false;

        return helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Disposes the helper but leaves the reference and isHelperInitialized as they are.
     */
    public static void onDestroy() {
        if (helper != null) helper.dispose();
    }

    public static ArrayList<String> skuList = new ArrayList<String>();

    /**
     * Expects a JSON array of SKU strings such as ["a","b"]; the list is cleared first, so on a
     * parse error it keeps only the entries read before the error. Call it before setup finishes,
     * because the inventory query reads skuList.
     */
    public static void setSkuList(String listJson){
        try {
            skuList.clear();
            JSONArray ar = new JSONArray(listJson);
            for(int i = 0; i < ar.length(); ++i) {
                String sku = ar.getString(i);
                skuList.add(sku);
            }
        }catch (JSONException e) {
            Log.e("iap ERROR", e.getMessage());
        }
    }

    /**
     * Starts the purchase flow tagged with PURCHASE_ACTIVITY_RESULT_CODE; if setup has not
     * succeeded, failure is reported at once, and exceptions from launching are swallowed with no
     * callback.
     */
    public static void iapGooglePlay(String itemId) {
        try {
            if (isHelperInitialized) {
                helper.launchPurchaseFlow(OkeyX.getInstance(), itemId,
                        PURCHASE_ACTIVITY_RESULT_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                            public void onIabPurchaseFinished(IabResult result, Purchase
                                    info) {
                                iap.onIabPurchaseFinished(result, info);
                            }
                        });
            } else {
                firePurchaseFailed();
            }

        } catch (Exception e) {

        }

    }

    /**
     * Meant to be polled: when a result is pending it calls the matching native callback once and
     * clears the flag, so later calls do nothing until the next fire.
     */
    public static void update() {
        if (m_needNotify) {
            if (m_result) {
                OnPurchaseSuccess();
            } else {
                OnPurchaseFailed();
            }
            m_needNotify = false;
        }
    }

    /**
     * Records the outcome for update and also notifies the native side immediately.
     */
    private static void firePurchaseSuccess() {
        m_result = true;
        m_needNotify = true;
        OnPurchaseSuccess();
    }

    private static void firePurchaseFailed() {
        m_result = false;
        m_needNotify = true;
        OnPurchaseFailed();
    }

    /**
     * On failure only a log is written: isHelperInitialized stays false, and no inventory query or
     * native callback happens.
     */
    private static void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "Setup finished.");
        if (result.isFailure()) {
            // Oh noes, there was a problem.
            Log.d(TAG, "Problem setting up in-app billing: " + result);
            return;
        } else {

            isHelperInitialized = true;
            Log.d(TAG, "Setup successful. Querying inventory.");

            // The query is posted on the main-looper handler with a 2000 ms delay; the helper
            // check guards against it being cleared before the delay ends.
            m_handler.postDelayed(new Runnable() {
                public void run() {
                    if (helper != null) {
                        try {
                            helper.queryInventoryAsync(true, skuList,
                                    new IabHelper.QueryInventoryFinishedListener() {
                                        @Override
                                        public void onQueryInventoryFinished(IabResult result,
                                                                             Inventory inv) {
                                            iap.onQueryInventoryFinished(result, inv);
                                        }
                                    });
                        } catch (Exception e) {
                        }
                    }
                }
            }, 2000);
        }

    }

    /**
     * On a failed query nothing is sent to the native side and owned purchases are not rechecked.
     */
    private static void onQueryInventoryFinished(IabResult result,
                                                 Inventory inv) {
        Log.d(TAG, "Got inventory");
        if (result.isFailure()) {
            Log.d(TAG, "Failure on inventory query " + result);
            return;
        }


        JSONObject obj = new JSONObject();
        try {
            // Builds an object keyed by SKU, each value holding currency and price; any exception
            // stops the loop but keeps the entries already added.
            for (SkuDetails skues : inv.getAllSkues()) {
                JSONObject jObjectP = new JSONObject();
                jObjectP.put("currency", skues.getCurrency());
                // The amount is divided by one million to get the display price, e.g. 1990000
                // gives 1.99.
                jObjectP.put("price", skues.getAmount() / 1000000.00);
                obj.put(skues.getSku(), jObjectP);
            }
        }catch (Exception e){

        }

        // Sent even if no details were added, in which case the string is "{}".
        SetPurchaseList(obj.toString());


        List<Purchase> purchases = inv.getAllPurchases();
        // Every purchase still owned is sent through server confirmation again, which consumes it
        // on success.
        for (Purchase p : purchases) {
            Log.d(TAG, "Own purchase: " + p + ". Consume it.");
            buyGolden(p);
        }
    }

    /**
     * Request code passed to launchPurchaseFlow; handleActivityResult uses it to match the
     * returning activity result.
     */
    private static final int PURCHASE_ACTIVITY_RESULT_CODE = 136425;

    private static void onIabPurchaseFinished(IabResult result, Purchase info) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);

        if (result.isFailure()) {
            int resultId = result.getResponse();
            // Every failure branch only logs differently; all of them end in firePurchaseFailed.
            if (resultId == 7) {
                Log.d(TAG, "Already own it: " + result);
            } else if (resultId == IabHelper.IABHELPER_USER_CANCELLED) {
                //client cancel purchase
            } else {
                Log.d(TAG, "Error purchasing: " + result);
            }
            firePurchaseFailed();
            return;
        } else {
            Log.d(TAG, "Purchase successful." + info.getSku());
            // The result is not reported here; buyGolden reports success or failure after the
            // server replies.
            buyGolden(info);
        }
    }

    /**
     * Consumption is asynchronous and logs whether it started on the main thread; it is called
     * only after server confirmation succeeds.
     */
    private static void consume(Purchase purchase) {
        Log.d(TAG, "Consuming " + purchase);
        Log.d(TAG, "IS ON UI THREAD " + (OkeyX.getInstance().getMainLooper().getThread() == Thread.currentThread()));
        helper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(final Purchase p, IabResult result) {
                iap.onConsumeFinished(p, result);
            }
        });
    }

    /**
     * Only logs the outcome; a failed consume does not change the purchase result already
     * reported.
     */
    private static void onConsumeFinished(Purchase purchase, IabResult result) {
        if (result.isSuccess()) {
            Log.d(TAG, "Consumed " + purchase);

            Log.d(TAG, "result " + result.getMessage());
        } else {
            Log.d(TAG, "Error while consuming " + result + ", purchase: " + purchase);
        }
    }

    /**
     * Confirms a purchase with the server by a blocking HTTPS GET and then reports the outcome.
     * Any exception, such as encoding, network or parse errors, counts as failure.
     */
    private static void buyGolden(Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + ", purchase: " + purchase);
        boolean res = true;
        try {
            // The raw purchase JSON and signature are URL-encoded, so characters like "{" or "+"
            // survive as query values.
            String purchaseData = URLEncoder.encode(purchase.getOriginalJson(), "utf-8");
            String purchaseSign = URLEncoder.encode(purchase.getSignature(), "utf-8");

            String url = GetPurchaseUrl() + "&j=" + purchaseData +
                    "&s=" + purchaseSign;

            Log.i(TAG, "purchase url built");

            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("https", sf, 443));

            new SingleClientConnManager(params, registry);

            DefaultHttpClient httpclient = new DefaultHttpClient(params);
            HttpResponse response = httpclient.execute(new HttpGet(url));
            // Only status 200 can succeed; for other codes the response body is closed unread and
            // the purchase fails.
            if (response.getStatusLine().getStatusCode() == 200) {
                String responseString = EntityUtils.toString(response.getEntity());
                Log.v(TAG, responseString);
                // Success means the body contains the character '1' anywhere, e.g. "1" or "ok 10"
                // pass, while "0" or an empty body fail.
                res = responseString.indexOf('1') != -1;
            } else {
                response.getEntity().getContent().close();
                res = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "not buy gold " + e);
            res = false;
        }
        // On success the native side is told first and the purchase is then consumed.
        if (res) {
            iap.firePurchaseSuccess();
            consume(purchase);
        } else {
            iap.firePurchaseFailed();
        }

    }


    /**
     * Socket factory whose sockets come from a TLS SSLContext initialized with default platform
     * managers instead of from the truststore given to the superclass.
     */
    static class MySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // default platform trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an existing socket, as when tunnelling through a proxy.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
