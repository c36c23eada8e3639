/*
 * Connects an Android app to GCM push messaging and a backend server, schedules local
 * notifications with AlarmManager, tracks app sessions, and opens deep links from tapped
 * notifications. Registration starts in initialize. A stored registration id is reused unless the
 * app version changed or a week has passed; otherwise GCM is asked for a new id on
 * InternalAction.NETWORK_EXECUTOR. That id is stored and sent to the backend after a 3-second
 * delay, once an advertising id is known. Session state lives in static fields shared by all
 * instances and is persisted through LiveOpsCommonDAO, so onStartSession and onEndSession are
 * expected to arrive in matched pairs. Results for the enable listener, the registration listener
 * and the notification callback are posted to the main looper.
 */
package com.igaworks.liveops.pushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;
import com.igaworks.liveops.IgawLiveOpsUpdateLog;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.LiveOpsPushTrackingDAO;
import com.igaworks.liveops.dao.PushMsgList;
import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.bolts_task.Continuation;
import com.igaworks.util.bolts_task.Task;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the push service interface and also acts as a CommonActivityListener and an
 * ICommonLiveOpsCallbackListener; the constructor registers the instance as the common framework's
 * callback listener.
 */
public class PushServiceImpl implements PushServiceInterface, CommonActivityListener, ICommonLiveOpsCallbackListener {
    /**
     * Google Project ID (Sender ID) used for GCM registration.
     */
    public static final String gcmSenderId = "YOUR_GCM_SENDER_ID";
    /**
     * Util and Tag Variables
     */
    private CommonFrameworkImpl commonInterface;
    /**
     * Log tag used by the enableService result logs.
     */
    private static final String TAG = "LiveOpsPushService";
    /**
     * Registration Id Variables
     */
    private GoogleCloudMessaging gcm;
    /**
     * LiveOps Notification callback
     */
    public static LiveOpsNotificationCallback notificationCb;
    /**
     * Registration Event Listener
     */
    private static RegistrationIdEventListener mRegistrationIdEventListener;
    /**
     * The pending registration-check task; resume replaces it each time it also replaces the
     * timer.
     */
    private UpdateRegisrationIDTask mUpdateRegisrationIDTask;
    /**
     * Runs the registration check once, 30 seconds after resume; a cancelled Timer cannot schedule
     * again, so resume builds a new one each time.
     */
    private Timer timer;

    /**
     * Session-related Variables
     */
    public static long startSessionTime = 0;

    /**
     * Elapsed-realtime stamp of the most recent onEndSession call.
     */
    protected static long endsessionTime = 0;

    /**
     * Elapsed-realtime moment the app went to the background, or 0 while a session is open;
     * onStartSession subtracts it from the current clock to decide whether the previous session
     * continues.
     */
    protected static long endTimer = 0; /* Bacground timer */

    protected static long endSessionParam = 0;

    /**
     * Longest background gap, in milliseconds, after which onStartSession still treats the app as
     * being in the same session.
     */
    protected static long ContinueSessionMillis = 180000; // 180,000 milliseconds = 3 min

    /**
     * Session counter loaded from and saved to LiveOpsCommonDAO; each new session increments it.
     */
    public static int sessionIndex = 0;

    /**
     * Number of onStartSession calls not yet matched by onEndSession; only the step from 0 decides
     * about a new session, and only the step back to 0 records a background time.
     */
    protected static int session_stack_count = 0;

    /**
     * Created lazily from the first Context passed to setTrackingInfo or resume, and then shared
     * by both.
     */
    protected LiveOpsPushTrackingDAO trackingQueue;

    /**
     * Retry count if error on OnSetUsn function
     */
    private static int loginRetryTime = 0;

    /**
     * Registers this instance as the LiveOps callback listener and logs the SDK version.
     */
    PushServiceImpl() {
        // Registering this instance lets the common framework deliver its callbacks to the
        // ICommonLiveOpsCallbackListener methods implemented below.
        commonInterface = CommonFrameworkFactory.getCommonFramework();
        commonInterface.setCommonLiveOpsCallbackListener(this);

        // isLive only selects the Live or Staging suffix of the version log line; a backend port
        // of 9000 gives Staging.
        boolean isLive = true;
        int backendPort = LiveOpsNetConfiguration.BACKEND_PORT;
        if (backendPort == 9000) {
            isLive = false;
        }

        Log.i("LiveOps", "Version: " + IgawLiveOpsUpdateLog.getVersion() + " >> Native Android SDK: " +
                LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK + (isLive ? " >> Live" : " >> Staging"));
    }

