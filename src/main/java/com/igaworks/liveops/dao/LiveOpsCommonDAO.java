/*
 * Process-wide singleton over a single SharedPreferences file, with a getter and a setter per
 * setting. Every write goes through save, which batches key/value pairs into one synchronous
 * commit and only logs on error, so a failed write leaves earlier values in place. Reads return a
 * fixed default when a key is absent. The has/get pairs let callers tell an unset push flag from
 * one stored as true. Grouped setters for icon style, stacking and session tracking write related
 * keys in a single commit.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Settings and state of the SDK, kept in SharedPreferences "Igaworks_Liveops_Common_SharePrefs".
 * Defaults: strings "", push enabled true, icon colour -1, other numbers 0, flags false.
 */
public class LiveOpsCommonDAO {

	/**
	 * Created lazily under the class lock. It holds no state of its own; every call rereads the
	 * file through the given Context.
	 */
	private static LiveOpsCommonDAO instance = null;

	private LiveOpsCommonDAO() {
	}

	public static synchronized LiveOpsCommonDAO getInstance() {
		if (instance == null) {
			instance = new LiveOpsCommonDAO();
		}
		return instance;
	}

	private SharedPreferences sp(Context context) {
		return context.getSharedPreferences("Igaworks_Liveops_Common_SharePrefs", Context.MODE_PRIVATE);
	}

	// Writes key/value pairs in one commit; a null string removes the key.
	private void save(Context context, Object... pairs) {
		try {
			SharedPreferences.Editor editor = sp(context).edit();
			for (int i = 0; i < pairs.length; i += 2) {
				String key = (String) pairs[i];
				Object value = pairs[i + 1];
				// Boxed int arguments arrive as Integer and long ones as Long, so each key is
				// stored with the type its getter reads back with getInt or getLong.
				if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
				else if (value instanceof Integer) editor.putInt(key, (Integer) value);
				else if (value instanceof Long) editor.putLong(key, (Long) value);
				else editor.putString(key, (String) value);
			}
			// commit blocks the calling thread until the write is on disk.
			editor.commit();
		} catch (Exception e) {
			Log.e("LiveOps", "LiveOpsCommonDAO save Error: " + e.getMessage());
		}
	}

	public String getUserId(Context context) {
		return sp(context).getString("UserId", "");
	}

	public void setUserId(Context context, String userId) {
		save(context, "UserId", userId);
	}

	public String getAdid(Context context) {
		return sp(context).getString("Adid", "");
	}

	public void setAdid(Context context, String adid) {
		save(context, "Adid", adid);
	}

	public int getPopupInfoRevision(Context context) {
		return sp(context).getInt("PopupInfoRevision", 0);
	}

	public void setPopupInfoRevision(Context context, int revision) {
		save(context, "PopupInfoRevision", revision);
	}

	public String getPopUpSpaces(Context context) {
		return sp(context).getString("PopUpSpaces", "");
	}

	public void setPopUpSpaces(Context context, String popUpSpaces) {
		save(context, "PopUpSpaces", popUpSpaces);
	}

	public String getGCMRegistrationId(Context context) {
		return sp(context).getString("GCMRegistrationId", "");
	}

	public void setGCMRegistrationId(Context context, String regId) {
		save(context, "GCMRegistrationId", regId);
	}

	// Id received by the GCM broadcast receiver, possibly for another sender of the app.
	public String get3rdGCMRegistrationId(Context context) {
		return sp(context).getString("3rdGCMRegistrationId", "");
	}

	public void set3rdGCMRegistrationId(Context context, String regId) {
		save(context, "3rdGCMRegistrationId", regId);
	}

	public int getAppVersion(Context context) {
		return sp(context).getInt("AppVersion", 0);
	}

	public void setAppVersion(Context context, int appVersion) {
		save(context, "AppVersion", appVersion);
	}

	public long getExpirationTime(Context context) {
		return sp(context).getLong("ExpirationTime", 0);
	}

	public void setExpirationTime(Context context, long expirationTime) {
		save(context, "ExpirationTime", expirationTime);
	}

	// PushServiceImpl.getRegistrationId also clears this key directly.
	public boolean getRegisteredOnServer(Context context) {
		return sp(context).getBoolean("IsRegisteredOnLiveOps", false);
	}

	public void setRegisteredOnServer(Context context, boolean registered) {
		save(context, "IsRegisteredOnLiveOps", registered);
	}

	public boolean getLocalPushEnable(Context context) {
		// Defaults to true, so an app that never set it is treated as enabled; hasLocalPushEnable
		// tells that apart from a stored true.
		return sp(context).getBoolean("LocalPushEnable", true);
	}

	public boolean hasLocalPushEnable(Context context) {
		return sp(context).contains("LocalPushEnable");
	}

