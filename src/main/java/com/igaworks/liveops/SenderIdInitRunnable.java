package com.igaworks.liveops;

import android.content.Context;

import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.utils.LiveOpsLogger;

/**
 * Initializes the push service, with custom sender ids when given.
 */
class SenderIdInitRunnable implements Runnable {
    private final Context val$context;
    private final String val$customer_senderIDs;

    SenderIdInitRunnable(String customerSenderIDs, Context context) {
        this.val$customer_senderIDs = customerSenderIDs;
        this.val$context = context;
    }

    @Override
    public void run() {
        try {
            // A repeat call is not ignored: it reinitializes on a new thread after a delay.
            if (IgawLiveOps.isInitialized) {
                // Already initialized: initialize again after a delay on a separate thread
                new Thread(new DelayedSenderIdInitRunnable(this, this.val$customer_senderIDs, this.val$context)).start();
            } else if (this.val$customer_senderIDs == null || this.val$customer_senderIDs.equals("")) {
                LiveOpsPushService.initialize(this.val$context);
                IgawLiveOps.isInitialized = true;
            } else {
                LiveOpsPushService.initialize(this.val$context, this.val$customer_senderIDs);
                LiveOpsLogger.logging(this.val$context, "LiveOps", "Multiple GCM senders feature is used.", 2, true);
                IgawLiveOps.isInitialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
