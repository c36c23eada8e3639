package com.igaworks.liveops.pushservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Tap target of push notifications: hands the deep-link extras to the app's launch activity, whose
 * IgawLiveOps.onNewIntent handles them, and closes itself.
 */
public class IgawLiveOpsPushMessageLauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Null when the package has no launcher activity; only a log entry follows then.
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			if (launch != null) {
				// Copies every extra of the tapped notification's intent.
				launch.putExtras(getIntent());
				// An open launch activity is brought forward and gets the extras in onNewIntent.
				launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(launch);
			} else {
				Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity: no launch activity for " + getPackageName());
			}
		} catch (Exception e) {
			Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity error: " + e.getMessage());
		}
		// Runs on every path, so this activity never stays on the back stack.
		finish();
	}
}
