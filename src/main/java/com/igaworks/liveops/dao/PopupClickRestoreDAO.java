package com.igaworks.liveops.dao;

import android.content.Context;
import android.util.Log;

/**
 * Keeps popup click sends that failed, in SharedPreferences "LiveOps_PopupClickRestore":
 * key = the caller's key, value = the click as JSON.
 */
public class PopupClickRestoreDAO {

	/**
	 * A key already stored is overwritten. A failure is only logged, so that click is then not
	 * kept.
	 */
	public static void addRestoreConversion(Context context, String key, String json) {
		try {
			context.getSharedPreferences("LiveOps_PopupClickRestore", Context.MODE_PRIVATE)
					.edit().putString(key, json).commit();
		} catch (Exception e) {
			Log.e("LiveOps", "addRestoreConversion Error: " + e.getMessage());
		}
	}
}
