// Stand-in for the maker's common SDK: the host-app entry point. Session and user-id calls are
// handed to the LiveOps listener that CommonFrameworkImpl holds, on igawPubQueue.
package com.igaworks;

import android.content.Context;
import android.util.Log;

import com.igaworks.core.RequestParameter;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IgawCommon {

	public static ExecutorService igawPubQueue = Executors.newSingleThreadExecutor();

	public static void startSession(final Context context) {
		CommonFrameworkImpl.setContext(context);
		post(new Runnable() {
			public void run() {
				ICommonLiveOpsCallbackListener l = listener();
				if (l != null) l.onStartSession(context, RequestParameter.getATRequestParameter(context), false);
			}
		});
	}

	public static void endSession() {
		final Context context = CommonFrameworkImpl.getContext();
		if (context == null) return;
		post(new Runnable() {
			public void run() {
				ICommonLiveOpsCallbackListener l = listener();
				if (l != null) l.onEndSession(context);
			}
		});
	}

	public static void setUserId(final Context context, final String userId) {
		context.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE).edit().putString("userId", userId).commit();
		post(new Runnable() {
			public void run() {
				ICommonLiveOpsCallbackListener l = listener();
				if (l != null) l.OnCommonSetUsn(context, userId);
			}
		});
	}

	private static ICommonLiveOpsCallbackListener listener() {
		return CommonFrameworkFactory.getCommonFramework().getCommonLiveOpsCallbackListener();
	}

	private static void post(final Runnable r) {
		igawPubQueue.execute(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Exception e) {
					Log.e("IgawCommon", "listener error: " + e.getMessage());
				}
			}
		});
	}
}
