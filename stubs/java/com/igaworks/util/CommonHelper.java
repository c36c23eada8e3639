// Stand-in for the maker's common SDK: network check and the KST time stamp the core records.
package com.igaworks.util;

import android.content.Context;
import android.net.ConnectivityManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CommonHelper {

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm != null && cm.getActiveNetworkInfo() != null;
	}

	// The device clock in KST (GMT+9), as yyyyMMddHHmmss.
	public static String GetKSTServerTimeAsString(Context context) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
		return sdf.format(new Date());
	}
}
