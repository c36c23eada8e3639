// Stand-in for the maker's common SDK: the callbacks the core sends to the LiveOps module.
package com.igaworks.interfaces;

import android.content.Context;

import com.igaworks.core.RequestParameter;

public interface ICommonLiveOpsCallbackListener {
	void onGetReferralResponse(Context context, String result);

	void onStartSession(Context context, RequestParameter parameter, boolean b);

	void onEndSession(Context context);

	void OnCommonSetUsn(Context context, String usn);
}
