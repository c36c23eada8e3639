// Stand-in for the maker's common SDK: request values the core shares (app key from the manifest).
package com.igaworks.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class RequestParameter {

	private final Context context;

	private RequestParameter(Context context) {
		this.context = context;
	}

	public static RequestParameter getATRequestParameter(Context context) {
		return new RequestParameter(context);
	}

	// adbrix_app_key first, then igaworks_app_key; "" when neither is declared.
	public String getAppkey() {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle md = ai.metaData;
			if (md == null) return "";
			if (md.containsKey("adbrix_app_key")) return String.valueOf(md.get("adbrix_app_key"));
			if (md.containsKey("igaworks_app_key")) return String.valueOf(md.get("igaworks_app_key"));
		} catch (Exception e) {
			Log.e("IgawCommon", "app key error: " + e.getMessage());
		}
		return "";
	}

	// The core's own user number comes from its sign-up, which this stand-in does not have.
	public long getADBrixUserNo() {
		return 0;
	}
}
