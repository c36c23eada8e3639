/*
 * A full-screen translucent dialog that shows one popup campaign, with its content built by
 * LiveDialogContentsCreator. The constructor sets up the window (dim behind, match-parent size,
 * hidden system bars, not focusable) and uses the creator's root view as content. The same system
 * UI flags are applied again whenever the window regains focus. A back press hands closing to
 * PopUpHandler, shows the next queued campaign if one is waiting, and notifies the popup event
 * listener on the main thread.
 */
package com.igaworks.liveops.livepopup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.igaworks.liveops.model.LiveOpsPopupCampaign;

public class LiveOpsPopup extends Dialog {

	/**
	 * Overwritten by each constructor call, so it refers to the latest popup built, which is not
	 * necessarily one still showing.
	 */
	public static LiveOpsPopup livePopup = null;
	public LiveDialogContentsCreator contentsProvider = null;
	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_WEB = "web";
	public static final String CLICK_ACTION_URL = "url";
	public static final String CLICK_ACTION_CLOSE= "no";
	
	private Activity activity = null;
	
	private LinearLayout.LayoutParams containerParam = null;
	private View decorView;
	private int uiOption;

	@SuppressLint("NewApi")
	public LiveOpsPopup(Context c, int placementType, String spaceId,
			LiveOpsPopupCampaign currentPopupCp,
			LiveOpsDeepLinkEventListener cb) {
		super(c, android.R.style.Theme_Translucent_NoTitleBar);
		livePopup = this;
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		this.activity = (Activity) c;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
		// Plain assignment replaces every existing window flag with the dim flag alone; further
		// flags are added with setFlags below.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.7f;
		lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
		lpWindow.height = WindowManager.LayoutParams.MATCH_PARENT;
		lpWindow.gravity = Gravity.CENTER;
		
		decorView = getWindow().getDecorView();
        uiOption = getWindow().getDecorView().getSystemUiVisibility();
		
        // Flags accumulate by API level: on 19 or later the navigation bar and status bar are both
        // hidden and immersive sticky mode is on, while on 14 and 15 only the navigation bar flag
        // is added.
        if (Build.VERSION.SDK_INT >= 14) {
            uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        }

        if (Build.VERSION.SDK_INT >= 16) {
            uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        }
        
        if (Build.VERSION.SDK_INT >= 19) {
            uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        if (Build.VERSION.SDK_INT >= 11) {
        	getWindow().getDecorView().setSystemUiVisibility(uiOption);
        }
          
		getWindow().setAttributes(lpWindow);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().getDecorView().setPadding(0, 0, 0, 0);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		getWindow().setGravity(Gravity.CENTER);
		
		
		contentsProvider = new LiveDialogContentsCreator(activity, placementType, spaceId, currentPopupCp, cb);
		containerParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(contentsProvider.getRootView(), containerParam);
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@SuppressLint("NewApi")
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        // Repeats the constructor's flag setup each time focus returns, so the hidden bars are
        // requested again after anything brought them back.
        if (hasFocus) {
            decorView = getWindow().getDecorView();
            uiOption = getWindow().getDecorView().getSystemUiVisibility();
    		
            if (Build.VERSION.SDK_INT >= 14) {
                uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
            }

            if (Build.VERSION.SDK_INT >= 16) {
                uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
            }
            
            if (Build.VERSION.SDK_INT >= 19) {
                uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            if (Build.VERSION.SDK_INT >= 11) {
                decorView.setSystemUiVisibility(uiOption);
            }
           
        }
	}


	/**
	 * The superclass handler is not called, so a back press does not dismiss the dialog here.
	 * Closing is left to PopUpHandler.closePopup, or to finishDialog when no content creator
	 * exists.
	 */
	public void onBackPressed(){
		if(   contentsProvider != null  ){

			try {
				PopUpHandler.closePopup();
				// Treats the list as a queue: with three waiting campaigns, the first is removed
				// and shown, and two remain for later back presses.
				if(PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0){
					LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
					PopUpHandler.currentPopupCpList.remove(0);
					PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);				
				}
				
				if( PopUpHandler.mLiveOpsPopupEventListener != null && activity != null){
					// The listener is invoked on the activity's main looper, and only when both
					// the listener and the activity are set.
					Handler mainHandler = new Handler(activity.getMainLooper());
					mainHandler.post(new Runnable() {
				        @Override
				        public void run() {		
				            PopUpHandler.mLiveOpsPopupEventListener.onCancelPopupBtnClick();
				        }
				    });
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 			
		}else{
			finishDialog();
		}
	}

	public void finishDialog(){
		this.dismiss();  
	}
	
}
