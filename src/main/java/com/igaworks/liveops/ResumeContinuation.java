package com.igaworks.liveops;

import android.content.Context;
import android.util.Log;

import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.pushservice.LiveOpsGCMPushEnableEventListener;
import com.igaworks.liveops.pushservice.LiveOpsPushService;
import com.igaworks.util.bolts_task.Continuation;
import com.igaworks.util.bolts_task.Task;

/**
 * Runs 3 s after resume: resumes the push service, then sends again an enableService value the
 * server has not accepted yet.
 */
class ResumeContinuation implements Continuation<Void, Void> {
	private final Context context;

	ResumeContinuation(Context context) {
		this.context = context;
	}

	@Override
	public Void then(Task<Void> task) throws Exception {
		// Each step has its own try, so a failed push resume still lets the pending enable value
		// be sent.
		try {
			LiveOpsPushService.resume(context);
		} catch (Exception e) {
			Log.e("LiveOps", "resume error: " + e.getMessage());
		}
		try {
			if (LiveOpsCommonDAO.getInstance().hasTemporaryGcmPushEnable(context)) {
				// The default true is not reached here, since the key was just checked to exist.
				boolean enable = LiveOpsCommonDAO.getInstance().getTemporaryGcmPushEnable(context);
				Log.i("LiveOps", "Retry to send enableService = " + enable);
				// Same listener as IgawLiveOps.enableService: the pending value is cleared only on success.
				IgawLiveOps.enableService(context, enable, new LiveOpsGCMPushEnableEventListener() {
					@Override
					public void onEnableService(boolean isSuccess) {
						if (isSuccess)
							LiveOpsCommonDAO.getInstance().clearTemportyGcmPushEnable(context);
						else
							Log.d("LiveOps", "Fail to update value. SDK will retry to send enableService later");
					}
				});
			}
		} catch (Exception e) {
			Log.e("LiveOps", "resume enableService error: " + e.getMessage());
		}
		return null;
	}
}
