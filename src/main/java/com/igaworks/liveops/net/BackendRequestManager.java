/*
 * Sends the SDK's backend requests. Each request method builds a JSON body, or takes a ready one,
 * and hands it with a fixed HTTPS endpoint and a callback to a private helper. The helper starts a
 * daemon HttpUrlConnectionForLiveOps thread, so the calling method returns without waiting for the
 * response. Most user-related methods first read the app key from the application's manifest
 * meta-data and stop early when it is missing. getPopupInfo and its callback share the static
 * onGetPopUpSpacesInfo flag to keep a single popup request in flight, store new popup data through
 * PopUpHandler and report the outcome to the listener on the main thread.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.liveops.pushservice.ConnectionEventListener;
import com.igaworks.liveops.utils.LiveOpsLogger;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * BACKEND_PORT and SUCCESS are used unqualified and are not declared here, so they come from
 * LiveOpsNetConfiguration. The single instance is reached through getBackendRequestManager.
 */
public class BackendRequestManager extends LiveOpsNetConfiguration{

	/**
	 * Null until the first getBackendRequestManager call, then reused for the life of the process.
	 */
	private static BackendRequestManager bm;
	// set while a popup info request is in flight, to avoid duplicate requests
	public static boolean onGetPopUpSpacesInfo = false;
	/**
	 * Private so that instances come only from getBackendRequestManager.
	 */
	private BackendRequestManager(){
		
	}
	public static BackendRequestManager getBackendRequestManager(){
		
		// The instance is created on the first call, and every later call returns that same
		// object.
		if(bm == null){
			bm = new BackendRequestManager();
		}
		
		return bm;
	}

	/**
	 * Creates a HttpUrlConnectionForLiveOps thread for url and json and starts it, so the caller
	 * does not block. The listener is handed to that thread, and the thread decides when to call
	 * it. If creating or starting the thread throws, the error is only logged and the listener is
	 * never called for that request.
	 */
	private void createWeakReferenceThread(final Context context, final int ssl_port, final String json, final ILiveOpsHTTPSCallback listener, final String url){
		try{
		
				WeakReference<Thread> threadW = new WeakReference<Thread>( new HttpUrlConnectionForLiveOps(context,  url,   json, listener));
				// Marked as a daemon so that a pending request does not keep the JVM alive.
				threadW.get().setDaemon(true);
				threadW.get().start();
		
		}catch(Exception e){
			e.printStackTrace();
			Log.e("LiveOps", "CollectionRequestManager Thread Error:"+e.getMessage());
			
		}
	}
	
	/**
	 * Same as createWeakReferenceThread except that it passes false as an extra constructor
	 * argument to HttpUrlConnectionForLiveOps. login, updateRegistration, saveUser,
	 * updateConversion and updateAdId use this variant. The collection methods,
	 * enableUserPushService and getPopupInfo use the other one.
	 */
	private void createWeakReferenceThreadCBInBackground(final Context context, final int ssl_port, final String json, final ILiveOpsHTTPSCallback listener, final String url){
		try{
		
				WeakReference<Thread> threadW = new WeakReference<Thread>( new HttpUrlConnectionForLiveOps(context,  url,   json, listener, false));
				threadW.get().setDaemon(true);
				threadW.get().start();
		
		}catch(Exception e){
			e.printStackTrace();
			Log.e("LiveOps", "CollectionRequestManager Thread Error:"+e.getMessage());
			
		}
	}
	
	/**
	 * Each of the seven collection methods forwards the caller's json string unchanged to its own
	 * endpoint. No validation or manifest lookup happens here, and the listener gets whatever the
	 * connection thread reports.
	 */
	public void createCollection(Context context, String json ,ILiveOpsHTTPSCallback listener){

		
		
		String requestURL ="https://api.backend.example:443/v1/collections/create";
		
		createWeakReferenceThread(context, BACKEND_PORT ,json , listener ,requestURL);
		

	}

	public void removeCollection(Context context, String json ,ILiveOpsHTTPSCallback listener){

		
		
		String requestURL ="https://api.backend.example:443/v1/collections/remove";
		
		createWeakReferenceThread(context, BACKEND_PORT ,json , listener ,requestURL);
		

	}
	
