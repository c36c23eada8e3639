/*
 * Turns a scheduled client push intent into a notification whose layout is picked by the "style"
 * extra. onReceive shows it when "alwaysIsShown" is true or when the foreground flag reads false;
 * otherwise the push is dropped. Normal and big-text notifications are built at once. A
 * big-picture push starts a daemon thread that downloads and scales the image, and it falls back
 * to a big-text notification that reuses contentText as its body when the image can't be fetched,
 * decoded or posted.
 */
package com.igaworks.liveops.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

import java.lang.ref.WeakReference;

public class LiveOpsReceiver extends BroadcastReceiver {

	/**
	 * Read through LiveOpsUtils.isForeground; while true, pushes not marked alwaysIsShown are
	 * suppressed.
	 */
	public static boolean isAppForeground = false;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			boolean alwaysIsShown = intent.getBooleanExtra("alwaysIsShown", false);
            boolean isOnForeground = LiveOpsUtils.isForeground(context);
            LiveOpsLogger.logging(context, "IgawLiveOps", "LiveOpsReceiver onReceive >> alwaysIsShown "+alwaysIsShown+" -isOnForeground: "+isOnForeground, 2, false);
            if(alwaysIsShown)
            {
            	makeNotifcation(context,intent);
            }else if(!isOnForeground){
            	makeNotifcation(context,intent);
            }
		}catch(Exception e)
		{
			e.printStackTrace();
			Log.e("LiveOps", "LiveOpsReceiver >> onReceive() Error: "+e.getMessage());
		}
	}

	private void makeNotifcation(Context context, Intent intent)
	{
		// Missing extras default to event 0 and NORMAL_STYLE (0); a style outside 0 to 2 matches
		// no case and shows nothing.
		int eventId = intent.getIntExtra("eventId", 0);
		int notificationStyle = intent.getIntExtra("style", 0);
		
		String contentText = intent.getStringExtra("contentText");
		String bigContentTitle = "";
		String bigText = "";
		String summaryText ="";
		
		
		switch(notificationStyle){
		case LiveOpsPushService.NORMAL_STYLE:
			LiveOpsClientPushCommonUtilities.generateBasicNotification(context, contentText, eventId);
			break;
		case LiveOpsPushService.BIG_TEXT_STYLE:
			bigContentTitle = intent.getStringExtra("bigContentTitle");
			bigText = intent.getStringExtra("bigText");
			summaryText = intent.getStringExtra("summaryText");
			LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context, contentText, bigContentTitle, bigText, summaryText, eventId);
			break;
			
		case LiveOpsPushService.BIG_PICTURE_STYLE:
			bigContentTitle = intent.getStringExtra("bigContentTitle");
			summaryText = intent.getStringExtra("summaryText");
			String bigPictureUrl = intent.getStringExtra("bigPictureUrl");

			try
			{
				// The thread is built and started inside the try, so a failure there still posts
				// the big-text fallback, with contentText as its body and an empty summary.
				WeakReference<Thread> threadW = new WeakReference<Thread>(new DownloadImageFromUrl(context, bigPictureUrl, contentText, bigContentTitle, summaryText, eventId));
				
				// A daemon thread doesn't hold up process exit while the download is pending.
				threadW.get().setDaemon(true);
				threadW.get().start();
				
			}catch(Exception e)
			{
				Log.e("IGAWORKS_LiveOps >> LiveOpsReceiver", "LiveOpsPushService.BIG_PICTURE_STYLE >> Thread Error:"+e.getMessage());
				LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context, contentText, bigContentTitle, contentText, "", eventId);
			}
			break;
			
			default:
				
		}
		
	}
	
	/**
	 * Inner thread that carries the notification fields into run, so the blocking download and
	 * decode stay off the receiver's thread.
	 */
	class DownloadImageFromUrl extends Thread
	{
		private Context context_; 
    	private String url_;
    	private String contentText_;
    	private String bigContentTitle_;
    	private String summaryText_;
    	private int eventId_; 
    	
    	
    	public DownloadImageFromUrl(Context context, String url, String contentText, String bigContentTitle,String summaryText, int eventId)
    	{
    		this.context_ = context;
    		this.url_ = url;
    		this.contentText_ = contentText;
    		this.bigContentTitle_ = bigContentTitle;
    		this.summaryText_ = summaryText;
    		this.eventId_ = eventId;
    		
    	}
        
    	@Override
    	public void run() {
		
	       Bitmap bigPicture = null;
	         try
	         {
		         Bitmap bitmap = LiveOpsUtils.getBitmapFromURL(url_);
	        	
		        	if(bitmap != null)
		        	{
			        	
			        	int realHeight = bitmap.getHeight();
			        	int realWidth = bitmap.getWidth();
			        	
			        	// scale the picture to a height of 256
			        	float yscale = 256f/(float)realHeight;
			        	
		        	  	// The same factor is used on both axes to keep the aspect ratio: a
		        	  	// 1024x512 image gets 0.5 and becomes 512x256, and a 128-high image is
		        	  	// doubled.
		        	  	Matrix matrix = new Matrix();
		        	  	matrix.postScale(yscale, yscale);
			        	
		        	  	// Passing true asks for filtering, which smooths the pixels when the
		        	  	// matrix shrinks or enlarges the image.
		        	  	bigPicture = Bitmap.createBitmap(bitmap, 0, 0,realWidth,realHeight,matrix,true);
		        	  	
		        	  	LiveOpsClientPushCommonUtilities.generateBigPictureStyleNotification(context_, contentText_, bigPicture, bigContentTitle_, summaryText_, eventId_);
	        	  	
	         		}
		        	else
		        	{
		        		// A null bitmap, from a failed download or undecodable data, falls back to
		        		// the big-text style.
		        		LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context_, contentText_, bigContentTitle_, contentText_, "", eventId_);
		        	}
	         }catch(Exception e)
	         {
	        	 LiveOpsClientPushCommonUtilities.generateBigTextStyleNotification(context_, contentText_, bigContentTitle_, contentText_, "", eventId_);
	         }

      }
	}
	
		
}
