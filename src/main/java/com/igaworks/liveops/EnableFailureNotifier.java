/*
 * Runnable carrying an optional push-enable listener; run reports false to it, and does nothing
 * when the constructor was given a null listener.
 */
package com.igaworks.liveops;

import com.igaworks.liveops.pushservice.LiveOpsGCMPushEnableEventListener;

// Reports a failed enableService to the listener.
class EnableFailureNotifier implements Runnable {

    private final LiveOpsGCMPushEnableEventListener listener;

    EnableFailureNotifier(LiveOpsGCMPushEnableEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener != null)
            this.listener.onEnableService(false);
    }
}