	public void createRowCollection(Context context, String json ,ILiveOpsHTTPSCallback listener){

		
		
		String requestURL ="https://api.backend.example:443/v1/collections/createRow";
		
		createWeakReferenceThread(context, BACKEND_PORT ,json , listener ,requestURL);
		

	}
	
	public void countCollection(Context context, String json ,ILiveOpsHTTPSCallback listener){

		
		
		String requestURL ="https://api.backend.example:443/v1/collections/count";
		
		createWeakReferenceThread(context, BACKEND_PORT ,json , listener ,requestURL);
		

	}
	
	public void getCollectionRow(Context context, String json ,ILiveOpsHTTPSCallback listener){

		
		
		String requestURL ="https://api.backend.example:443/v1/collections/getRow";
		
		createWeakReferenceThread(context, BACKEND_PORT ,json , listener ,requestURL);
		

	}
	
	public void delCollectionRow(Context context, String json ,ILiveOpsHTTPSCallback listener){

		
		
		// Row deletion posts to the batch endpoint, not to an endpoint named after removal.
		String requestURL ="https://api.backend.example:443/v1/collections/batch";
		
		createWeakReferenceThread(context, BACKEND_PORT ,json , listener ,requestURL);
		

	}
	
	public void updateCollectionRow(Context context, String json ,ILiveOpsHTTPSCallback listener){

		
		
		// Row updates post to the save endpoint.
		String requestURL ="https://api.backend.example:443/v1/collections/save";
		
		createWeakReferenceThread(context, BACKEND_PORT ,json , listener ,requestURL);
		

	}
	
	
	/**
	 * Builds the login body from the manifest app key and the given ids, then posts it with the
	 * background-callback variant. If the manifest has no meta-data, or has neither app-key entry,
	 * the method throws a RuntimeException to the caller instead of calling listener.
	 */
	public void login(Context context, String puid, String adId, String user_id, ILiveOpsHTTPSCallback listener){
		
		String appKey ="";
		JSONObject msg = new JSONObject();
		
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			// The first key wins when both are present. String.valueOf turns a non-string value,
			// for example a number such as 12345, into its text "12345".
			if(ai.metaData.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
			}else if(ai.metaData.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
			}else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			// Every failure in the block above, including the package lookup itself, is rethrown
			// as an unchecked exception. A caller that does not catch RuntimeException will
			// therefore fail on a misconfigured manifest.
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		// Reached when a key exists but its value is empty. Nothing is sent, and listener is not
		// called.
		if(appKey.equals("")) {
			Log.e("LiveOps", "Login exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			return;
		}
		
		try {
			msg.put("appKey", appKey);
			// puid is optional, and a null or empty value leaves it out. adid and userId are
			// always put, and org.json's put removes a key whose value is null.
			if(puid != null && !puid.equals("")) {
				msg.put("puid", puid);
			}
			msg.put("adid", adId);
			msg.put("userId", user_id);
			msg.put("deviceType", "Android");
			
		} catch (Exception e) {
			Log.e("LiveOps", "! Error on login: "+e.getMessage());
		}
		
		// The request goes out even if building msg failed partway. In that case the body holds
		// only the fields put before the failure.
		createWeakReferenceThreadCBInBackground(context, BACKEND_PORT ,msg.toString() , listener ,"https://api.backend.example:443/v1/users/login");
		
		
	}
	
	/**
	 * Uses the same manifest lookup as login, then sends puid, the enable flag and the current
	 * session id from LiveOpsUser. Here the request is started inside the try block, so a failure
	 * while building the body skips the request entirely and listener is not called.
	 */
	public void enableUserPushService(Context context, String puid, Boolean enable, ILiveOpsHTTPSCallback listener){
		String appKey ="";
		JSONObject msg = new JSONObject();
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			if(ai.metaData.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
			}else if(ai.metaData.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
			}else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		if(appKey.equals("")) {
			Log.e("LiveOps", "enableUserPushService exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			return;
		}
		
		try {
			msg.put("appKey", appKey);
			msg.put("puid", puid);
			msg.put("enable", enable);
			msg.put("sessionId", LiveOpsUser.getSessionId());
			
			
			createWeakReferenceThread(context, BACKEND_PORT ,msg.toString() , listener ,"https://api.backend.example:443/v1/users/enablePushService");
			
			
		} catch (Exception e) {
			Log.e("Backend", "! Error on enableUserPushService: "+e.getMessage());
		}
		
	}
	
	/**
	 * Sends the push registration id together with puid, adid and the session id. The user id
	 * stored through LiveOpsCommonDAO is added only when it is non-empty, so no userId field is
	 * sent before one has been saved.
	 */
	public void updateRegistration(Context context, String puid,String adid, String regId, ILiveOpsHTTPSCallback listener){
		
		String appKey ="";
		JSONObject msg = new JSONObject();
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			if(ai.metaData.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
			}else if(ai.metaData.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
			}else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		if(appKey.equals("")) {
			Log.e("LiveOps", "updateRegistration exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			return;
		}
	
		try {
			 
			msg.put("appKey", appKey);
			msg.put("puid", puid);
			msg.put("adid", adid);
			
			// Read at send time rather than passed in, so the body reflects whatever user id is
			// stored when this method runs.
			String user_id = LiveOpsCommonDAO.getInstance().getUserId(context);
			if(!user_id.equals("")) {
				msg.put("userId", user_id);
			}
			msg.put("registrationId", regId);
			msg.put("sessionId", LiveOpsUser.getSessionId());
			
			createWeakReferenceThreadCBInBackground(context, BACKEND_PORT ,msg.toString() , listener ,"https://api.backend.example:443/v1/users/updateRegistration");
			
		} catch (Exception e) {
			Log.e("Backend", "! Error on updateRegistration: "+e.getMessage());
			
		}
		
	}
	
	/**
	 * Sends attrs as a nested JSON object under "attrs" rather than merging it into the top level.
	 * A null attrs drops that field from the body.
	 */
	public void saveUser(Context context, String puid, JSONObject attrs, ILiveOpsHTTPSCallback listener){
		String appKey ="";
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			if(ai.metaData.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
			}else if(ai.metaData.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
			}else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		if(appKey.equals("")) {
			Log.e("LiveOps", "saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			return;
		}
		
		try {
			JSONObject msg = new JSONObject();
			msg.put("appKey", appKey);
			msg.put("puid", puid);
			msg.put("attrs", attrs);
			msg.put("sessionId", LiveOpsUser.getSessionId());
			
			createWeakReferenceThreadCBInBackground(context, BACKEND_PORT ,msg.toString() , listener ,"https://api.backend.example:443/v1/users/save");
			
		} catch (Exception e) {
			Log.e("LiveOps", "! Error on saveUser: "+e.getMessage());
		}
		
		
	}
	
	/**
	 * The only user request that takes appKey from the caller instead of the manifest. It
	 * therefore neither throws on a bad manifest nor checks that the key is non-empty. puid, adid
	 * and userId are left out when null or empty, while ck and sub_ck are always sent, even when
	 * both are 0.
	 */
	public void updateConversion(Context context, String appKey, String puid, String adid,String user_id, long ck, long sub_ck, ILiveOpsHTTPSCallback listener){
		
		try {
			JSONObject msg = new JSONObject();
			msg.put("appKey", appKey);
			if(puid != null && !puid.equals("")) {
				msg.put("puid", puid);
			}
			if(adid != null && !adid.equals("")) {
				msg.put("adid", adid);
			}
			if(user_id != null && !user_id.equals("")) {
				msg.put("userId", user_id);
			}
			msg.put("ck", ck);
			msg.put("sub_ck", sub_ck);
			
			createWeakReferenceThreadCBInBackground(context, BACKEND_PORT ,msg.toString() , listener ,"https://api.backend.example:443/v1/users/updateConversion");
			
		} catch (Exception e) {
			Log.e("LiveOps", "! Error on updateConversion: "+e.getMessage());
		}
		
	}
	
	/**
	 * Asks the server to replace old_adid with new_adid. new_adid is saved locally only after a
	 * response whose code equals SUCCESS, so a failed call leaves the stored adid unchanged.
	 * eventListener hears true only on that success path and false on each failure path inside the
	 * callback. A manifest failure throws before any request is made.
	 */
	public void updateAdId(final Context context, String old_adid, final String new_adid, final ConnectionEventListener eventListener){
		
		String appKey ="";
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			if(ai.metaData.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
			}else if(ai.metaData.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
			}else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		if(appKey.equals("")) {
			Log.e("LiveOps", "saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			return;
		}
		
		try {
			JSONObject msg = new JSONObject();
			msg.put("appKey", appKey);
			msg.put("old", old_adid);
			msg.put("new", new_adid);
			
			createWeakReferenceThreadCBInBackground(context, BACKEND_PORT ,msg.toString() ,new ILiveOpsHTTPSCallback() {
				
				@Override
				public void callback(String response, Exception e) {
					
					try {
						if(e != null) {
							Log.e("LiveOps", "!Error on updateAdId. >> "+e.getMessage().toString());
							
							if(eventListener != null) {
								eventListener.onConnectionResponse(false);
							}
							
						} else {
							// A null or empty body counts as a failure, the same as a transport
							// error. A non-empty body must be JSON with an integer "code";
							// otherwise a JSONException goes to the catch below, which also
							// reports false.
							if(response != null) {
								if(!response.equals("")) {
									JSONObject result = new JSONObject(response);
									int code = result.getInt("code");
									if(code != SUCCESS) {
										Log.e("LiveOps", "Fail to update AdId! Result code: "+code);
										
										if(eventListener != null) {
											eventListener.onConnectionResponse(false);
										}
										
									} else {
										
										// Stored before the listener is notified, so a listener
										// that reads the DAO when it gets true sees the new adid.
										LiveOpsCommonDAO.getInstance().setAdid(context, new_adid);
										Log.i("LiveOps", "Successfully update google adid");
										
										if(eventListener != null) {
											eventListener.onConnectionResponse(true);
										}
									}
								}else {
									if(eventListener != null) {
										eventListener.onConnectionResponse(false);
									}
									
									Log.e("LiveOps", "!Error on updateAdId.");
								}
							}else {
								Log.e("LiveOps", "!Error on updateAdId.");
								
								if(eventListener != null) {
									eventListener.onConnectionResponse(false);
								}
							}
						}
						
					} catch (Exception e1) {
						
						e1.printStackTrace();
						
						Log.e("LiveOps", "Error: "+e1.getMessage().toString());
						
						if(eventListener != null) {
							eventListener.onConnectionResponse(false);
						}
					}
					
					
				}
			} ,"https://api.backend.example:443/v1/users/updateAdid");
			
		
		} catch (Exception e) {
			// Covers failures while building msg or handing it to the helper. No request went out,
			// so the listener is told false.
			Log.e("LiveOps", "!Error on updateAdId.");
			
			if(eventListener != null) {
				eventListener.onConnectionResponse(false);
			}
			
		}
		
	}
	
	/**
	 * Fetches popup spaces for the app and sends the locally stored revision with the request. If
	 * a request is already pending, the method returns at once and cb is not called for this call.
	 */
	public void getPopupInfo(final Context context,final LiveOpsPopupResourceEventListener cb){
		if(onGetPopUpSpacesInfo){
			Log.i("LiveOps", "LiveOps SDK sent request to get Popup Resource already.");
			return;
		}
		// The flag is set before the manifest lookup. A failed lookup clears it, and popupListener
		// clears it once a response has been handled.
		onGetPopUpSpacesInfo = true;
		
		
		String appKey ="";
		JSONObject msg = new JSONObject();
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}

			if(ai.metaData.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
			}else if(ai.metaData.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
			}else {
				appKey = "";
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			onGetPopUpSpacesInfo = false;
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}
		if(appKey.equals("")) {
			Log.e("LiveOps", "LiveOps >> Backend >> getPopupInfo: SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			onGetPopUpSpacesInfo = false;
			return;
		}
		
		try {
			msg.put("appKey", appKey);
			// If this put fails, the request still goes out carrying only appKey.
			msg.put("revision", LiveOpsCommonDAO.getInstance().getPopupInfoRevision(context));
			
		} catch (Exception e1) {
			Log.e("LiveOps", "LiveOps >> Backend >> getPopupInfo Error: "+e1.getMessage());
		}
		
		// Runs on the connection thread. On both the normal and the exception path it clears the
		// in-flight flag before notifying cb. It posts cb to the main looper, so onReceiveResource
		// always runs on the main thread.
		ILiveOpsHTTPSCallback popupListener = new ILiveOpsHTTPSCallback() {
			
			@Override
			public void callback(String response, Exception e) {
				
				LiveOpsLogger.logging(context, "LiveOps", "GetPopUp Response: "+response, Log.DEBUG, true);
				boolean isSuccess = false;
				
				try {
					if(e != null || response == null) {
						Log.e("LiveOps", "Fail to get PopUp info! "+e.getMessage().toString());
					} else {
						JSONObject result = new JSONObject(response);
						int code = result.getInt("code");
						if(code != SUCCESS) {
							Log.e("LiveOps", "Fail to get PopUp info! Result code: "+code);
							
						} else {
							
							// The stored revision is read again here, after the response arrives,
							// rather than reused from the request body.
							int currentRevision = LiveOpsCommonDAO.getInstance().getPopupInfoRevision(context);
							int returnRevision = result.getInt("revision");
							
							// The response is stored when it carries popupSpaces, when the
							// revision changed, or when nothing is stored locally. For example,
							// with a stored revision of 3, a returned revision of 3, null
							// popupSpaces and non-empty local data, nothing is written and the
							// result still counts as success. With a returned revision of 4, the
							// response is stored.
							if(!result.isNull("popupSpaces") || currentRevision != returnRevision || LiveOpsCommonDAO.getInstance().getPopUpSpaces(context).isEmpty()) {
								// isSuccess stays false if PopUpHandler reports that storing
								// failed, even though the server answered with SUCCESS.
								if(PopUpHandler.storePopUpSpaces2SP(context, response)){
									
									isSuccess = true;
									Log.i("LiveOps", "Successfully got and store popup info in local device.");
								}
								
							} else {
								
								isSuccess = true;
								Log.i("LiveOps", "Popup information is stored in local device already.");
							}
						}
					}
					
					// Cleared before cb is posted, so a listener that calls getPopupInfo again
					// from onReceiveResource is not turned away as a duplicate.
					BackendRequestManager.onGetPopUpSpacesInfo = false;
					final boolean _isSuccess = isSuccess;
					
					if(cb != null){
						Handler handler = new Handler(context.getMainLooper());
						handler.post(new Runnable() {
							@Override
							public void run() {
								cb.onReceiveResource(_isSuccess);
							}
						});
					}

					
				} catch (Exception e1) {
					e1.printStackTrace();
					
					Log.e("LiveOps", "Fail to get PopUp info online! "+e1.getMessage().toString());
					BackendRequestManager.onGetPopUpSpacesInfo = false;
					
					// After an exception, popup spaces already stored on the device count as a
					// usable result. cb gets true when older data exists and false only when
					// nothing is stored.
					if(!LiveOpsCommonDAO.getInstance().getPopUpSpaces(context).isEmpty()) {
						Log.i("LiveOps", "Try to recover local data successfully.");
						if(cb != null){
							Handler handler = new Handler(context.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									cb.onReceiveResource(true);
								}
							});
						}
					} else {
						if(cb != null){
							Handler handler = new Handler(context.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									cb.onReceiveResource(false);
								}
							});
						}
					}
				}
				
			}
		};
		
		// Uses the plain helper rather than the CBInBackground variant. cb still reaches the main
		// thread through the Handler posts above.
		createWeakReferenceThread(context, BACKEND_PORT ,msg.toString() , popupListener ,"https://api.backend.example:443/v1/users/getPopups");
	}
	
}
