/*
 * Builds and posts local notifications for LiveOps pushes in three layouts: plain text, big text
 * and big picture. Each method takes the same steps: read priority, visibility, icon names and
 * accent colour from LiveOpsCommonDAO, resolve the small icon with the app icon as fallback, use
 * the app label as title, attach a PendingIntent that brings up the app's launch activity,
 * optionally add a large icon and colour, then build, add auto-cancel, default sound and
 * vibration, and post it. eventId serves both as the notification id and as the PendingIntent
 * request code, so posting again with the same id replaces the earlier notification and its
 * intent. Every exception is caught and printed, so a caller gets no failure signal, only a
 * missing notification.
 */
package com.igaworks.liveops.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

/**
 * Final and holding only static methods; it keeps no state between calls.
 */
public final class LiveOpsClientPushCommonUtilities {
	
	/**
	 * alertMessage is parsed as HTML for the content text; the title is always the app label here.
	 */
	public static void generateBasicNotification(Context context, String alertMessage, int eventId){
		try {

			final PackageManager pm = context.getPackageManager();
			// Both values are passed to the builder unchanged; their allowed ranges come from what
			// the DAO stores.
			int pri = LiveOpsCommonDAO.getInstance().getPriorityNotiOption(context);
			int visibility = LiveOpsCommonDAO.getInstance().getVisibilityNotiOption(context);
			ApplicationInfo applicationInfo = null;

			int smallIcon = 0;
			
			try {
				applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				String notificationName = LiveOpsCommonDAO.getInstance().getNotificationIconName(context);
				
				// getIdentifier returns 0 when no drawable of that name exists in the app package,
				// e.g. an unknown icon name gives 0, so the check below falls back to the app's
				// launcher icon.
				smallIcon = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
				if(smallIcon <= 0)
					smallIcon = applicationInfo.icon;
			} catch (PackageManager.NameNotFoundException e) {
				applicationInfo = null;
				e.printStackTrace();
			}

			// The label is later parsed as HTML, so markup in the app name is rendered rather than
			// shown as text.
			final String title = (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : "");
			

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder mNotificationCompat = new NotificationCompat.Builder(
					context).setContentTitle(Html.fromHtml(title)).setContentText(Html.fromHtml(alertMessage))
							.setSmallIcon(smallIcon)
							.setPriority(pri)
							.setVisibility(visibility)
							.setAutoCancel(true);

			// If the package has no launch activity this is null, the next call throws, the outer
			// catch absorbs it and nothing is posted.
			Intent notificationIntent = context
					.getPackageManager().getLaunchIntentForPackage(
							context.getPackageName());
			// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the launch activity and
			// removes activities above it instead of stacking a new copy.
			notificationIntent
					.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// FLAG_CANCEL_CURRENT with eventId as request code cancels any earlier PendingIntent
			// for the same eventId and creates a fresh one holding this intent.
			PendingIntent intent = PendingIntent.getActivity(
					context, eventId, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			mNotificationCompat.setContentIntent(intent);
	        
			// A value of -1 means no custom colour; it is checked before setColor below.
			int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);
			//Large icon 여부 확인
			Bitmap largeIconBm=null;
			
			try{
				String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);
				
				// An empty name skips the lookup, and any failure in it is caught here, so a
				// missing large icon never stops the notification.
				if (!largeIconImageName.equals("")) {
					largeIconBm = LiveOpsUtils
							.getImageResourceForLiveOps(context,
									largeIconImageName);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	        
			if (largeIconBm != null) {
				mNotificationCompat.setLargeIcon(largeIconBm);
				LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", 3, true);
			}
			//Adroid 5.0 Version 이상에서만 Color setting 가능
			if(iconBackgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				try{
					// Kept in its own try so a failure drops only the colour, not the whole
					// notification.
					mNotificationCompat.setColor(iconBackgroundColor);	
					LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: "+Integer.toHexString(iconBackgroundColor), 3, true);
				}catch(Exception err){
					Log.e("LiveOps", "android-suport-v4 issue: "+err.getMessage());
					err.printStackTrace();
				}
				
			}
	         
	        
			Notification notification = mNotificationCompat.build();
			// The OR keeps the bits the builder already set; sound and vibration are added on
			// every post regardless of any stored option.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			// Posting under eventId replaces any notification already shown with the same id.
			notificationManager.notify(eventId,
					notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * alertMessage is the collapsed text and bigText the expanded text. titleMessage and
	 * summaryText must be non-null: equals on null throws inside the outer try and nothing is
	 * posted.
	 */
	public static void generateBigTextStyleNotification(Context context, String alertMessage, String titleMessage, String bigText, String summaryText, int eventId) {
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo = null;
			int smallIcon =0;
			int pri = LiveOpsCommonDAO.getInstance().getPriorityNotiOption(context);
			int visibility = LiveOpsCommonDAO.getInstance().getVisibilityNotiOption(context);
			
			try {
				applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				String notificationName = LiveOpsCommonDAO.getInstance().getNotificationIconName(context);
				smallIcon = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
				if(smallIcon <= 0)
					smallIcon = applicationInfo.icon;
			} catch (PackageManager.NameNotFoundException e) {
				applicationInfo = null;
				e.printStackTrace();
			}

			final String title = (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : "");
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Same launch intent, flags and request-code rule as in generateBasicNotification;
			// here it is attached within the builder chain.
			Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent intent = PendingIntent.getActivity(context, eventId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(smallIcon)
			.setContentTitle(Html.fromHtml(title))
			.setContentText(Html.fromHtml(alertMessage))
			.setAutoCancel(true)
			.setPriority(pri)
			.setVisibility(visibility)
			.setContentIntent(intent);
			
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(bigText));
			
			// An empty titleMessage makes the expanded title fall back to the app label.
			if(!titleMessage.equals("")){
				bigTextStyle.setBigContentTitle(Html.fromHtml(titleMessage));
			}else{
				bigTextStyle.setBigContentTitle(Html.fromHtml(title));
			}
			
			// An empty summary is left out entirely, unlike the big-picture layout, which falls
			// back to alertMessage.
			if(!summaryText.equals("")){
				bigTextStyle.setSummaryText(Html.fromHtml(summaryText));
			}
			
			mBuilder.setStyle(bigTextStyle);
			
			int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);
			//Large icon 여부 확인
			Bitmap largeIconBm=null;
			
			try{
				String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);
				
				if (!largeIconImageName.equals("")) {
					largeIconBm = LiveOpsUtils
							.getImageResourceForLiveOps(context,
									largeIconImageName);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	        
			if (largeIconBm != null) {
				mBuilder.setLargeIcon(largeIconBm);
				LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", 3, true);
			}
			//Adroid 5.0 Version 이상에서만 Color setting 가능
			if(iconBackgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				try{
					mBuilder.setColor(iconBackgroundColor);
					LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: "+Integer.toHexString(iconBackgroundColor), 3, true);
				}catch(Exception err){
					Log.e("LiveOps", "android-suport-v4 issue: "+err.getMessage());
					err.printStackTrace();
				}
			}
			
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			// Same eventId rule: a later post with this id replaces this notification.
			notificationManager.notify(eventId, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * bigPic is shown as given; bigTitle and summaryText must be non-null for the same reason as
	 * in generateBigTextStyleNotification.
	 */
	public static void generateBigPictureStyleNotification(Context context, String alertMessage, Bitmap bigPic, String bigTitle, String summaryText, int eventId) {
		try {
			
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo = null;
			
			int smallIcon =0;
			int pri = LiveOpsCommonDAO.getInstance().getPriorityNotiOption(context);
			int visibility = LiveOpsCommonDAO.getInstance().getVisibilityNotiOption(context);
			
			
			try {
				applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				String notificationName = LiveOpsCommonDAO.getInstance().getNotificationIconName(context);
				
				smallIcon = context.getResources().getIdentifier(notificationName, "drawable", context.getPackageName());
				if(smallIcon <= 0)
					smallIcon = applicationInfo.icon;
			} catch (PackageManager.NameNotFoundException e) {
				applicationInfo = null;
				e.printStackTrace();
			}

			final String title = (String) (applicationInfo != null ? pm.getApplicationLabel(applicationInfo) : "");
			
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(smallIcon)
			.setContentTitle(Html.fromHtml(title))
			.setContentText(Html.fromHtml(alertMessage))
			.setPriority(pri)
			.setVisibility(visibility)
			.setAutoCancel(true);
			
			NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
			
			bigPicStyle.bigPicture(bigPic);
			
			// An empty bigTitle makes the expanded title fall back to the app label.
			if(!bigTitle.equals("")){
				bigPicStyle.setBigContentTitle(Html.fromHtml(bigTitle));
			}else{
				bigPicStyle.setBigContentTitle(Html.fromHtml(title));
			}
			
			// With no summary, alertMessage is repeated as the summary, so the expanded view
			// always shows a line of text under the picture.
			if(summaryText.equals(""))
				bigPicStyle.setSummaryText(Html.fromHtml(alertMessage));
			else
				bigPicStyle.setSummaryText(Html.fromHtml(summaryText));
			
			mBuilder.setStyle(bigPicStyle);
			
			// Built after the style here, but the same launch intent and request-code rule as in
			// the other two methods.
			Intent notificationIntent = context
					.getPackageManager().getLaunchIntentForPackage(
							context.getPackageName());
			notificationIntent
			.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent intent = PendingIntent.getActivity(
					context, eventId, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(intent);
			
			int iconBackgroundColor = LiveOpsCommonDAO.getInstance().getNotificationIconBackgroundColor(context);
			//Large icon 여부 확인
			Bitmap largeIconBm=null;
			
			try{
				String largeIconImageName = LiveOpsCommonDAO.getInstance().getLargeIconName(context);
				
				if (!largeIconImageName.equals("")) {
					largeIconBm = LiveOpsUtils
							.getImageResourceForLiveOps(context,
									largeIconImageName);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
	        
			if (largeIconBm != null) {
				mBuilder.setLargeIcon(largeIconBm);
				LiveOpsLogger.logging(context, "LiveOps", "Use largeIcon.", 3, true);
			}
			//Adroid 5.0 Version 이상에서만 Color setting 가능
			if(iconBackgroundColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				try{
					mBuilder.setColor(iconBackgroundColor);	
					LiveOpsLogger.logging(context, "LiveOps", "Use custom brand color. Color code: "+Integer.toHexString(iconBackgroundColor), 3, true);
				}catch(Exception err){
					Log.e("LiveOps", "android-suport-v4 issue: "+err.getMessage());
					err.printStackTrace();
				}
				
			}
			
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			// Posting under eventId replaces any notification shown with the same id, whichever
			// layout it used.
			notificationManager.notify(eventId, notification);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}	

}
