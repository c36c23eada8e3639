package com.igaworks.liveops.livepopup;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Popup sizes are given for a 720-pixel-wide portrait screen (360 dp at xhdpi); these give the
 * size in pixels on this display.
 */
public class LiveOpsCommonFormat {

	// byScreen true: scale with the display's shorter side, so the layout keeps its proportions;
	// false: scale with the density, so text keeps its physical size.
	public static float calNormPixel(Context context, int px, boolean byScreen) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// E.g. 100 px on a 1080x1920 screen with byScreen gives 100 * 1080 / 720 = 150. Without
		// byScreen at density 2 it gives 100 * 720 / 720 = 100.
		float base = byScreen ? Math.min(dm.widthPixels, dm.heightPixels) : 360 * dm.density;
		return px * base / 720f;
	}

	// The same size in whole pixels, for layout parameters.
	public static int convertPixelToDP(Context context, int px, boolean byScreen) {
		return Math.round(calNormPixel(context, px, byScreen));
	}
}
