/*
 * Reports with one boolean whether the popup's resource was received.
 */
package com.igaworks.liveops.livepopup;

public interface LiveOpsPopupResourceEventListener {
	void onReceiveResource(boolean isSuccess);
}
