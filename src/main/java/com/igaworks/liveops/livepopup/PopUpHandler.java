/*
 * Picks and shows in-app popup campaigns for one popup space, using space JSON cached by the DAO
 * layer. checkAvailableCampaign calls getSpaceInfo, which filters each campaign in turn. The
 * filters are status, a test-device list, the notice period and time-of-day window, the impression
 * limits kept in the per-campaign history, a weekday list, and a "where" condition that
 * isUserMatch and singleJSONObjectCheck evaluate against the LiveOpsUser JSON. The survivors are
 * sorted, the first is shown through showPopup, and the rest wait in currentPopupCpList. All state
 * lives in public static fields, so every caller shares one popup at a time. storePopUpSpaces2SP
 * is the writer shown here of the JSON that getSpaceInfo reads.
 */
package com.igaworks.liveops.livepopup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.igaworks.core.AESGetPuid;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.CampaignComparator;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.model.LiveOpsPopupSpace;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.net.PopupTrackingHttpManager;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.image.ImageDownloader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and shared process-wide; the shown code never creates an instance.
 */
public class PopUpHandler {
	/**
	 * Holds the one dialog built by showPopup. A later showPopup replaces it, and closePopup,
	 * releaseMemoryLeak and the pause/restore pair act on whichever dialog is stored here.
	 */
	public static LiveOpsPopup popupDialog = null;
	/**
	 * Holds the activity from the last checkAvailableCampaign call. It is also passed as the
	 * Context for logging and for the condition checks, and releaseMemoryLeak sets it back to
	 * null.
	 */
	public static Activity dialogOpenner = null;
	/**
	 * Holds the campaigns left after the first one was taken off for display. restorePopupForUnity
	 * re-shows the dialog only while this list still has entries.
	 */
	public static List<LiveOpsPopupCampaign> currentPopupCpList = null;
	/**
	 * The campaign currently handed to the dialog, which is the head of the sorted list before
	 * removal.
	 */
	public static LiveOpsPopupCampaign currentPopupCp = null;
	/**
	 * Space key and placement type of the space being shown. They are set only when getSpaceInfo
	 * returns a space, even one with no campaigns.
	 */
	public static String currentSpaceId = null;
	public static int currentPlacementType;
	public static LiveOpsDeepLinkEventListener callback = null;
	public static LiveOpsPopupEventListener mLiveOpsPopupEventListener = null;
	
	/**
	 * getSpaceInfo resets this to false for each campaign. It becomes true when the device's
	 * encrypted id appears in that campaign's "puids" list, and then the schedule, limit, weekday
	 * and where checks are skipped.
	 */
	private static boolean isTestDevice = false;
	
	
	/**
	 * Full date-time layout "yyyy-MM-dd HH:mm:ss" used for the current KST string, the notice
	 * period bounds and date-valued user conditions. No zone is set on it, so it parses in the
	 * device default zone.
	 */
	public static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Time-of-day layout. Parsing only "HH:mm:ss" gives an instant on the epoch day, so comparing
	 * two parsed values compares times of day alone.
	 */
	public static final SimpleDateFormat LIVEOPS_TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	/**
	 * Zone id used to read the current weekday for the noticeDay check.
	 */
	public static final String TIME_ZONE_GMT_PLUS_9 = "GMT+9";
	
	/**
	 * The first three keys are read from each space object in the stored array. The keys after
	 * them are read from each campaign object inside its "campaigns" array.
	 */
	public static final String POPUP_SPACE_KEY = "popupSpaceKey";
	public static final String PLACEMENT_TYPE_KEY = "placementType";
	public static final String CAMPAIGNS_KEY = "campaigns";
	/**
	 * The campaign id, together with the space key, also selects the campaign's row in
	 * PopupHistoryDAO.
	 */
	public static final String CAMPAIGN_ID_KEY = "_id";
	public static final String POPUP_SPACE_ID = "popupSpaceId";
	public static final String NAME_KEY = "name";
	public static final String ORDER_KEY = "order";
	public static final String WHERE_KEY = "where";
	/**
	 * Period bounds are full date-times and time bounds are times of day. Any bound that is absent
	 * or JSON null does not restrict the campaign.
	 */
	public static final String NOTICE_PERIOD_START_KEY = "noticePeriodStart";
	public static final String NOTICE_PERIOD_END_KEY = "noticePeriodEnd";
	public static final String NOTICE_TIME_START_KEY = "noticeTimeStart";
	public static final String NOTICE_TIME_END_KEY = "noticeTimeEnd";
	/**
	 * Impression limits: noticeMax caps the total count, noticeLimitTime chooses a per-day (0) or
	 * per-hour (1) window whose cap is noticeLimitMax, and noticeSessionMax caps impressions per
	 * session.
	 */
	public static final String NOTICE_MAX_KEY = "noticeMax";
	public static final String NOTICE_LIMIT_TIME_KEY = "noticeLimitTime";
	public static final String NOTICE_LIMIT_MAX_KEY = "noticeLimitMax";
	public static final String NOTICE_SESSION_MAX_KEY = "noticeSessionMax";
	public static final String NOTICE_VIEW_TYPE = "noticeViewType";
	public static final String IMAGE_URL_KEY = "img";
	public static final String WEB_URL_KEY = "webPageUrl";
	public static final String NOTICE_LINK_TYPE_KEY = "noticeLinkType";
	public static final String BUTTON_TEXT_KEY = "buttonText";
	public static final String LINK_URL_KEY = "linkUrl";
	public static final String DEEPLINK_TYPE_KEY = "deepLink";
	public static final String DEEPLINK_URL_KEY = "deepLinkUrl";
	public static final String STOP_TODAY_OPTION_KEY = "stopTodayOption";
	public static final String CK_KEY = "ck";
	public static final String SUB_CK_KEY = "sub_ck";
	/**
	 * A JSON array of weekday indexes from 0 to 6, compared against Calendar.DAY_OF_WEEK minus
	 * one, so Sunday is 0.
	 */
	public static final String NOTICE_DAY_KEY = "noticeDay";
	
	/**
	 * Created lazily by getImageDownloader and then reused for every later call.
	 */
	private static ImageDownloader imageDownloader = null;
	
	/**
	 * Entry point for one placement. It dismisses any visible popup, resets shared state, loads
	 * the filtered space and shows its top-ranked campaign. "Top" is whatever CampaignComparator
	 * sorts first.
	 */
	public static void checkAvailableCampaign(Activity activity, String spaceKey, LiveOpsDeepLinkEventListener cb) {	
        // The old dialog is dismissed here, before the opener and callback are overwritten, so it
        // never stays on screen tied to the previous activity.
        if(popupDialog != null && popupDialog.isShowing()){
        	 popupDialog.dismiss();
        }       
		dialogOpenner = activity;
		callback = cb;
        // Cleared before the lookup so that a lookup finding nothing does not leave old campaigns
        // for restorePopupForUnity to show.
        currentPopupCpList = null;
        LiveDialogContentsCreator.popup_webview = null;
        
        // Conversion tracking entries kept across popups are emptied, so each space check starts
        // with none.
        if(PopupTrackingHttpManager.TempProcessedConversionList !=null && PopupTrackingHttpManager.TempProcessedConversionList.size()>0){
	        PopupTrackingHttpManager.TempProcessedConversionList.clear();
	    }
       
        // getSpaceInfo and isUserMatch log through dialogOpenner, so it must be assigned, as it is
        // above, before this call.
        LiveOpsPopupSpace space = getSpaceInfo(dialogOpenner,spaceKey);
        // A space is returned even when no campaign passed, because getSpaceInfo gives a null or
        // empty list. In that case the current space fields are updated but nothing is shown and
        // the shared state is not released.
        if(space!=null){
	        currentPopupCpList = space.getCampaigns();
	        currentSpaceId = spaceKey;
	        currentPlacementType = space.getPlacementType();
	
			if (currentPopupCpList != null && currentPopupCpList.size() > 0) {
				
				// Sorts the fresh list that getSpaceInfo built, in place.
				Collections.sort(currentPopupCpList, new CampaignComparator());
		        // The head is taken and then removed, so the list keeps only the rest. For
		        // example, sorted [A, B, C] shows A and leaves [B, C].
		        currentPopupCp = currentPopupCpList.get(0);
		        currentPopupCpList.remove(0);
		        showPopup(dialogOpenner, currentPlacementType, currentSpaceId, currentPopupCp, callback);
		    	
	        }            
        }else{
    		// Reached when no JSON is stored, no entry matches the key, the array is empty, or a
    		// JSON error occurred. The shared popup state is then torn down.
    		Log.i("LiveOps", "No available popup campaign found");
    		
    		releaseMemoryLeak();
        }
    }
	
