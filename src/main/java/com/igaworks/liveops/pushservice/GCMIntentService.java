/*
 * Receives push messages from Google Cloud Messaging on a background worker thread and turns each
 * one either into a broadcast for the host app or into a status-bar notification. onHandleIntent
 * filters for ordinary data messages and drops them when local push is off. It skips a message
 * whose "ck" key is already in the stored push list or matches the cached last conversion, records
 * tracking, appends the message to the stored list, and then forwards or notifies.
 * generateNotification resolves display options, and makeNotification picks one of four builders:
 * inbox stacking, a plain pre-API-16 notification, big text, or a big picture downloaded on its
 * own thread. The stored push list is the state they share, and it must be written before
 * makeNotification reads its size.
 */
package com.igaworks.liveops.pushservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PushMsgList;
import com.igaworks.liveops.model.PushEventComparator;
import com.igaworks.liveops.model.PushMsgModel;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a single worker thread for one queued intent at a time and
 * stops itself once the queue is empty.
 */
public class GCMIntentService extends IntentService {


    /**
     * The string only names the IntentService worker thread.
     */
    public GCMIntentService() {
        super("GcmIntentService");

    }

    /**
     * Every path ends in the finally block, including the early returns for duplicates, the
     * rejected message types and any caught error, so each delivered intent is completed exactly
     * once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);

            // Only ordinary data messages that carry at least one extra pass. Send-error and
            // deleted notices, and any other type, fall through to the finally block without
            // effect.
            if (!extras.isEmpty()
                    && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
                    && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)
                    && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                try {
                    // When the stored local push flag is false, nothing is tracked, stored or
                    // shown, and the else branch runs instead.
                    boolean localEnable = LiveOpsCommonDAO.getInstance().getLocalPushEnable(this);
                    if (localEnable) {
                        Bundle b = intent.getExtras();
                        // ck keys tracking and de-duplication, and later becomes the notification
                        // id. An absent ck or the value "0" skips both tracking and the duplicate
                        // check below.
                        String ck = b.getString("ck");
                        String subck = b.getString("sub_ck");
                        Date d = new Date();
                        String title = b.getString("title");
                        // Empty defaults keep the later equals calls and Html.fromHtml calls away
                        // from null.
                        if (title == null) {
                            title = "";
                        }
                        String content = b.getString("msg");
                        if (content == null) {
                            content = "";
                        }

                        // Tracking is recorded before the duplicate check, so a repeated nonzero
                        // ck is tracked again even though it is not shown again.
                        if (ck != null && !ck.equals("0")) {
                            LiveOpsPushService.framework().setTrackingInfo(this, ck, subck, d.getTime(), title, content);
                            try {
                                // The stored entries are JSON; their ck values are compared.
                                ArrayList<String> msgList = new ArrayList<>();
                                // optString yields "" for an entry without ck. If any stored entry
                                // fails to parse, the catch below only prints the error, and the
                                // message is then stored and shown without a duplicate check.
                                for (String m : PushMsgList.getPushMsgList(this)) msgList.add(new JSONObject(m).optString("ck"));
                                // Example: stored entries with ck "11" and "12" and an incoming
                                // "12" take the else branch and return. An incoming "13" is then
                                // compared with the cached last conversion, and returns only if
                                // that equals "13".
                                if ((msgList == null) || (msgList != null && !msgList.contains(ck))) {
                                    String cacheConversion = PushMsgList.getLastConversion();
                                    boolean existsCache = (cacheConversion != null && cacheConversion.equals(ck)) ? true : false;
                                    if (existsCache) {
                                        Log.d("LiveOps", "CK exists in cache");
                                        return;
                                    }
                                } else {
                                    Log.d("LiveOps", "CK exists. Skip adding to PushMsgList");
                                    return;
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }

                        // Untracked messages are stored and notified under "0". makeNotification
                        // parses that to notification id 0, so each untracked message replaces the
                        // previous untracked notification.
                        if (ck == null) {
                            ck = "0";
                        }

                        // The append happens before makeNotification reads the list, so the
                        // current message is counted. With one earlier stored message the size
                        // becomes 2, and stacking applies if it is enabled.
                        PushMsgList.addPushMsg2List(this, ck, subck, d.getTime(), title, content);

                        // When this flag is set, no notification is built here and the host app
                        // gets the message as a broadcast instead.
                        boolean useCustomNotificationFlag = LiveOpsCommonDAO.getInstance().getUseCustomNotificationFlag(this);

                        //Send Broadcast to SDK API user
                        if (useCustomNotificationFlag) {
                            Log.i("LiveOps", "IgawLiveOps.setCustomNotificationFlag api was called. Forward push message information.");

                            // The forwarded intent carries the original extras minus ck, sub_ck
                            // and the sender id key. An ordered broadcast with no permission
                            // delivers it to matching receivers one at a time in priority order.
                            Intent i = new Intent("com.igaworks.liveops.gcm.intent.RECEIVE");
                            i.putExtras(b);
                            i.removeExtra("ck");
                            i.removeExtra("sub_ck");
                            i.removeExtra("com.igaworks.liveops.sender.id");
                            sendOrderedBroadcast(i, null);
                        } else {
                            generateNotification(this, b, ck, title, content);
                        }
                    } else {
                        Log.i("LiveOps", "GCMIntentService received GCM message but local enable = " + localEnable);
                        // The disabled state is passed to enableService. The worker then sleeps 15
                        // seconds, so completeWakefulIntent in the finally block runs only after
                        // that delay.
                        IgawLiveOps.enableService(this, localEnable);
                        Thread.sleep(15000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("LiveOps", "GCMIntentService >> onMessage() : error!");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "GCMIntentService - onHandleIntent Error: " + e.getMessage());
        } catch (OutOfMemoryError Err) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to reach
            // the finally block without propagating.
            Log.w("IGAW_QA", "OOM Error: " + Err.getMessage());
        } finally {
            try {
                // This is called for every intent, including filtered and disabled ones. A failure
                // here is only logged.
                LiveOpsGCMBroadcastReceiver.completeWakefulIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("LiveOps", "Skip completeWakefulIntent");
            }
        }
    }


    /**
     * Collects per-message options from the extras and per-app options from the DAO, picks the
     * icon and a fallback title, applies the foreground rule, and hands everything to
     * makeNotification. The message is already stored before this runs, so a notification
     * suppressed here still counts toward later stacks.
     */
    private void generateNotification(Context context, Bundle b, String ck, String _title, String _contentText) {

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        // All three display switches default to true when the extra is absent.
        boolean _genWhileRun = true;
        boolean _genVibe = true;
        boolean _genSound = true;
        String _deepLinkUrl = "";
        String _deepLink = null;
        // Priority, visibility and stacking are read once here and passed down unchanged to
        // whichever builder is chosen.
        int pri = LiveOpsCommonDAO.getInstance().getPriorityNotiOption(context);
        int visibility = LiveOpsCommonDAO.getInstance().getVisibilityNotiOption(context);
        boolean useStacking = LiveOpsCommonDAO.getInstance().getUseStackingNotiOption(context);

        int iconId = 0;
        String _img = "";
        if (b != null) {

            _img = b.getString("img");
            if (_img == null) {
                _img = "";
            }

            String genVibe = b.getString("genVibe");
            String genSound = b.getString("genSound");
            String genWhileRun = b.getString("genWhileRun");
            // Boolean.parseBoolean is true only for a case-insensitive "true". For example,
            // genWhileRun "no" or "0" becomes false, and an absent key keeps the default true.
            if (genWhileRun != null) {
                _genWhileRun = Boolean.parseBoolean(genWhileRun);
            }

            if (genVibe != null) {
                _genVibe = Boolean.parseBoolean(genVibe);
            }

            if (genSound != null) {
                _genSound = Boolean.parseBoolean(genSound);
            }

            // Absent deep link extras become "", which the builders treat as "do not attach".
            _deepLinkUrl = b.getString("deepLinkUrl");

            if (_deepLinkUrl == null) {
                _deepLinkUrl = "";
            }

            _deepLink = b.getString("deepLink");

            if (_deepLink == null) {
                _deepLink = "";
            }
        }

        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);

