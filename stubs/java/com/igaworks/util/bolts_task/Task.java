// Stand-in for the maker's common SDK: a thin wrapper over bolts.Task (bolts-tasks 1.4.0).
package com.igaworks.util.bolts_task;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class Task<T> {

	public static final ExecutorService BACKGROUND_EXECUTOR = bolts.Task.BACKGROUND_EXECUTOR;

	private final bolts.Task<T> task;

	private Task(bolts.Task<T> task) {
		this.task = task;
	}

	public static Task<Void> delay(long millis) {
		return new Task<Void>(bolts.Task.delay(millis));
	}

	public <R> Task<R> continueWith(final Continuation<T, R> continuation, Executor executor) {
		return new Task<R>(task.continueWith(new bolts.Continuation<T, R>() {
			public R then(bolts.Task<T> t) throws Exception {
				return continuation.then(Task.this);
			}
		}, executor));
	}
}
