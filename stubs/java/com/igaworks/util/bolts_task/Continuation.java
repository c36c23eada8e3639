// Stand-in for the maker's common SDK: a continuation of a Task (hands on to bolts-tasks).
package com.igaworks.util.bolts_task;

public interface Continuation<T, R> {
	R then(Task<T> task) throws Exception;
}
