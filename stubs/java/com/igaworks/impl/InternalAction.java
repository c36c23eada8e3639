// Stand-in for the maker's common SDK: the shared executor for network work.
package com.igaworks.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternalAction {
	public static final ExecutorService NETWORK_EXECUTOR = Executors.newCachedThreadPool();
}
