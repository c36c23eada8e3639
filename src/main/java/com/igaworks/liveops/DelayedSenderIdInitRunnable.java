package com.igaworks.liveops;

import android.content.Context;
import android.util.Log;

import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.utils.LiveOpsLogger;

/**
 * Reinitializes the push service after a 15 second pause.
 */
class DelayedSenderIdInitRunnable implements Runnable {
    final SenderIdInitRunnable this$1;
    private final String val$customer_senderIDs;
    private final Context val$context;

    DelayedSenderIdInitRunnable(SenderIdInitRunnable outer, String customerSenderIDs, Context context) {
        this.this$1 = outer;
        this.val$customer_senderIDs = customerSenderIDs;
        this.val$context = context;
    }

    @Override
    public void run() {
        try {
            Log.i("LiveOps", "LiveOps intialized already");
            // Sleeps on its own thread, so the caller is not blocked; an interrupt skips the
            // reinitialization.
            Thread.sleep(15000L);
            // Same sender id rule as the first initialization: null or empty means default.
            if (this.val$customer_senderIDs == null || this.val$customer_senderIDs.equals("")) {
                LiveOpsPushService.initialize(this.val$context);
                return;
            }
            LiveOpsPushService.initialize(this.val$context, this.val$customer_senderIDs);
            LiveOpsLogger.logging(this.val$context, "LiveOps", "Multiple GCM senders feature is used.", 2, true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
