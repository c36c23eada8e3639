/*
 * Callback that takes two strings: a ck value and a result.
 */
package com.igaworks.liveops.pushservice;

public interface IPushTracking {
	void callback(String ck, String result);
}
