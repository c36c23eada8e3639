/*
 * Keeps the logged-in user as a process-wide static JSONObject subclass, together with the calls
 * made on its behalf. login blocks overlapping attempts with isOnLogin, fetches the advertising
 * id, and hands the backend answer to LoginResponseCallback; a failure on the way clears the flag
 * and reports false to the listener. Targeting data the app sets is stored by setTargetData2SP,
 * laid over the server's answer by setResponse, and uploaded whole by saveTargetData. A success
 * code from that upload merges it into reflectLiveopsUserOnServer. getPopUps and updateConversion
 * pass straight through to BackendRequestManager.
 */
package com.igaworks.liveops.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.pushservice.ConnectionEventListener;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the backend returned it, with the targeting data saved on this device over it.
 */
public class LiveOpsUser extends JSONObject {
	// Targeting data set by the app, kept until uploaded again with every saveTargetData.
	static final String TARGETING_PREFS = "LiveOps_TargetingData";
	/**
	 * Read by getLiveOpsUser, getSessionId and saveTargetData. While it is null, saveTargetData
	 * returns without a request and getSessionId returns "".
	 */
	static LiveOpsUser staticUser;
	// The user's attributes as the server holds them.
	static JSONObject reflectLiveopsUserOnServer;
	/**
	 * Set when login starts and cleared here only by loginFailed. While it is true, a further
	 * login call returns at once without ever calling its listener.
	 */
	static boolean isOnLogin = false;

	public static LiveOpsUser getLiveOpsUser() {
		return staticUser;
	}