	/**
	 * Dismisses the popup and drops every shared reference after a failed lookup. closePopup runs
	 * first so the contents provider still gets checkPopupState while the dialog exists. Any
	 * exception is only logged.
	 */
	private static void releaseMemoryLeak(){
		try{
			closePopup();
			LiveDialogContentsCreator.popup_webview=null;
			currentPopupCp = null;
			dialogOpenner = null;
			currentPopupCpList = null;
			if(popupDialog != null && popupDialog.isShowing()){
				 popupDialog.dismiss();
			}
			popupDialog = null;
		}catch(Exception e){
			Log.d("LiveOps", "releaseMemory >> Exception: "+e.getMessage());
		}
	}
	
	/**
	 * Builds a LiveOpsPopupSpace for spaceKey from the stored JSON array, keeping only campaigns
	 * that pass every gate. The first array entry whose popupSpaceKey equals spaceKey is used, and
	 * later duplicates are ignored. It returns null when nothing is stored, the array is empty, no
	 * entry matches, or a JSONException occurs.
	 */
	public static LiveOpsPopupSpace getSpaceInfo(Context context,String spaceKey){
		
		String google_ad_id = "";
		String update_google_ad_id = "";
		// The advertising id saved by LiveOpsCommonDAO is preferred. When it is empty and the core
		// ID store has one, that value is copied into the LiveOps store so later calls find it
		// directly. Both results are compared with equals, so both getters must return non-null.
		google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
		update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);
		if(google_ad_id.equals("") && !update_google_ad_id.equals("")){
			google_ad_id = update_google_ad_id;
			LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
		}
		// The lookup goes on with an empty id. Only test-device matching depends on it.
		if(google_ad_id.equals("")) Log.i("LiveOps", "@getSpaceInfo: google_ad_id is null");
		
		String testDevicePuid = "";
		try {
			// The encrypted id is compared with each campaign's "puids" entries. If encryption
			// throws, the value stays empty.
			testDevicePuid = AESGetPuid.encrypt(google_ad_id);
		} catch (Exception e) {
			testDevicePuid = "";
			Log.e("LiveOps", "get AES puid ERROR : "+e.getMessage().toString());
		}
		
		boolean isPass_NoticeDay = false;
		boolean isMatchTimeSchedule = true;
		
		// The KST calendar supplies only the weekday. The device-local calendar drives the
		// same-day and same-hour history comparisons.
		TimeZone tz = TimeZone.getTimeZone(TIME_ZONE_GMT_PLUS_9);
		Calendar mCurrentKSTDateTime = Calendar.getInstance(tz);
		Calendar mCurrentLocalDateTime = Calendar.getInstance();
		
		// substring(11) drops the leading "yyyy-MM-dd " (ten characters plus a space), leaving
		// "HH:mm:ss". For a string laid out like DB_DATE_FORMAT, the time part starts at index 11.
		String currentKST_str = LiveOpsUtils.GetKSTdatetimeAsString();
		String time_now_str = currentKST_str.substring(11);
		Calendar calDateTime = Calendar.getInstance();
		Calendar calTime = Calendar.getInstance();
		try {
			// calTime becomes the current KST time on the epoch day, so it compares directly with
			// notice time bounds parsed the same way. If parsing fails, it keeps the current
			// device instant.
			calTime.setTime(LIVEOPS_TIME_FORMAT.parse(time_now_str));
		} catch (ParseException e2) {
			e2.printStackTrace();
		}
		
