/*
 * Callback that receives one deep-link string through onReceiveDeeplinkData.
 */
package com.igaworks.liveops.livepopup;

public interface LiveOpsDeepLinkEventListener {
	void onReceiveDeeplinkData(String deepLink);
}
