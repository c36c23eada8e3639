/*
 * Turns push service on or off with an optional result listener, logging whether a listener was
 * given. If enabling fails, a failure notice is posted to the main thread through
 * EnableFailureNotifier.
 */
package com.igaworks.liveops;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.igaworks.liveops.pushservice.LiveOpsGCMPushEnableEventListener;
import com.igaworks.liveops.pushservice.LiveOpsPushService;

class DeprecatedEnableRunnable implements Runnable {
    private final Context context;
    private final boolean enable;
    private final LiveOpsGCMPushEnableEventListener listener;

    DeprecatedEnableRunnable(LiveOpsGCMPushEnableEventListener liveOpsGCMPushEnableEventListener, boolean enable, Context context) {
        this.listener = liveOpsGCMPushEnableEventListener;
        this.enable = enable;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            String msg = this.listener != null ? ">> With Listener" : ">> Without listener";
            Log.i("LiveOps", new StringBuilder("enableService : ").append(this.enable).append(msg).toString());
            LiveOpsPushService.enableService(this.context, this.enable, this.listener);
        } catch (Exception e) {
            // Any exception from enableService lands here, including one thrown by the listener
            // during that call. The Handler is bound to the context's main looper, so the notifier
            // runs on the UI thread even when this runnable does not.
            Handler handler = new Handler(this.context.getMainLooper());
            try {
                // Report the failure to the listener on the main thread
                handler.post(new EnableFailureNotifier(this.listener));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