            String notiIconImageName = LiveOpsCommonDAO.getInstance().getNotificationIconName(context);
            // getIdentifier returns 0 when no drawable has the configured name. In that case the
            // app's own launcher icon is used instead.
            int customIconId = context.getResources().getIdentifier(notiIconImageName, "drawable", context.getPackageName());

            if (customIconId > 0) {
                iconId = customIconId;
                LiveOpsLogger.logging(context, "LiveOps", "Custom notification icon.", Log.VERBOSE, true);
            } else {
                iconId = ai.icon;
            }

        } catch (final PackageManager.NameNotFoundException e) {
            // If the package info lookup fails, iconId stays 0 and the title fallback below uses
            // "".
            ai = null;
            e.printStackTrace();
        }

        // An empty pushed title is replaced by the application label.
        if (_title.equals("")) {

            _title = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
        }

        // When genWhileRun is false, a notification is posted only while the app is not in the
        // foreground. Otherwise the message stays stored but nothing is shown.
        if (_genWhileRun) {
            makeNotification(context, _title, _contentText, iconId, _img, _deepLinkUrl, _deepLink, _genSound, _genVibe, ck, pri, visibility, useStacking);
        } else {

            boolean iForeground = LiveOpsUtils.isForeground(context);

            if (iForeground == false) {
                makeNotification(context, _title, _contentText, iconId, _img, _deepLinkUrl, _deepLink, _genSound, _genVibe, ck, pri, visibility, useStacking);
            }
        }

    }


    /**
     * The style is chosen in this order: inbox stacking when enabled and more than one message is
     * stored, then a plain builder below API 16, then big text when there is no image URL, then
     * big picture on a download thread.
     */
    private void makeNotification(Context context, String _title, String _msg, int _iconId, String _url, String _deepLinkUrl, String _deepLink, boolean _genSound, boolean _genVibe, String ck, int priority, int visibility, boolean useStacking) {

        try {

            int notificationId = 0;
            try {
                // A non-numeric ck falls back to 0. The same id is also the PendingIntent request
                // code, so a later message with the same ck replaces both the notification and its
                // pending intent.
                notificationId = Integer.parseInt(ck);
            } catch (Exception e) {
                e.printStackTrace();
                notificationId = 0;
            }

            // The list is read again here, so it already holds the message added in
            // onHandleIntent.
            ArrayList<String> pushMsgList = PushMsgList.getPushMsgList(context);
            if (pushMsgList.size() == 1) {
                LiveOpsLogger.logging(context, "LiveOps", "PushMsgList size = " + pushMsgList.size(), Log.DEBUG, true);
            }

            // Stacking is tested before the SDK version, so it applies on every API level. _url is
            // passed along, but the inbox builder shows no image.
            if (useStacking && (pushMsgList.size() > 1)) {
                makeInboxStyleNotification(context, _title, _msg, _iconId, _url, _deepLinkUrl, _deepLink, _genSound, _genVibe, ck, priority, visibility, pushMsgList);
            } else if (android.os.Build.VERSION.SDK_INT < 16) {

                // Below API 16 the expanded styles are not shown, so this branch builds a single
                // collapsed notification and ignores the image URL.
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setContentTitle(Html.fromHtml(_title))
                                .setContentText(Html.fromHtml(_msg))
                                .setSmallIcon(_iconId)
                                .setVisibility(visibility)
                                .setPriority(priority)
                                .setAutoCancel(true);

                // The value -1 means "no brand color", as the check further down uses it.
                int iconBgColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);

                Bitmap largeIconBm = null;

                try {
                    String largeIconName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);

                    // An empty icon name means no large icon. A failed lookup is only printed, and
                    // the notification is built without one.
                    if (!largeIconName.equals("")) {
                        largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (largeIconBm != null) {
                    mBuilder.setLargeIcon(largeIconBm);
                    LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", Log.DEBUG, true);
                }

                // setColor is applied only on Lollipop and later. An exception from an older
                // support library is logged, and the build continues without the color.
                if (iconBgColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        mBuilder.setColor(iconBgColor);
                        LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: " + Integer.toHexString(iconBgColor), Log.DEBUG, true);
                    } catch (Exception err) {

                        Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
                        err.printStackTrace();

                    }

                }
                Intent intent = null;

                // A tap opens the dedicated launcher activity when the check passes, and otherwise
                // the app's normal launch intent. Deep link values ride along as extras.
                if (LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(getApplicationContext()))
                    intent = new Intent(GCMIntentService.this, IgawLiveOpsPushMessageLauncherActivity.class);
                else
                    intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                if (!_deepLink.equals(""))
                    intent.putExtra("com.igaworks.liveops.deepLink", _deepLink);

                if (!_deepLinkUrl.equals(""))
                    intent.putExtra("com.igaworks.liveops.deepLinkUrl", _deepLinkUrl);


                // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target
                // activity through onNewIntent instead of stacking a new one on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // FLAG_CANCEL_CURRENT drops any pending intent with the same request code, so the
                // extras from the newest message are the ones delivered.
                PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                mBuilder.setContentIntent(contentIntent);
                Notification notificationObj = mBuilder.build();

                notificationObj.flags |= Notification.FLAG_AUTO_CANCEL;

                // Sound and vibration defaults are OR-ed into the built notification, so they are
                // added on top of whatever the builder set.
                if (_genSound) {
                    notificationObj.defaults |= Notification.DEFAULT_SOUND;
                }

                if (_genVibe) {
                    notificationObj.defaults |= Notification.DEFAULT_VIBRATE;
                }

                mNotificationManager.notify(notificationId, notificationObj);
            } else {
                // Without an image URL the big-text style is used right away, with no network
                // work.
                if (_url.equals("")) {
                    createBigTextPushNotification(context, _deepLinkUrl, _deepLink, _title, _iconId, _msg, _genSound, _genVibe, notificationId, priority, visibility);
                } else {
                    try {

                        // Download and posting run on a daemon thread, so onHandleIntent and
                        // completeWakefulIntent can finish before the picture notification
                        // appears.
                        WeakReference<Thread> lw = new WeakReference<>(
                                new DownloadImageFromUrl(context, _url, _iconId, _title, _msg, _title, notificationId, _genSound, _genVibe, _deepLink, _deepLinkUrl, ck, priority, visibility)
                        );

                        lw.get().setDaemon(true);
                        lw.get().start();
                    } catch (Exception e) {
                        Log.e("IGAWORKS_LiveOps >> GCMIntentService >> BigPicturePushNotifcation", "ASPushService.BIG_PICTURE_STYLE >> Thread Error:" + e.getMessage());
                        // Only a failure to create or start the thread lands here. Download and
                        // build failures are handled inside run().
                        createBigTextPushNotification(context, _deepLinkUrl, _deepLink, _title, _iconId, _msg, _genSound, _genVibe, notificationId, priority, visibility);
                    }
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "makeNotification Error: " + e.getMessage().toString());
        }
    }


    /**
     * Builds an expandable notification whose expanded view shows the full message. It is reached
     * when there is no image, when the download thread cannot start, and when run() fails.
     */
    private void createBigTextPushNotification(Context context, String _deepLinkUrl, String _deepLink, String _title, int _iconId, String _msg, boolean _genSound, boolean _genVibe, int notificationId, int priority, int visibility) {
        try {

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = null;

            if (LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(getApplicationContext()))
                intent = new Intent(GCMIntentService.this, IgawLiveOpsPushMessageLauncherActivity.class);
            else
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if (!_deepLink.equals(""))
                intent.putExtra("com.igaworks.liveops.deepLink", _deepLink);

            if (!_deepLinkUrl.equals(""))
                intent.putExtra("com.igaworks.liveops.deepLinkUrl", _deepLinkUrl);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


            // The request code is the notification id, so a same-ck message replaces this pending
            // intent along with the notification.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setContentTitle(Html.fromHtml(_title))
                            .setSmallIcon(_iconId)
                            .setContentText(Html.fromHtml(_msg))
                            .setAutoCancel(true)
                            .setPriority(priority)
                            .setVisibility(visibility)
                            .setContentIntent(contentIntent);

            // The collapsed view shows the message as content text, and the expanded view shows
            // the same HTML-parsed message without truncation.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                    .bigText(Html.fromHtml(_msg));

            mBuilder.setStyle(bigTextStyle);

            int iconBgColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);

            Bitmap largeIconBm = null;

            try {
                String largeIconName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);

                if (!largeIconName.equals("")) {
                    largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (largeIconBm != null) {
                mBuilder.setLargeIcon(largeIconBm);
                LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", Log.DEBUG, true);
            }

            if (iconBgColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mBuilder.setColor(iconBgColor);
                    LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: " + Integer.toHexString(iconBgColor), Log.DEBUG, true);
                } catch (Exception err) {

                    Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
                    err.printStackTrace();

                }

            }


            Notification notificationObj = mBuilder.build();

            notificationObj.flags |= Notification.FLAG_AUTO_CANCEL;

            if (_genSound) {
                notificationObj.defaults |= Notification.DEFAULT_SOUND;
            }

            if (_genVibe) {
                notificationObj.defaults |= Notification.DEFAULT_VIBRATE;
            }

            notificationManager.notify(notificationId, notificationObj);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "bigText: Error " + e.getMessage().toString());
        }
    }

    /**
     * A thread that downloads the pushed image and posts it as a big-picture notification. It
     * copies every display value from its constructor so it can run after the service method has
     * returned.
     */
    class DownloadImageFromUrl extends Thread {
        private int iconId_;
        private String url_;
        private String title_;
        private String contentText_;
        private String bigPictureTitle_;
        private Context context_;
        private String deepLinkStr;
        private String deepLinkUrl;
        private int notificationId;
        private boolean genVibe;
        private boolean genSound;
        private int priority;
        private int visibility;

        /**
         * The arguments are stored as they are. The ck argument is not kept.
         */
        public DownloadImageFromUrl(Context context, String url, int iconId, String title, String contentText, String bigPictureTitle, int notificationId, boolean genSound, boolean genVibe, String deepLinkStr, String deepLinkUrl, String ck, int priority, int visibility) {
            this.context_ = context;
            this.url_ = url;
            this.iconId_ = iconId;
            this.title_ = title;
            this.contentText_ = contentText;
            this.bigPictureTitle_ = bigPictureTitle;
            this.notificationId = notificationId;
            this.genSound = genSound;
            this.genVibe = genVibe;
            this.deepLinkStr = deepLinkStr;
            this.deepLinkUrl = deepLinkUrl;
            this.priority = priority;
            this.visibility = visibility;

        }

        /**
         * Runs on this thread rather than the service worker. Any exception, including from the
         * download, falls back to a big-text notification with the same id.
         */
        @Override
        public void run() {
            try {

                Bitmap bitmap = LiveOpsUtils.getBitmapFromURL(url_);
                NotificationManager notificationManager = (NotificationManager) context_.getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context_)
                                .setSmallIcon(iconId_)
                                .setContentTitle(Html.fromHtml(title_))
                                .setContentText(Html.fromHtml(contentText_))
                                .setPriority(priority)
                                .setVisibility(visibility)
                                .setAutoCancel(true);

                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                bigPicStyle.bigPicture(bitmap);

                // makeNotification passes the title as both title and bigPictureTitle_, so the
                // expanded title normally equals the collapsed one. Only the non-empty case is
                // HTML-parsed.
                if (!bigPictureTitle_.equals("")) {

                    bigPicStyle.setBigContentTitle(Html.fromHtml(bigPictureTitle_));
                } else {

                    bigPicStyle.setBigContentTitle(title_);
                }

                // The summary shows the message beneath the picture in the expanded view.
                bigPicStyle.setSummaryText(Html.fromHtml(contentText_));

                mBuilder.setStyle(bigPicStyle);

                Intent intent = null;

                // The launcher check uses the outer service's application context, while the
                // intent itself is built from the context passed to the constructor.
                if (LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(GCMIntentService.this.getApplicationContext()))
                    intent = new Intent(this.context_, IgawLiveOpsPushMessageLauncherActivity.class);
                else
                    intent = context_.getPackageManager().getLaunchIntentForPackage(context_.getPackageName());

                if (!deepLinkStr.equals(""))
                    intent.putExtra("com.igaworks.liveops.deepLink", deepLinkStr);

                if (!deepLinkUrl.equals(""))
                    intent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code matches the notification id, as in the other builders.
                PendingIntent contentIntent = PendingIntent.getActivity(context_, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                mBuilder.setContentIntent(contentIntent);


                int iconBgColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context_);

                Bitmap largeIconBm = null;

                try {
                    String largeIconName = LiveOpsCommonDAO.getInstance().getLargeIconName(context_);

                    if (!largeIconName.equals("")) {
                        largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context_, largeIconName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (largeIconBm != null) {
                    mBuilder.setLargeIcon(largeIconBm);
                    LiveOpsLogger.logging(context_, "LiveOps", "Use largeIcon.", Log.DEBUG, true);
                }

                if (iconBgColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        mBuilder.setColor(iconBgColor);
                        LiveOpsLogger.logging(context_, "LiveOps", "Use custom brand color. Color code: " + Integer.toHexString(iconBgColor), Log.DEBUG, true);
                    } catch (Exception err) {

                        Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
                        err.printStackTrace();

                    }

                }


                Notification notificationObj = mBuilder.build();

                notificationObj.flags |= Notification.FLAG_AUTO_CANCEL;

                if (genSound) {
                    notificationObj.defaults |= Notification.DEFAULT_SOUND;
                }

                if (genVibe) {
                    notificationObj.defaults |= Notification.DEFAULT_VIBRATE;
                }

                notificationManager.notify(notificationId, notificationObj);

            } catch (Exception e) {

                e.printStackTrace();
                // The fallback runs on this background thread and reuses every captured value.
                createBigTextPushNotification(context_, deepLinkUrl, deepLinkStr, title_, iconId_, contentText_, genSound, genVibe, notificationId, priority, visibility);
            }
        }
    }

    /**
     * Replaces all of this app's notifications with one stacked notification that lists up to six
     * stored messages, using configured stacking texts where they are set.
     */
    private void makeInboxStyleNotification(Context context, String _title, String _msg, int _iconId, String _url, String _deepLinkUrl, String _deepLink, boolean _genSound, boolean _genVibe, String ck, int priority, int visibility, ArrayList<String> pushMsgList) {
        try {

            int notificationId = 0;
            try {
                // As in makeNotification, a non-numeric ck gives id 0.
                notificationId = Integer.parseInt(ck);
            } catch (Exception e) {
                e.printStackTrace();
                notificationId = 0;
            }

            // Entries that fail to parse are dropped during conversion, and the rest are ordered
            // by PushEventComparator before lines are taken from the front.
            ArrayList<PushMsgModel> pushList = convert2Model(pushMsgList);
            Collections.sort(pushList, new PushEventComparator());

            try {
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has posted, so earlier single
                // notifications disappear in favor of the stack. A failure here is only printed.
                notificationManager.cancelAll();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When this option is set, each inbox line shows a message title, and otherwise the
            // message body.
            boolean useTitleForStacking = LiveOpsCommonDAO.getInstance().getTitleForStackingOption(context);

            String StackingTitle = LiveOpsCommonDAO.getInstance().getStackingContenTitle(context);
            String StackingMsg = LiveOpsCommonDAO.getInstance().getStackingContenText(context);

            String bigContentTitle = LiveOpsCommonDAO.getInstance().getStackingBigContentTitle(context);
            String StatckingSummaryText = LiveOpsCommonDAO.getInstance().getStackingBigContentSummaryText(context);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = null;

            if (LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(getApplicationContext()))
                intent = new Intent(GCMIntentService.this, IgawLiveOpsPushMessageLauncherActivity.class);
            else
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            if (!_deepLink.equals(""))
                intent.putExtra("com.igaworks.liveops.deepLink", _deepLink);

            if (!_deepLinkUrl.equals(""))
                intent.putExtra("com.igaworks.liveops.deepLinkUrl", _deepLinkUrl);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);


            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(_iconId)
                            .setAutoCancel(true)
                            .setPriority(priority)
                            .setVisibility(visibility)
                            .setContentIntent(contentIntent);

            // A non-empty configured stacking title or text overrides the current message's own
            // title or text in the collapsed view.
            if (StackingTitle != null && !StackingTitle.equals("")) {
                mBuilder.setContentTitle(Html.fromHtml(StackingTitle));
            } else {
                mBuilder.setContentTitle(Html.fromHtml(_title));
            }

            if (StackingMsg != null && !StackingMsg.equals("")) {
                mBuilder.setContentText(Html.fromHtml(StackingMsg));
            } else {
                mBuilder.setContentText(Html.fromHtml(_msg));
            }

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();


            // The expanded title is the configured big title, then the stacking title, then the
            // current message's title, in that order.
            if (bigContentTitle != null && !bigContentTitle.equals("")) {
                inboxStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));
            } else {

                if (StackingTitle != null && !StackingTitle.equals(""))
                    inboxStyle.setBigContentTitle(Html.fromHtml(StackingTitle));
                else {
                    inboxStyle.setBigContentTitle(Html.fromHtml(_title));
                }
            }


            // The break is checked after addLine, so lines are added for i equal to 0 through 5,
            // at most six. For example, with 10 stored messages only the first six after sorting
            // are listed.
            for (int i = 0; i < pushList.size(); i++) {

                if (useTitleForStacking)
                    inboxStyle.addLine(Html.fromHtml(pushList.get(i).getTitle()));
                else
                    inboxStyle.addLine(Html.fromHtml(pushList.get(i).getMsg()));

                if (i > 4)
                    break;
            }

            // A summary line appears only when a stacking summary text is configured.
            if (!StatckingSummaryText.equals("")) {
                inboxStyle.setSummaryText(Html.fromHtml(StatckingSummaryText));
            }

            mBuilder.setStyle(inboxStyle);

            int iconBgColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);

            Bitmap largeIconBm = null;

            try {
                String largeIconName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);

                if (!largeIconName.equals("")) {
                    largeIconBm = LiveOpsUtils.getImageResourceForLiveOps(context, largeIconName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            if (largeIconBm != null) {

                mBuilder.setLargeIcon(largeIconBm);
                LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", Log.DEBUG, true);
            }

            if (iconBgColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mBuilder.setColor(iconBgColor);
                    LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: " + Integer.toHexString(iconBgColor), Log.DEBUG, true);
                } catch (Exception err) {

                    Log.e("LiveOps", "android-suport-v4 issue: " + err.getMessage());
                    err.printStackTrace();

                }

            }


            Notification notificationObj = mBuilder.build();

            notificationObj.flags |= Notification.FLAG_AUTO_CANCEL;

            if (_genSound) {
                notificationObj.defaults |= Notification.DEFAULT_SOUND;
            }

            if (_genVibe) {
                notificationObj.defaults |= Notification.DEFAULT_VIBRATE;
            }

            // The stack is posted under the current message's id, so the next stacked message with
            // a different ck gets a new notification after cancelAll has cleared this one.
            notificationManager.notify(notificationId, notificationObj);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "makeInboxStyleNotification" + e.getMessage().toString());
        }
    }

    /**
     * Turns stored JSON strings into models for sorting. An entry missing title, msg, receive_time
     * or ck, or whose ck is not numeric, throws JSONException and is skipped. For example, a ck of
     * "abc" is dropped while "123" is read as 123.
     */
    private ArrayList<PushMsgModel> convert2Model(ArrayList<String> pushMsgList) {
        ArrayList<PushMsgModel> result = new ArrayList<>();
        for (String msg : pushMsgList) {

            try {
                JSONObject event = new JSONObject(msg);
                String title = event.getString("title");
                String content = event.getString("msg");
                long receive_time = event.getLong("receive_time");
                int ck = event.getInt("ck");
                PushMsgModel gcmEvent = new PushMsgModel(ck, title, content, receive_time);
                result.add(gcmEvent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
