package com.igaworks.liveops.net;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON body to the backend and hands the answer's body, or the exception, to the callback
 * on this thread.
 */
public class HttpUrlConnectionForLiveOps extends Thread {
	private final String url;
	private final String json;
	private final ILiveOpsHTTPSCallback callback;

	/**
	 * Use start(). Calling run() directly blocks the calling thread for up to the timeouts.
	 */
	public HttpUrlConnectionForLiveOps(Context context, String url, String json, ILiveOpsHTTPSCallback callback) {
		this(context, url, json, callback, false);
	}

	// The last argument is not used: the callback always runs on this thread.
	public HttpUrlConnectionForLiveOps(Context context, String url, String json, ILiveOpsHTTPSCallback callback, boolean callbackOnMainLooper) {
		this.url = url;
		this.json = json;
		this.callback = callback;
	}

	@Override
	public void run() {
		String response = null;
		Exception error = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A limit of 15 s to connect and 15 s for each read. A stalled server ends in a
			// timeout exception that is passed to the callback.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream os = conn.getOutputStream();
			// A null json throws here and reaches the callback as the error.
			os.write(json.getBytes("UTF-8"));
			os.close();
			// An error status still has a body worth handing on.
			InputStream is = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// getErrorStream can return null when there is no body, and that gives an empty
			// response.
			if (is != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1) {
					body.write(buf, 0, n);
				}
				is.close();
			}
			// The status code is not passed on. A 4xx or 5xx answer reaches the callback as its
			// body, with a null exception.
			response = body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("LiveOps", "HttpUrlConnectionForLiveOps error: " + e.getMessage());
			error = e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		try {
			// Runs exactly once, after disconnect. An exception thrown by the callback is only
			// logged, so it does not end the thread uncaught.
			callback.callback(response, error);
		} catch (Exception e) {
			Log.e("LiveOps", "HttpUrlConnectionForLiveOps callback error: " + e.getMessage());
		}
	}
}
