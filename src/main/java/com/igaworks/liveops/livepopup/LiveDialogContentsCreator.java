/*
 * Builds the content view of one campaign popup, either a scaled image or an in-app web page, and
 * handles taps on it. The constructor copies the campaign's fields and prepares arrow bitmaps and
 * button backgrounds. getRootView then picks a layout builder by noticeViewType and records an
 * impression for the campaign. The landing tap opens a tracked landing URL, opens a deep link, or
 * hands deep-link JSON to a listener. The close button pulls the next campaign off PopUpHandler's
 * shared queue, or clears that shared state when the queue is empty. getRootView must run before
 * checkPopupState, because it creates the checkbox that checkPopupState reads.
 */
package com.igaworks.liveops.livepopup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.dao.tracking.TrackingActivitySQLiteDB;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.net.PopupTrackingHttpManager;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LanguageUtil;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.CommonHelper;
import com.igaworks.util.image.ImageCacheFactory;
import com.igaworks.util.image.ImageDownloadAsyncCallback;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one displayed campaign. Most popup-wide state lives in PopUpHandler's static
 * fields, which this class reads and overwrites. This class's own static fields are httpManager
 * and popup_webview.
 */
@SuppressWarnings("unused")
public class LiveDialogContentsCreator {
	private int placementType;
	/**
	 * Selects the layout: 0 builds the image layout, 1 builds the web layout, and any other value
	 * closes the popup so that getRootView returns null.
	 */
	private int noticeViewType;
	private String img;
	private String webPageUrl;
	private String buttonText;
	/**
	 * 0 means the campaign has no link and the landing button is hidden. 1 opens the tracked
	 * landing URL in onUserClickPopup. Any other value is only acted on when it equals 2, the
	 * deep-link case.
	 */
	private int noticeLinkType;
	private String linkUrl;
	private String deepLink;//	딥링크 JSON 객체
	private String deepLinkUrl;//	딥링크 URL
	/**
	 * When false, getRootView makes the "not today" checkbox and its label invisible. Both views
	 * keep their place in the bar.
	 */
	private boolean stopTodayOption;
	/**
	 * Conversion key for the campaign. It is sent in the landing URL query, in the click-tracking
	 * request and with each impression record.
	 */
	private String ck;
	private String spaceId;
	private String campaignId;
	private Activity activity;
	private LiveOpsDeepLinkEventListener callback;
	/**
	 * Static, and replaced on every construction by initValue. Every instance therefore tracks
	 * clicks through the manager created by the most recent popup.
	 */
	private static PopupTrackingHttpManager httpManager;
	

	protected FrameLayout containerLayout;
	protected LinearLayout contentsMainLl;
	protected LinearLayout popupIvContainer;
	protected ImageView popupIv;
	
	// web
	public static WebView popup_webview;
	protected TextView checkBoxTv;
	protected CustomCheckBox checkBox;
	protected Button landingBtn;
	protected Button cancelBtn;
	protected ImageView backBtn;
	protected ImageView forwardBtn;
	
	/**
	 * The enabled and disabled arrow images. onPageFinished swaps them to match the web view's
	 * back and forward history.
	 */
	private Bitmap LeftOn = null;
	private Bitmap LeftOff = null;
	private Bitmap RightOn = null;
	private Bitmap RightOff = null;

	protected Bitmap pressed_btn_bg;
	protected Bitmap normal_btn_bg;
	/**
	 * The long and short states are built from the same pressed and normal bitmaps. The long one
	 * backs the landing button and the short one backs the close button.
	 */
	private StateListDrawable btn_long_states;
	private StateListDrawable btn_short_states;

	/**
	 * At most one progress dialog is held at a time. showProgressDialog dismisses any earlier one
	 * first, and dismissProgressDialog nulls this field.
	 */
	private LiveOpsUtils.CommonProgressDialog commonProgressDialog;
	private int commonDialogStyle = 0;
	/**
	 * Language code of the default locale, set at the end of the constructor. A code containing
	 * "ko" selects the 32-unit text size for the checkbox label and close button; any other code
	 * selects 28.
	 */
	private String locale="";
	
	/**
	 * Copies the campaign values into fields, then runs initValue. The locale is read only after
	 * that, so it is available by the time getRootView builds the layouts. No views are created
	 * here; they come later from getRootView.
	 */
	public LiveDialogContentsCreator(Activity activity, int placementType, String spaceId, LiveOpsPopupCampaign currentPopupCp,LiveOpsDeepLinkEventListener cb) {
		this.activity = activity;
		this.placementType = placementType;
		this.noticeViewType = currentPopupCp.getNoticeViewType();
		this.img = currentPopupCp.getImg();
		this.webPageUrl = currentPopupCp.getWebPageUrl();
		// When the campaign's button text equals this fixed default label, it is stored as empty.
		// The image layout then shows the localized "Land_btn_text" message instead.
		if(currentPopupCp.getButtonText().equals("바로가기")) {
			this.buttonText = "";
		} else {
			this.buttonText = currentPopupCp.getButtonText();
		}
		this.noticeLinkType = currentPopupCp.getNoticeLinkType();
		this.linkUrl = currentPopupCp.getLinkUrl();
		this.deepLink = currentPopupCp.getDeepLink();
		this.deepLinkUrl = currentPopupCp.getDeepLinkUrl();
		this.stopTodayOption = currentPopupCp.getStopTodayOption();
		this.ck = currentPopupCp.getCk();
		this.spaceId = spaceId;
		this.campaignId=currentPopupCp.getCampaignId();
		this.callback= cb;
		
		initValue();
		intiLayout();

        Locale defaultLocale = Locale.getDefault();
        locale = defaultLocale.getLanguage();
	}
	
	
	private void intiLayout(){		
	}

	
	/**
	 * Loads the arrow and button bitmaps and wraps them in pressed/normal StateListDrawables. It
	 * also sets the language messages used for the button and label texts. A failure anywhere in
	 * the try block is only logged, so later views may get null images or backgrounds.
	 * commonDialogStyle is still read after the catch.
	 */
	private void initValue(){
		try{
			httpManager = new PopupTrackingHttpManager();
			LanguageUtil.getInstance(getActivity()).setMessageByLocale();
			LeftOn = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_arrow_left_normal.png");
			LeftOff = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_arrow_left_disabled.png");
			RightOn = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_arrow_right_normal.png");
			RightOff = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_arrow_right_disabled.png");

			pressed_btn_bg = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "btn_long_pressed.png");
			normal_btn_bg = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "btn_long_normal.png");

