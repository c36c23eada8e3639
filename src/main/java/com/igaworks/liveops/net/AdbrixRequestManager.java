/*
 * Reports a completed push-tracking session to a remote HTTPS endpoint. completeTrackingSession
 * reads the app key from the manifest meta-data. Then, on the shared network executor, it fetches
 * the advertising ID, builds a JSON payload and hands it to a daemon connection thread. The
 * response string goes back to the caller's IPushTracking listener together with the tracking key.
 * A single instance is created lazily through getInstance.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.liveops.pushservice.IPushTracking;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.net.JsonHttpsUrlConnectionThread;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AdbrixRequestManager extends LiveOpsNetConfiguration{

	private static AdbrixRequestManager am = null;

	private AdbrixRequestManager(){

	}

	public static AdbrixRequestManager getInstance(){
		if(am == null){
			am = new AdbrixRequestManager();

		}		
		return am;
	}

	/**
	 * Errors while creating or starting the thread are logged and swallowed, so the caller's
	 * listener gets no callback in that case.
	 */
	private void createWeakReferenceThread(Context context, int ssl_port, String json, HttpCallbackListener mHttpCallbackListener, String url){
		try{
			WeakReference<Thread> threadW = new WeakReference<Thread>(new JsonHttpsUrlConnectionThread(context, 1, url, json, mHttpCallbackListener, false, false));
			threadW.get().setDaemon(true);
			threadW.get().start();
			
		}catch(Exception e){
			e.printStackTrace();
			Log.e("LiveOps", "AdbrixReqManager Thread Error:"+ e.getMessage());
		}
	}


	public void completeTrackingSession(final Context context, final String ck, final String sck, final IPushTracking listener){

		HttpCallbackListener mHttpCallbackListener = new HttpCallbackListener() {

			@Override
			public void callback(String stringResult) {
				if(listener != null){
					listener.callback(ck, stringResult);
				}
			}
		};

		// The first meta-data key wins if both are present. Missing meta-data, or neither key,
		// throws, and that is caught below and rethrown to the caller as an unchecked
		// RuntimeException.
		String _appKey = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (ai.metaData == null) {

				throw  new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");

			}		


			if(ai.metaData.containsKey("adbrix_app_key")){
				_appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));

			} else if(ai.metaData.containsKey("igaworks_app_key")){
				_appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));

			}else {
				_appKey = "";

				throw  new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");

			} 


		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException( new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));

		}

		// An empty key reaches this check only when the meta-data entry exists but its value is an
		// empty string; the method then logs and returns without calling the listener.
		if(_appKey == null || _appKey.equals("")){
			Log.e("LiveOps", "completeTrackingSession exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			return;
		}

		final String appkey = _appKey;
		InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {

				DeviceIDManger.getInstance(context).getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {

					@Override
					public void onResult(AdvertisingIdClient.AdInfo adInfo) {

						// Without an advertising ID nothing is sent and the listener is never
						// called.
						if(adInfo != null){
							JSONObject data = new JSONObject();
							JSONObject obj = new JSONObject();
							try{
								data.put("ak", appkey);
								data.put("ck", ck);
								data.put("sub_ck", sck);
								RequestParameter param =  RequestParameter.getATRequestParameter(context);
								DeviceIDManger dim = DeviceIDManger.getInstance(context);
								data.put("puid",dim.getAESPuid(context) );
								data.put("google_ad_id",adInfo.getId() );
								data.put("adbrix_user_no", param.getADBrixUserNo()); 

								// The inner object travels as a JSON string under the json key,
								// next to the app key and an isEncode flag set to false.
								obj.put("ak", appkey);
								obj.put("json", data.toString());
								obj.put("isEncode", false);

							}catch(Exception e){
								Log.e("LiveOps", "completeTrackingSession exception: " + e.toString());
							}

							LiveOpsLogger.logging(context, "LiveOps", "Push tracking at :"+ obj.toString(), Log.DEBUG, true);
							
							createWeakReferenceThread(context, ADBRIX_SERVER_PORT, obj.toString(), mHttpCallbackListener, "https://api.service.example/v1/Message/PushTrackingComplete");
							
						}else {
							Log.e("LiveOps", "@completeTrackingSession: google_ad_id is null");
						}

					}
				});	
			}
		});

	}

}