	public static void login(final Context context, final String usn, final ConnectionEventListener listener) {
		if (isOnLogin) {
			Log.i("LiveOps", "LiveOpsUser login is in progress already.");
			return;
		}
		isOnLogin = true;
		try {
			final DeviceIDManger dim = DeviceIDManger.getInstance(context);
			dim.getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
				@Override
				public void onResult(AdvertisingIdClient.AdInfo adInfo) {
					try {
						// A null AdInfo, a null id and an empty id are all treated as a failed
						// login.
						if (adInfo == null || adInfo.getId() == null || adInfo.getId().equals("")) {
							Log.e("LiveOps", "LiveOpsUser login: google_ad_id is null");
							loginFailed(listener);
							return;
						}
						BackendRequestManager.getBackendRequestManager().login(context, dim.getAESPuid(context), adInfo.getId(), usn, new LoginResponseCallback(listener, context));
					} catch (Exception e) {
						Log.e("LiveOps", "LiveOpsUser login error: " + e.getMessage());
						loginFailed(listener);
					}
				}
			});
		} catch (Exception e) {
			Log.e("LiveOps", "LiveOpsUser login error: " + e.getMessage());
			loginFailed(listener);
		}
	}

	/**
	 * The listener may be null; the flag is cleared first so a retry is possible even then.
	 */
	static void loginFailed(ConnectionEventListener listener) {
		isOnLogin = false;
		if (listener != null) {
			listener.onConnectionResponse(false);
		}
	}

	// Without the checked exception: PopUpHandler seeds a missing key with 0 outside any try.
	@Override
	public JSONObject put(String name, int value) {
		// A JSONException is logged and the object is returned unchanged, so chained calls keep
		// working.
		try {
			return super.put(name, value);
		} catch (JSONException e) {
			Log.e("LiveOps", "LiveOpsUser put error: " + e.getMessage());
			return this;
		}
	}

	/**
	 * Order matters: server fields go in first, then the saved data. For a key in both, the device
	 * value wins; with server age 30 and saved age 31 the user ends with 31. An exception partway
	 * leaves the keys merged before it.
	 */
	public void setResponse(Context context, JSONObject user) {
		try {
			merge(this, user);
			merge(this, savedTargetData(context));
		} catch (Exception e) {
			Log.e("LiveOps", "LiveOpsUser setResponse error: " + e.getMessage());
		}
	}

	public static String getSessionId() {
		LiveOpsUser user = staticUser;
		try {
			// isNull is true both for a missing key and for JSON null, so either yields "".
			if (user != null && !user.isNull("sessionId")) {
				return user.getString("sessionId");
			}
		} catch (Exception e) {
			Log.e("LiveOps", "getSessionId error: " + e.getMessage());
		}
		return "";
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(TARGETING_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Each overload commits one key synchronously. A later call with the same key replaces the
	 * value, even if the type differs.
	 */
	public static void setTargetData2SP(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void setTargetData2SP(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void setTargetData2SP(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static void setTargetData2SP(Context context, String key, float value) {
		prefs(context).edit().putFloat(key, value).commit();
	}

	public static void setTargetData2SP(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	// The saved targeting data with its types; a float becomes the double setTargetingData puts in the user.
	private static JSONObject savedTargetData(Context context) throws Exception {
		JSONObject data = new JSONObject();
		for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Float) {
				// Going through the string keeps the printed value, so 1.1f becomes 1.1 rather
				// than the 1.100000023841858 a direct widening gives.
				value = Double.valueOf(String.valueOf(value));
			}
			data.put(entry.getKey(), value);
		}
		return data;
	}

	/**
	 * Overwrites keys already in the target; the source object is not changed.
	 */
	private static void merge(JSONObject to, JSONObject from) throws Exception {
		Iterator<?> keys = from.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			to.put(key, from.get(key));
		}
	}

	public static void saveTargetData(Context context) {
		if (staticUser == null) {
			Log.d("LiveOps", "saveTargetData >> LiveOpsUser is not logged in yet");
			return;
		}
		try {
			// Every saved key is uploaded each time, not just the changed ones. The final
			// reference lets the callback merge exactly what was sent.
			final JSONObject attrs = savedTargetData(context);
			String puid = DeviceIDManger.getInstance(context).getAESPuid(context);
			BackendRequestManager.getBackendRequestManager().saveUser(context, puid, attrs, new ILiveOpsHTTPSCallback() {
				@Override
				public void callback(String response, Exception e) {
					try {
						// No response counts as failure, and the server-side copy stays as it was.
						if (e != null || response == null) {
							Log.e("LiveOps", "Fail to save targeting data: " + (e != null ? e.getMessage() : "no response"));
							return;
						}
						// A body without an integer code throws here and is logged by the catch
						// below.
						int code = new JSONObject(response).getInt("code");
						if (code != LiveOpsNetConfiguration.SUCCESS) {
							Log.e("LiveOps", "Fail to save targeting data! Result code: " + code);
							return;
						}
						// Created lazily by the first successful save.
						if (reflectLiveopsUserOnServer == null) {
							reflectLiveopsUserOnServer = new JSONObject();
						}
						merge(reflectLiveopsUserOnServer, attrs);
						Log.i("LiveOps", "Targeting data saved on server");
					} catch (Exception e1) {
						Log.e("LiveOps", "Fail to save targeting data: " + e1.getMessage());
					}
				}
			});
		} catch (Exception e) {
			Log.e("LiveOps", "saveTargetData error: " + e.getMessage());
		}
	}

	public static void getPopUps(Context context, LiveOpsPopupResourceEventListener listener) {
		BackendRequestManager.getBackendRequestManager().getPopupInfo(context, listener);
	}

	public static void updateConversion(Context context, long ck, long subCk) {
		try {
			String appKey = RequestParameter.getATRequestParameter(context).getAppkey();
			// Without an app key no request is made.
			if (appKey.equals("")) {
				Log.e("LiveOps", "updateConversion exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'.");
				return;
			}
			String puid = DeviceIDManger.getInstance(context).getAESPuid(context);
			// Sends the ADID and user id stored in LiveOpsCommonDAO. The callback only logs, so a
			// failed conversion is not retried from here.
			BackendRequestManager.getBackendRequestManager().updateConversion(context, appKey, puid,
					LiveOpsCommonDAO.getInstance().getAdid(context), LiveOpsCommonDAO.getInstance().getUserId(context), ck, subCk,
					new ILiveOpsHTTPSCallback() {
						@Override
						public void callback(String response, Exception e) {
							if (e != null) {
								Log.e("LiveOps", "Fail to update conversion: " + e.getMessage());
							} else {
								Log.i("LiveOps", "updateConversion response: " + response);
							}
						}
					});
		} catch (Exception e) {
			Log.e("LiveOps", "updateConversion error: " + e.getMessage());
		}
	}
}
