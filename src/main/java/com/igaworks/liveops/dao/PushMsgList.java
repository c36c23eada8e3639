package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push messages received since the app was last resumed, used for stacked notifications. Kept in
 * SharedPreferences "LiveOps_PushMsgList" under "PushMsgList" as a JSON array of JSON strings
 * with the keys ck, sub_ck, receive_time, title and msg.
 */
public class PushMsgList {

	// Last ck added, kept in memory so a message delivered again after the list was cleared is
	// still recognised.
	private static String lastConversion = null;

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences("LiveOps_PushMsgList", Context.MODE_PRIVATE);
	}

	public static synchronized ArrayList<String> getPushMsgList(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// A missing key reads as an empty array. A stored value that is not a JSON array gives
			// an empty list and a logged error.
			JSONArray array = new JSONArray(sp(context).getString("PushMsgList", "[]"));
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (Exception e) {
			Log.e("LiveOps", "getPushMsgList Error: " + e.getMessage());
		}
		return list;
	}

	public static String getLastConversion() {
		return lastConversion;
	}

	public static synchronized void addPushMsg2List(Context context, String ck, String subCk, long time, String title, String msg) {
		try {
			JSONObject entry = new JSONObject();
			entry.put("ck", ck);
			entry.put("sub_ck", subCk);
			entry.put("receive_time", time);
			entry.put("title", title);
			entry.put("msg", msg);
			// The read, append and write all happen under the class lock, so concurrent adds do
			// not lose one another.
			JSONArray array = new JSONArray(sp(context).getString("PushMsgList", "[]"));
			array.put(entry.toString());
			sp(context).edit().putString("PushMsgList", array.toString()).commit();
			// Set only when nothing above threw, so a failed add keeps the previous ck.
			lastConversion = ck;
		} catch (Exception e) {
			Log.e("LiveOps", "addPushMsg2List Error: " + e.getMessage());
		}
	}

	public static synchronized void clearPushMsgList(Context context) {
		try {
			// lastConversion is not reset here, so it survives the clear.
			sp(context).edit().remove("PushMsgList").commit();
		} catch (Exception e) {
			Log.e("LiveOps", "clearPushMsgList Error: " + e.getMessage());
		}
	}
}
