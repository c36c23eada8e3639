/*
 * Callback that receives a push's deep-link data as a JSONObject.
 */
package com.igaworks.liveops.pushservice;

import org.json.JSONObject;

public interface LiveOpsNotificationCallback {
	void onPushReceived(JSONObject deepLink);
}
