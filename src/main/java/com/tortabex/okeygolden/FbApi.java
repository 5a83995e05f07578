/*
 * Drives Facebook login, invites, Open Graph posts and profile picture links for the app, and
 * reports results through native methods. The static entry points such as Login, Invite,
 * getGameInvite, getOpenGraph, Logout and GetProfilePicture only queue a Message. The Handler
 * built in initialize then runs the matching instance method, so initialize must run before any of
 * them. Login opens a new session, fetches the profile and then the friend list, and calls native
 * LoginSuccess or LoginFailed. A preference flag that login sets and logout clears is all that
 * isFBSessionValid reads.
 */
package com.tortabex.okeygolden;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.internal.ServerProtocol;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one shared instance whose profile fields are filled during login and then handed to
 * LoginSuccess.
 */
class FbApi {
	private String m_name;
	private String m_lname;
	private String m_id;
	private String m_email;
	private String m_gender;
	private String m_bigpicture;
	/**
	 * Set lazily by getInstance; the handler sends every message to this object, not to the object
	 * initialize was called on.
	 */
	private static FbApi m_instance = null;
	private Activity m_activity = null;
	/**
	 * Static so the static entry points can reach it; it is null until initialize runs, so calling
	 * them earlier throws NullPointerException.
	 */
	private static Handler m_handler = null;
	private Facebook m_facebook = null;
	private static boolean m_notifyLogin = false;
	private static final String APPID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Read permissions requested at login; login checks each of the three by index, so adding one
	 * here also needs a check there.
	 */
	private static final String[] PERMISSIONS = { "email", "user_friends",
			"public_profile" };
	/**
	 * Message codes for m_handler; each static entry point sends one, and handleMessage maps it to
	 * an instance method.
	 */
	private static final int HANDLER_LOGIN = 2;
	private static final int HANDLER_GET_PROFILE_PICTURE = 3;
	private static final int HANDLER_LOGOUT = 4;
	private static final int HANDLER_INIT = 5;
	private static final int HANDLER_SESSION = 6;
	private static final int HANDLER_INVITE = 7;
	private static final int HANDLER_GRAPH = 8;
	private static final int HANDLER_GAME_INVITE = 9;

	private GraphUser user = null;
	private Session userInfoSession = null;
	private Session mCurrentSession;
	private SessionTracker sessionTracker;
	private GraphPlace place;
	/**
	 * JSON text of the friend list, with every entry tagged installed=true, passed to
	 * LoginSuccess.
	 */
	private String friendsResponse = null;
	/**
	 * Recipient list for gameinvite, overwritten from msg.obj just before each game invite dialog
	 * is shown.
	 */
	private String friendsString="";
	int sendCounter = 0;
	/**
	 * True while one profile and friends fetch is in flight; it stops repeated open-state
	 * callbacks from starting a second fetch chain, and every ending branch sets it back to false.
	 */
	private Boolean isFetching = false;

	/**
	 * Not synchronized; the first call creates the instance and later calls return the same one.
	 */
	public static FbApi getInstance() {
		if (m_instance == null) {
			m_instance = new FbApi();
		}
		return m_instance;
	}

	public Facebook getFacebook() {
		return m_facebook;
	}

	public synchronized void update() {

	}

	public void onResume() {
		Log.v("FacebookAPI", "onResume:");
	}

