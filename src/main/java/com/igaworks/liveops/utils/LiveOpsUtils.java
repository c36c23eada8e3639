/*
 * Static helpers for network and permission checks, timestamps fixed to GMT+9, image loading and a
 * dimmed progress dialog. Images come from app drawables, the class loader's resources, assets or
 * an HTTP URL. The image, permission and manifest helpers catch their own exceptions and answer
 * null or false rather than throw, so callers must check results. The date helpers catch only
 * ParseException, and isNetworkConnected catches nothing. isForeground only reads the static flag
 * kept on LiveOpsReceiver.
 */
package com.igaworks.liveops.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.igaworks.core.IgawLogger;
import com.igaworks.liveops.pushservice.IgawLiveOpsPushMessageLauncherActivity;
import com.igaworks.liveops.pushservice.LiveOpsReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 *  
 * LiveOps Utility  
 */



public class LiveOpsUtils {

	
	/**
	 * Shared by GetKSTdatetimeAsString, StringDateToDate and Convert2DBFormat, so text written by
	 * one parses in the others.
	 */
	static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * getActiveNetworkInfo needs ACCESS_NETWORK_STATE; having no active network gives false.
	 */
	public static boolean isNetworkConnected(Context ctx)   {
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo ni = cm.getActiveNetworkInfo(); 

		if (ni == null)  {
			return false;
		}

		return ni.isConnected();
	}