    @Override
    public String getGcmSenderId() {
        // initialize(Context) registers with this sender id alone; the two-argument overload puts
        // it first and appends the caller's ids.
        return PushServiceImpl.gcmSenderId;
    }

    @Override
    public void initialize(Context context) {

        try {
            // Without Play Services nothing is registered and only an info line is logged.
            if (checkPlayServices(context)) {
                gcm = GoogleCloudMessaging.getInstance(context);
                // getRegistrationId returns an empty string both when no id is stored and when the
                // stored one is outdated, so either case leads to a fresh GCM registration.
                String regId = getRegistrationId(context);

                if (regId.isEmpty()) {
                    String senderIDList = getGcmSenderId();
                    registerInBackground(context, senderIDList);
                } else {

                    LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= " + regId, 3);
                    // An id that GCM already issued but the backend has not confirmed is sent
                    // again; sendRegistrationIdToBackend sets the registered flag only on a
                    // success response.
                    if (!LiveOpsCommonDAO.getInstance().getRegisteredOnServer(context)) {
                        sendRegistrationIdToBackend(context, regId);
                    } else {
                        LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", 3);
                    }
                }
            } else {
                Log.i("LiveOps", "No valid Google Play Services found.");
            }

        } catch (Exception e) {
            Log.e("LiveOps", "GCM Push message function is not supported by this device because your device does " +
                    "not have required GooglePlay Packages or something is wrong in Manifest File. Details: " + e.getMessage().toString());
        }
        try {
            // This only checks that the support library class can be loaded; if it is missing, the
            // result is logged and initialization is not stopped.
            Class.forName("android.support.v4.content.WakefulBroadcastReceiver");
        } catch (Exception e) {
            Log.e("LiveOps", "Pls include android.support.v4 library");
        }

    }

    @Override
    public void initialize(Context context, String senderIDs) {
        try {
            // Same flow as initialize(Context), except that the GCM request also lists the
            // caller's extra sender ids.
            if (checkPlayServices(context)) {
                gcm = GoogleCloudMessaging.getInstance(context);
                String regId = getRegistrationId(context);

                if (regId.isEmpty()) {
                    // Extra ids are appended after a comma; for example, a senderIDs of 123,456
                    // gives the single string gcmSenderId followed by ,123,456 as the argument to
                    // gcm.register.
                    String senderIDList = getGcmSenderId() + "," + senderIDs;
                    registerInBackground(context, senderIDList);
                } else {

                    LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= " + regId, 3);
                    if (!LiveOpsCommonDAO.getInstance().getRegisteredOnServer(context)) {
                        sendRegistrationIdToBackend(context, regId);
                    } else {
                        LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", 3);
                    }
                }
            } else {
                Log.i("LiveOps", "No valid Google Play Services found.");
            }

        } catch (Exception e) {
            Log.e("LiveOps", "GCM Push message function is not supported by this device because your device does " +
                    "not have required GooglePlay Packages or something is wrong in Manifest File.");
        }
        try {
            Class.forName("android.support.v4.content.WakefulBroadcastReceiver");
        } catch (Exception e) {
            Log.e("LiveOps", "Pls include android.support.v4 library");
        }
    }

    @Override
    public void setTrackingInfo(Context context, String ck, String sub_ck, long receivedTimeMs, String title, String body) {

        // Each tracking record is added on its own new thread, so the caller does not wait for
        // storage.
        if (trackingQueue == null) trackingQueue = new LiveOpsPushTrackingDAO(context);
        new Thread(trackingQueue.new Add(ck, sub_ck, receivedTimeMs, title, body)).start();

    }