		try {
			// calDateTime holds the current KST date-time parsed in the device zone. The notice
			// period bounds are parsed the same way, so the two compare consistently.
			calDateTime.setTime(DB_DATE_FORMAT.parse(currentKST_str));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		LiveOpsLogger.logging(context, "LiveOps", "Now KST time: "+currentKST_str+" Date: "+mCurrentKSTDateTime.get(Calendar.DAY_OF_WEEK), 2,true);
		LiveOpsLogger.logging(context, "LiveOps", "Now local time: "+DB_DATE_FORMAT.format(mCurrentLocalDateTime.getTime())+" Date: "+mCurrentLocalDateTime.get(Calendar.DAY_OF_WEEK), 2,true);
		
		try {
			
			String json = "";
			json = LiveOpsCommonDAO.getInstance().getPopUpSpaces(context);
			
			// An empty stored string means no space data has been saved yet.
			if(json.isEmpty()){
				return null;
			}else{
				
				JSONArray popupInfo = new JSONArray(json);
				String _spaceKey = "";
				int _placementType = -1;
				JSONArray cpjsonArray = null;
				List<LiveOpsPopupCampaign> _campaigns = null;
				
				if(popupInfo.length() > 0){
					for(int i=0; i< popupInfo.length(); i++){
						// An entry without popupSpaceKey makes getString throw. That aborts the
						// whole lookup, which then returns null.
						String spaceId = popupInfo.getJSONObject(i).getString(POPUP_SPACE_KEY);						
						
						if(spaceId.equals(spaceKey)){
							JSONObject spaceObj = popupInfo.getJSONObject(i);
						    _spaceKey = spaceKey;
						    _placementType = spaceObj.getInt(PLACEMENT_TYPE_KEY);
						    cpjsonArray = spaceObj.getJSONArray(CAMPAIGNS_KEY);
						    // Each matched space gets a new list, so the caller's sort and removal
						    // never touch an earlier result.
						    _campaigns = new ArrayList<LiveOpsPopupCampaign>();
							
						    // An empty "campaigns" array yields a null list (see the else branch
						    // below), not an empty one.
						    if(cpjsonArray.length() > 0){
						    	
						    	LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Checking campaign list...", 3,true);
						    	
								for (int j = 0; j < cpjsonArray.length(); j++) {
									
									LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Checking campaign: "+(j+1), 3,true);
									JSONObject cpObj = cpjsonArray.getJSONObject(j);
									LiveOpsLogger.logging(dialogOpenner, "LiveOps", "CP: "+cpObj.toString(), 3,true);
									
									// The per-campaign flags are reset at the top of each pass,
									// because the many continue statements below skip any reset at
									// the end.
									isPass_NoticeDay = false;
									isMatchTimeSchedule = true;
									isTestDevice = false;
									
									LiveOpsPopupCampaign cp = new LiveOpsPopupCampaign();
									
									String campaignId = cpObj.getString(CAMPAIGN_ID_KEY);
									// Reads the history row for this space and campaign. It is
									// null if the campaign was never recorded, and then the
									// stop-today, noticeMax, per-day/hour and session checks are
									// all skipped.
									PopupHistoryModel popupHistory = PopupHistoryDAO.getDAO(context).getSingleCampaignHistory(_spaceKey, campaignId);
									Calendar lastShownTime_Cal = Calendar.getInstance();
									String lastShownTime_str = "";
									if(popupHistory!=null){
										lastShownTime_str = popupHistory.getLast_time_shown();
										
										// Check for 24h popup
										if(popupHistory.getIsShowTodayOption() == PopupHistoryDAO.isShowTodayFalse){
											// When the stop-today flag holds the "false" value and
											// the campaign was last shown on the same local
											// calendar day, it is skipped. On any later day the
											// flag is reset to the "true" value and the campaign
											// goes on to the remaining checks.
											lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTime_str));
											boolean sameDate = (mCurrentLocalDateTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)) &&
											         (mCurrentLocalDateTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR));
											if(sameDate){
												LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : 오늘 하루 그만보기 option is set and still valid", 2,true);
												continue;
											}else{
												PopupHistoryDAO.getDAO(dialogOpenner).updateShowTodayOption(_spaceKey, campaignId, PopupHistoryDAO.isShowTodayTrue);
												LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : 오늘 하루 그만보기 Expire. Reset flag.", 2,true);
											}	
										}
									}
									
									// 1. Check CP expire
									if(cpObj.isNull("status") || cpObj.getInt("status") == 0){
										
										isMatchTimeSchedule = true;
										
										/*** 2. Check Test device ***/
							    		if(!cpObj.isNull("puids")){
							    			JSONArray testPuid = cpObj.getJSONArray("puids");
								    		if(testPuid.length() > 0){
								    			for(int k=0; k<testPuid.length(); k++){
								    				String puid = testPuid.getString(k);
								    				
								    				if(testDevicePuid.equals(puid)){
				    									isTestDevice = true;
				    									LiveOpsLogger.logging(context, "LiveOps", "This is test device", 2,true);
				    									break;
								    				}
								    			}
								    			// A test campaign is dropped on every device whose
								    			// encrypted id is not in the list.
								    			if(isTestDevice == false){
								    				LiveOpsLogger.logging(context, "LiveOps", "This is a test campaign but this device is not a test device", 2,true);
									    			continue;
								    			}
								    		}	
							    		}
							    		
							    		/**** 3. Check NoticePeriod and NoticeTime **** Ignore this case if it is TEST DEVICE ****/
							    		if(isTestDevice){

							    			// Assign campaign from this space
							    			if(!cpObj.isNull(CAMPAIGN_ID_KEY)) cp.setCampaignId(cpObj.getString(CAMPAIGN_ID_KEY));
							    			if(!cpObj.isNull(POPUP_SPACE_ID)) cp.setPopupSpaceId(cpObj.getString(POPUP_SPACE_ID));
							    			if(!cpObj.isNull(NAME_KEY)) cp.setCampaignName(cpObj.getString(NAME_KEY));
							    			if(!cpObj.isNull(ORDER_KEY)) cp.setOrder(cpObj.getInt(ORDER_KEY));
							    			if(!cpObj.isNull(NOTICE_VIEW_TYPE)) cp.setNoticeViewType(cpObj.getInt(NOTICE_VIEW_TYPE));
							    			if(!cpObj.isNull(IMAGE_URL_KEY)) cp.setImg(cpObj.getString(IMAGE_URL_KEY));
							    			if(!cpObj.isNull(WEB_URL_KEY)) cp.setWebPageUrl(cpObj.getString(WEB_URL_KEY));
							    			if(!cpObj.isNull(NOTICE_LINK_TYPE_KEY)) cp.setNoticeLinkType(cpObj.getInt(NOTICE_LINK_TYPE_KEY));
							    			if(!cpObj.isNull(BUTTON_TEXT_KEY)) cp.setButtonText(cpObj.getString(BUTTON_TEXT_KEY));
							    			if(!cpObj.isNull(LINK_URL_KEY)) cp.setLinkUrl(cpObj.getString(LINK_URL_KEY));
							    			if(!cpObj.isNull(DEEPLINK_TYPE_KEY)) cp.setDeepLink(cpObj.getString(DEEPLINK_TYPE_KEY));
							    			if(!cpObj.isNull(DEEPLINK_URL_KEY)) cp.setDeepLinkUrl(cpObj.getString(DEEPLINK_URL_KEY));
							    			if(!cpObj.isNull(STOP_TODAY_OPTION_KEY)) cp.setStopTodayOption(cpObj.getBoolean(STOP_TODAY_OPTION_KEY));
							    			if(!cpObj.isNull(CK_KEY)) cp.setCk(cpObj.getString(CK_KEY));
							    			if(!cpObj.isNull(SUB_CK_KEY)) cp.setSub_ck(cpObj.getString(SUB_CK_KEY));
							    			
							    			// Add CP to list
							    			_campaigns.add(cp);
							    			// Skips the shared where check and field copy below,
							    			// so the campaign is not added twice.
							    			continue;
							    			
							    		}else{
							    			
							    			String noticePeriodStart_str = "";
											Calendar noticePeriodStart_cal = Calendar.getInstance();
											String noticePeriodEnd_str = "";
											Calendar noticePeriodEnd_cal = Calendar.getInstance();
											
											String noticeTimeStart_str = "";
											Calendar noticeTimeStart_cal = Calendar.getInstance();
											String noticeTimeEnd_str = "";
											Calendar noticeTimeEnd_cal = Calendar.getInstance();
													
											// Only check if set
											boolean noticePeriodStart_isMatch = true;
											boolean noticePeriodEnd_isMatch = true;
											boolean noticeTimeStart_isMatch = true;
											boolean noticeTimeEnd_isMatch = true;
											
											if(!cpObj.isNull(NOTICE_PERIOD_START_KEY)) noticePeriodStart_str = cpObj.getString(NOTICE_PERIOD_START_KEY);
											if(!cpObj.isNull(NOTICE_PERIOD_END_KEY)) noticePeriodEnd_str = cpObj.getString(NOTICE_PERIOD_END_KEY);
											if(!cpObj.isNull(NOTICE_TIME_START_KEY)) noticeTimeStart_str = cpObj.getString(NOTICE_TIME_START_KEY);
											if(!cpObj.isNull(NOTICE_TIME_END_KEY)) noticeTimeEnd_str = cpObj.getString(NOTICE_TIME_END_KEY);

											LiveOpsLogger.logging(context, "LiveOps", "noticePeriodStart_str: "+noticePeriodStart_str+" noticePeriodEnd_str: "+noticePeriodEnd_str+" noticeTimeStart: "+noticeTimeStart_str+" noticeTimeEnd: "+noticeTimeEnd_str, 3,true);
											
											// Parse date & time
											try {	
												// Comparisons are strict, so the exact boundary
												// second fails. If the start bound equals the
												// current second, after() is false and the campaign
												// is rejected for that second.
												if(noticePeriodStart_str !=null && !noticePeriodStart_str.isEmpty()){
													// Convert2DBFormat normalises the server's period
													// string before parsing it with DB_DATE_FORMAT.
													noticePeriodStart_cal.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(noticePeriodStart_str)));
													noticePeriodStart_isMatch =  (calDateTime.after(noticePeriodStart_cal));
													LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticePeriodStart_isMatch: "+String.valueOf(noticePeriodStart_isMatch), 2,true);
												}
												if(noticePeriodEnd_str != null && !noticePeriodEnd_str.isEmpty()){
													noticePeriodEnd_cal.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(noticePeriodEnd_str)));
													noticePeriodEnd_isMatch =  (calDateTime.before(noticePeriodEnd_cal));
													LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticePeriodEnd_isMatch: "+noticePeriodEnd_isMatch, 2,true);
												}
												if(noticeTimeStart_str != null && !noticeTimeStart_str.isEmpty()){
													// Both time bounds sit on the epoch day. A window
													// whose end is earlier than its start, such as start
													// 22:00:00 with end 02:00:00, therefore matches no
													// time.
													noticeTimeStart_cal.setTime(LIVEOPS_TIME_FORMAT.parse(noticeTimeStart_str));
													noticeTimeStart_isMatch = (calTime.after(noticeTimeStart_cal));
													LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticeTimeStart_isMatch: "+noticeTimeStart_isMatch, 2,true);
												}
												if(noticeTimeEnd_str != null && !noticeTimeEnd_str.isEmpty()){
													noticeTimeEnd_cal.setTime(LIVEOPS_TIME_FORMAT.parse(noticeTimeEnd_str));
													noticeTimeEnd_isMatch = (calTime.before(noticeTimeEnd_cal) );
													LiveOpsLogger.logging(dialogOpenner, "LiveOps", "noticeTimeEnd_isMatch: "+noticeTimeEnd_isMatch, 2,true);
												}		
											} catch (ParseException e) {
												e.printStackTrace();
												Log.e("LiveOps", "Notice Time Parser error:" +e.getMessage().toString());
											}
											
											// The campaign matches the schedule only when all four
											// bound checks hold.
											if(noticePeriodStart_isMatch == true && noticePeriodEnd_isMatch == true && noticeTimeStart_isMatch == true && noticeTimeEnd_isMatch == true){
												isMatchTimeSchedule = true;
												LiveOpsLogger.logging(context, "LiveOps", " This device matches schedule, isMatchTimeSchedule = true", 2, true);
											}else{
												isMatchTimeSchedule = false;
												LiveOpsLogger.logging(context, "LiveOps", "Not match schedule, isMatchTimeSchedule = false", 2, true);
											}
											
											if(isMatchTimeSchedule){
									    		
									    		// 4. noticeMax - popup impression/total campaign
												if(popupHistory!=null){
													int noticeMax = -1;
													if(!cpObj.isNull(NOTICE_MAX_KEY)) {
														noticeMax = cpObj.getInt(NOTICE_MAX_KEY);
														LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NoticeMax = %s,  notice count per campaign = %s", noticeMax, popupHistory.getNotice_count()), 3, true);
														// The total impression count is compared with
														// noticeMax inclusively. With noticeMax 3, a count
														// of 3 skips the campaign and a count of 2 keeps it.
														if(popupHistory.getNotice_count() >= noticeMax){
															LiveOpsLogger.logging(dialogOpenner, "LiveOps", "This device reached NOTICE_MAX TIME", 2, true);
															continue;
														}
													}
													int notice_limit_time = -1;
													int notice_limit_max = -1;
													String notice_history_str = "";
													// A noticeLimitTime of 0 counts the day's history
													// array and 1 counts the hour's history array; other
													// values add no limit here. If noticeLimitMax is
													// absent it stays -1, and any array length is at
													// least -1.
													if(!cpObj.isNull(NOTICE_LIMIT_TIME_KEY)) {
														
														notice_limit_time = cpObj.getInt(NOTICE_LIMIT_TIME_KEY);
														if(!cpObj.isNull(NOTICE_LIMIT_MAX_KEY)) notice_limit_max = cpObj.getInt(NOTICE_LIMIT_MAX_KEY);
														
														notice_history_str = popupHistory.get_notice_history();
														// lastShownTime_Cal is set again here because the
														// earlier stop-today block sets it only for one flag
														// value.
														lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTime_str));
														
														boolean sameDate = (mCurrentLocalDateTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)) &&
														         (mCurrentLocalDateTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR));
														// The counts apply only when the last impression
														// fell on today's local date and some history text
														// is stored. History from an earlier day lets the
														// campaign pass.
														if(sameDate && ( notice_history_str != null && !notice_history_str.isEmpty())){
															JSONObject notice_history = new JSONObject(notice_history_str);
															if(notice_limit_time == 0){
																	if(!notice_history.isNull("popup_shown_date_history")){
																		JSONArray dateHistory = notice_history.getJSONArray("popup_shown_date_history");
																		LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NoticeLimitMax = %s,  notice count per day = %s", notice_limit_max,dateHistory.length()), 3, true);
																		if( dateHistory.length() >= notice_limit_max){
																			LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : isNoticeLimitMaxOk = false >> Reach max quota per day", 2,true);
																			continue;
																		}
																	}else{
																		LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : isNoticeLimitMaxOk = true >> Less than max quota today", 2,true);
																	}
															}else if(notice_limit_time == 1){
																// Check Date & Time
																boolean sameHour = ( mCurrentLocalDateTime.get(Calendar.HOUR_OF_DAY) == lastShownTime_Cal.get(Calendar.HOUR_OF_DAY));
																if(sameHour){
																	if(!notice_history.isNull("popup_shown_hour_history")){							
																		JSONArray hourHistoryArray = notice_history.getJSONArray("popup_shown_hour_history");
																		LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NoticeLimitMax = %s,  notice count per hour = %s", notice_limit_max,hourHistoryArray.length()), 3, true);
																		if(hourHistoryArray.length() >= notice_limit_max){	
																			LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : isNoticeLimitMaxOk = false >> Reached max quota this hour", 3,true);
																			continue;
																		}
																	}else{
																		LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : isNoticeLimitMaxOk = true >> Less than max quota this hour", 3,true);
																	}
																}
															}
														}
													}
													
