// Stand-in for the maker's common SDK: the host-app entry point. Session and user-id calls are
// handed to the LiveOps listener that CommonFrameworkImpl holds, on igawPubQueue. A session start
// also asks the tracking server (the backend stand-in) for the install's referral, as the core
// does, and hands the answer to the listener's onGetReferralResponse.
package com.igaworks;

import android.content.Context;
import android.util.Log;

import com.igaworks.core.RequestParameter;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;
import com.igaworks.net.JsonHttpsUrlConnectionThread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class IgawCommon {

	public static ExecutorService igawPubQueue = Executors.newSingleThreadExecutor();
	private static final String REFERRAL_URL = "https://api.service.example/v1/referral";

	public static void startSession(final Context context) {
		CommonFrameworkImpl.setContext(context);
		post(new Runnable() {
			public void run() {
				ICommonLiveOpsCallbackListener l = listener();
				if (l != null) l.onStartSession(context, RequestParameter.getATRequestParameter(context), false);
			}
		});
		try {
			String ask = new JSONObject().put("ak", RequestParameter.getATRequestParameter(context).getAppkey())
					.put("agreement_key", CoreIDDAO.getInstance().getGoogleAdId(context)).toString();
			new JsonHttpsUrlConnectionThread(context, 0, REFERRAL_URL, ask, new HttpCallbackListener() {
				public void callback(final String result) {
					post(new Runnable() {
						public void run() {
							ICommonLiveOpsCallbackListener l = listener();
							if (l != null) l.onGetReferralResponse(context, result);
						}
					});
				}
			}, false, false).start();
		} catch (JSONException e) {
			Log.e("IgawCommon", "referral request error: " + e.getMessage());
		}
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
