package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.Intent;

import com.igaworks.IgawCommon;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.CommonActivityListener;

import java.util.concurrent.Executors;

public class LiveOpsPushService {

	static PushServiceInterface impl;
	
	/**
	 * These values travel as the "style" intent extra read by LiveOpsReceiver. That receiver shows
	 * nothing for values outside 0 to 2.
	 */
	public static final int NORMAL_STYLE = 0;
	public static final int BIG_TEXT_STYLE = 1;
	public static final int BIG_PICTURE_STYLE = 2;
	
	static {
		// The cast on the next line requires PushServiceImpl to implement CommonActivityListener.
		// Otherwise class initialisation fails with ClassCastException. Registering here, when the
		// class is first used, hooks "LiveOps" into activity lifecycle callbacks before any public
		// method runs.
		if(impl == null){impl = new PushServiceImpl();}
		CommonFrameworkImpl.addActivityListener("LiveOps", (CommonActivityListener) impl);
	}
	
	
	/**
	 * Every public entry point goes through this method. It recreates the shared
	 * IgawCommon.igawPubQueue when it is null or shut down, so work can always be queued after a
	 * shutdown. The queue is single-threaded, so queued work runs in submission order.
	 */
	public static PushServiceInterface framework() 
	{
		
		
		if (impl == null) {
    			impl = new PushServiceImpl();
        }
		
		if (IgawCommon.igawPubQueue == null || IgawCommon.igawPubQueue.isShutdown()) {
			IgawCommon.igawPubQueue = Executors.newSingleThreadExecutor();
		} 
		
        return impl;
	    
	}
	
	/**
	 * These static methods only delegate to the shared impl and add no checks of their own.
	 */
	public static void initialize(Context ctx)
	{
		framework().initialize(ctx);
	}
	public static void initialize(Context ctx, String senderID)
	{
		framework().initialize(ctx, senderID);
	}
	
	
	public static void resume(Context ctx)
	{
		framework().resume(ctx);
	}
	
	public static void enableService(Context ctx, boolean enable, LiveOpsGCMPushEnableEventListener eventListener)
	{
		framework().enableService(ctx, enable, eventListener);
	}
	
	/**
	 *  set a normal client push message (Normal style)
	 * */
	public static void setNormalClientPushEvent(Context ctx, long sec, String subText, int eventId, boolean alwaysIsShown){
		framework().setNormalClientPushEvent(ctx, sec, subText, eventId, alwaysIsShown);
	}
	
	/**
	 * 
	 * set a client push message (Expand big text style)
	 * <i>contentText</i> - assigning a part of big text style text
	 * <i>bigContentTitle</i> - you can assign a title of big text style
	 * <i>bigText</i> - you can assign a content of big text style
	 * <i>summaryText</i> - you can assign a summary of big text style
	 * 
	 * **/
	public static void setBigTextClientPushEvent(Context ctx, long sec, String contentText, String bigContentTitle,String bigText,String summaryText, int eventId, boolean alwaysIsShown)
	{
		framework().setBigTextClientPushEvent(ctx, sec, contentText, bigContentTitle, bigText, summaryText, eventId,alwaysIsShown);
	}
	/**
	 * 
	 * set a client push message with a big picture (Expand big picture style)
	 * 
	 * <i>contentText</i> - you can assign a part of big picture text
	 * <i>bigContentTitle</i> - you can assign a title of big picture style
	 * <i>summaryText</i> - the summary text for the push message
	 * <i>bigPictureUrl</i> - assigning a image url.
	 * 
	 * The picture is scaled to a height of 256 pixels.
	 * 
	 */
	public static void setBigPictureClientPushEvent(Context ctx, long sec, String contentText, String bigContentTitle,String summaryText,String bigPictureUrl, int eventId, boolean alwaysIsShown)
	{
		framework().setBigPictureClientPushEvent(ctx, sec, contentText, bigContentTitle, summaryText, bigPictureUrl, eventId, alwaysIsShown);
	}
	
	/**
	 * Cancel assigned notification event. 
	 * **/
	public static void cancelClientPushEvent(Context context, int eventId)
	{
		framework().cancelClientPushEvent(context, eventId);
	}
	
	public static void onNewIntent(Context context, Intent intent)
	{
		framework().onNewIntent(context, intent);
	}
	
	public static void setLiveOpsNotificationCallback(LiveOpsNotificationCallback callback)
	{
		framework().setLiveOpsNotificationCallback(callback);
	}
	
	public static void setRegistrationIdEventListener(RegistrationIdEventListener listener)
	{
		framework().setRegistrationIdEventListener(listener);
	}
	
	
}
