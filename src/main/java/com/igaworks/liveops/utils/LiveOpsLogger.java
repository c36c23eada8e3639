package com.igaworks.liveops.utils;

import android.content.Context;
import android.util.Log;

public class LiveOpsLogger {

	// level: 0 error, 1 warning, 2 info, 3 debug.
	public static void logging(Context context, String tag, String msg, int level) {
		logging(context, tag, msg, level, true);
	}

	// The flag marks messages meant for debugging; nothing turns logging off, so all are logged.
	public static void logging(Context context, String tag, String msg, int level, boolean isDebug) {
		switch (level) {
		case 0: Log.e(tag, msg); break;
		case 1: Log.w(tag, msg); break;
		case 2: Log.i(tag, msg); break;
		// Any other level, negative or above 3, logs as debug.
		default: Log.d(tag, msg);
		}
	}
}