	public void setLocalPushEnable(Context context, boolean enable) {
		save(context, "LocalPushEnable", enable);
	}

	// An enableService value not yet accepted by the server.
	public void setTemporaryGcmPushEnable(Context context, boolean enable) {
		save(context, "TemporaryGcmPushEnable", enable);
	}

	public boolean hasTemporaryGcmPushEnable(Context context) {
		return sp(context).contains("TemporaryGcmPushEnable");
	}

	public boolean getTemporaryGcmPushEnable(Context context) {
		// The default true is meaningful only after hasTemporaryGcmPushEnable returned true.
		return sp(context).getBoolean("TemporaryGcmPushEnable", true);
	}

	public void clearTemportyGcmPushEnable(Context context) {
		// Writing null removes the key, so hasTemporaryGcmPushEnable turns false and
		// ResumeContinuation stops retrying.
		save(context, "TemporaryGcmPushEnable", null);
	}

	public String getNotificationIconName(Context context) {
		return sp(context).getString("NotificationIconName", "");
	}

	public void setNotificationIconName(Context context, String smallIconName) {
		save(context, "NotificationIconName", smallIconName);
	}

	public void setNotificationIconStyle(Context context, String smallIcon, String largeIcon, int iconBackgroundArgb) {
		// All three keys land in one commit. A null icon name removes its key, so the getter falls
		// back to "".
		save(context, "NotificationIconName", smallIcon, "LargeIconName", largeIcon,
				"NotificationIconBackgroundColor", iconBackgroundArgb);
	}

	public String getLargeIconName(Context context) {
		return sp(context).getString("LargeIconName", "");
	}

	public int getNotificationIconBackgroundColor(Context context) {
		// Unlike the other numeric settings, this one defaults to -1.
		return sp(context).getInt("NotificationIconBackgroundColor", -1);
	}

	public int getPriorityNotiOption(Context context) {
		return sp(context).getInt("PriorityNotiOption", 0);
	}

	public void setPriorityNotiOption(Context context, int priority) {
		save(context, "PriorityNotiOption", priority);
	}

	public int getVisibilityNotiOption(Context context) {
		return sp(context).getInt("VisibilityNotiOption", 0);
	}

	public void setVisibilityNotiOption(Context context, int visibility) {
		save(context, "VisibilityNotiOption", visibility);
	}

	public boolean getUseCustomNotificationFlag(Context context) {
		return sp(context).getBoolean("UseCustomNotificationFlag", false);
	}

	public void setUseCustomNotificationFlag(Context context, boolean useCustom) {
		save(context, "UseCustomNotificationFlag", useCustom);
	}

	public void setStackingNotificationOption(Context context, boolean useStacking, boolean useTitleForStacking,
			String contentTitle, String contentText, String bigContentTitle, String bigContentSummaryText) {
		// The six stacking keys are written in one commit; null texts remove their keys.
		save(context, "UseStackingNotiOption", useStacking, "TitleForStackingOption", useTitleForStacking,
				"StackingContentTitle", contentTitle, "StackingContentText", contentText,
				"StackingBigContentTitle", bigContentTitle, "StackingBigContentSummaryText", bigContentSummaryText);
	}

	public boolean getUseStackingNotiOption(Context context) {
		return sp(context).getBoolean("UseStackingNotiOption", false);
	}

	public boolean getTitleForStackingOption(Context context) {
		return sp(context).getBoolean("TitleForStackingOption", false);
	}

	public String getStackingContenTitle(Context context) {
		return sp(context).getString("StackingContentTitle", "");
	}

	public String getStackingContenText(Context context) {
		return sp(context).getString("StackingContentText", "");
	}

	public String getStackingBigContentTitle(Context context) {
		return sp(context).getString("StackingBigContentTitle", "");
	}

	public String getStackingBigContentSummaryText(Context context) {
		return sp(context).getString("StackingBigContentSummaryText", "");
	}

	public int getSessionIndex(Context context) {
		return sp(context).getInt("SessionIndex", 0);
	}

	public long getStartSessionTime(Context context) {
		return sp(context).getLong("StartSessionTime", 0);
	}

	public long getBackgroundTime(Context context) {
		return sp(context).getLong("BackgroundTime", 0);
	}

	public void setSessionTrackingInfo(Context context, int sessionIndex, long startSessionTime, long backgroundTime) {
		// Writes all three session values together; setBackgroundTime below updates only the
		// background time.
		save(context, "SessionIndex", sessionIndex, "StartSessionTime", startSessionTime, "BackgroundTime", backgroundTime);
	}

	public void setBackgroundTime(Context context, long backgroundTime) {
		save(context, "BackgroundTime", backgroundTime);
	}
}
