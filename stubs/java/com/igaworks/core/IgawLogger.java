// Stand-in for the maker's common SDK: logging at a level (0 error, 1 warning, 2 info, 3 debug).
package com.igaworks.core;

import android.content.Context;
import android.util.Log;

public class IgawLogger {

	public static void Logging(Context context, String tag, String msg, int level) {
		switch (level) {
		case 0: Log.e(tag, msg); break;
		case 1: Log.w(tag, msg); break;
		case 2: Log.i(tag, msg); break;
		default: Log.d(tag, msg);
		}
	}

	// The flag is not used by this stand-in.
	public static void Logging(Context context, String tag, String msg, int level, boolean flag) {
		Logging(context, tag, msg, level);
	}
}
