/*
 * Initializes the push service and sets IgawLiveOps.isInitialized, using default senders when the
 * ID string is null or empty and the given IDs otherwise. If the flag is already set, the work
 * goes to a new thread running DelayedSenderIdInitRunnable, which repeats the initialization after
 * 15 seconds.
 */
package com.igaworks.liveops;

import android.content.Context;

import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.liveops.utils.LiveOpsLogger;

class SenderIdInitRunnable implements Runnable {
    private final Context context;
    private final String customerSenderIDs;

    SenderIdInitRunnable(String customerSenderIDs, Context context) {
        this.customerSenderIDs = customerSenderIDs;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            if (IgawLiveOps.isInitialized) {
                // Already initialized: initialize again after a delay on a separate thread
                new Thread(new DelayedSenderIdInitRunnable(this.customerSenderIDs, this.context)).start();
            } else if (this.customerSenderIDs == null || this.customerSenderIDs.equals("")) {
                LiveOpsPushService.initialize(this.context);
                // The flag is set only after initialize returns. If initialize throws, the catch
                // leaves the flag false, so a later run takes the immediate path again.
                IgawLiveOps.isInitialized = true;
            } else {
                LiveOpsPushService.initialize(this.context, this.customerSenderIDs);
                LiveOpsLogger.logging(this.context, "LiveOps", "Multiple GCM senders feature is used.", 2, true);
                IgawLiveOps.isInitialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