	public static String GetKSTdatetimeAsString()
	{
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.KOREA);
		// Fixing the zone ignores device settings: a clock at 00:30 UTC formats with time
		// 09:30:00.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
		String kstTime = sdf.format(new Date()); 
		return kstTime;
	}

	public static String GetKSTCreateAtAsString()
	{
		// Same GMT+9 instant as 14 digits with no separators, in year-to-second order.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+9"));
		String kstTime_CreateAt = sdf.format(new Date());
		return kstTime_CreateAt;
	}


	public static Date StringDateToDate(String StrDate)
	{
		
		Date dateToReturn = null;
		// Parses in the device's default zone, unlike the GMT+9 formatters; text that doesn't
		// match gives null.
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.KOREA);

		try
		{
			dateToReturn = dateFormat.parse(StrDate);
		}catch(ParseException e)
		{
			e.printStackTrace();
		}

		return dateToReturn;
	}



	public static String Convert2DBFormat(String origDateString)
	{
		// Input has a literal T between date and time; the output replaces it with a space, so
		// "yyyy-MM-ddT03:04:05" becomes "yyyy-MM-dd 03:04:05".
		SimpleDateFormat originalDateFormat 		= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat targetDateFormat 			= new SimpleDateFormat(DATEFORMAT);
		String targetDateStr 						= null;

		try
		{
			// parsing sets the calendar of originalDateFormat
			originalDateFormat.parse(origDateString);
		}catch(ParseException e)
		{
			e.printStackTrace();
		}
		// parse leaves the parsed fields in originalDateFormat's calendar; sharing that calendar
		// lets the target formatter print the same fields.
		targetDateFormat.setCalendar(originalDateFormat.getCalendar());
		targetDateStr 								= targetDateFormat.format(targetDateFormat.getCalendar().getTime());
		return targetDateStr; 
	}




	/**
	 * Untitled dialog with a large spinner centered in a horizontal row, all sizes scaled from
	 * fixed pixel values.
	 */
	public static class CommonProgressDialog extends Dialog
	{
		private Context 	context; 
		
		private double scaleFactor;

		public CommonProgressDialog(Context context, int dialogStyle) 
		{ 
			super(context, dialogStyle); 

			// Fresh window attributes with FLAG_DIM_BEHIND and dimAmount 0.4 darken what lies
			// behind the dialog.
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams(); 
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND; 
			lpWindow.dimAmount = 0.4f; 
			getWindow().setAttributes(lpWindow); 
			this.context = context; 
		}  

		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState); 
			setContentView(initLayout());
		}


		private View initLayout() 
		{ 
			// With a factor of 0.5 the row is 329 px wide with 10 px padding above and below, and
			// the spinner is 50x50.
			scaleFactor = ApDisplaySetterForXHigh.getInverseOfScale(context);			

			LinearLayout loadingLl = new LinearLayout(context); 
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams((int) (658 * scaleFactor), LinearLayout.LayoutParams.WRAP_CONTENT); 
			loadingLl.setLayoutParams(rowParams); 
			loadingLl.setPadding(0, (int) (20 * scaleFactor), 0, (int) (20 * scaleFactor)); 
			loadingLl.setOrientation(LinearLayout.HORIZONTAL); 
			loadingLl.setGravity(Gravity.CENTER);  

			ProgressBar loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
			ViewGroup.LayoutParams loadingBarLp = new ViewGroup.LayoutParams( (int) (100 * scaleFactor),  (int) (100  * scaleFactor)); 
			loadingBar.setLayoutParams(loadingBarLp); 
			loadingLl.addView(loadingBar); 

			return loadingLl; 
		}   
	}




	public static int getDialogStyle(Context context)
	{
		// Starts translucent without a title bar; only an Activity whose window has
		// FLAG_FULLSCREEN gets the fullscreen variant, and any other context's ClassCastException
		// is swallowed, leaving the default.
		int dialogStyle = android.R.style.Theme_Translucent_NoTitleBar;
		
		

		try
		{
			Activity activity = (Activity)context;
			int flg = activity.getWindow().getAttributes().flags;
		
			if((flg & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN)
			{
				dialogStyle = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen; 
			}		
		
		
		}catch(Exception e)
		{
			
		}

		return dialogStyle;
	}
	
	/**
	 * true reads through the class loader under com/igaworks/liveops/res/, false reads the app's
	 * assets under igaworks/liveops/res/; any exception gives null.
	 */
	public static Bitmap getResource(Context context, boolean isAndroidNative, String file) 
	{
		Bitmap bm = null;
		
	
		if(isAndroidNative)
		{
			try	{
				String path = "com/igaworks/liveops/res/" + file ;
				
				InputStream inputStream = context.getClassLoader().getResourceAsStream(path);
				bm = BitmapFactory.decodeStream(inputStream);
				
				
				if(inputStream != null)	{
					try {
						inputStream.close();
						inputStream = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return bm;
			}catch(Exception e) {
				return null;
			}
		}else
		{
			
			try	{
				AssetManager assetmanager = context.getResources().getAssets();
				InputStream inputStream = assetmanager.open("igaworks/liveops/res/"+file);
				bm = BitmapFactory.decodeStream(inputStream);

				if(inputStream != null)	{
					inputStream.close();
					inputStream = null;
				}
				return bm;
			} catch (Exception e) {
				return null;
			}
		}
		
	}

	public static Bitmap getImageResourceForLiveOps(Context context, String file) 
	{
		Bitmap bm = null;
		// A null or empty name returns null before any lookup.
		if(file == null){
			return null;
		}else if(file != null && file.equals("")){
			return null;
		}
		
		try	{
			
			// A drawable with this name in the app wins; getIdentifier gives 0 when there is none,
			// and the asset folder igaworks/liveops/res/ is tried next with the name as given.
			int iconId = context.getResources().getIdentifier(file, "drawable", context.getPackageName());

			if(iconId > 0){
				InputStream inputStream = context.getResources().openRawResource(iconId);
				bm = BitmapFactory.decodeStream(inputStream);
				if(inputStream != null)	{
					try {
						inputStream.close();
						inputStream = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return bm;
			}
			else
				Log.d("LiveOps", "Can not find image name: "+file+" from drawable res.");
		}catch(Exception e) {
			Log.e("LiveOps", "getImageForLiveOps Error: "+e.getMessage().toString());
		}
		
		try	{
			AssetManager assetmanager = context.getResources().getAssets();
			InputStream inputStream = assetmanager.open("igaworks/liveops/res/"+file);
			bm = BitmapFactory.decodeStream(inputStream);

			if(inputStream != null)	{
				inputStream.close();
				inputStream = null;
			}
			return bm;
		} catch (Exception e) {
			Log.e("LiveOps", "getImageForLiveOps Error: "+e.getMessage().toString());
			return null;
		}

	}

	public static boolean checkIgawLiveOpsPushMessageLauncherActivity(Context context) {
		boolean isExist = false;
		
		try
		{
			Intent intent = new Intent(context, IgawLiveOpsPushMessageLauncherActivity.class);
			// resolveActivityInfo is null when no manifest entry matches this explicit component,
			// so true means the launcher activity is declared.
			isExist = (intent.resolveActivityInfo(context.getPackageManager(), 0) != null);
			LiveOpsLogger.logging(context, "LiveOps", "IgawLiveOpsPushMessageLauncherActivity is declared in Manifest >> "+isExist, 3, true);
		}catch(Exception e)
		{
			Log.e("LiveOps", "checkIgawLiveOpsPushMessageLauncherActivity error:"+e.getMessage().toString());
			isExist = false;
		}

		return isExist;
	}

	public static boolean isForeground(Context context){

		try
		{
			// The answer is whatever LiveOpsReceiver.isAppForeground holds at the call.
			return LiveOpsReceiver.isAppForeground;
		}catch(Exception e)
		{
			Log.w("LiveOps", "Warning: "+e.getMessage());
			return false;
		}
	}

	@TargetApi(23)
	public static boolean CheckPermissionForCommonSDK(Context ctx){

		try
		{
			// True only if all four permissions are granted; any exception also gives false.
			boolean canAccessInternet = checkSelfPermission(ctx, Manifest.permission.INTERNET);
			boolean canAccessNetworkState = checkSelfPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE);
			boolean canReadExternalStorage = checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean canWriteExternalStrorage = checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if(canAccessInternet&&canAccessNetworkState&&canReadExternalStorage&&canWriteExternalStrorage){
				return true;
			}else
			{
				return false;
			}
		}catch(Exception e)
		{
			Log.e("IGAW_QA", "CheckPermissionForCommonSDK Error: " + e.getMessage());
		}
		return false;
	}

	public static boolean checkSelfPermission(Context ctx, String permissionName)
	{
		try
		{
			// From API 23 Context.checkSelfPermission is asked; older versions ask PackageManager
			// for this package name.
			if (Build.VERSION.SDK_INT >= 23) {
				boolean result = false;
				try
				{
					int hasPermission = ctx.checkSelfPermission(permissionName);
					if(hasPermission == PackageManager.PERMISSION_GRANTED){
						result = true;
					}
				}catch(Exception e)
				{
					e.printStackTrace();
					IgawLogger.Logging(ctx, "IGAW_QA", "checkSelfPermission Error: " + e.getMessage(), 0);
				}

				return result;
			}else {

				return checkPermission(ctx, permissionName);

			}
		}catch(Exception e) {
			e.printStackTrace();
			IgawLogger.Logging(ctx, "IGAW_QA", "checkSelfPermission Error: " + e.getMessage(), 0);
		}
		return false;

	}


	public static boolean checkPermission(Context ctx, String permission)
	{
		boolean result = false;
		try
		{
			PackageManager pm = ctx.getPackageManager();

			if(pm.checkPermission(permission, ctx.getPackageName()) == PackageManager.PERMISSION_GRANTED)
			{
				result = true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public static Bitmap getBitmapFromURL(String imageUrl) 
	  {
	    try {
	        // Blocking HTTP GET of the whole body; a bad URL, network failure or error status is
	        // caught and returns null, and undecodable data also yields null, so callers must run
	        // it off the main thread.
	        URL url = new URL(imageUrl);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return myBitmap;
	     }
	    catch (IOException e) {
	    	e.printStackTrace();
	        return null;
	    }catch(Exception e)
	    {
	    	e.printStackTrace();
	    	return null;
	    }

	  }
	

}
