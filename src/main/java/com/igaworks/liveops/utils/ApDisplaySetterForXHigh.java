package com.igaworks.liveops.utils;

import android.content.Context;

public class ApDisplaySetterForXHigh {

	// 1 / display density, e.g. 0.5 on an xhdpi screen.
	public static double getInverseOfScale(Context context) {
		return 1.0 / context.getResources().getDisplayMetrics().density;
	}
}
