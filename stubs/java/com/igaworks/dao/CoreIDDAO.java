// Stand-in for the maker's common SDK: the device's ad id, a stand-in UUID made once and kept in
// SharedPreferences "persistantDemoForTracking", key "google_ad_id".
package com.igaworks.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CoreIDDAO {

	private static final CoreIDDAO instance = new CoreIDDAO();

	public static CoreIDDAO getInstance() {
		return instance;
	}

	public synchronized String getGoogleAdId(Context context) {
		SharedPreferences sp = context.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
		String id = sp.getString("google_ad_id", "");
		if (id.equals("")) {
			id = UUID.randomUUID().toString();
			sp.edit().putString("google_ad_id", id).commit();
		}
		return id;
	}
}
