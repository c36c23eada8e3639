// Stand-in for the maker's common SDK: holds the app context and the listeners other modules register.
package com.igaworks.impl;

import android.content.Context;

import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;

public class CommonFrameworkImpl {

	private static Context context;
	private volatile ICommonLiveOpsCallbackListener liveOpsListener;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static void addActivityListener(String key, CommonActivityListener listener) {
	}

	public void setCommonLiveOpsCallbackListener(ICommonLiveOpsCallbackListener listener) {
		liveOpsListener = listener;
	}

	public ICommonLiveOpsCallbackListener getCommonLiveOpsCallbackListener() {
		return liveOpsListener;
	}
}