			// State order matters. A StateListDrawable uses the first matching state, so the
			// pressed state must come before the empty, catch-all state.
			btn_long_states = new StateListDrawable();
			btn_long_states.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), pressed_btn_bg));
			btn_long_states.addState(new int[] { }, new BitmapDrawable(getActivity().getResources(), normal_btn_bg));

			btn_short_states = new StateListDrawable();
			btn_short_states.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), pressed_btn_bg));
			btn_short_states.addState(new int[] { }, new BitmapDrawable(getActivity().getResources(), normal_btn_bg));
		} catch(Exception e){
			Log.e("LiveOps","Create live dialog error: "+e.getMessage().toString());
		}
		commonDialogStyle = LiveOpsUtils.getDialogStyle(getActivity());
	}
	
	
	/**
	 * Creates a new container on each call and fills it with the image or web layout. It then
	 * hides controls according to stopTodayOption and noticeLinkType. An exception after the
	 * container exists is printed and the partly filled container is still returned.
	 */
	public View getRootView(){
		containerLayout = new FrameLayout(getActivity());	
		try {
			LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("NoticeType: %s", (noticeViewType==0?"Image":(noticeViewType==1?"Web":"Error"))), 3, true);
			
			// The web layout records its impression right away. The image layout records its
			// impression only inside its download callbacks, after the bitmap has arrived.
			if(noticeViewType == 1){
				containerLayout.addView(getContainerForWebView());
				addImpression(getActivity(), ck, spaceId,campaignId);
			} else if(noticeViewType == 0){
				containerLayout.addView(getContainerForImage());
			} else {
				// Unknown view types close the popup and return null, so callers must handle a
				// null view.
				PopUpHandler.closePopup();
				return null;
			}
			
			LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("stopTodayOption: %s", stopTodayOption), 2, true);
			
			if(stopTodayOption==false){
				if(checkBox != null) checkBox.setVisibility(View.INVISIBLE);
				if(checkBoxTv != null) checkBoxTv.setVisibility(View.INVISIBLE);
			}

			LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("Button text: %s", (buttonText.isEmpty()?"Empty":buttonText)), 3, true);

			LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("noticeLinkType: %s", (noticeLinkType==0?"링크없음":(noticeLinkType==1?"URL":"deeplink"))), 2, true);

			// landingBtn is only created by the image layout, so the null check covers the web
			// layout. In image mode the image container keeps its click listener. A tap there
			// still reaches the landing listener, whose onUserClickPopup does nothing for type 0.
			if(noticeLinkType == 0 && landingBtn!=null) {
				landingBtn.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
    	return containerLayout;
	}
	
	/**
	 * Copy of img, read by the download thread and callbacks below.
	 */
	private String imageUrl;
	/**
	 * Lays out a vertical column: a scroll view that takes the remaining height and holds the
	 * image, then an 80-unit bottom bar. The progress dialog shown at the start is dismissed by
	 * the download callbacks, or by the catch block if building the layout throws. On failure this
	 * method returns null.
	 */
	private View getContainerForImage(){		
		try {
			showProgressDialog("Loading image", true);
			this.imageUrl = img;
			
			FrameLayout contentsContainerFl = new FrameLayout(getActivity());
			contentsContainerFl.setLayoutParams(new FrameLayout.LayoutParams(				
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			LinearLayout contentsContainerLl = new LinearLayout(getActivity());
			contentsContainerLl.setOrientation(LinearLayout.VERTICAL);
			contentsContainerLl.setLayoutParams(new FrameLayout.LayoutParams(				
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			ScrollView imageScrollView = new ScrollView(getActivity());
			// Height 0 with weight 1 lets the scroll view take all the height left after the
			// fixed-height bar below it.
			LinearLayout.LayoutParams isvParams =
	                new LinearLayout.LayoutParams(
	                		ScrollView.LayoutParams.MATCH_PARENT, 0,1);
			imageScrollView.setLayoutParams(isvParams);
			imageScrollView.setFillViewport(true);
			
			popupIvContainer = new LinearLayout(getActivity());
			popupIvContainer.setId(1010);
			popupIvContainer.setLayoutParams(new LinearLayout.LayoutParams(				
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    	
			// Tapping anywhere on the image behaves like the landing button.
			popupIvContainer.setOnClickListener(landingBtnClickLisetner);
			
			popupIv = new ImageView(getActivity());
	    	LinearLayout.LayoutParams popupIvParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    	popupIv.setLayoutParams(popupIvParam);

			// There are two download paths with the same result handling. When the permission
			// check is false, a plain thread fetches the bitmap and posts the result to the main
			// looper, because views may only be touched there. Otherwise the shared image
			// downloader fetches it through the "imagecache" cache.
			if(!LiveOpsUtils.CheckPermissionForCommonSDK(getActivity())) {
				new Thread(new Runnable() {
					public void run() {
						final Bitmap bitmap = LiveOpsUtils.getBitmapFromURL(imageUrl);
		                Handler handler = new Handler(getActivity().getMainLooper());
		                handler.post(new Runnable() {
		                    public void run() {

								// On a failed download the popup closes, and the head of the
								// shared campaign queue, if there is one, is removed and shown in
								// its place. The progress dialog is then dismissed.
								if (bitmap == null) {
									Log.e("LiveOps", "Fail to download image, url = " + imageUrl);

									PopUpHandler.closePopup();
									if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
										LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
										PopUpHandler.currentPopupCpList.remove(0);

										PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);
									}
									dismissProgressDialog();
									return;
								}

								int width = bitmap.getWidth();
								int height = bitmap.getHeight();

								WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay();
								DisplayMetrics metrics = new DisplayMetrics();
								display.getMetrics(metrics);
								int dislayW = metrics.widthPixels;

								// Scales the bitmap to the display width and keeps its aspect
								// ratio. For example, a 600x900 bitmap on a 1080-pixel-wide
								// display becomes 1080 by 900*1080/600 = 1620 pixels. The
								// multiplication happens before the integer division.
								Bitmap bitmapScale = Bitmap.createScaledBitmap(bitmap, dislayW, (height * dislayW / width), true);

								popupIv.setImageBitmap(bitmapScale);
								// Switches the height from MATCH_PARENT to WRAP_CONTENT with
								// adjusted bounds. The view's height then follows the scaled
								// bitmap, so a tall image scrolls inside the scroll view.
								LinearLayout.LayoutParams new_popupIvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								popupIv.setLayoutParams(new_popupIvParam);
								popupIv.setAdjustViewBounds(true);
								popupIv.postInvalidate();
								// The impression is recorded only after a successful image load. A
								// failed download leaves no impression for this campaign.
								addImpression(getActivity(), ck, spaceId,campaignId);
								dismissProgressDialog();
		                    }
		                });
					}
				}).start();

			} else {
				PopUpHandler.getImageDownloader(getActivity()).download(this.imageUrl, null, null, null,
						new ImageDownloadAsyncCallback(this.imageUrl, null, ImageCacheFactory.getInstance().get("imagecache"), null) {
							@Override
							public void onResultCustom(Bitmap bitmap) {
								if (bitmap == null) {
									Log.e("LiveOps", "Fail to download image, url = " + imageUrl);

									PopUpHandler.closePopup();
									if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
										LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
										PopUpHandler.currentPopupCpList.remove(0);

										PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);
									}
									dismissProgressDialog();
									return;
								}

								int width = bitmap.getWidth();
								int height = bitmap.getHeight();

								WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay();
								DisplayMetrics metrics = new DisplayMetrics();
								display.getMetrics(metrics);
								int dislayW = metrics.widthPixels;

								Bitmap bitmapScale = Bitmap.createScaledBitmap(bitmap, dislayW, (height * dislayW / width), true);

								popupIv.setImageBitmap(bitmapScale);
								LinearLayout.LayoutParams new_popupIvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								popupIv.setLayoutParams(new_popupIvParam);
								popupIv.setAdjustViewBounds(true);
								popupIv.postInvalidate();
								addImpression(getActivity(), ck, spaceId, campaignId);

								dismissProgressDialog();
							}
						});
			}
	    	
	    	// Bottom bar. Its children are added later in this order: checkbox, label, landing
	    	// button, close button. The label's weight of 1 makes it absorb the free width between
	    	// the checkbox and the buttons.
	    	LinearLayout inputLayout = new LinearLayout(getActivity());
	    	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.MATCH_PARENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 80, true));
	    	inputLayout.setLayoutParams(rowParams);
	    	inputLayout.setBackgroundColor(Color.parseColor("#262626"));
	    	inputLayout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(
					LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
			checkBoxParam.gravity = Gravity.CENTER_VERTICAL;
			checkBoxParam.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20, true);

			// Width 0 with weight 1 lets the label stretch. In the web layout the label is
			// WRAP_CONTENT, and a spacer takes that role instead.
			LinearLayout.LayoutParams checkBoxTvParams = new LinearLayout.LayoutParams(0, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), 1);
			checkBoxTvParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			checkBoxTvParams.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 12, true);

	    	LinearLayout.LayoutParams landingBtnPara = new LinearLayout.LayoutParams(
	            	LiveOpsCommonFormat.convertPixelToDP(getActivity(), 192, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63, true) );
			landingBtnPara.gravity = Gravity.CENTER_VERTICAL;

			LinearLayout.LayoutParams cancelRlPara = new LinearLayout.LayoutParams(
					LiveOpsCommonFormat.convertPixelToDP(getActivity(), 122, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63, true) );
			cancelRlPara.gravity = Gravity.CENTER_VERTICAL;
			cancelRlPara.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20, true);
			cancelRlPara.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 14, true);

			checkBox = new CustomCheckBox(getActivity());
			checkBox.setLayoutParams(checkBoxParam);
			checkBox.setScaleType(ScaleType.FIT_XY);

			checkBoxTv = new TextView(getActivity());
			checkBoxTv.setLayoutParams(checkBoxTvParams);

			if(locale.contains("ko")){
				checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			} else {
				checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
			}
			checkBoxTv.setTypeface(Typeface.DEFAULT);
			checkBoxTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			checkBoxTv.setTextColor(Color.parseColor("#ffffff"));
			checkBoxTv.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("not_show_today_anymore"));
			checkBoxTv.setPadding(0, 0, 0, 0);

			landingBtn = new Button(getActivity());
			landingBtn.setLayoutParams(landingBtnPara);
			landingBtn.setGravity(Gravity.CENTER);
			landingBtn.setBackgroundDrawable(btn_long_states);
			// An empty buttonText, which includes the fixed default label cleared in the
			// constructor, falls back to the localized landing message.
			if(buttonText.isEmpty() == false){
				landingBtn.setText(buttonText);
			} else {
				landingBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("Land_btn_text"));
			}
			landingBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
			landingBtn.setTextColor(Color.parseColor("#ffffff"));
			landingBtn.setPadding(0, 0, 0, 0);
			landingBtn.setOnClickListener(landingBtnClickLisetner);

			cancelBtn = new Button(getActivity());
			cancelBtn.setLayoutParams(cancelRlPara);
			cancelBtn.setGravity(Gravity.CENTER);
			cancelBtn.setBackgroundDrawable(btn_short_states);
	        cancelBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("close_btn_text"));
	        cancelBtn.setTextColor(Color.parseColor("#ffffff"));
	        if(locale.contains("ko")){
				cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			} else {
				cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
			}
	        cancelBtn.setPadding(0, 0, 0, 0);
	        cancelBtn.setOnClickListener(cancelBtnClickListner);
		    
	        
	        inputLayout.addView(checkBox);
	        inputLayout.addView(checkBoxTv);
	        inputLayout.addView(landingBtn);
	        inputLayout.addView(cancelBtn);
		    
	        // The view tree is assembled bottom-up. The image sits in its container inside the
	        // scroll view, and the scroll view and bar go into the column, which then goes into
	        // the frame.
	        popupIvContainer.addView(popupIv);
			imageScrollView.addView(popupIvContainer);
			contentsContainerLl.addView(imageScrollView);
			contentsContainerLl.addView(inputLayout);
			contentsContainerFl.addView(contentsContainerLl);
			
		    return contentsContainerFl;
		} catch (Exception e) {
			// On success the download callbacks dismiss the loading dialog.
			dismissProgressDialog();
			Log.e("LiveOps", "Live Popup Layout Error: "+e.getMessage().toString());
		}
		return null;
	}
	
	/**
	 * Lays out a web view that fills the remaining height, above a bar with back and forward
	 * arrows, a spacer, the checkbox, its label and the close button. This layout has no landing
	 * button. The finally block dismisses any progress dialog still open, whether building
	 * succeeds or throws. On failure this method returns null.
	 */
	private View getContainerForWebView(){
		try {
			FrameLayout contentsContainerFl = new FrameLayout(getActivity());
			contentsContainerFl.setLayoutParams(new FrameLayout.LayoutParams(				
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			LinearLayout contentsContainerLl = new LinearLayout(getActivity());
			contentsContainerLl.setOrientation(LinearLayout.VERTICAL);
			contentsContainerLl.setLayoutParams(new FrameLayout.LayoutParams(				
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			LinearLayout webViewContainer = new LinearLayout(getActivity());
			webViewContainer.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams webViewContainerParams =
	                new LinearLayout.LayoutParams(
	                		ScrollView.LayoutParams.MATCH_PARENT, 0,1);
			webViewContainer.setLayoutParams(webViewContainerParams);
			
			// Assigned to the static field, so the arrow listeners and page callbacks act on this
			// most recently built web view.
			popup_webview = new WebView(getActivity());
			LinearLayout.LayoutParams popup_webview_params =
	                new LinearLayout.LayoutParams(
	                		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			popup_webview.setLayoutParams(popup_webview_params);
			popup_webview.setVerticalScrollBarEnabled(false);
			popup_webview.setHorizontalScrollBarEnabled(false);
			popup_webview.setBackgroundColor(Color.WHITE);
			// JavaScript is enabled so that campaign pages relying on scripts render inside the
			// popup.
			popup_webview.getSettings().setJavaScriptEnabled(true);
			popup_webview.setWebChromeClient(new WebChromeClient() {
				// The web view reports progress from 0 to 100, while the Activity progress scale
				// runs from 0 to 10000. Multiplying by 100 maps them, so 50 becomes 5000.
				@Override
				public void onProgressChanged(WebView view, int progress) {
					activity.setProgress(progress * 100);
				}
			});
			// The custom client keeps navigation inside the web view and refreshes the arrow
			// images after each page finishes.
			popup_webview.setWebViewClient(new LiveOpsWebViewClient());
			popup_webview.loadUrl(webPageUrl);
			
		    LinearLayout inputLayout = new LinearLayout(getActivity());
	    	LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
	    			LinearLayout.LayoutParams.MATCH_PARENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 80, true));
	    	inputLayout.setLayoutParams(rowParams);
	    	inputLayout.setBackgroundColor(Color.parseColor("#262626"));
	    	inputLayout.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams backBtnParam = new LinearLayout.LayoutParams(
					LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
			backBtnParam.gravity = Gravity.CENTER_VERTICAL;
			backBtnParam.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 10, true);


			LinearLayout.LayoutParams forwardBtnParam = new LinearLayout.LayoutParams(
					LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
			forwardBtnParam.gravity = Gravity.CENTER_VERTICAL;
			forwardBtnParam.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20, true);

			LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(
					LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
			checkBoxParam.gravity = Gravity.CENTER_VERTICAL;

			LinearLayout.LayoutParams checkBoxTvParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(), 60, true));
			checkBoxTvParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			checkBoxTvParams.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 12, true);
			checkBoxTvParams.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 30, true);

			LinearLayout.LayoutParams cancelRlPara = new LinearLayout.LayoutParams(
					LiveOpsCommonFormat.convertPixelToDP(getActivity(), 122, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(), 63, true) );
			cancelRlPara.gravity = Gravity.CENTER_VERTICAL;
			cancelRlPara.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(), 20, true);
			
			backBtn = new ImageView(getActivity());
			// Both arrows start with the disabled images. onPageFinished enables them once the
			// page history allows back or forward.
			backBtn.setImageBitmap(LeftOff);
			backBtn.setLayoutParams(backBtnParam);
			backBtn.setScaleType(ScaleType.FIT_XY);
			backBtn.setOnClickListener(backBtnOnClick);

			forwardBtn = new ImageView(getActivity());
			forwardBtn.setImageBitmap(RightOff);
			forwardBtn.setLayoutParams(forwardBtnParam);
			forwardBtn.setScaleType(ScaleType.FIT_XY);
			forwardBtn.setOnClickListener(forwardBtnOnClick);

			// The zero-width spacer with weight 1 pushes the checkbox, label and close button to
			// the right end of the bar.
			View emptyView = new View(getActivity());
			emptyView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

			checkBox = new CustomCheckBox(getActivity());
			checkBox.setLayoutParams(checkBoxParam);
			checkBox.setScaleType(ScaleType.FIT_XY);

			checkBoxTv = new TextView(getActivity());
			checkBoxTv.setLayoutParams(checkBoxTvParams);

			if(locale.contains("ko")){
				checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			} else {
				checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
			}
			checkBoxTv.setTypeface(Typeface.DEFAULT);
			checkBoxTv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			checkBoxTv.setTextColor(Color.parseColor("#ffffff"));
			checkBoxTv.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("not_show_today_anymore"));
			checkBoxTv.setPadding(0, 0, 0, 0);
	        
			cancelBtn = new Button(getActivity());
			cancelBtn.setLayoutParams(cancelRlPara);
			cancelBtn.setGravity(Gravity.CENTER);
			cancelBtn.setBackgroundDrawable(btn_short_states);
	        cancelBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("close_btn_text"));
	        cancelBtn.setTextColor(Color.parseColor("#ffffff"));
	        if(locale.contains("ko")){
				cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 32, false));
			} else {
				cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(), 28, false));
			}
	        cancelBtn.setPadding(0, 0, 0, 0);
	        cancelBtn.setOnClickListener(cancelBtnClickListner);
		    
	        webViewContainer.addView(popup_webview);
	        inputLayout.addView(backBtn);
	        inputLayout.addView(forwardBtn);
	        inputLayout.addView(emptyView);
	        inputLayout.addView(checkBox);
	        inputLayout.addView(checkBoxTv);
	        inputLayout.addView(cancelBtn);
	        
	        contentsContainerLl.addView(webViewContainer);
	        contentsContainerLl.addView(inputLayout);
	        contentsContainerFl.addView(contentsContainerLl);
		    
		    return contentsContainerFl;
		} catch (Exception e) {
			Log.e("LiveOps", "Live Popup Layout Error: "+e.getMessage().toString());
		} finally {
			dismissProgressDialog();
		}		
		
		return null;
	}
	
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * If both the popup event listener and the activity exist, the listener's onPopupClick is
	 * posted to the main looper first. With a null activity the method logs and returns. Otherwise
	 * onUserClickPopup runs 400 ms later on the main looper.
	 */
	private OnClickListener landingBtnClickLisetner = new OnClickListener() {
		public void onClick(View v) {
			
			try {
				if(PopUpHandler.mLiveOpsPopupEventListener!=null&&activity!=null){
					Handler mainHandler = new Handler(activity.getMainLooper());
					try {
						mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								PopUpHandler.mLiveOpsPopupEventListener.onPopupClick();
								
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(activity == null) {
					Log.e("LiveOps", "LiveOps Popup Activity is null");
					return;
				}
				
				Handler mHandler = new Handler(activity.getMainLooper());
		        mHandler.postDelayed(new Runnable() {			
		            public void run() {
		            	onUserClickPopup();
		            }
		        }, 400);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("LiveOps", "error: "+e.getMessage().toString());
				// If anything above throws, the campaign's conversion flag is still set. A later
				// landing URL for this campaign then carries doConversion=false.
				PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
			}
		}
	};
	
	/**
	 * Closes the current popup and dismisses the progress dialog. If campaigns are queued, the
	 * first one is removed and shown. Otherwise every shared PopUpHandler field is cleared and any
	 * showing dialog is dismissed. The cancel listener is notified afterwards on the main looper,
	 * so it runs after the next popup has been requested.
	 */
	private OnClickListener cancelBtnClickListner = new OnClickListener() {
		public void onClick(View v) {
			try {
				PopUpHandler.closePopup();
				dismissProgressDialog();
				if(PopUpHandler.currentPopupCpList!=null && PopUpHandler.currentPopupCpList.size() > 0) {
					LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
					PopUpHandler.currentPopupCpList.remove(0);
					
					PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp,PopUpHandler.callback);
				} else {
					PopUpHandler.currentPopupCp = null;
					PopUpHandler.dialogOpenner = null;
					PopUpHandler.currentPopupCpList = null;
					
					if(PopUpHandler.popupDialog!=null&&PopUpHandler.popupDialog.isShowing()){
						PopUpHandler.popupDialog.dismiss();
					}
					PopUpHandler.popupDialog=null;
				}
				
				if(PopUpHandler.mLiveOpsPopupEventListener!=null&&activity!=null){
					Handler mainHandler = new Handler(activity.getMainLooper());
					try {
						mainHandler.post(new Runnable() {
							
							@Override
							public void run() {
								PopUpHandler.mLiveOpsPopupEventListener.onCancelPopupBtnClick();
								
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * If a developer uses Unity, need to close current popup
	 * */
	private void closePopupForUnity() {
		boolean usePauseAPI = false;
		if(usePauseAPI) {
			LiveOpsLogger.logging(activity.getApplicationContext(), "LiveOps", "Unity >> close current popup", 3, true);
			PopUpHandler.backupPopupForUnity();
		}
	}

	/**
	 * Acts on the link type. For type 1 it opens a landing URL with query parameters: app key, ck,
	 * advertising id, URL-encoded user id and doConversion. For type 2 it records a click and then
	 * opens a deep-link URL, or delivers deep-link JSON. Any other type does nothing.
	 */
	private void onUserClickPopup() {
		if(noticeLinkType == 1) {
			RequestParameter parameter = RequestParameter.getATRequestParameter(getActivity());
			
			String landingUrlStr = "https://liveops.popup-service.example/v1/referrallink/noticelink";
			String google_ad_id_ = "";
			
			SharedPreferences demoPref = getActivity().getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
			
			// The user id comes from the "userId" key of the shared preferences. It becomes an
			// empty string when absent, so the usn parameter is always present.
			String usn = demoPref.getString("userId", null);
			
			if(usn==null){
				usn="";
			}
			
			// doConversion is true unless a history row exists whose isDoConversionTrue column
			// equals 1. After the landing URL opens, that column is set, so the first click sends
			// true and later clicks send false.
			boolean doConversion = false;		
			PopupHistoryModel cpHistory = PopupHistoryDAO.getDAO(getActivity()).getSingleCampaignHistory(spaceId,campaignId);
			if(cpHistory == null) {
				doConversion = true;
			} else {
				if(cpHistory.getIsDoConversionTrue() == 1) {
					doConversion = false;
				} else {
					doConversion = true;
				}
			}
			
			google_ad_id_ = LiveOpsCommonDAO.getInstance().getAdid(getActivity());
			
			// With a stored advertising id, the URL is built and opened right away. For example,
			// app key A, ck C and id X with user "a b" give
			// "?ak=A&ck=C&agreement_key=X&usn=a%20b&doConversion=true". Otherwise the id is
			// fetched asynchronously below.
			if(!google_ad_id_.equals("")){
				if(doConversion){
					landingUrlStr+="?ak="+parameter.getAppkey()+"&ck="+ck+"&agreement_key="+google_ad_id_+"&usn="+Uri.encode(usn)+"&doConversion=true";
				}else{
					landingUrlStr+="?ak="+parameter.getAppkey()+"&ck="+ck+"&agreement_key="+google_ad_id_+"&usn="+Uri.encode(usn)+"&doConversion=false";
				}
				
				LiveOpsLogger.logging(getActivity(), "LiveOps", "LiveOps > popup landing url : "+ landingUrlStr, 3, true);
				
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrlStr));
		    	
		    	// The conversion flag is written before the browser intent starts.
		    	PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
		    			    	
		    	getActivity().startActivity(i);
		    	
		    	closePopupForUnity();
			}else{
				String _usn = usn;
				final String _landingBaseUrl = landingUrlStr;
				final boolean _doConversion = doConversion;
				// The callback builds the URL from the base URL and the doConversion value
				// captured before the call. A null adInfo only logs, so in that case nothing opens
				// and the conversion flag is left unchanged.
				DeviceIDManger.getInstance(getActivity()).getAndroidADID(
						getActivity(),
						new AdvertisingIdClient.ADIDCallbackListener() {
							public void onResult(AdvertisingIdClient.AdInfo adInfo) {
								if(adInfo!=null){
										String _landingUrlStr = _landingBaseUrl;
										if(_doConversion){
											_landingUrlStr+="?ak="+parameter.getAppkey()+"&ck="+ck+"&agreement_key="+adInfo.getId()+"&usn="+Uri.encode(_usn)+"&doConversion=true";
										}else{
											_landingUrlStr+="?ak="+parameter.getAppkey()+"&ck="+ck+"&agreement_key="+adInfo.getId()+"&usn="+Uri.encode(_usn)+"&doConversion=false";
										}
										
										LiveOpsLogger.logging(getActivity(), "LiveOps", "LiveOps > popup landing url : "+ _landingUrlStr, 3, true);
										
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_landingUrlStr));
								    	
								    	PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
								    			    	
								    	getActivity().startActivity(i);
								    	closePopupForUnity();
								}else{
									Log.e("LiveOps", "@trackPopupClick: google_ad_id is null");
								}
							}
						});
			}
		}else if(noticeLinkType == 2) {
			// The click is tracked over HTTP first, before any deep link is resolved.
			httpManager.trackPopupClick(getActivity(), ck, spaceId, campaignId);
			
			try {
				
				// A non-empty deepLinkUrl takes precedence over deepLink. http and https URLs open
				// with a plain VIEW intent. Any other scheme also gets the BROWSABLE category.
				if(deepLinkUrl!=null && deepLinkUrl.isEmpty() == false) {
					LiveOpsLogger.logging(getActivity(), "LiveOps", "Deeplink URL: "+ deepLinkUrl, 3, true);
					
					if(deepLinkUrl.startsWith("http://")||deepLinkUrl.startsWith("https://")){
						try {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(deepLinkUrl));
							getActivity().startActivity(i);
							closePopupForUnity();
						} catch (Exception e) {
							Log.e("LiveOps","LiveOps Popup >> Deeplink URL: "+deepLinkUrl+" >> Error: "+e.getMessage().toString());
						}
					}else{
						try {
							Intent i = new Intent();
							i.setAction(Intent.ACTION_VIEW);
							i.addCategory(Intent.CATEGORY_BROWSABLE);
							i.setData(Uri.parse(deepLinkUrl));
							getActivity().startActivity(i);
							
							closePopupForUnity();
						} catch (Exception e) {
							Log.e("LiveOps","LiveOps Popup >> Deeplink Shema: "+deepLinkUrl+" >> Error: "+e.getMessage().toString());
						}
					}
				} else {
					// The JSONObject is built only to test whether deepLink parses as JSON and is
					// then discarded. If it parses, the raw string is passed to the listener on
					// the main looper.
					new JSONObject(deepLink);
					
					LiveOpsLogger.logging(getActivity(), "LiveOps", "Deeplink JSON: "+ deepLink, 3, true);
					
					if(callback!=null && activity!=null){
						Handler mainHandler = new Handler(activity.getMainLooper());
						try {
							mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
									callback.onReceiveDeeplinkData(deepLink);									
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				// When deepLink is not valid JSON, it is treated as a URI and opened with a
				// BROWSABLE VIEW intent.
				Log.d("LiveOps", "Deeplink schema: "+deepLink);
				
				try {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					i.setData(Uri.parse(deepLink));
					getActivity().startActivity(i);

					closePopupForUnity();
				} catch (Exception ex) {
					Log.e("LiveOps","IgawLiveOpsPushMessageLauncherActivity >> Deeplink Shema: "+deepLink+" >> Error: "+ex.getMessage());
				}
			} catch (ActivityNotFoundException e) {
				Log.e("LiveOps","Deeplink URL: Wrong format! >> Error: "+e.getMessage().toString());
				PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
			}catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes one impression to the tracking database and then updates the campaign's history row.
	 * The row keeps two timestamp arrays. The date array carries over only when the last show was
	 * on the same calendar day. The hour array carries over only when it was also in the same hour
	 * of day. Otherwise each array restarts with just the current time.
	 */
	private void addImpression(Context context, String conversion_key, String spaceId, String campaignId){
		try {
			Calendar mDateAndTime = Calendar.getInstance();
			String createdAt = "";
			// The impression time is taken from the server time when a context exists, and from a
			// local helper otherwise. The history timestamp below always uses the device clock.
			if (context != null) {
				createdAt = CommonHelper.GetKSTServerTimeAsString(context);
			} else {
				createdAt = LiveOpsUtils.GetKSTCreateAtAsString();
			}

			boolean isFirstTime = false;

			PopupHistoryModel cpHistory = PopupHistoryDAO.getDAO(context).getSingleCampaignHistory(spaceId,campaignId);
			String last_time_shown = PopUpHandler.DB_DATE_FORMAT.format(mDateAndTime.getTime());
			JSONObject todayObj = new JSONObject();
			JSONArray dateHistoryArray = new JSONArray();
			JSONArray hourHistoryArray = new JSONArray();

			// An impression counts as first-time when no history row exists, or when its
			// first-impression column is anything other than 1.
			if (cpHistory == null) {
				isFirstTime = true;
			} else {
				if(cpHistory.getIsFirstTimeImpression()==1){
					isFirstTime = false;
				}else{
					isFirstTime = true;
				}
				try {
					String lastShownTime_str = cpHistory.getLast_time_shown();
					Calendar lastShownTime_Cal = Calendar.getInstance();
					lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTime_str));

					/**
					 * 마지막으로 보여진 날/시간 기록 판단하여 , 날/시간 같으면 Array 유지
					 * 달라지면 새로만들기.
					 */
					boolean sameDate = false;
					// Example: last shown today at 10:15. A show at 10:40 keeps and extends both
					// arrays. A show at 11:05 keeps the date array, and the hour array restarts. A
					// show tomorrow at 10:20 restarts both, because the hour check is reached only
					// on the same day.
					sameDate = (mDateAndTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR)
							&&(mDateAndTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR)) ? true : false);
					if(sameDate){
						JSONObject  historyObj = new JSONObject(cpHistory.get_notice_history());
						dateHistoryArray = historyObj.getJSONArray("popup_shown_date_history");

						boolean sameHour = false;
						sameHour = (mDateAndTime.get(Calendar.HOUR_OF_DAY) == lastShownTime_Cal.get(Calendar.HOUR_OF_DAY));
						if(sameHour){
							hourHistoryArray = historyObj.getJSONArray("popup_shown_hour_history");
						}
					}
				} catch (JSONException e) {
					Log.e("LiveOps", "Fail to get popup impression history : "+e.getMessage().toString());
					e.printStackTrace();
				}
			}
			
			if (isFirstTime) {
				LiveOpsLogger.logging(context, "LiveOps", String.format("Add impression for Adbrix for the first time CK = %s, spaceId = %s, creatAt = %s", conversion_key, spaceId, createdAt), 2, true);
			} else {
				LiveOpsLogger.logging(context, "LiveOps", String.format("Add new impression for Adbrix CK = %s, spaceId = %s, creatAt = %s", conversion_key, spaceId, createdAt), 2, true);
				
			}
			TrackingActivitySQLiteDB.getInstance(context).setImpressionData(context, 0, 0, spaceId, createdAt, conversion_key, isFirstTime);

			try {
				// The arrays read from the old history are the same objects put into todayObj.
				// Appending here extends the stored history by one entry each.
				dateHistoryArray.put(last_time_shown);
				hourHistoryArray.put(last_time_shown);

				todayObj.put("popup_shown_date_history", dateHistoryArray);
				todayObj.put("popup_shown_hour_history", hourHistoryArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// A new row is inserted on the first show. Otherwise the notice count grows by 1. The
			// session count grows by 1 only when the stored session index and start time match
			// PushServiceImpl's current ones; in a new session it resets to 1.
			if(cpHistory==null){
				PopupHistoryDAO.getDAO(context).insertSingleCpHistory(spaceId, campaignId, last_time_shown, todayObj.toString());
			} else {
				int previous_sessionIndex = cpHistory.getPrevious_sessionIndex();
				long previous_start_session_time = cpHistory.getPrevious_start_session_time();
				
				if(previous_sessionIndex == PushServiceImpl.sessionIndex && previous_start_session_time == PushServiceImpl.startSessionTime) {
					PopupHistoryDAO.getDAO(context).updateSingleCpHistory(spaceId, 
																		  campaignId, 
																		  (cpHistory.getNotice_count() + 1), 
																		  last_time_shown, 
																		  todayObj.toString(), 
																		  (cpHistory.get_notice_session_count() + 1));
				} else {
					PopupHistoryDAO.getDAO(context).updateSingleCpHistory(spaceId, 
																		  campaignId, 
																		  (cpHistory.getNotice_count() + 1), 
																		  last_time_shown, 
																		  todayObj.toString(), 
																		  1);	
				}
			}

			LiveOpsLogger.logging(getActivity(), "LiveOps", "Update todayObj.toString(): "+todayObj.toString(), 2, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the popup ends. A checked box marks the campaign's history so that it is not
	 * shown again today. It relies on getRootView having created checkBox.
	 */
	public void checkPopupState(){
		if(checkBox.isChecked()) {
			PopupHistoryDAO.getDAO(getActivity()).updateShowTodayOption(spaceId, campaignId, PopupHistoryDAO.isShowTodayFalse);
		}
	}
	
	/**
	 * Replaces any open progress dialog with a new one, unless the activity is finishing. The
	 * dialog gets the activity's current system UI flags plus hide-navigation (API 14+),
	 * fullscreen (API 16+) and immersive-sticky (API 19+), so showing it does not bring back
	 * hidden system bars. Failures are swallowed.
	 */
	@SuppressLint("NewApi")
	public void showProgressDialog(String message, boolean cancelable){
		try{
			dismissProgressDialog();
			if(!getActivity().isFinishing()){
				int uiOption = getActivity().getWindow().getDecorView().getSystemUiVisibility();
				if (Build.VERSION.SDK_INT >= 14) {
					uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}
				if (Build.VERSION.SDK_INT >= 16) {
					uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
				if (Build.VERSION.SDK_INT >= 19) {
					uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				}
				commonProgressDialog = new LiveOpsUtils.CommonProgressDialog(getActivity(), commonDialogStyle);
				commonProgressDialog.getWindow().getDecorView().setSystemUiVisibility(uiOption);
				commonProgressDialog.setCancelable(cancelable);
				commonProgressDialog.show();
			}
		} catch(Exception e){}
	}

	/**
	 * Nulling the field makes repeated calls harmless no-ops. Several paths call this more than
	 * once: the download callbacks, the close button and the web layout's finally block.
	 */
	private void dismissProgressDialog(){
		try{
			if(commonProgressDialog != null) {
				commonProgressDialog.dismiss();
				commonProgressDialog = null;
			}
		} catch(Exception e){}
	}
	
	
	/**
	 * Web View Client
	 * */
	private class LiveOpsWebViewClient extends WebViewClient {
		/**
		 * Returning false lets the web view load every link itself, so navigation stays inside the
		 * popup instead of opening another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			return false;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap facIcon){
			// nothing to do here
		}
		
		/**
		 * After each page load, each arrow shows its enabled image only when the static web view
		 * can go back or forward. Without a web view both arrows show disabled. The static field
		 * is checked, not the view argument.
		 */
		@Override
		public void onPageFinished(WebView view, String url){
			super.onPageFinished(view, url);
			try {
				if(popup_webview!=null){
					if(popup_webview.canGoBack()){
						if(backBtn!=null){
							backBtn.setImageBitmap(LeftOn);
						}
					}else{
						if(backBtn!=null){
							backBtn.setImageBitmap(LeftOff);
						}
					}

					if(popup_webview.canGoForward()){
						if(forwardBtn!=null){
							forwardBtn.setImageBitmap(RightOn);
						}
					}else{
						if(forwardBtn!=null){
							forwardBtn.setImageBitmap(RightOff);
						}
					}
				}else{
					if(backBtn!=null){
						backBtn.setImageBitmap(LeftOff);
					}
					if(forwardBtn!=null){
						forwardBtn.setImageBitmap(RightOff);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Moves back only when history allows it. The arrow images refresh when the resulting page
	 * finishes loading.
	 */
	private OnClickListener backBtnOnClick = new OnClickListener() {
		public void onClick(View v) {
			try {
				if(popup_webview!=null){
					if(popup_webview.canGoBack()){
						popup_webview.goBack();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Moves forward only when history allows it, and uses the same static web view as the back
	 * listener.
	 */
	private OnClickListener forwardBtnOnClick = new OnClickListener() {
		public void onClick(View v) {
			try {
				if(popup_webview!=null){
					if(popup_webview.canGoForward()){
						popup_webview.goForward();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
