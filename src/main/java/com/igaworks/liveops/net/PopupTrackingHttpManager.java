/*
 * Reports a popup click to the popup tracking endpoint, at most once per conversion key per
 * process. trackPopupClick first checks and records the key in a shared static list, then on the
 * network executor reads the popup history to choose the doConversion flag, reads the stored user
 * id, asks for the advertising id asynchronously and starts a daemon HTTPS thread with the
 * request. A non-empty response marks the history row as converted; an empty response or an
 * exception inside the response callback saves the click through restoreConversion into the
 * restore store for a later attempt. Nothing in this class removes keys from the static list, so a
 * key stays skipped for the rest of the process even when its request failed.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.IgawLogger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.liveops.dao.PopupClickRestoreDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.net.CommonHttpManager;
import com.igaworks.net.HttpsUrlConnectionThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupTrackingHttpManager extends CommonHttpManager {
	
	//Restore에 넣기 전 cache로써 사용, TempCache값과 비교해서 중복 제거
	public static List<String> TempProcessedConversionList = new ArrayList<String>();
	
	/**
	 * Returns at once; all lookups and network work run later on InternalAction.NETWORK_EXECUTOR,
	 * so the caller gets neither a result nor an exception.
	 */
	public void trackPopupClick(final Context context, final String ck, final String spaceId, final String campaignId) {

		// The key is recorded before any work is queued, so a second call with the same ck while
		// the first is pending, or after it failed, only logs and skips.
		if (!TempProcessedConversionList.contains(ck)) {

			TempProcessedConversionList.add(ck);

			InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
				public void run() {
					try {
						final String serverUrl = LiveOpsNetConfiguration.POPUP_TRACKING_DOMAIN;
						
						LiveOpsLogger.logging(context, "LiveOps", String.format("TrackPopupClick at space key = %s campaign key = %s", spaceId, campaignId), 3, true);
						
						

						//history table 조회하여 1-time popup 클릭 후 다시 노출이 있을 경우에 대해서 backend 전송시 do conversion port를 전송
						boolean doConversion = false;
						PopupHistoryDAO hDao;
						hDao = PopupHistoryDAO.getDAO(context);

						// Deciding the flag: no history row gives true; a row whose
						// isDoConversionTrue is 1 gives false; a row with any other value (e.g. 0)
						// gives true, so only a confirmed earlier success turns conversion off.
						PopupHistoryModel cpHistory = hDao.getSingleCampaignHistory(spaceId, campaignId);
						
						if (cpHistory == null) {
							doConversion = true;
						}else{
							doConversion = (cpHistory.getIsDoConversionTrue() == 1) ? false : true;
						}
						
						if (doConversion == true) {
							LiveOpsLogger.logging(context, "LiveOps", String.format("TrackPopupClick for the first time at space key = %s campaign key = %s doConversion = true", spaceId, campaignId), 2, true);
						} else{
							LiveOpsLogger.logging(context, "LiveOps", String.format("TrackPopupClick at space key = %s campaign key = %s doConversion = false", spaceId, campaignId), 2, true);
						}
						
						// A missing "userId" entry becomes "", so the usn parameter is never null.
						SharedPreferences demoPref = context.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);

						final String _usn = demoPref.getString("userId", null) == null ?"":demoPref.getString("userId", null);
						// doConversion is reassigned above, so it is copied into a final local
						// that the anonymous callback below is allowed to capture.
						final boolean _doConversion = doConversion;
						
						DeviceIDManger.getInstance(context).getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
							
							public void onResult(AdvertisingIdClient.AdInfo adInfo) {
								// Without an advertising id no request is sent and nothing is
								// stored for restore, while ck stays in the cache, so this click
								// is not retried in this process.
								if (adInfo != null) {
									
									RequestParameter parameter = RequestParameter.getATRequestParameter(context);
									
									// Request body: app key, conversion key, advertising id as
									// agreement_key, user id, and the flag as the text "true" or
									// "false".
									HashMap<String, String> paramValuePair = new HashMap<String, String>();
									paramValuePair.put("ak", parameter.getAppkey());
									paramValuePair.put("ck", ck);
									paramValuePair.put("agreement_key", adInfo.getId());
									paramValuePair.put("usn", _usn);
									paramValuePair.put("doConversion", String.valueOf(_doConversion));
									
									WeakReference<Thread> threadW = new WeakReference<Thread>(
											  new HttpsUrlConnectionThread(
											          context,
											          1,
											          serverUrl,
											          paramValuePair,
											          new HttpCallbackListener() {
											            
											            public void callback(String result) {
											            	try {
																// Any non-empty body counts as success; its content
																// is only logged, not parsed.
																if (result != null && !result.equals("")) {
																	IgawLogger
																			.Logging(context,
																					"LiveOps",
																					"Popupup click tracking: "
																							+ result,
																					2, true);
																	// Marking the row means the next click on this space
																	// and campaign computes doConversion = false.
																	PopupHistoryDAO.getDAO(context).updateDoConversionTrueCol(spaceId, campaignId);
																	 
																} else{
																	// An empty or null body is turned into an exception
																	// so it takes the same catch path as other failures
																	// and ends in restoreConversion.
																	throw new Exception("responseResult null Error");
																}
															} catch (Exception e) {
																e.printStackTrace();
																IgawLogger
																		.Logging(context,
																				"IGAW_QA",
																				"trackPopupClick Error : "
																						+ e.getMessage(),
																				0);
																restoreConversion(context, ck, spaceId, campaignId);
															}
											            }}, false, false));
											        // Daemon status lets the process end without waiting
											        // for this request.
											        threadW.get().setDaemon(true);

											        // also make sure to start the thread
											        threadW.get().start();
									
								} else {
									Log.e("LiveOps", "@trackPopupClick: google_ad_id is null");
								}
							}
						});
					} catch (Exception e) {
						// Failures caught here, before the request is built, are only logged;
						// unlike response failures they leave no restore entry.
						Log.e("LiveOps",
								"trackPopupClick Error: " + e.getMessage());
						e.printStackTrace();

					}

				}
			});

		} else {
			Log.d("LiveOps", "PopupTrackingHttpManager >> conversionKey "+ck+" exists in cache >> Skip");
		}

	}
	
	/**
	 * Saves a failed click as JSON with ck, spaceId and campaignId, keyed by the current time in
	 * milliseconds written as a decimal string.
	 */
	private void restoreConversion(Context context, String ck, String spaceId, String campaignId){
		
		JSONObject restoreObj = new JSONObject();
		
		try {
			restoreObj.put("ck", ck);
			restoreObj.put("spaceId", spaceId);
			restoreObj.put("campaignId", campaignId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		// Should one of the puts above fail, the stored JSON still holds whichever fields were
		// added before the failure.
		PopupClickRestoreDAO.addRestoreConversion(context, new Date().getTime()+"", restoreObj.toString());
		
	}

}
