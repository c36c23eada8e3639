/*
 * Two popup callbacks: a click on the popup, and its cancel button.
 */
package com.igaworks.liveops.livepopup;

public interface LiveOpsPopupEventListener {
	void onPopupClick();
	void onCancelPopupBtnClick();
}
