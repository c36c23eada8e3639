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
    final PopUpRetryLoginRunnable this$2;
    private final Activity val$openerActivity;
    private final String val$spaceKey;
    private final LiveOpsDeepLinkEventListener val$listener;

    PopUpRetryLoginListener(PopUpRetryLoginRunnable outer, Activity activity, String spaceKey, LiveOpsDeepLinkEventListener listener) {
        this.this$2 = outer;
        this.val$openerActivity = activity;
        this.val$spaceKey = spaceKey;
        this.val$listener = listener;
    }

    @Override
    public void onConnectionResponse(boolean success) {
        // A failed login drops the popup request silently; nothing is reported to the deep link
        // listener. The login answer comes on the request thread; the dialog is built on the main one.
        if (success) {
            new Handler(this.val$openerActivity.getMainLooper()).post(new Runnable() {
                public void run() {
                    PopUpHandler.checkAvailableCampaign(val$openerActivity, val$spaceKey, val$listener);
                }
            });
        }
    }
}