													// Session check	
													int noticeSessionMax = -1;
													// The session count applies only while both the
													// stored session index and the stored session start
													// time equal the current values in PushServiceImpl.
													// Otherwise the stored per-session count is cleared
													// and the campaign passes this check.
													if(!cpObj.isNull(NOTICE_SESSION_MAX_KEY)) {
														noticeSessionMax = cpObj.getInt(NOTICE_SESSION_MAX_KEY);
														int previous_sessionIndex = popupHistory.getPrevious_sessionIndex();
														long previous_start_session_time = popupHistory.getPrevious_start_session_time();
														
														if(previous_sessionIndex == PushServiceImpl.sessionIndex && previous_start_session_time == PushServiceImpl.startSessionTime){
															LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("noticeSessionMax = %s,  notice count in this session = %s", noticeSessionMax, popupHistory.get_notice_session_count()), 3, true);
															if(popupHistory.get_notice_session_count() >= noticeSessionMax){
																LiveOpsLogger.logging(dialogOpenner, "LiveOps", "This device reached noticeSessionMax in this session", 2, true);
																continue;
															}
															
														}else{
															// Remove count per session
															PopupHistoryDAO.getDAO(context).clearPopupImpressionPerSession(_spaceKey, campaignId);
														}
														
													}
												}
												
												// Check current day in NoticeDays.
							    				if(!cpObj.isNull(NOTICE_DAY_KEY)){	
							    					// If noticeDay is absent or null, every day passes.
							    					// Otherwise today's KST weekday must be listed. A
							    					// KST Wednesday gives DAY_OF_WEEK 4, so index 3 must
							    					// appear in the array.
							    					JSONArray noticeDay = cpObj.getJSONArray(NOTICE_DAY_KEY);
							    					int size = noticeDay.length();			
							    					int indx = 0;
							    					int dateToday = mCurrentKSTDateTime.get(Calendar.DAY_OF_WEEK)-1;
							    					LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Today date index:"+dateToday+"NoticeList: "+noticeDay.toString(), 3, true);
							    					
							    					while(indx < size){
							    						if(dateToday == noticeDay.getInt(indx)){
							    							isPass_NoticeDay = true;
							    							LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : isPass_NoticeDay = true >> Pass", 2,true);
							    							break;
							    						}
							    						indx++;
							    					}

							    					if(isPass_NoticeDay == false){
							    						LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : isPass_NoticeDay = false >> Fail", 2,true);
							    						continue;
							    						
							    					}
							    				}
											}else{
												// A campaign outside its schedule is dropped before
												// the limit and weekday checks.
												continue;
											}
							    		}
							    		
							    		// Only execute if:
										// 1. CP is available in space
										// 2. CP is available on date & time
							    		
										/**** 5. where **** Ignore this case if it is TEST DEVICE ****/
										// Check and extract campaign info: "where", "order", "id"
										
									    String whereStr = "";	
										if(!cpObj.isNull(WHERE_KEY)) {
											whereStr = cpObj.getString(WHERE_KEY);
											if(whereStr.equals("{}")) whereStr = "";
										}
										// The user condition runs last, only for non-test
										// campaigns that passed every earlier gate.
										boolean isWhereConditionOk = isUserMatch(dialogOpenner, whereStr); 
										
										LiveOpsLogger.logging(dialogOpenner, "LiveOps", "WhereString = "+whereStr+".isWhereConditionOk = "+String.valueOf(isWhereConditionOk) , 2, true);
									    if(isWhereConditionOk){			
									    	
									    	// Only fields present and non-null are copied; absent
									    	// ones keep the campaign object's defaults.
									    	if(!cpObj.isNull(CAMPAIGN_ID_KEY)) cp.setCampaignId(cpObj.getString(CAMPAIGN_ID_KEY));
											if(!cpObj.isNull(POPUP_SPACE_ID)) cp.setPopupSpaceId(cpObj.getString(POPUP_SPACE_ID));
											if(!cpObj.isNull(NAME_KEY)) cp.setCampaignName(cpObj.getString(NAME_KEY));
											if(!cpObj.isNull(ORDER_KEY)) cp.setOrder(cpObj.getInt(ORDER_KEY));
											if(!cpObj.isNull(NOTICE_VIEW_TYPE)) cp.setNoticeViewType(cpObj.getInt(NOTICE_VIEW_TYPE));
											if(!cpObj.isNull(IMAGE_URL_KEY)) cp.setImg(cpObj.getString(IMAGE_URL_KEY));
											if(!cpObj.isNull(WEB_URL_KEY)) cp.setWebPageUrl(cpObj.getString(WEB_URL_KEY));
											if(!cpObj.isNull(NOTICE_LINK_TYPE_KEY)) cp.setNoticeLinkType(cpObj.getInt(NOTICE_LINK_TYPE_KEY));
											if(!cpObj.isNull(BUTTON_TEXT_KEY)) cp.setButtonText(cpObj.getString(BUTTON_TEXT_KEY));
											if(!cpObj.isNull(LINK_URL_KEY)) cp.setLinkUrl(cpObj.getString(LINK_URL_KEY));
											if(!cpObj.isNull(DEEPLINK_TYPE_KEY)) cp.setDeepLink(cpObj.getString(DEEPLINK_TYPE_KEY));
											if(!cpObj.isNull(DEEPLINK_URL_KEY)) cp.setDeepLinkUrl(cpObj.getString(DEEPLINK_URL_KEY));
											if(!cpObj.isNull(STOP_TODAY_OPTION_KEY)) cp.setStopTodayOption(cpObj.getBoolean(STOP_TODAY_OPTION_KEY));
											if(!cpObj.isNull(CK_KEY)) cp.setCk(cpObj.getString(CK_KEY));
											if(!cpObj.isNull(SUB_CK_KEY)) cp.setSub_ck(cpObj.getString(SUB_CK_KEY));
											
											_campaigns.add(cp);
									    }
							    	}else{
							    		// Status is known to be non-null here, because a null
							    		// status takes the active branch.
							    		LiveOpsLogger.logging(context, "LiveOps", "At spaceKey: "+_spaceKey+". Campaign: "+(j+1)+" : Expire or pause. Status code: "+cpObj.getInt("status"), 2,true);
							    		continue;
							    	}
								}
						    }else{
						    	// A null list tells the caller the space had no campaigns, the
						    	// same as a list emptied by filtering.
						    	_campaigns =null;
						    }
								
							// The space is returned as soon as the first matching key is
							// processed, so the outer loop never reaches later entries.
							LiveOpsPopupSpace space = new LiveOpsPopupSpace(_spaceKey, _placementType, _campaigns);
							if(_campaigns == null){
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Null campaign"+" >> No campaign matches condition or found" , 2, false);
							}else{
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", "spaceKey: "+_spaceKey+" . Campagin size: " + _campaigns.size(), 2, false);
							}
							return space;
						}
					}		    
				}else{
					return null;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("LiveOps", "JSON Parser Error: "+ e.getMessage().toString());
		}
		return null;	
	}
	
	
	/**
	 * Checks one where key against the LiveOpsUser JSON. A JSONObject value is an operator map,
	 * and every operator in it must hold. A String, Boolean, Integer, Long or Double value is an
	 * equality test. String right-hand sides are first tried as DB_DATE_FORMAT dates, and plain
	 * comparison is used when parsing fails. Unknown operators, other value types and any
	 * exception inside the operator map give false.
	 */
	private static boolean singleJSONObjectCheck(Context context, String key, Object value){
		boolean isMatch = true;
		if(value instanceof JSONObject){
			try {
				
				JSONObject operationObj = (JSONObject)value;
				String operation_key = "";
				Object compareValue = null;
				
				Iterator<?> operation_keys = operationObj.keys();
				while( operation_keys.hasNext() ){
					operation_key = (String) operation_keys.next();
					compareValue = operationObj.get(operation_key);
					
					// When an operator's right-hand side is "0" and the user lacks the key, 0 is
					// written into the shared user object. This lasts for later checks:
					// {"level":{"$gte":0}} with no level stores level 0.
					if( (compareValue!=null && compareValue.toString().equals("0")) && LiveOpsUser.getLiveOpsUser().isNull(key) ){
						LiveOpsUser.getLiveOpsUser().put(key, 0);
					}
					
					// For $ne, a missing user key skips the operator and leaves isMatch unchanged,
					// so it passes unless another operator fails.
					if(operation_key.equals("$ne")){
						try{				
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
							
							if(LiveOpsUser.getLiveOpsUser().isNull(key)==true){
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,value.toString()), 3, true);
								continue;
							}
														
							// Both values are dates
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$ne").replaceAll("\\/", "\\-")));
							userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));
							// Equal parsed instants fail $ne; any other pair passes.
							isMatch = calendar.equals(userCalendar)?false:true;
							
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Date: key = %s; value=%s >> isMatch =%s >> UserValue: %s", key,value.toString(),String.valueOf(isMatch),LiveOpsUser.getLiveOpsUser().getString(key)), 3, true);							
							// Returning on the first failed operator makes the operators inside
							// one object combine with AND.
							if(isMatch == false){
								return isMatch;
							}
							
						}catch(ParseException e){
							// Types are not date
							Object rhs = operationObj.get("$ne");
							Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
							isMatch = LiveOpsConditionChecker.isMatch(context,"not_equal", uservalue, rhs);
							
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("NOT EQUAL OP >> Type Object: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
							if(isMatch == false){
								return isMatch;
							}
						}
					}
					else if(operation_key.equals("$gte")){
												
						try{
							
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
							
							// The $gte date comparison is inclusive. If the user key is missing,
							// getString throws JSONException, which the outer catch turns into
							// false.
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$gte").replaceAll("\\/", "\\-")));
							userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));
							isMatch = userCalendar.after(calendar) || userCalendar.equals(calendar);

							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GTE OP >>Type Date: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
																				
							if(isMatch == false){
								return isMatch;
							}
							
						} catch (ParseException e) {
							
							// An exception inside this fallback is only logged, so isMatch keeps
							// its earlier value and the loop goes on.
							try{
								Object rhs = operationObj.get("$gte");
								
								// A missing user value against a right-hand side of 0 counts as a
								// match. Other missing values fail.
								if( (rhs !=null && rhs.toString().equals("0")) && LiveOpsUser.getLiveOpsUser().isNull(key) ){
									isMatch = true;
									continue;
								}
								if(!LiveOpsUser.getLiveOpsUser().isNull(key)){
									Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
									
									isMatch = LiveOpsConditionChecker.isMatch(context, "greater_or_equal", uservalue, rhs);
									LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GTE OP >>Type Generic: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
									if(isMatch == false){
										return isMatch;
									}
								}else{
									return false;
								}
							}catch(Exception ex){
								Log.e("LiveOps", "Check $gte operation error: "+ ex.getMessage());
							}
							
						}
					}
					else if(operation_key.equals("$lte")){
						try{
							
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
							
							// For $lte, a missing user key passes only when the right-hand side is
							// 0; otherwise the result is false at once.
							if(LiveOpsUser.getLiveOpsUser().isNull(key)){
								// Does not contain this key -> Fail
								Object rhs = operationObj.get("$lte");
								if( ( rhs !=null && rhs.toString().equals("0")) && LiveOpsUser.getLiveOpsUser().isNull(key) ){
									isMatch = true;
									continue;
								}else{
									LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,value.toString()), 3, true);
									return false;
								}
							}
							
							
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$lte").replaceAll("\\/", "\\-")));
							userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));
							// The $lte date comparison is inclusive, like $gte.
							isMatch = userCalendar.before(calendar) || userCalendar.equals(calendar);
							
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >>Type Date: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
							
							if(isMatch == false){
								return isMatch;
							}
							
						} catch (ParseException e) {
							Object rhs = operationObj.get("$lte");
							Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
							
							isMatch = LiveOpsConditionChecker.isMatch(context, "less_or_equal", uservalue, rhs);
							
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LTE OP >>Type Generic: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
							if(isMatch == false){
								return isMatch;
							}
						}
					}
					else if(operation_key.equals("$gt")){	
											
						try{
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
	
							
							// Unlike $ne, $gte and $lte, $gt does not turn slashes into dashes. A
							// slash-separated right-hand side fails date parsing and is compared
							// as a generic value.
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$gt")));
							
							if(LiveOpsUser.getLiveOpsUser().isNull(key)){
								// Does not contain this key -> Fail
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,value.toString()), 3, true);
								return false;
							}else{
								userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));
								isMatch = userCalendar.after(calendar);
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >>Type Date: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
							}	
							if(isMatch == false){
								return isMatch;
							}		
						} catch (ParseException e) {
							// In this fallback a missing user key makes get throw JSONException,
							// which the outer catch turns into false.
							Object rhs = operationObj.get("$gt");
							Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
							
							isMatch = LiveOpsConditionChecker.isMatch(context, "greater", uservalue, rhs);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("GT OP >>Type Object: key = %s; value=%s >> isMatch =%s >> UserValue: %s >> RHS: %s", 
									key,value.toString(),String.valueOf(isMatch),String.valueOf(uservalue), String.valueOf(rhs)), 3, true);
							if(isMatch == false){
								return isMatch;
							}
						}		
					}
					else if(operation_key.equals("$lt")){
						try{
	
							
							Calendar calendar = Calendar.getInstance();
							Calendar userCalendar = Calendar.getInstance();
							// $lt parses its right-hand side unchanged, so it follows the same
							// date-or-generic split as $gt.
							calendar.setTime(DB_DATE_FORMAT.parse(operationObj.getString("$lt")));
							
							if(LiveOpsUser.getLiveOpsUser().isNull(key)){
								// Does not contain this key -> Fail
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,value.toString()), 3, true);
								return false;
							}else{
								userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));
								// The $lt date comparison is strict: an equal instant fails.
								isMatch = userCalendar.before(calendar);	
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >>Type Date: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
							}		
							if(isMatch == false){
								return isMatch;
							}
						} catch (ParseException e) {
							Object rhs = operationObj.get("$lt");
							Object uservalue = LiveOpsUser.getLiveOpsUser().get(key);
							
					
							isMatch = LiveOpsConditionChecker.isMatch(context, "less", uservalue, rhs);
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("LT OP >>Type Generic: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
							if(isMatch == false){
								return isMatch;
							}
						}
					}
					else if(operation_key.equals("$regex")){
						
						// Applies to String values only, using Java regex
						String regex_pattern = operationObj.getString("$regex");
						
						if(LiveOpsUser.getLiveOpsUser().isNull(key)){
							// Does not contain this key -> Fail
							LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("REGEX OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,value.toString()), 3, true);
							return false;
						}else{
							Object userValue = LiveOpsUser.getLiveOpsUser().get(key);
							if( ! (userValue instanceof String) ){
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", "REGEX OP: >> Not String type", 3, true);
								return false;
							}else{
								isMatch = false;
								String source_val = (String) userValue;
								// find() matches anywhere in the value: "abc" matches "xabcx", and
								// "^vip" matches "vip_gold". An invalid pattern throws, and the
								// outer catch returns false.
								Pattern r = Pattern.compile(regex_pattern);
								Matcher m = r.matcher(source_val);
								if(m.find()){
									// match
									isMatch = true;
								}
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Regex: Source_value and regex: "+ source_val+" >> "+regex_pattern, 3, true);
								LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("REGEX OP >>Type String: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
								if(isMatch == false){
									return isMatch;
								}
							}
						}
					}
					else if(operation_key.equals("$exists")){
						// $exists uses has(), so a key stored as JSON null counts as present here.
						// The other operators use isNull and treat it as missing.
						boolean isExist_rhs = operationObj.getBoolean("$exists");
						boolean isExist_user = LiveOpsUser.getLiveOpsUser().has(key);
						
						isMatch = isExist_rhs == isExist_user? true:false;
						LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EXIST OP >>Type All: key = %s; value=%s >> isMatch =%s", key,value.toString(),String.valueOf(isMatch)), 3, true);
						if(isMatch == false){
							return false;
						}				
					}else{
						Log.e("LiveOps", "Where Condition >> JSONObject >> operation type not check: "+ operation_key);
						return false;
					}
				}
				// Reached only when every operator in the map passed or was skipped.
				return isMatch;
			} catch (Exception e) {
				Log.e("LiveOps", "Where Condition >> JSONOjbject >> Parser Error:" +e.getMessage().toString());
				return false;
			}
			/** $operation checked **/
		}else if(value instanceof String){ // Equal for String
			
			// The same zero default as in the operator map applies to a plain "0" equality value.
			if( (value !=null && value.equals("0")) && LiveOpsUser.getLiveOpsUser().isNull(key) ){
				LiveOpsUser.getLiveOpsUser().put(key, 0);
			}
			
			try{
				Calendar calendar = Calendar.getInstance();
				Calendar userCalendar = Calendar.getInstance();
				// A string that parses as a date is compared as a date. A missing user key fails
				// that path, and a value that is not a date takes the plain string comparison
				// below.
				calendar.setTime(DB_DATE_FORMAT.parse((String) value));
				
				if(LiveOpsUser.getLiveOpsUser().isNull(key)){
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Date: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,value), 3, true);
					return false;
				}else{
					try {
						userCalendar.setTime(DB_DATE_FORMAT.parse(LiveOpsUtils.Convert2DBFormat(LiveOpsUser.getLiveOpsUser().getString(key))));
						isMatch = userCalendar.equals(calendar);
						
						LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Date: key = %s; value=%s >> isMatch =%s", key,value,String.valueOf(isMatch)), 3, true);
						return isMatch?isMatch:false;
					} catch (JSONException e) {
						e.printStackTrace();
						return false;
					}
				}
			}catch(ParseException e){
				try {
					String rhs = (String) value;
					// getString throws for a missing key. The catch below turns that into false.
					String uservalue = LiveOpsUser.getLiveOpsUser().getString(key);	
					isMatch = uservalue.equals(rhs);
					
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type String: key = %s; value=%s >> isMatch =%s", key,value,String.valueOf(isMatch)), 3, true);
					return isMatch?isMatch:false;
				} catch (Exception e1) {
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: "+e1.getMessage(), 3, true);
					return false;
				}
			}
		}else if(value instanceof Boolean){
			try{
				boolean orgRhs = (Boolean) value;
				// For a Boolean condition, a missing user key fails. Otherwise the stored value
				// must equal the condition value.
				if(LiveOpsUser.getLiveOpsUser().isNull(key)){
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Boolean: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,value.toString()), 3, true);
					
					return false;
				}
				else{
					boolean uservalue = LiveOpsUser.getLiveOpsUser().getBoolean(key);	
					isMatch = uservalue == orgRhs;
					
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Boolean: key = %s; value=%s >> isMatch =%s", key,value,String.valueOf(isMatch)), 3, true);
					return isMatch?isMatch:false;
				}
		
			}catch(Exception ex){
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: "+ex.getMessage(), 3, true);
				return false;
			}		
		}else if(value instanceof Integer){
			try{
				
				// An Integer condition of 0 with no user value first stores 0, so it then compares
				// 0 with 0 and matches.
				if( (value !=null && value.toString().equals("0")) && LiveOpsUser.getLiveOpsUser().isNull(key) ){
					LiveOpsUser.getLiveOpsUser().put(key, 0);
				}
						
				int orgRhs = (Integer) value;
				if(LiveOpsUser.getLiveOpsUser().isNull(key)){
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Integer: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,String.valueOf(value)), 3, true);
					
					return false;
				}
				else{
					// The integer comparison is exact; getInt failing on a value it cannot read
					// ends in the catch with false.
					int uservalue = LiveOpsUser.getLiveOpsUser().getInt(key);				
					isMatch = uservalue == orgRhs;
					
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Integer: key = %s; value=%s >> isMatch =%s", key,value,String.valueOf(isMatch)), 3, true);
					return isMatch?isMatch:false;
				}
		
			}catch(Exception ex){
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: "+ex.getMessage(), 3, true);
				return false;
			}
		}else if(value instanceof Long){
			try{
				
				if( (value !=null && value.toString().equals("0")) && LiveOpsUser.getLiveOpsUser().isNull(key) ){
					LiveOpsUser.getLiveOpsUser().put(key, 0);
				}
					
				
				// A Long condition follows the same rules as the Integer case, with the same zero
				// default.
				long orgRhs = (Long) value;
				if(LiveOpsUser.getLiveOpsUser().isNull(key)){
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Long: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,String.valueOf(value)), 3, true);
					return false;
				}
				else{		
					long uservalue = LiveOpsUser.getLiveOpsUser().getLong(key);			
					isMatch = uservalue == orgRhs;
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Long: key = %s; value=%s >> isMatch =%s", key,value,String.valueOf(isMatch)), 3, true);
					return isMatch?isMatch:false;
				}
		
			}catch(Exception ex){
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: "+ex.getMessage(), 3, true);
				return false;
			}
		}else if(value instanceof Double){
			try{
				
				if( (value !=null && value.toString().equals("0")) && LiveOpsUser.getLiveOpsUser().isNull(key) ){
					LiveOpsUser.getLiveOpsUser().put(key, 0);
				}
					
				
				double orgRhs = (Double) value;
				if(LiveOpsUser.getLiveOpsUser().isNull(key)){
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >> Type Double: key = %s; value=%s >> isMatch = false >> LiveOpsUser lhs = null", key,String.valueOf(value)), 3, true);
					return false;
				}
				else{		
					// The double comparison is exact, with no tolerance: 2.5 matches only 2.5.
					double uservalue = LiveOpsUser.getLiveOpsUser().getDouble(key);			
					isMatch = uservalue == orgRhs;
					LiveOpsLogger.logging(dialogOpenner, "LiveOps", String.format("EQUAL OP >>Type Double: key = %s; value=%s >> isMatch =%s", key,value,String.valueOf(isMatch)), 3, true);
					return isMatch?isMatch:false;
				}
		
			}catch(Exception ex){
				LiveOpsLogger.logging(dialogOpenner, "LiveOps", "Error when getting user data: "+ex.getMessage(), 3, true);
				return false;
			}
		}
		else{
			try {
				Log.e("LiveOps", "Uncheck where condition: Key = "+key+" value = "+value.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
	}
	
	// Check user data in where
	private static boolean isUserMatch(Context context,String where) {
		if(LiveOpsUser.getLiveOpsUser() == null){
			Log.e("LiveOps", "LiveOpsUser is null. Make sure to call IgawCommon.setUserId()");
			return false;
		}
		if(!where.isEmpty()){
			try {
				
				// extract JSONObject;
				JSONObject whereObj = new JSONObject(where.substring(where.indexOf("{"), where.lastIndexOf("}")+1 ));
				
				Iterator<?> where_keys = whereObj.keys();
				
				while( where_keys.hasNext() ){
					
					String where_key = (String) where_keys.next();
					Object where_value = whereObj.get(where_key);
					
					LiveOpsLogger.logging(context, "LiveOps",String.format("Where Condition Check Start: key =%s; value=%s;", where_key,where_value.toString()), 3, true);
					if(where_key.equals("$or")){
						boolean isOrCheckOk = false;
						JSONArray orObj = whereObj.getJSONArray("$or");
						int length = orObj.length();
						// An empty "$or" array is never evaluated, so it passes. For example,
						// {"$or":[]} does not reject the user.
						if(length > 0){
							for(int i=0; i< length; i++){	
								Object temp = orObj.get(i);
								// Any entry that is not an object rejects the whole where
								// condition.
								if(!(temp instanceof JSONObject)){
									Log.e("LiveOps", "Error >> OR condition type unknown:"+ temp.toString());
									return false;
								}else{
									JSONObject tempJSON =(JSONObject) temp;
									
									Iterator<String> tempJSON_keys = tempJSON.keys();				 
									while (tempJSON_keys.hasNext()) {
										String tempJSON_key = tempJSON_keys.next();
										Object tempJSON_value = tempJSON.get(tempJSON_key);
										LiveOpsLogger.logging(context, "LiveOps","Where >> $OR: Checking <key;value> :"+ tempJSON.toString(), 3, true);
										
										if(singleJSONObjectCheck(dialogOpenner, tempJSON_key, tempJSON_value)){
											isOrCheckOk = true;
											// The break leaves only the inner key loop. Later
											// "$or" entries are still checked, and they can still
											// store the zero defaults.
											break;
										}
									}
								}
							}
							if(isOrCheckOk==false){
								LiveOpsLogger.logging(context, "LiveOps","Where >> $OR: False. This device not match this user group.", 2, true);
								return false;
							}else{
								LiveOpsLogger.logging(context, "LiveOps","Where >> $OR: True. Pass!", 2, true);
							}
						}
					}else if(where_key.equals("$and")){
						JSONArray andObj = whereObj.getJSONArray("$and");
						int length = andObj.length();
						if(length > 0){
							for(int i=0; i< length; i++){	
								Object temp = andObj.get(i);
								if(!(temp instanceof JSONObject)){
									Log.e("LiveOps", "Error: AND condition type unknown:"+ temp.toString());
									return false;
								}else{
									JSONObject tempJSON =(JSONObject) temp;
									
									Iterator<String> tempJSON_keys = tempJSON.keys();				 
									while (tempJSON_keys.hasNext()) {
										String tempJSON_key = tempJSON_keys.next();
										Object tempJSON_value = tempJSON.get(tempJSON_key);
										LiveOpsLogger.logging(context, "LiveOps","Where >> $AND: Checking <key;value> :"+ tempJSON.toString(), 3, true);
										// The first failing key in any "$and" entry rejects the
										// whole where condition.
										if(!singleJSONObjectCheck(dialogOpenner, tempJSON_key, tempJSON_value)){
											LiveOpsLogger.logging(context, "LiveOps",String.format("Where >> $AND: False >> Not match >> At key =%s; value=%s;", tempJSON_key,tempJSON_value.toString()),2, true);
											return false;
										}else{
											// Check next where condition
											LiveOpsLogger.logging(context, "LiveOps",String.format("Where >> $AND: True >>  At key =%s; value=%s; >> Next ", tempJSON_key,tempJSON_value.toString()),2, true);
										}
									}
								}
							}
						}	
					}else{
						// Any other top-level key is a direct condition and must pass on its own.
						if(!singleJSONObjectCheck(dialogOpenner, where_key, where_value)){
							LiveOpsLogger.logging(context, "LiveOps","Where >> GENERIC: False. This device not match",2, true);
							return false;
						}else{
							LiveOpsLogger.logging(context, "LiveOps","Where >> GENERIC: True >> Next",2, true);
						}
					}
				
				}
				}catch(JSONException e){
					e.printStackTrace();
					LiveOpsLogger.logging(dialogOpenner, "LiveOps","Interate where_keys error:"+ e.getMessage().toString(), 0, true);
					return false;
				}
			}
		// Reached for an empty where string or when every top-level key passed.
		return true;
	}
    
	/**
	 * Returns one shared downloader with cache name "imagecache". It is bound to the first context
	 * passed in, and the contexts of later calls are not used.
	 */
	public static ImageDownloader getImageDownloader(Context context){
		if (imageDownloader == null) {
			imageDownloader = new ImageDownloader(context, "imagecache");
		} 
		return imageDownloader;	
	}
	
	@SuppressLint("NewApi")
	public static void showPopup(Activity activity, int placementType, String spaceId, LiveOpsPopupCampaign currentPopupCp, LiveOpsDeepLinkEventListener cb){
		if(popupDialog != null && popupDialog.isShowing()){
       	 popupDialog.dismiss();
        }
	
		popupDialog = new LiveOpsPopup(activity, placementType, spaceId, currentPopupCp, cb);
						
		Log.i("LiveOps", "focus1");
		// Hide the system navigation bar
		View decorView = popupDialog.getWindow().getDecorView();
 		Log.i("LiveOps", "focus2");
		// The flags are ORed onto the decor view's current visibility. Each is added only on the
		// API level that defines it: hide-navigation from 14, fullscreen from 16 and
		// immersive-sticky from 19.
		int uiOption = popupDialog.getWindow().getDecorView().getSystemUiVisibility();
		Log.i("LiveOps", "focus3");
		if (Build.VERSION.SDK_INT >= 14) {
	        uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	    }
	     if (Build.VERSION.SDK_INT >= 16) {
	        uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
	    }
	     if (Build.VERSION.SDK_INT >= 19) {
	        uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	     }
	    Log.i("LiveOps", "focus4");
	    // setSystemUiVisibility is called only from API 11 on.
	    if(Build.VERSION.SDK_INT >= 11){
	    	Log.i("LiveOps", "focus5");
	    	decorView.setSystemUiVisibility(uiOption);
	    }

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The window's current attributes are copied first, so only width and height change.
		lp.copyFrom(popupDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
	    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		popupDialog.getWindow().setAttributes(lp);
		
		popupDialog.show();	
	}	
		
	/**
	 * Clears the shared web view reference, lets the contents provider check its state, then
	 * dismisses. The popupDialog reference is kept, so restorePopupForUnity can still re-show it.
	 * If no dialog exists, nothing happens.
	 */
	public static void closePopup(){
		if(popupDialog!=null){
			LiveDialogContentsCreator.popup_webview = null;
			if(popupDialog.contentsProvider!=null){
				popupDialog.contentsProvider.checkPopupState();
			}		
			popupDialog.dismiss();	
		}
	}
	
	/**
	 * Dismisses the visible dialog but keeps all shared state, so restorePopupForUnity can show
	 * the same dialog again.
	 */
	public static void backupPopupForUnity(){
		
		if(popupDialog!= null && popupDialog.isShowing()){
			// Temporary destroy popup if unityplayer is onPause
			popupDialog.dismiss();
		}
	}
	
	/**
	 * Re-shows the kept dialog only when a dialog and an opener exist and currentPopupCpList still
	 * has entries. With a single matching campaign the list is empty after removal, so nothing is
	 * restored.
	 */
	public static void restorePopupForUnity(){
		if(popupDialog!=null && currentPopupCpList !=null && currentPopupCpList.size()>0 && dialogOpenner!=null){
			// A dialog already on screen only triggers a log asking for the pause call, so it is
			// never shown twice.
			if(popupDialog.isShowing())  Log.e("LiveOps", "LiveOps Unity >> Please call IgaworksUnityPluginAOS.LiveOps.pause() on OnApplicationPause()");
			else{	
				LiveOpsLogger.logging(dialogOpenner.getApplicationContext(), "LiveOps", "Unity >> restore popup", 3, true);        	   
				popupDialog.show();
			}
		}
	}
	
	
	/**
	 * Parses a server response that needs "code", "revision" and "popupSpaces". A missing code or
	 * revision throws and gives false. It stores the spaces text and the revision only when the
	 * code is SUCCESS and the revision is positive and differs from the stored one. It returns
	 * true even when an unchanged revision meant nothing was written.
	 */
	public static boolean storePopUpSpaces2SP(Context context, String json){
		boolean isSuccess = true;
		try {
			if(json==null){
				return false;
			}
			final JSONObject root = new JSONObject(json);	
			int resultCode = root.getInt("code");
			int revision = root.getInt("revision");
			
			if(!root.has("popupSpaces"))
				return false;
			// getString gives the JSON text of the spaces value, which getSpaceInfo later parses
			// as a JSONArray.
			final String popUpSpaces = root.getString("popupSpaces");
			if(resultCode == LiveOpsNetConfiguration.SUCCESS){
				int local_revision = LiveOpsCommonDAO.getInstance().getPopupInfoRevision(context);
				// Only inequality is tested, not order. With stored revision 5, a response of 5 or
				// 0 stores nothing, while 6 or 4 replaces the data.
				if(revision != local_revision && revision > 0){
					LiveOpsCommonDAO.getInstance().setPopUpSpaces(context,popUpSpaces);
					LiveOpsCommonDAO.getInstance().setPopupInfoRevision(context,revision);
				}
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "storePopUpSpaces2SP >> JSONObject Parser Error: "+ e.getMessage().toString());
			return false;
		}
		return isSuccess;
	}
	

}