	/**
	 * Stores the activity used for dialogs and sessions and builds the handler; the no-argument
	 * Handler binds to the calling thread's Looper, so all queued work runs on that thread.
	 */
	public void initialize(Activity activity) {
		Log.v("FacebookAPI", "Login INIT 2.4");
		m_activity = activity;

		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {

				case HANDLER_LOGOUT:
					m_instance.logout();
					break;

				case HANDLER_LOGIN:
					m_instance.login();
					break;

				case HANDLER_INVITE:
					m_instance.invite();
					break;

				case HANDLER_GAME_INVITE:
					// Copied into the field because gameinvite reads friendsString rather than
					// taking a parameter.
					m_instance.friendsString = (String) msg.obj;
					m_instance.gameinvite();
					break;

				case HANDLER_GET_PROFILE_PICTURE: {
					String uid = (String) msg.obj;
					Log.v("FacebookAPI", "profile picture request for " + uid);
					m_instance.getPictureLink(uid);
				}
					break;

				// The type and URL travel in msg.obj and are set by getOpenGraph.
				case HANDLER_GRAPH: {
					String[] graph = (String[]) msg.obj;
					m_instance.getOpenGraphMake(graph[0], graph[1]);
				}
					break;

				default:
					break;
				}
			}

		};

	}

	/**
	 * The host activity's onActivityResult must be forwarded here, or the session opened by login
	 * never learns the login result; with no active session nothing happens.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.v("FacebookAPI", "authorizeCallback:" + resultCode);
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(m_activity,
					requestCode, resultCode, data);
		}
	}

	/**
	 * Builds one Open Graph action from a numeric type string: for ctype "3" and url "u", str is
	 * "u?type=3&v=1.6", sent as the room parameter to me/okeygolden:create.
	 */
	public void getOpenGraphMake(String ctype, String url) {
		String str = url + "?type=" + ctype + "&v=1.6";

		Bundle params = new Bundle();
		String strGraph = "";

		// A non-numeric ctype throws NumberFormatException here; numbers outside 1 to 12 add no
		// parameter and set no action path.
		switch (Integer.parseInt(ctype)) {

		case 1:
			params.putString("level", str);
			strGraph = "me/okeygolden:beat";
			break;
		case 2:
			params.putString("altinpuan", str);
			strGraph = "me/okeygolden:buy";
			break;
		case 3:
			params.putString("room", str);
			strGraph = "me/okeygolden:create";
			break;
		case 4:
			params.putString("friend", str);
			strGraph = "me/okeygolden:invite";
			break;
		case 5:
			params.putString("room", str);
			strGraph = "me/okeygolden:join";
			break;
		case 6:
			params.putString("gift", str);
			strGraph = "me/okeygolden:receive";
			break;
		case 7:
			params.putString("gift", str);
			strGraph = "me/okeygolden:send";
			break;
		case 8:
			params.putString("table", str);
			strGraph = "me/okeygolden:sit";
			break;
		case 9:
			params.putString("game", str);
			strGraph = "me/okeygolden:start";
			break;
		case 10:
			params.putString("hand", str);
			strGraph = "me/okeygolden:win";
			break;
		// Types 10 and 11 post the same win action under different object names, hand and
		// tablebonus.
		case 11:
			params.putString("tablebonus", str);
			strGraph = "me/okeygolden:win";
			break;
		case 12:
			params.putString("bonuspoint", str);
			strGraph = "me/okeygolden:won";
			break;
		default:
			break;
		}

		// Posted with whatever session is active; no login state is checked first.
		Request request = new Request(Session.getActiveSession(), strGraph,
				params, HttpMethod.POST, new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						response.getError();
					}
				});
		// Runs on the SDK's background executor, off the handler's thread. The callback only reads
		// the error.
		request.executeAsync();

	}

	/**
	 * Sends the large picture URL for uid to native code; for uid "42" the link is the SDK's graph
	 * base URL followed by "/42/picture?type=large".
	 */
	public void getPictureLink(String uid) {
		PictureLoadLink(uid, ServerProtocol.getGraphUrlBase() + "/" + uid + "/picture?type=large");
	}

	/**
	 * Shows the SDK request dialog with a fixed message and no preset recipients, so the user
	 * picks friends inside the dialog; the outcome is not reported to native code.
	 */
	public void invite() {
		Bundle params = new Bundle();
		params.putString("message", "Altın gibi bir Okey oyunu OkeyGolden");
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				m_activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (values != null) {
							String request = values.getString("request");
						}
					}

				}).build();
		requestsDialog.show();
	}

	/**
	 * The "to" list is the one given to the getGameInvite call whose message is being handled.
	 */
	public void gameinvite() {

		Bundle params = new Bundle();
		params.putString("message", "Altın gibi bir Okey oyunu OkeyGolden");
		params.putString("to", friendsString);

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				m_activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {

						// Only a bundle that holds a "request" id counts as sent and triggers
						// native OnInviteSuccess; a null bundle does nothing.
						if (values != null) {

							String requestId = values.getString("request");
							if (requestId != null) {
								OnInviteSuccess();
							} else {
								Log.d("FACEBOOK", "fail");
							}
						}
					}

				}).build();
		requestsDialog.show();

	}

	/**
	 * Runs on the handler's thread after Login queues it; the result reaches native code only
	 * through LoginSuccess or LoginFailed.
	 */
	public void login() {

		// Closing any old session first makes each Login start a fresh open, so the state callback
		// below fires again.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().close();
		}
		final Session.NewPermissionsRequest newPermissionsRequest;

		newPermissionsRequest = new Session.NewPermissionsRequest(m_activity,
				PERMISSIONS);
		// Passing true allows the SDK login UI; the callback runs on every state change of the
		// session, not just once.
		Session.openActiveSession(m_activity, true, new Session.StatusCallback() {
			// callback when session changes state
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {

				Log.d("FACEBOOK", "call");

				// A plain close clears the cached token and the fetch guard without reporting
				// anything; only CLOSED_LOGIN_FAILED calls LoginFailed.
				if (state == SessionState.CLOSED) {
					session.closeAndClearTokenInformation();
					isFetching = false;

				}

				else if (state == SessionState.CLOSED_LOGIN_FAILED) {
					session.closeAndClearTokenInformation();
					isFetching = false;
					LoginFailed();
				}

				else if (session.isOpened() && !isFetching) {
					Log.d("FACEBOOK", "if (session.isOpened() && !isFetching)");
					isFetching = true;
					// If any permission is missing, a new read-permission request starts, but the
					// /me request below is still sent right away.
					if (!session.isPermissionGranted(PERMISSIONS[0])
							|| !session.isPermissionGranted(PERMISSIONS[1])
							|| !session.isPermissionGranted(PERMISSIONS[2])) {
						// Make sure the permission is granted before making
						// calls that require it
						session.requestNewReadPermissions(newPermissionsRequest);
					}
					// make request to the /me API
					Request getMe = Request.newMeRequest(session,
							new Request.GraphUserCallback() {
								// callback after Graph API response with user
								// object
								@Override
								public void onCompleted(GraphUser user,
										Response response) {

									Log.d("FACEBOOK", "onCompleted");

									if (user != null) {
										Log.d("FACEBOOK", "user != null");
										JSONObject graphData = response
												.getGraphObject()
												.getInnerJSONObject();

										// optString yields an empty string, not null, when the key
										// is missing.
										String email = graphData
												.optString("email");
										String id = graphData.optString("id");
										String username = user.getUsername();
										String fname = user.getFirstName();
										String lname = user.getLastName();

										if (fname != null)
											m_name = fname.trim();
										if (lname != null)
											m_lname = lname.trim();

										m_id = id;

										// The id is also stored in OkeyX.Fbid for other code.
										OkeyX.Fbid = m_id;
										// Gender and picture link are not fetched; both reach
										// native code as empty strings.
										m_gender = "";
										if (email != null) {
											m_email = email.trim();
										}
										m_bigpicture = "";

										// The friends request starts only after the profile
										// arrives, so LoginSuccess always carries both the profile
										// fields and the friends.
										Request getFriends = Request.newMyFriendsRequest(Session.getActiveSession(),
												new Request.GraphUserListCallback() {

													@Override
													public void onCompleted(List<GraphUser> users, Response response) {

														if (response.getGraphObject() != null) {

															JSONObject graphData = response.getGraphObject().getInnerJSONObject();
															FbApi.this.friendsResponse = graphData.toString();

															// Flag every friend as having the app installed.
															try {
																// Example: {"data":[{"id":"1"}]} becomes
																// {"data":[{"id":"1","installed":true}]}; any parse
																// error leaves friendsResponse as the raw response
																// text.
																JSONObject tmpObj = new JSONObject(friendsResponse);
																JSONArray ja = (JSONArray) tmpObj.get("data");

																for (int kk = 0; kk < ja.length(); kk++) {
																	JSONObject jo = (JSONObject) ja.get(kk);
																	jo.put("installed", true);
																	ja.put(kk, jo);
																}
																tmpObj.remove("data");
																tmpObj.put("data", ja);
																friendsResponse = tmpObj.toString();
															} catch (Exception e) {
															}

															// Called before the preference flag is written, so
															// native code sees success before isFBSessionValid
															// turns true.
															LoginSuccess(Session
																	.getActiveSession()
																	.getAccessToken(),
																	FbApi.this.m_id,
																	FbApi.this.m_name,
																	FbApi.this.m_lname,
																	FbApi.this.m_email,
																	FbApi.this.m_gender,
																	FbApi.this.m_bigpicture,
																	FbApi.this.friendsResponse);

															// flag user as logged in
															Activity act = OkeyX
																	.getInstance();
															// The OkeyX activity's private preferences.
															// isFBSessionValid reads this flag.
															SharedPreferences pref = act
																	.getPreferences(Activity.MODE_PRIVATE);
															SharedPreferences.Editor editor = pref
																	.edit();
															editor.putInt("FBAccessLoginStartup", 1);
															editor.commit();

															isFetching = false;
														} else {
															isFetching = false;
															// A friends response without a graph object fails
															// the whole login even though the profile was read.
															LoginFailed();
														}
													}
												});

										getFriends.executeAsync();

									} else {
										isFetching = false;
										LoginFailed();
									}

								}
							});
					getMe.executeAsync();

				} else if(!session.isOpened()) {
					// A session that is neither opened nor closed, such as one still opening, is
					// only logged.
					Log.d("FACEBOOK", "!session.isOpened()");
				}else {
					Log.d("FACEBOOK", "isFetching");
				}
			}
		});
	}

	/**
	 * Clears the login flag first, so isFBSessionValid returns false at once.
	 */
	public void logout() {
		Activity act = OkeyX.getInstance();
		SharedPreferences pref = act.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("FBAccessLoginStartup", 0);
		editor.commit();
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {
			// With no active session, a fresh Session is made active and then closed with its
			// token information cleared, so a token the SDK cached from an earlier login is still
			// removed.
			session = new Session(m_activity);
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
	}

	public static void test() {
		Log.v("OKEYX", "testMEthods");
	}

	/**
	 * This and the other static entry points only queue a message and return before any result
	 * exists; the work runs later on the handler's thread.
	 */
	public static void Login() {
		Message msg = new Message();
		msg.what = HANDLER_LOGIN;
		m_handler.sendMessage(msg);
	}

	public static void getGameInvite(String fstr) {
		// Travels with the message, so each invite keeps its own list.
		Message msg = new Message();
		msg.what = HANDLER_GAME_INVITE;
		msg.obj = fstr;
		m_handler.sendMessage(msg);

	}

	/**
	 * Index 0 must be the type and index 1 the URL, matching how the handler unpacks the array.
	 */
	public static void getOpenGraph(String ctype, String url) {
		Message msg = new Message();
		msg.what = HANDLER_GRAPH;
		msg.obj = new String[] { ctype, url };
		m_handler.sendMessage(msg);
	}

	public static void Invite() {
		Message msg = new Message();
		msg.what = HANDLER_INVITE;
		m_handler.sendMessage(msg);
	}

	/**
	 * Checks only the stored flag, not the SDK session; it is 1 after a login reached
	 * LoginSuccess, and 0 after logout or when it was never set.
	 */
	public static boolean isFBSessionValid() {
		Activity act = OkeyX.getInstance();
		SharedPreferences pref = act.getPreferences(Activity.MODE_PRIVATE);
		return pref.getInt("FBAccessLoginStartup", 0) == 1;
	}

	/**
	 * Model and OS release joined by a space; for example, "ABC" and "10" give "ABC 10".
	 */
	public static String GetDeviceInfo() {
		return Build.MODEL + " " + Build.VERSION.RELEASE;
	}

	public static void Logout() {
		Message msg = new Message();
		msg.what = HANDLER_LOGOUT;
		m_handler.sendMessage(msg);
	}

	public static void GetProfilePicture(String uid) {
		Message msg = new Message();
		msg.what = HANDLER_GET_PROFILE_PICTURE;
		msg.obj = uid;
		m_handler.sendMessage(msg);
	}

	/**
	 * Implemented in native code through JNI; friends_str receives the JSON built in login, and
	 * link receives m_bigpicture.
	 */
	private static native void LoginSuccess(String token, String id,
			String fname, String lname, String emailAddr, String gender,
			String link, String friends_str);
	
	private static native void OnInviteSuccess();

	private static native void LoginFailed();

	private static native void SessionValid();

	private static native void PictureLoadLink(String uid, String link);

}
