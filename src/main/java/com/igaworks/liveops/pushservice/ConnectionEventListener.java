/*
 * Callback that reports with one boolean whether a connection attempt succeeded.
 */
package com.igaworks.liveops.pushservice;

public interface ConnectionEventListener {
	void onConnectionResponse(boolean isSuccess);
}
