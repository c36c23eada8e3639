package com.igaworks.liveops;

import android.app.Activity;
import android.util.Log;

import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;

/**
 * Runs on the network executor so the login request stays off the handler's thread.
 */
class PopUpRetryLoginRunnable implements Runnable {
    final PopUpRetryRunnable this$1;
    private final Activity val$openerActivity;
    private final String val$usn;
    private final String val$spaceKey;
    private final LiveOpsDeepLinkEventListener val$listener;

    PopUpRetryLoginRunnable(PopUpRetryRunnable outer, Activity activity, String usn, String spaceKey, LiveOpsDeepLinkEventListener listener) {
        this.this$1 = outer;
        this.val$openerActivity = activity;
        this.val$usn = usn;
        this.val$spaceKey = spaceKey;
        this.val$listener = listener;
    }

    @Override
    public void run() {
        Log.d("LiveOps", "Auto retry to login and checkAvailableCampaign");
        // The campaign check is deferred to the login callback, so it only happens after the login
        // response arrives.
        LiveOpsUser.login(this.val$openerActivity, this.val$usn,
                new PopUpRetryLoginListener(this, this.val$openerActivity, this.val$spaceKey, this.val$listener));
    }
}
