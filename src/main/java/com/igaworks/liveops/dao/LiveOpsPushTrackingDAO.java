/*
 * Persists received pushes keyed by ck and later sends them through AdbrixRequestManager. Add and
 * Dump are Runnables, so the caller chooses the thread. Both reach the same file through the outer
 * instance's context. An entry stays until the send callback returns a non-empty result, so a
 * failed send is tried again by the next Dump.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.liveops.net.AdbrixRequestManager;
import com.igaworks.liveops.pushservice.IPushTracking;

import java.util.Map;

import org.json.JSONObject;

/**
 * Queue of received pushes whose tracking is still to be sent, kept in SharedPreferences
 * "LiveOps_PushTracking": key = ck, value = JSON with ck, sub_ck, time, title and body.
 */
public class LiveOpsPushTrackingDAO {

	private final Context context;

	public LiveOpsPushTrackingDAO(Context context) {
		// The application context is kept when there is one, so the DAO does not hold on to an
		// Activity; otherwise the given context is used.
		Context app = context.getApplicationContext();
		this.context = (app != null) ? app : context;
	}

	private SharedPreferences sp() {
		return context.getSharedPreferences("LiveOps_PushTracking", Context.MODE_PRIVATE);
	}

	/** Stores one received push. */
	public class Add implements Runnable {
		private final String ck, subCk, title, body;
		private final long timeMs;

		public Add(String ck, String subCk, long timeMs, String title, String body) {
			this.ck = ck;
			this.subCk = subCk;
			this.timeMs = timeMs;
			this.title = title;
			this.body = body;
		}

		@Override
		public void run() {
			try {
				JSONObject entry = new JSONObject();
				entry.put("ck", ck);
				entry.put("sub_ck", subCk);
				entry.put("time", timeMs);
				entry.put("title", title);
				entry.put("body", body);
				// A push with a ck already stored overwrites that entry, so a repeated delivery is
				// kept once.
				sp().edit().putString(ck, entry.toString()).commit();
			} catch (Exception e) {
				Log.e("LiveOps", "PushTracking Add Error: " + e.getMessage());
			}
		}
	}

	/** Sends every stored push; an entry is removed once the server answered. */
	public class Dump implements Runnable {
		private final Context ctx;

		public Dump(Context context) {
			this.ctx = context;
		}

		@Override
		public void run() {
			IPushTracking listener = new IPushTracking() {
				@Override
				public void callback(String ck, String result) {
					if (result != null && !result.equals("")) {
						// Removal is by ck; a null or empty result keeps the entry for the next
						// Dump.
						sp().edit().remove(ck).commit();
					}
				}
			};
			for (Map.Entry<String, ?> item : sp().getAll().entrySet()) {
				try {
					// A value that is not valid JSON fails only its own entry; the loop goes on. A
					// missing sub_ck is sent as null.
					JSONObject entry = new JSONObject(String.valueOf(item.getValue()));
					AdbrixRequestManager.getInstance().completeTrackingSession(ctx, item.getKey(),
							entry.optString("sub_ck", null), listener);
				} catch (Exception e) {
					Log.e("LiveOps", "PushTracking Dump Error: " + e.getMessage());
				}
			}
		}
	}
}
