// Stand-in for the maker's common SDK: a thread that POSTs a JSON string and hands the body to the
// listener (null on failure), on this thread.
package com.igaworks.net;

import android.content.Context;
import android.util.Log;

import com.igaworks.interfaces.HttpCallbackListener;

public class JsonHttpsUrlConnectionThread extends Thread {

	private final String url;
	private final String json;
	private final HttpCallbackListener listener;

	// requestType and the two flags are not used by this stand-in.
	public JsonHttpsUrlConnectionThread(Context context, int requestType, String url, String json,
			HttpCallbackListener listener, boolean flag1, boolean flag2) {
		this.url = url;
		this.json = json;
		this.listener = listener;
	}

	@Override
	public void run() {
		String body = null;
		try {
			body = HttpsUrlConnectionThread.post(url, "application/json", json);
		} catch (Exception e) {
			Log.e("IgawCommon", "json post error: " + e.getMessage());
		}
		if (listener != null) listener.callback(body);
	}
}
