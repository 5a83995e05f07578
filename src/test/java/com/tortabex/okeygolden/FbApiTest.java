/*
 * Tests FbApi's static entry points against a Robolectric-built OkeyX. Each test starts with
 * NativeGame's recorded calls cleared and a GraphApi whose me and friends fields hold one profile
 * and two friends. It then drives FbApi and checks which native callbacks were recorded, with what
 * arguments. Work that FbApi posts to the main looper runs when the looper is idled, and Facebook
 * SDK background posts are caught by swapping the SDK executor.
 */
package com.tortabex.okeygolden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.GraphApi;
import standin.NativeGame;

/** Facebook login, session, logout, invites, Open Graph, pictures, device info. */
@RunWith(RobolectricTestRunner.class)
public class FbApiTest {
    /**
     * The invite text. The invite test looks for it percent-encoded in the dialog URL.
     */
    private static final String MESSAGE = "Altın gibi bir Okey oyunu OkeyGolden";
    private final Application app = RuntimeEnvironment.getApplication();
    private GraphApi graph;
    private OkeyX game;

    @Before
    public void setUp() throws Exception {
        NativeGame.CALLS.clear();
        graph = new GraphApi();
        // The first and last names carry surrounding spaces, so the login test can show that FbApi
        // trims them.
        graph.me = new JSONObject().put("id", "1001").put("first_name", " Ayşe ").put("last_name", "Yılmaz ")
                .put("email", "ayse@okey.test");
        graph.friends = new JSONArray().put(new JSONObject().put("id", "2001").put("name", "Can"))
                .put(new JSONObject().put("id", "2002").put("name", "Ece"));
        // Setting up the activity runs onCreate, which initialises FbApi against this activity
        // before any test body runs.
        game = Robolectric.buildActivity(OkeyX.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        graph.stop();
    }

    private List<String> login() throws Exception {
        // A token is signed in first, so Login needs no login page. The last test leaves this step
        // out and gets the page.
        GraphApi.signIn(app, "token-1");
        FbApi.Login();
        // Waits for the native LoginSuccess call and returns its arguments.
        return NativeGame.await("LoginSuccess");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginSendsTheProfileAndFriendsAndMarksTheSessionValid() throws Exception {
        List<String> success = login();

        assertEquals("token-1", success.get(0));
        // Arguments 1 to 6 are the id, the trimmed first and last names, the email and two blank
        // fields. Argument 7 is the friends JSON.
        assertEquals(List.of("1001", "Ayşe", "Yılmaz", "ayse@okey.test", "", ""), success.subList(1, 7));
        JSONArray friends = new JSONObject(success.get(7)).getJSONArray("data");
        assertEquals(2, friends.length());
        // Every friend returned is marked as having the game installed.
        for (int i = 0; i < friends.length(); i++) assertTrue(friends.getJSONObject(i).getBoolean("installed"));
        assertEquals("1001", OkeyX.Fbid);
        assertTrue(FbApi.isFBSessionValid());
    }

    @Test
    public void loginFailsWhenTheProfileCannotBeRead() throws Exception {
        // A null profile makes the profile read fail. That must give LoginFailed, no LoginSuccess
        // and an invalid session.
        graph.me = null;
        GraphApi.signIn(app, "token-1");
        FbApi.Login();

        assertNotNull(NativeGame.await("LoginFailed"));
        assertEquals(0, NativeGame.count("LoginSuccess"));
        assertFalse(FbApi.isFBSessionValid());
    }

    @Test
    public void logoutClearsTheFlagAndTheSession() throws Exception {
        login();

        FbApi.Logout();
        // Logout completes on the main looper, so the looper is idled before the checks.
        idle();

        assertFalse(FbApi.isFBSessionValid());
        assertTrue(Session.getActiveSession().isClosed());
        // The token cached in shared preferences must be gone too, not just the session closed.
        assertFalse(TokenCachingStrategy.hasTokenInformation(new SharedPreferencesTokenCachingStrategy(app).load()));
    }

    @Test
    public void invitesOpenTheRequestsDialogAndOnlyASentGameInviteIsReported() throws Exception {
        login();
        // URLEncoder turns spaces into plus signs, while the dialog URL uses %20, so the expected
        // fragment is rewritten to match.
        String message = "message=" + URLEncoder.encode(MESSAGE, "UTF-8").replace("+", "%20");

        FbApi.Invite();
        idle();
        assertTrue(shadowOf(GraphApi.dialogPage()).getLastLoadedUrl().contains(message));
        GraphApi.answerDialog("req-1");

        FbApi.getGameInvite("2001,2002");
        idle();
        String page = shadowOf(GraphApi.dialogPage()).getLastLoadedUrl();
        // The chosen friend ids are passed comma-joined and percent-encoded as the to parameter.
        assertTrue(page, page.contains(message) && page.contains("to=2001%2C2002"));
        // A dialog closed without a request id reports nothing. Only the later answer carrying an
        // id does, so the count moves from 0 to 1. The plain Invite answered earlier does not
        // count either.
        GraphApi.answerDialog(null);
        assertEquals(0, NativeGame.count("OnInviteSuccess"));

        FbApi.getGameInvite("2001");
        idle();
        GraphApi.answerDialog("req-2");
        assertEquals(1, NativeGame.count("OnInviteSuccess"));
    }

    @Test
    public void openGraphPostsTheActionWithTheObjectKeyOfItsType() throws Exception {
        login();
        Executor executor = Settings.getExecutor();
        List<Runnable> posts = new ArrayList<>();
        // Posts are queued instead of run. This shows FbApi hands them to the SDK executor rather
        // than running them on the main thread, and they run only after the saved executor is
        // restored.
        Settings.setExecutor(posts::add);

        FbApi.getOpenGraph("3", "https://okeygolden.test/room/7");
        idle();
        FbApi.getOpenGraph("12", "https://okeygolden.test/bonus");
        idle();
        Settings.setExecutor(executor);
        assertEquals("posted off the main thread", 2, posts.size());
        posts.forEach(Runnable::run);

        // The last two Graph calls are the two posts, in order. Type 3 becomes the create action
        // with a room object and type 12 becomes won with bonuspoint, and each URL gains type and
        // v query parameters.
        GraphApi.Call create = graph.calls.get(graph.calls.size() - 2);
        assertEquals("POST", create.method);
        assertTrue(create.path, create.path.endsWith("/me/okeygolden:create"));
        assertEquals("https://okeygolden.test/room/7?type=3&v=1.6", create.params.get("room"));
        GraphApi.Call won = graph.calls.get(graph.calls.size() - 1);
        assertTrue(won.path, won.path.endsWith("/me/okeygolden:won"));
        assertEquals("https://okeygolden.test/bonus?type=12&v=1.6", won.params.get("bonuspoint"));
    }

    @Test
    public void profilePictureLinkIsSentToTheGame() {
        FbApi.GetProfilePicture("1001");
        idle();

        // The picture link arrives with the user id first and a picture URL for that id second.
        List<String> link = NativeGame.last("PictureLoadLink");
        assertEquals("1001", link.get(0));
        assertTrue(link.get(1), link.get(1).startsWith("https://graph.social.test:") && link.get(1).contains("/1001/picture"));
    }

    @Test
    public void deviceInfoIsModelAndRelease() {
        // The model and the release are joined by a single space.
        assertEquals(Build.MODEL + " " + Build.VERSION.RELEASE, FbApi.GetDeviceInfo());
    }

    @Test
    public void loginWithoutATokenOpensTheLoginPageAndACancelFails() throws Exception {
        FbApi.Login();
        idle();
        // Without a signed-in token, Login starts the SDK's LoginActivity for a result. Answering
        // it with RESULT_CANCELED must end in LoginFailed.
        ShadowActivity.IntentForResult page = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), page.intent.getComponent().getClassName());

        shadowOf(game).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertNotNull(NativeGame.await("LoginFailed"));
    }
}
