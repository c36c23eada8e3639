// Stand-in for the maker's common SDK: a thread that POSTs a form and hands the body to the listener
// (null on failure), on this thread.
package com.igaworks.net;

import android.content.Context;
import android.util.Log;

import com.igaworks.interfaces.HttpCallbackListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpsUrlConnectionThread extends Thread {

	private final String url;
	private final HashMap<String, String> params;
	private final HttpCallbackListener listener;

	// requestType and the two flags are not used by this stand-in.
	public HttpsUrlConnectionThread(Context context, int requestType, String url, HashMap<String, String> params,
			HttpCallbackListener listener, boolean flag1, boolean flag2) {
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void run() {
		String body = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			body = post(url, "application/x-www-form-urlencoded", form.toString());
		} catch (Exception e) {
			Log.e("IgawCommon", "form post error: " + e.getMessage());
		}
		if (listener != null) listener.callback(body);
	}

	// POSTs the body and returns the response body; throws on a network error or an error status.
	static String post(String url, String contentType, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
