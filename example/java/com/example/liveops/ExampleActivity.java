package com.example.liveops;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.livepopup.LiveOpsDeepLinkEventListener;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.pushservice.LiveOpsNotificationCallback;

import org.json.JSONObject;

// The host app's side of the integration: start the library, name the user, keep the session,
// then fetch the popup resources and show the popup of one space.
public class ExampleActivity extends Activity {

	static final String TAG = "Example";
	/**
	 * The space whose popup is shown; ExampleRun seeds the backend with a space under this same
	 * key.
	 */
	static final String POPUP_SPACE = "main_space";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("LiveOps example");
		setContentView(text);

		IgawLiveOps.initialize(this);
		IgawCommon.setUserId(this, "user-1");
		IgawLiveOps.setLiveOpsNotificationCallback(new LiveOpsNotificationCallback() {
			@Override
			public void onPushReceived(JSONObject deepLink) {
				Log.i(TAG, "push opened with deep link: " + deepLink);
			}
		});
		// A notification tapped while the app was closed starts it with the deep link in this intent.
		IgawLiveOps.onNewIntent(this, getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Session start and resume run on every resume and pair with endSession in onPause.
		IgawCommon.startSession(this);
		IgawLiveOps.resume(this);
		// Resources are requested on each resume; the popup is shown only after they arrive, and a
		// failed fetch shows nothing.
		IgawLiveOps.requestPopupResource(this, new LiveOpsPopupResourceEventListener() {
			@Override
			public void onReceiveResource(boolean isSuccess) {
				if (!isSuccess) {
					Log.i(TAG, "popup resources not available");
					return;
				}
				IgawLiveOps.showPopUp(ExampleActivity.this, POPUP_SPACE, new LiveOpsDeepLinkEventListener() {
					@Override
					public void onReceiveDeeplinkData(String deepLink) {
						Log.i(TAG, "popup deep link: " + deepLink);
					}
				});
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		IgawCommon.endSession();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current, so later reads see the newest notification intent
		// instead of the launch one.
		setIntent(intent);
		IgawLiveOps.onNewIntent(this, intent);
	}
}
