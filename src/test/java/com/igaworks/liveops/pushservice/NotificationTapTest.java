/*
 * Tests what follows a notification tap. IgawLiveOpsPushMessageLauncherActivity finishes at once
 * and starts the app's activity with the deep-link extras. IgawLiveOps.onNewIntent, called from a
 * host activity, then opens the URL with ACTION_VIEW or posts the JSON to the registered callback
 * on the main looper.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.LiveOpsTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTapTest extends LiveOpsTestBase {

	private Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void tapStartsTheLaunchActivityWhichOpensTheDeepLinkUrl() throws Exception {
		Intent tap = new Intent(app, IgawLiveOpsPushMessageLauncherActivity.class)
				.putExtra(IgawLiveOps.LIVEOPS_DEEPLINK_URL_KEY, "https://shop.example/item/7");
		Activity launcher = Robolectric.buildActivity(IgawLiveOpsPushMessageLauncherActivity.class, tap).setup().get();
		// The launcher finishes during setup, after handing the URL extra on to ExampleActivity.
		assertTrue(launcher.isFinishing());
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.liveops.ExampleActivity", launch.getComponent().getClassName());
		assertEquals("https://shop.example/item/7", launch.getStringExtra(IgawLiveOps.LIVEOPS_DEEPLINK_URL_KEY));

		IgawLiveOps.onNewIntent(host(), launch);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://shop.example/item/7"), view.getData());
		// An https URL is opened with no categories.
		assertNull(view.getCategories());
	}

	@Test
	public void otherSchemesOpenBrowsableAndJsonGoesToTheCallbackOnTheMainThread() throws Exception {
		final JSONObject[] got = new JSONObject[1];
		final Looper[] on = new Looper[1];
		IgawLiveOps.setLiveOpsNotificationCallback(deepLink -> {
			got[0] = deepLink;
			on[0] = Looper.myLooper();
		});
		IgawLiveOps.onNewIntent(host(), new Intent().putExtra(IgawLiveOps.LIVEOPS_DEEPLINK_URL_KEY, "myapp://item/7")
				.putExtra(IgawLiveOps.LIVEOPS_DEEPLINK_JSON_KEY, "{\"item\":1}"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("myapp://item/7"), view.getData());
		// A custom scheme is opened with CATEGORY_BROWSABLE. The JSON extra is ignored when a URL
		// is present.
		assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertNull(got[0]); // the URL wins over the JSON

		IgawLiveOps.onNewIntent(host(), new Intent().putExtra(IgawLiveOps.LIVEOPS_DEEPLINK_JSON_KEY, "{\"item\":7}"));
		// The callback is posted to the main looper, so nothing arrives until the looper is idled.
		assertNull(got[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, got[0].getInt("item"));
		assertEquals(Looper.getMainLooper(), on[0]);
		// JSON alone starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
