package com.igaworks.liveops;

import android.app.Activity;
import android.os.Handler;

import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.liveops.pushservice.ConnectionEventListener;

/**
 * Login callback for the popup retry path.
 */
class PopUpRetryLoginListener implements ConnectionEventListener {
    /**
     * The activity gives the main looper and is the opener of the popup.
     */
    private final Activity openerActivity;
    private final String spaceKey;
    private final LiveOpsDeepLinkEventListener listener;

    PopUpRetryLoginListener(Activity activity, String spaceKey, LiveOpsDeepLinkEventListener listener) {
        this.openerActivity = activity;
        this.spaceKey = spaceKey;
        this.listener = listener;
    }

    @Override
    public void onConnectionResponse(boolean success) {
        // A failed login drops the popup request silently; nothing is reported to the deep link
        // listener. The login answer comes on the request thread; the dialog is built on the main one.
        if (success) {
            // A new Handler per response, bound to the activity's main looper.
            new Handler(this.openerActivity.getMainLooper()).post(new Runnable() {
                public void run() {
                    // Checks the same space key and listener as the first showPopup attempt.
                    PopUpHandler.checkAvailableCampaign(openerActivity, spaceKey, listener);
                }
            });
        }
    }
}
