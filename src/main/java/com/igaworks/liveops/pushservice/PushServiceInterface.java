/*
 * The contract of the push service. It starts with initialize, with or without sender IDs, and
 * picks up again with resume. It switches the service on or off with a listener for the outcome.
 * It schedules client-side notifications of three styles under an int eventId, which
 * cancelClientPushEvent takes to cancel one. It also records tracking data for a received push,
 * passes an intent on through onNewIntent, and reads, sends and listens for the registration id.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.Intent;

public interface PushServiceInterface {
	String getGcmSenderId();
	void initialize(Context context);
	void initialize(Context context, String senderIDs);
	void setTrackingInfo(Context context, String ck, String sub_ck, long receivedTimeMs, String title, String body);
	void resume(Context context);
	void enableService(Context context, boolean enable, LiveOpsGCMPushEnableEventListener listener);
	void setNormalClientPushEvent(Context ctx, long second, String contentText, int eventId, boolean alwaysIsShown);
	void setBigTextClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String bigText, String summaryText, int eventId, boolean alwaysIsShown);
	void setBigPictureClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String summaryText, String bigPictureUrl, int eventId, boolean alwaysIsShown);
	void cancelClientPushEvent(Context ctx, int eventId);
	void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb);
	void onNewIntent(Context ctx, Intent intent);
	String getRegistrationId(Context context);
	void sendRegistrationIdToBackend(Context context, String regId);
	void setRegistrationIdEventListener(RegistrationIdEventListener listener);
}
