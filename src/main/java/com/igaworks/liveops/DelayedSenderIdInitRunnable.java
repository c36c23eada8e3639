/*
 * Initializes the push service a second time after a 15-second pause, on whatever thread runs it.
 * With no sender IDs it uses the one-argument initialize; otherwise it passes the IDs and logs
 * that multiple senders are in use. An interrupt during the pause skips initialization entirely.
 */
package com.igaworks.liveops;

import android.content.Context;
import android.util.Log;

import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.utils.LiveOpsLogger;

class DelayedSenderIdInitRunnable implements Runnable {
    private final String customerSenderIDs;
    private final Context context;

    DelayedSenderIdInitRunnable(String customerSenderIDs, Context context) {
        this.customerSenderIDs = customerSenderIDs;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            Log.i("LiveOps", "LiveOps intialized already");
            Thread.sleep(15000L);
            // Null and empty both take the default path, so an empty string never reaches the
            // sender-ID overload.
            if (this.customerSenderIDs == null || this.customerSenderIDs.equals("")) {
                LiveOpsPushService.initialize(this.context);
                return;
            }
            LiveOpsPushService.initialize(this.context, this.customerSenderIDs);
            LiveOpsLogger.logging(this.context, "LiveOps", "Multiple GCM senders feature is used.", 2, true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
