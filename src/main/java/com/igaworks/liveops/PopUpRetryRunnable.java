package com.igaworks.liveops;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.igaworks.impl.InternalAction;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.util.CommonHelper;

/**
 * Polls for a logged-in LiveOps user before checking for a popup campaign, sharing a retry counter
 * and handler with IgawLiveOps. Each run without a user increments IgawLiveOps.mRetry and reposts
 * itself 400 ms later. Once the counter reaches 8 it resets the counter, drops the handler and
 * falls back to a fresh login with the user id saved in shared preferences, run on the network
 * executor. When a user exists, the counter is reset and the campaign check runs at once.
 */
class PopUpRetryRunnable implements Runnable {
    private final Activity openerActivity;
    private final LiveOpsDeepLinkEventListener listener;
    private final String spaceKey;

    PopUpRetryRunnable(Activity activity, String spaceKey, LiveOpsDeepLinkEventListener liveOpsDeepLinkEventListener) {
        this.openerActivity = activity;
        this.spaceKey = spaceKey;
        this.listener = liveOpsDeepLinkEventListener;
    }

    @Override
    public void run() {
        try {
            if (LiveOpsUser.getLiveOpsUser() == null) {
                IgawLiveOps.mRetry = IgawLiveOps.mRetry + 1;
                Log.d("LiveOps", new StringBuilder("Backoff retry time: ").append(IgawLiveOps.mRetry).toString());
                // Starting from 0, runs 1 through 7 repost, so the poll waits about 7 × 400 = 2800
                // ms before the eighth run gives up. IgawLiveOps.mHandler must be non-null while
                // the counter is under 8.
                if (IgawLiveOps.mRetry < 8) {
                    IgawLiveOps.mHandler.postDelayed(this, 400L);
                    return;
                }
                IgawLiveOps.mRetry = 0;
                IgawLiveOps.mHandler = null;
                String usn = this.openerActivity.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE).getString("userId", "");
                // An empty stored id, also the default when none is saved, or no connection ends
                // the retry with only a log line; the deep link listener hears nothing.
                if (usn.equals("") || !CommonHelper.checkInternetConnection(this.openerActivity)) {
                    Log.d("LiveOps", "LiveOpsUser is still null. Call IgawCommon.setUserId(SOME_ID) before calling showPopup api");
                    return;
                } else {
                    // Log in again with the stored user id, then check the campaign
                    InternalAction.NETWORK_EXECUTOR.execute(new PopUpRetryLoginRunnable(this.openerActivity, usn,
                            this.spaceKey, this.listener));
                    return;
                }
            }
            IgawLiveOps.mRetry = 0;
            PopUpHandler.checkAvailableCampaign(this.openerActivity, this.spaceKey, this.listener);
        } catch (Exception throwable) {
            throwable.printStackTrace();
        }
    }
}
