package com.igaworks.liveops.net;

/**
 * Answer of a backend request: the response body, or the exception that stopped the request.
 */
public interface ILiveOpsHTTPSCallback {
	/**
	 * Exactly one of response and e is non-null.
	 */
	void callback(String response, Exception e);
}