    @Override
    public void resume(Context context) {
        try {
            if (trackingQueue == null) trackingQueue = new LiveOpsPushTrackingDAO(context);
            // Runs the queue's Dump task on a new thread, then clears the PushMsgList entries for
            // this context.
            new Thread(trackingQueue.new Dump(context)).start();
            PushMsgList.clearPushMsgList(context);

            // The registration check is scheduled only when a network is connected at resume time.
            if (LiveOpsUtils.isNetworkConnected(context)) {
                // Cancelling the previous timer drops a check still waiting from an earlier
                // resume, so repeated resumes leave at most one pending check.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                mUpdateRegisrationIDTask = new UpdateRegisrationIDTask(context);
                // The check runs once, 30,000 ms after resume, on the Timer's own background
                // thread.
                timer.schedule(mUpdateRegisrationIDTask, 30000L);
            }

        } catch (Exception e) {
            Log.e("LiveOps", "Error onLiveOps Resume: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Compares the registration id saved by this class with the value from
     * get3rdGCMRegistrationId, and sends the latter to the backend when it is non-empty and
     * different.
     */
    class UpdateRegisrationIDTask extends TimerTask {

        Context context;

        public UpdateRegisrationIDTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            try {
                String liveopsRegID = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(this.context);
                String latestRegID = LiveOpsCommonDAO.getInstance().get3rdGCMRegistrationId(this.context);

                // An empty latest id is ignored: stored A with latest empty sends nothing, while
                // stored A with latest B sends B.
                if (!latestRegID.equals(liveopsRegID) && !latestRegID.equals("")) {
                    Log.i("LiveOps", "Send latest registration to LiveOps Server");
                    sendRegistrationIdToBackend(this.context, latestRegID);
                }
            } catch (Exception e) {
                Log.e("IGAW_QA", "UpdateRegisrationIDTask Error: " + e.getMessage());
            }


        }
    }

    @Override
    public void enableService(final Context context, final boolean enable, final LiveOpsGCMPushEnableEventListener listener) {
        // enableService needs a logged-in user; without one, the listener receives false on the
        // main thread and no request is made.
        if (LiveOpsUser.getLiveOpsUser() == null) {
            Log.d("LiveOps", "enableService failed because LiveOpsUser is null.");
            Handler mainHandler = new Handler(context.getMainLooper());
            try {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null)
                            listener.onEnableService(false);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // Two advertising ids are compared: the one this SDK last saved, and the current one from
        // CoreIDDAO.
        String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
        String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);

        // When only the current id is known, it is adopted and saved, so this call continues on
        // the normal path.
        if (google_ad_id.equals("") && !update_google_ad_id.equals("")) {
            google_ad_id = update_google_ad_id;
            LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
        }
        // With neither id known, there is nothing to identify the device to the backend, so the
        // call reports false.
        if (google_ad_id.equals("") && update_google_ad_id.equals("")) {
            Log.d("LiveOps", "enableService failed because adid is not avaialbe");
            Handler mainHandler = new Handler(context.getMainLooper());
            try {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null)
                            listener.onEnableService(false);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // Differing ids, such as saved X and current Y, trigger updateAdId; this call then reports
        // false without enabling push, and the saved id is not replaced here.
        if (!google_ad_id.equals("") && !update_google_ad_id.equals("") && !google_ad_id.equals(update_google_ad_id)) {
            Log.d("LiveOps", "enableService failed because user changed adid");
            BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
            bm.updateAdId(context, google_ad_id, update_google_ad_id, null);
            Handler mainHandler = new Handler(context.getMainLooper());
            try {
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (listener != null)
                            listener.onEnableService(false);
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return;
        }

        BackendRequestManager mgr = BackendRequestManager.getBackendRequestManager();
        // Every outcome below is posted to the main looper, so the listener runs on the main
        // thread no matter which thread delivers this callback.
        mgr.enableUserPushService(context, google_ad_id, enable, new ILiveOpsHTTPSCallback() {
            @Override
            public void callback(String responseString, Exception excpt) {
                if (excpt != null) {
                    Log.e("PushService", "! Exception raised : " + excpt.getMessage());
                    Handler mainHandler = new Handler(context.getMainLooper());
                    try {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                if (listener != null)
                                    listener.onEnableService(false);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }

                } else {
                    try {
                        // The body is parsed as a JSON object with an integer code; a malformed
                        // body or a missing code goes to the JSONException branch and is reported
                        // as false.
                        final JSONObject result = new JSONObject(responseString);
                        final int resultcode = result.getInt("code");
                        // Only a SUCCESS code reports true directly; other codes are sorted on the
                        // main thread below.
                        if (resultcode == LiveOpsNetConfiguration.SUCCESS) {
                            LiveOpsLogger.logging(context, "LiveOps", "LiveOps>> GCM PushService isGcmEnable State Variable Update: From " +
                                    !enable + " to " + enable, 3);
                            Handler mainHandler = new Handler(context.getMainLooper());
                            try {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (listener != null)
                                            listener.onEnableService(true);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            Handler mainHandler = new Handler(context.getMainLooper());
                            try {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        // Code 8 is reported to the listener as true, as the log
                                        // line records.
                                        if (resultcode == 8) {
                                            Log.d(TAG, "Expecting Enable value = " + enable + ". Return Code:" + resultcode + ". Registration doesn't exist on server.");
                                            if (listener != null)
                                                listener.onEnableService(true);

                                        } else {
                                            Log.d(TAG, "! Failed to enableUserPushService >> Return Code:" + resultcode);
                                            if (listener != null)
                                                listener.onEnableService(false);
                                        }
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Handler mainHandler = new Handler(context.getMainLooper());
                        try {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    if (listener != null)
                                        listener.onEnableService(false);
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }
            }
        });
    }

    @Override
    public void setNormalClientPushEvent(Context ctx, long second, String contentText, int eventId, boolean alwaysIsShown) {
        // A negative delay is only logged, and nothing is scheduled; a delay of 0 is accepted and
        // sets the alarm at the current time.
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
        } else {
            // The style extra distinguishes the three client push variants, which otherwise share
            // this action and the alwaysIsShown, contentText and eventId extras.
            Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
            alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
            alarmIntent.putExtra("contentText", contentText);
            alarmIntent.putExtra("eventId", eventId);
            alarmIntent.putExtra("style", LiveOpsPushService.NORMAL_STYLE); // 0 == normal, 1 == big_text, 2 == big_picture
            // The request code is eventId and FLAG_CANCEL_CURRENT is set, so scheduling again with
            // the same eventId replaces the earlier pending broadcast along with its extras.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // From KitKat on, set is inexact and may be batched, so setExact keeps the requested
            // time; for example, second = 60 fires at the current wall-clock time plus 60,000 ms,
            // waking the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            }
        }
    }

    @Override
    public void setBigTextClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String bigText, String summaryText, int eventId, boolean alwaysIsShown) {
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
        } else {

            // Same scheduling as setNormalClientPushEvent, with the big-text title, text and
            // summary added as extras.
            Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
            alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
            alarmIntent.putExtra("contentText", contentText);
            alarmIntent.putExtra("eventId", eventId);
            alarmIntent.putExtra("bigContentTitle", bigContentTitle);
            alarmIntent.putExtra("bigText", bigText);
            alarmIntent.putExtra("summaryText", summaryText);
            alarmIntent.putExtra("style", LiveOpsPushService.BIG_TEXT_STYLE); // 0 == normal, 1 == big_text, 2 == big_picture

            // Shares the request code space with the other two variants, so a big-text event
            // replaces any pending normal or picture event with the same eventId.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            }
        }
    }

    @Override
    public void setBigPictureClientPushEvent(Context ctx, long second, String contentText, String bigContentTitle, String summaryText, String bigPictureUrl, int eventId, boolean alwaysIsShown) {
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
        } else {

            // bigPictureUrl is passed on only as a string extra; nothing here fetches the image.
            Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
            alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
            alarmIntent.putExtra("contentText", contentText);
            alarmIntent.putExtra("eventId", eventId);
            alarmIntent.putExtra("bigContentTitle", bigContentTitle);
            alarmIntent.putExtra("summaryText", summaryText);
            alarmIntent.putExtra("bigPictureUrl", bigPictureUrl);
            alarmIntent.putExtra("style", LiveOpsPushService.BIG_PICTURE_STYLE); // 0 == normal, 1 == big_text, 2 == big_picture

            // Same eventId replacement rule as the other two variants.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (second * 1000), pendingIntent);
            }
        }
    }

    @Override
    public void cancelClientPushEvent(Context ctx, int eventId) {
        // Only the action and request code need to match, because PendingIntent matching ignores
        // extras; this reaches an alarm set by any of the three set methods with the same eventId.
        Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
        // FLAG_CANCEL_CURRENT replaces the existing pending intent, and the resulting one is then
        // given to cancel to remove the alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void setLiveOpsNotificationCallback(LiveOpsNotificationCallback cb) {
        // Stored in a static field, so the callback is shared by all instances and must be set
        // before onNewIntent delivers a JSON deep link.
        notificationCb = cb;
    }

    @Override
    public void onNewIntent(Context ctx, Intent intent) {

        // Two extras are read: a URL to open, and a JSON string for the app callback. A non-empty
        // URL wins, and the JSON is then ignored.
        String deepLinkStr = intent.getStringExtra("com.igaworks.liveops.deepLink");
        String deepLinkUrl = intent.getStringExtra("com.igaworks.liveops.deepLinkUrl");
        try {
            if (deepLinkUrl != null && !deepLinkUrl.equals("")) {
                // Web URLs open with a plain ACTION_VIEW; any other scheme also gets
                // CATEGORY_BROWSABLE, so only activities that accept browsable links receive it.
                if (deepLinkUrl.startsWith("http://") || deepLinkUrl.startsWith("https://")) {
                    try {
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(deepLinkUrl));
                        ctx.startActivity(i);
                    } catch (Exception e1) {
                        // Launch failures, such as no matching activity, are logged and do not
                        // reach the caller.
                        Log.e("com.igaworks.liveops.PushServiceImpl", e1.getMessage());
                    }

                } else {
                    try {
                        final Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse(deepLinkUrl));
                        ctx.startActivity(i);
                    } catch (Exception e1) {
                        Log.e("com.igaworks.liveops.PushServiceImpl", e1.getMessage());
                    }
                }
            } else if (deepLinkStr != null && !deepLinkStr.equals("")) {

                try {
                    // An invalid JSON string is printed and dropped without reaching the callback.
                    final JSONObject deepLinkJson = new JSONObject(deepLinkStr);

                    if (notificationCb == null) {
                        Log.e("com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent", "IgawLiveOps.setLiveOpsNotificationCallback must be not null and called before onNewIntent() !");
                    } else {
                        // The callback runs on the main looper; notificationCb is read when the
                        // Runnable runs, not when it is posted.
                        Handler mainHandler = new Handler(ctx.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                notificationCb.onPushReceived(deepLinkJson);
                            }
                        });
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }
        } catch (Exception e1) {
            Log.e("com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent", e1.getMessage());
        }
    }

    @Override
    public void onActivityCalled(Context context, String group, String activityName, RequestParameter parameter) {

    }

    /**
     * Parses a referral response of the form {"Result":true,"Data":...} and, 3 seconds later,
     * reports the keys through LiveOpsUser.updateConversion. Data is read with getString and
     * parsed again, so it may arrive as a nested object or as a JSON-encoded string.
     */
    public void onGetReferralResponse(final Context context, String result) {

        long referralKey = -1;
        long subreferralKey = -1;
        String subreferralKeyStr = "";
        try {
            // A null response ends here; both keys keep -1 on any path that does not set them.
            if (result == null) {
                Log.e("LiveOps", "LiveOpsTracer, responseResult null Error");
                return;
            }

            Log.d("LiveOps", "LiveOpsTracer, getReferral response String : " + result);
            JSONObject jsonObject = new JSONObject(result);

            // Result must be present and boolean; a missing key throws, the outer catch prints it,
            // and no conversion is sent. A false Result or a null Data also sends nothing.
            if (jsonObject.getBoolean("Result")) {

                if (!jsonObject.isNull("Data")) {
                    String dataInfo = jsonObject.getString("Data");
                    JSONObject dataObject = new JSONObject(dataInfo);

                    // referralKey 세팅
                    referralKey = dataObject.getLong("referralKey");

                    // subreferralKey 세팅
                    if (dataObject.has("subreferralKey")) {
                        // subreferralKey is read as a string and parsed as an int: "12" yields 12,
                        // while "abc" or a value beyond int range leaves -1.
                        subreferralKeyStr = dataObject.getString("subreferralKey");
                        try {
                            subreferralKey = Integer.parseInt(subreferralKeyStr);
                        } catch (Exception e) {
                        }
                        Log.d("LiveOps", "LiveOpsTracer, callbackReferrerADBrix > subreferralKey : " + subreferralKey);
                    }

                    // Final copies are needed because the anonymous continuation can capture only
                    // final or effectively final locals, and both keys are reassigned above.
                    final long referralKeyCopy = referralKey;
                    final long subreferralKeyCopy = subreferralKey;

                    // Task.delay(3000) waits three seconds, then the conversion update runs on
                    // InternalAction.NETWORK_EXECUTOR instead of the caller's thread.
                    Task.delay(3000).continueWith(new Continuation<Void,Void>()  {

                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            LiveOpsUser.updateConversion(context, referralKeyCopy, subreferralKeyCopy);
                            return null;
                        }
                    }, InternalAction.NETWORK_EXECUTOR);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts nested starts in session_stack_count. On the outermost start, it uses the stored
     * background time to decide whether the previous session continues or a new one begins, then
     * saves the result with setSessionTrackingInfo.
     */
    public void onStartSession(Context context, RequestParameter parameter, boolean b) {

        LiveOpsLogger.logging(context, "LiveOps", "Start session... ", 2, true);
        // Marks the app as foreground in LiveOpsReceiver's static flag; onEndSession clears it.
        LiveOpsReceiver.isAppForeground = true;

        // State is reloaded from storage first, so a restarted process picks up the index, start
        // time and background time saved by earlier calls.
        endTimer = LiveOpsCommonDAO.getInstance().getBackgroundTime(context);
        sessionIndex = LiveOpsCommonDAO.getInstance().getSessionIndex(context);
        startSessionTime = LiveOpsCommonDAO.getInstance().getStartSessionTime(context);

        // Four or more starts without matching ends reset the count, the background time and the
        // index; the branch below then opens session 1, because the index goes from 0 to 1.
        if (session_stack_count >= 4) {
            Log.i("LiveOps", "Call startSession() continuously without endSessionn()");
            session_stack_count = 0;
            endTimer = 0;
            sessionIndex = 0;
        }
        // Only the outermost start decides; nested starts only raise the count.
        if (session_stack_count == 0) {
            if (endTimer > 0) {
                // Both values come from elapsedRealtime, so the gap ignores wall-clock changes.
                // For example, a 120,000 ms gap is within the 180,000 ms window and the session
                // continues, while a 200,000 ms gap starts a new one.
                // A negative gap means the clock restarted (a reboot), so a new session begins.
                long background_time = SystemClock.elapsedRealtime() - endTimer;
                // The bound is inclusive, so a gap of exactly 180,000 ms still continues the
                // session and keeps the stored start time.
                if (background_time >= 0 && background_time <= ContinueSessionMillis) // keep continue.
                {
                    LiveOpsLogger.logging(context, "LiveOps", "Session continues >> Index: " + sessionIndex + " At: " + startSessionTime, 2, true);
                } else // New session
                {
                    // A new session takes the current elapsed-realtime as its start time.
                    startSessionTime = SystemClock.elapsedRealtime();
                    sessionIndex++;
                    // In this branch the counter wraps back to 1 when it reaches
                    // Integer.MAX_VALUE.
                    if (sessionIndex == Integer.MAX_VALUE) {
                        sessionIndex = 1; // init
                    }
                    LiveOpsLogger.logging(context, "LiveOps", "New session >> Index: " + sessionIndex + " At: " + startSessionTime, 2, true);
                }
            } else // New session
            {
                // With no stored background time, for example on first use or after the reset
                // above, a new session opens.
                startSessionTime = SystemClock.elapsedRealtime();
                sessionIndex++;
                LiveOpsLogger.logging(context, "LiveOps", "New session >> Index: " + sessionIndex + " At: " + startSessionTime, 2, true);
            }
        }
        // A background time of 0 marks the session as open, and it is persisted together with the
        // index and start time.
        endTimer = 0;
        session_stack_count++;
        LiveOpsCommonDAO.getInstance().setSessionTrackingInfo(context, sessionIndex, startSessionTime, endTimer);
    }

    /**
     * Lowers the nested-start count without going below 0. When the count reaches 0, the current
     * elapsed-realtime is stored as the background time; otherwise 0 is stored. For example,
     * start, start, end leaves the count at 1 and stores 0; the next end brings the count to 0 and
     * stores the clock value.
     */
    public void onEndSession(Context context) {

        LiveOpsLogger.logging(context, "LiveOps", "End session... ", 2, true);
        LiveOpsReceiver.isAppForeground = false;
        endsessionTime = SystemClock.elapsedRealtime();
        if (session_stack_count > 0) {
            session_stack_count--;
        }
        if (session_stack_count == 0) {
            endTimer = endsessionTime;
            LiveOpsCommonDAO.getInstance().setBackgroundTime(context, endTimer);
        } else {
            endTimer = 0;
            LiveOpsCommonDAO.getInstance().setBackgroundTime(context, 0);
        }
    }

    /**
     * Saves the user id immediately, then, on NETWORK_EXECUTOR, logs in only if no LiveOpsUser
     * exists yet.
     */
    public void OnCommonSetUsn(final Context context, final String usn) {

        LiveOpsCommonDAO.getInstance().setUserId(context, usn);

        InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                LiveOpsUser oUser = LiveOpsUser.getLiveOpsUser();

                if (oUser == null) {
                    Log.d("LiveOps", "OnsetUsn: LiveOps User Login");
                    ConnectionEventListener listener = new ConnectionEventListener() {

                        @Override
                        public void onConnectionResponse(boolean isSuccess) {
                            // A failed login retries with this same listener while the static
                            // failure count stays below 5: failures 1 to 4 each retry, and the
                            // fifth stops. The count is shared by every call in the process.
                            if (!isSuccess) {
                                loginRetryTime += 1;
                                if (loginRetryTime < 5) {
                                    Log.d("LiveOps", "OnSetUsn: Retry to login >> Count = " + loginRetryTime);
                                    LiveOpsUser.login(context, usn, this);
                                }
                            }
                        }
                    };
                    LiveOpsUser.login(context, usn, listener);
                }
            }
        });
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices(Context context) {
        // Any result other than SUCCESS, including ones the user could resolve, counts as
        // unavailable; no resolution dialog is shown.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;

        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID locally and sends it to the LiveOps server.
     */
    private void registerInBackground(final Context context, final String senderIDList) {

        InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The handler is bound to the main looper, so the registration listener below
                    // runs on the main thread even though this Runnable runs on the executor.
                    Handler handler = new Handler(context.getMainLooper());
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    Log.i("LiveOps", "Start to request to GCM server to get registration id ...");
                    // gcm.register blocks on the network, which is why this runs on
                    // NETWORK_EXECUTOR rather than on the caller's thread.
                    final String regid = gcm.register(senderIDList);
                    Log.i("LiveOps", "Get registration id successfully. Registration is " + regid);

                    // Null and empty ids are only logged; nothing is stored, so the next
                    // initialize attempts registration again.
                    if (regid != null) {
                        if (!regid.equals("")) {
                            // set not registered on server
                            LiveOpsCommonDAO.getInstance().setRegisteredOnServer(context, false);
                            // Because the id is stored before it is sent, a later initialize finds
                            // it and, while the registered flag is still false, only resends it
                            // instead of registering with GCM again.
                            storeRegistrationId(context, regid);
                            sendRegistrationIdToBackend(context, regid);

                            try {
                                // The listener is read when the posted Runnable runs; a listener
                                // set afterwards does not hear ids that have already been
                                // delivered.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mRegistrationIdEventListener != null)
                                            mRegistrationIdEventListener.onReceiveRegistrationId(regid);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("LiveOps", "mRegistrationIdEventListener Error: " + e.getMessage().toString());
                            }
                        } else {
                            Log.d("LiveOps", "Registration is empty. Try again later.");
                        }
                    } else {
                        Log.d("LiveOps", "Registration is null. Try again later.");
                    }

                } catch (Exception e) {
                    Log.e("LiveOps", "registerInBackground Error: " + e.getMessage().toString());
                }
            }
        });

    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // Reads the versionCode of this app's own package; a missing package is turned into an
        // unchecked RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and app versionCode in local storage.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {

        // getRegistrationId compares against the version code saved here, so after an app update
        // the stored id counts as absent.
        int appVersion = getAppVersion(context);
        Log.i("LiveOps", "Store Registration ID in local storage");
        LiveOpsCommonDAO.getInstance().setAppVersion(context, appVersion);
        LiveOpsCommonDAO.getInstance().setGCMRegistrationId(context, regId);

        // set expiration Date to a week.
        long expirationTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7);
        // The expiration is now plus 1000*60*60*24*7 = 604,800,000 ms; that product fits in an
        // int, so the int arithmetic does not overflow before it is added to the long.
        LiveOpsCommonDAO.getInstance().setExpirationTime(context, expirationTime);
    }

    @Override
    public String getRegistrationId(Context context) {

        // Returns the stored id only while the app's version code is unchanged and the one-week
        // expiration has not passed; otherwise it returns an empty string.
        String registrationId = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(context);
        if (registrationId.isEmpty()) {
            Log.i("LiveOpsPushService", "Registration not found.");
            return "";
        }

        int registeredVersion = LiveOpsCommonDAO.getInstance().getAppVersion(context);

        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Log.i("LiveOpsPushService", "App version changed or RegistrationId on server expired");
            // Writes IsRegisteredOnLiveOps = false directly to the shared preferences file with
            // commit, which finishes the write before the empty id is returned.
            SharedPreferences commonLiveOpsSP = context.getSharedPreferences("Igaworks_Liveops_Common_SharePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = commonLiveOpsSP.edit();
            editor.putBoolean("IsRegisteredOnLiveOps", false);
            editor.commit();
            return "";
        }

        return registrationId;
    }

    @Override
    public void sendRegistrationIdToBackend(final Context context, final String regId) {

        // The value from getAESPuid is read up front and sent along with the registration.
        DeviceIDManger DidMgr = DeviceIDManger.getInstance(context);
        final String puid = DidMgr.getAESPuid(context);

        String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
        String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);

        // The ad-id checks mirror enableService. A changed id triggers updateAdId and returns
        // without sending; an id known only to CoreIDDAO is adopted; with no id at all, the method
        // returns without sending.
        if (!google_ad_id.equals(update_google_ad_id) && !google_ad_id.equals("") && !update_google_ad_id.equals("")) {
            BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
            bm.updateAdId(context, google_ad_id, update_google_ad_id, null);
            Log.i("LiveOps", "sendRegistrationIdToBackend fail because of updating adid. Retry later ");
            return;
        }

        if (google_ad_id.equals("") && !update_google_ad_id.equals("")) {
            google_ad_id = update_google_ad_id;
            LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
        }

        if (google_ad_id.equals("") && update_google_ad_id.equals("")) {
            Log.i("LiveOps", "sendRegistrationIdToBackend: waiting for adid... Retry to send registrationID later ");
            return;
        }

        final String adid = google_ad_id;
        if (adid != null && !adid.equals("")) {

            // The request is sent after a 3,000 ms delay on NETWORK_EXECUTOR, so this method
            // returns before any network work starts.
            Task.delay(3000).continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {

                    BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
                    bm.updateRegistration(context, puid, adid, regId, new ILiveOpsHTTPSCallback() {
                        @Override
                        public void callback(String responseString, Exception excpt) {

                            // A transport failure or a null body is only logged; the registered
                            // flag keeps its value, so initialize or the resume check can send the
                            // id again.
                            if (excpt != null || responseString == null) {
                                Log.i("LiveOps", "Fail to send registration Id to LiveOps Server. SDK will try again later");
                            } else {
                                try {
                                    JSONObject response = new JSONObject(responseString);
                                    int resultcode = response.getInt("code");
                                    // Only a SUCCESS code stores the id again, which renews the
                                    // one-week expiration and saves the current version code, and
                                    // then marks it as registered on the server; other codes leave
                                    // the flag unchanged.
                                    if (resultcode == LiveOpsNetConfiguration.SUCCESS) {
                                        storeRegistrationId(context, regId);
                                        LiveOpsCommonDAO.getInstance().setRegisteredOnServer(context, true);
                                        Log.i("LiveOps", "Successfully registered with LiveOps server: regId = " + regId);
                                    }
                                } catch (JSONException e) {
                                    Log.i("LiveOps", "Fail to send registration Id to LiveOps Server. SDK will try again later. Error: " + e.getMessage().toString());
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    return null;
                }
            }, InternalAction.NETWORK_EXECUTOR);
        }
    }

    private boolean isRegistrationExpired(Context context) {
        // Expired only when the current wall-clock time is strictly past the stored value; a
        // stored value equal to now still counts as valid.
        long expirationTime = LiveOpsCommonDAO.getInstance().getExpirationTime(context);
        if (System.currentTimeMillis() > expirationTime) {
            return true;
        }
        return false;
    }

    @Override
    public void setRegistrationIdEventListener(RegistrationIdEventListener listener) {
        // Stored in a static field, so the listener is shared across instances;
        // registerInBackground reads it on the main thread when a new id arrives.
        mRegistrationIdEventListener = listener;
    }
}
