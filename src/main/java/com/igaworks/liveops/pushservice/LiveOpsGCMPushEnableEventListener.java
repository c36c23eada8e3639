/*
 * Reports whether turning the push service on or off succeeded.
 */
package com.igaworks.liveops.pushservice;

public interface LiveOpsGCMPushEnableEventListener {
	void onEnableService(boolean isSuccess);
}
