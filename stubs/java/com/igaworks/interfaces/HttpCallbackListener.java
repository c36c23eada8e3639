// Stand-in for the maker's common SDK: receives an HTTP response body (null on failure).
package com.igaworks.interfaces;

public interface HttpCallbackListener {
	void callback(String result);
}
