/*
 * Starts a fresh login for the given usn and hands the reply to PopUpRetryLoginListener. This
 * runnable only issues the login request; the popup campaign check happens later, on the main
 * thread, and only when the login reports success.
 */
package com.igaworks.liveops;

import android.app.Activity;
import android.util.Log;

import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;

class PopUpRetryLoginRunnable implements Runnable {
    private final Activity openerActivity;
    private final String usn;
    private final String spaceKey;
    private final LiveOpsDeepLinkEventListener listener;

    PopUpRetryLoginRunnable(Activity activity, String usn, String spaceKey, LiveOpsDeepLinkEventListener listener) {
        this.openerActivity = activity;
        this.usn = usn;
        this.spaceKey = spaceKey;
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.d("LiveOps", "Auto retry to login and checkAvailableCampaign");
        LiveOpsUser.login(this.openerActivity, this.usn,
                new PopUpRetryLoginListener(this.openerActivity, this.spaceKey, this.listener));
    }
}
