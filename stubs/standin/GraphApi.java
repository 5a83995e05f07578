/*
 * Stand-in for Facebook's sign-in and Graph API, which can't run here. An HTTPS server on loopback
 * (graph.social.test, which src/test/resources/hosts maps to this machine; its key is made in the
 * build) answers /me and /me/friends from the profile and friends it is given, answers every other
 * call with an id, and records each request with its parameters. Sign-in saves a signed-in user's
 * token where Facebook's login page would leave it; the requests dialog is answered as its page
 * would, by the redirect it ends in.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

public class GraphApi {
    private static final Pattern FORM_FIELD = Pattern.compile("name=\"([^\"]+)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL);
    private static final String DEFAULT_DOMAIN = Settings.getFacebookDomain();

    /** One request as the server got it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Call(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }
    }

    public final List<Call> calls = new CopyOnWriteArrayList<>();
    /** The signed-in user's profile; null makes /me fail. */
    public volatile JSONObject me;
    public volatile JSONArray friends = new JSONArray();
    private final HttpsServer server;

    public GraphApi() throws Exception {
        // The JDK's own HttpURLConnection refuses the SDK's requests; Android's handlers serve them.
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler()
                    : "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // once a JVM
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        Settings.setFacebookDomain("social.test:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = PurchaseServer.query(exchange.getRequestURI().getRawQuery());
        for (Matcher field = FORM_FIELD.matcher(body); field.find(); ) params.put(field.group(1), field.group(2));
        String path = exchange.getRequestURI().getPath();
        calls.add(new Call(exchange.getRequestMethod(), path, params));

        int status = 200;
        String reply;
        try {
            if (path.endsWith("/me/friends")) {
                reply = new JSONObject().put("data", friends).toString();
            } else if (path.endsWith("/me") && me != null) {
                reply = me.toString();
            } else if (path.endsWith("/me")) {
                status = 400;
                reply = "{\"error\":{\"message\":\"Error validating access token\",\"type\":\"OAuthException\",\"code\":190}}";
            } else {
                reply = new JSONObject().put("id", String.valueOf(calls.size())).toString();
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Saves a signed-in user's token with the permissions the game asks for, as Facebook's login would. */
    public static void signIn(Context context, String token) {
        Bundle saved = new Bundle();
        TokenCachingStrategy.putToken(saved, token);
        TokenCachingStrategy.putExpirationDate(saved, new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
        TokenCachingStrategy.putLastRefreshDate(saved, new Date());
        TokenCachingStrategy.putPermissions(saved, Arrays.asList("email", "user_friends", "public_profile"));
        TokenCachingStrategy.putSource(saved, AccessTokenSource.WEB_VIEW);
        new SharedPreferencesTokenCachingStrategy(context).save(saved);
    }

    /** The page of the dialog on screen. */
    public static WebView dialogPage() {
        return findPage(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static WebView findPage(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView page = findPage(((ViewGroup) view).getChildAt(i));
            if (page != null) return page;
        }
        return null;
    }

    /** Ends the requests dialog as its page would: sent with requestId, or cancelled when it is null. */
    public static void answerDialog(String requestId) {
        WebView page = dialogPage();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                requestId == null ? "fbconnect://cancel" : "fbconnect://success?request=" + requestId);
    }

    /** Stops the server and clears what the SDK keeps between sessions. */
    public void stop() throws Exception {
        server.stop(0);
        Session.setActiveSession(null);
        Field context = Session.class.getDeclaredField("staticContext");
        context.setAccessible(true);
        context.set(null, null);
        Settings.setFacebookDomain(DEFAULT_DOMAIN);
    }
}
