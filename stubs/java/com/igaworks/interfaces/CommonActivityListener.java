// Stand-in for the maker's common SDK: listener for the core's activity events.
package com.igaworks.interfaces;

import android.content.Context;

import com.igaworks.core.RequestParameter;

public interface CommonActivityListener {
	void onActivityCalled(Context context, String group, String activityName, RequestParameter parameter);
}
