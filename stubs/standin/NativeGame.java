/*
 * Stand-in for the game's native library: the game's C++ side is not rebuilt here. Robolectric
 * routes the `native` methods of FbApi and iap to the shadows below (src/test/resources/
 * robolectric.properties); each records its call with its arguments in CALLS. GetPurchaseUrl
 * answers the setting okeygolden.purchase.url, which PurchaseServer points at itself.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeGame {
    /** Each call: its name, then its arguments. */
    public static final List<List<String>> CALLS = new CopyOnWriteArrayList<>();

    static void record(String name, String... args) {
        List<String> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        CALLS.add(call);
    }

    /** The arguments of the last call of that name, or null. */
    public static List<String> last(String name) {
        List<String> found = null;
        for (List<String> call : CALLS) {
            if (call.get(0).equals(name)) found = call.subList(1, call.size());
        }
        return found;
    }

    public static int count(String name) {
        int n = 0;
        for (List<String> call : CALLS) {
            if (call.get(0).equals(name)) n++;
        }
        return n;
    }

    /** Runs the main looper until done holds, for 10 s at most, as work of other threads posts to it. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits as idleUntil for a call of that name; returns its arguments, or null. */
    public static List<String> await(String name) throws InterruptedException {
        idleUntil(() -> last(name) != null);
        return last(name);
    }

    @Implements(className = "com.tortabex.okeygolden.FbApi")
    public static class FbApiNatives {
        @Implementation
        protected static void LoginSuccess(String token, String id, String fname, String lname, String emailAddr,
                                           String gender, String link, String friends_str) {
            record("LoginSuccess", token, id, fname, lname, emailAddr, gender, link, friends_str);
        }

        @Implementation
        protected static void OnInviteSuccess() {
            record("OnInviteSuccess");
        }

        @Implementation
        protected static void LoginFailed() {
            record("LoginFailed");
        }

        @Implementation
        protected static void SessionValid() {
            record("SessionValid");
        }

        @Implementation
        protected static void PictureLoadLink(String uid, String link) {
            record("PictureLoadLink", uid, link);
        }
    }

    @Implements(className = "com.tortabex.okeygolden.iap")
    public static class IapNatives {
        @Implementation
        protected static void SetPurchaseList(String listJson) {
            record("SetPurchaseList", listJson);
        }

        @Implementation
        protected static void OnPurchaseSuccess() {
            record("OnPurchaseSuccess");
        }

        @Implementation
        protected static void OnPurchaseFailed() {
            record("OnPurchaseFailed");
        }

        @Implementation
        protected static String GetPurchaseUrl() {
            record("GetPurchaseUrl");
            return System.getProperty("okeygolden.purchase.url");
        }
    }
}
