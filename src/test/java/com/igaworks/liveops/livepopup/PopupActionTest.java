/*
 * Tests what a shown popup does when its parts are used: link buttons, the image, the not-today
 * box, back and the destroy calls. Before each test a user logs in, a listener appends "click" or
 * "cancel" to events, and a Robolectric activity is built to host the dialogs. click performs a
 * view click and then runs the paused main looper 400 ms ahead, so work the click posts has run
 * before the asserts. page returns the URL the first WebView of the shown popup last loaded, and
 * null when no popup is shown.
 */
package com.igaworks.liveops.livepopup;

import static com.igaworks.liveops.livepopup.ShowPopupTest.activity;
import static com.igaworks.liveops.livepopup.ShowPopupTest.campaign;
import static com.igaworks.liveops.livepopup.ShowPopupTest.history;
import static com.igaworks.liveops.livepopup.ShowPopupTest.shown;
import static com.igaworks.liveops.livepopup.ShowPopupTest.spaces;
import static com.igaworks.liveops.livepopup.ShowPopupTest.store;
import static com.igaworks.liveops.livepopup.ShowPopupTest.views;
import static com.igaworks.liveops.livepopup.ShowPopupTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.example.liveops.backend.BackendStub;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.LiveOpsTestBase;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class PopupActionTest extends LiveOpsTestBase {

	/**
	 * A CopyOnWriteArrayList lets listener callbacks append from any thread while the test reads
	 * it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();
	private Activity activity;

	@Before
	public void userAndListener() throws Exception {
		login("user-1");
		IgawLiveOps.setLiveOpsPopupEventListener(new LiveOpsPopupEventListener() {
			public void onPopupClick() {
				events.add("click");
			}

			public void onCancelPopupBtnClick() {
				events.add("cancel");
			}
		});
		activity = activity();
	}

	private static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static Button button(int i) {
		// The i-th Button in depth-first view order; index 0 is the link button and 1 the close
		// button in these tests.
		return views(shown(), Button.class).get(i);
	}

	private static String page() {
		LiveOpsPopup p = shown();
		return p == null ? null : shadowOf(views(p, WebView.class).get(0)).getLastLoadedUrl();
	}

	private static String page(String id) {
		// Builds the same URL ShowPopupTest.web stores as webPageUrl for that id.
		return "https://api.backend.example/page/" + id;
	}

	@Test
	public void landingLinkOpensTrackedLandingUrlConvertingOnce() throws Exception {
		// noticeLinkType 1 makes the button open the landing link.
		store(app, spaces("space", campaign("land", 1).put("noticeLinkType", 1)));
		IgawLiveOps.showPopUp(activity, "space", null);
		waitUntil("image", 10000, () -> history(app, "land") != null);

		click(button(0));
		// The click starts an activity whose data is the tracking link with these query
		// parameters.
		Uri u = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("/v1/referrallink/noticelink", u.getPath());
		assertEquals("123456789", u.getQueryParameter("ak"));
		assertEquals("ck-land", u.getQueryParameter("ck"));
		assertEquals(CoreIDDAO.getInstance().getGoogleAdId(app), u.getQueryParameter("agreement_key"));
		assertEquals("user-1", u.getQueryParameter("usn"));
		assertEquals("true", u.getQueryParameter("doConversion"));
		assertEquals(List.of("click"), events);

		// After the first click the kept campaign history marks the conversion as done.
		waitUntil("conversion kept", 5000, () -> history(app, "land").getIsDoConversionTrue() == 1);
		View image = null;
		for (View v : views(shown(), View.class)) {
			// The image is found by its id 1010, the same id ShowPopupTest uses for the image's
			// parent.
			if (v.getId() == 1010) image = v;
		}
		click(image);
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, again.getAction());
		// Once the conversion is kept, the next click sends doConversion=false.
		assertEquals("false", again.getData().getQueryParameter("doConversion"));
	}

	@Test
	public void deepLinkClickIsTrackedThenCloseShowsNextWhoseJsonGoesToListener() throws Exception {
		// Both campaigns use deep links: one a URL, the other a JSON text in deepLink.
		store(app, spaces("space", campaign("url", 1).put("noticeLinkType", 2).put("deepLinkUrl", "myapp://item/7"),
				campaign("json", 2).put("noticeLinkType", 2).put("deepLink", "{\"item\":7}")));
		List<String> deepLinks = new CopyOnWriteArrayList<String>();
		IgawLiveOps.showPopUp(activity, "space", deepLinks::add);
		waitUntil("image", 10000, () -> history(app, "url") != null);

		// The URL deep link opens as a browsable ACTION_VIEW intent, and the click is also posted
		// to noticelink.
		click(button(0));
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("myapp://item/7", i.getDataString());
		waitUntil("click tracked", 10000, () -> !BackendStub.received("/v1/referrallink/noticelink").isEmpty());
		JSONObject sent = BackendStub.received("/v1/referrallink/noticelink").get(0);
		assertEquals("123456789", sent.getString("ak"));
		assertEquals("ck-url", sent.getString("ck"));
		assertEquals(CoreIDDAO.getInstance().getGoogleAdId(app), sent.getString("agreement_key"));
		assertEquals("user-1", sent.getString("usn"));
		assertEquals("true", sent.getString("doConversion"));

		click(button(1)); // close: the next queued campaign
		waitUntil("next image", 10000, () -> history(app, "json") != null);
		// The JSON deep link goes to the listener passed to showPopUp, not to an intent.
		click(button(0));
		assertEquals(List.of("{\"item\":7}"), deepLinks);
		assertEquals(List.of("click", "cancel", "click"), events);
	}

	@Test
	public void notTodayBoxHidesTheCampaignAndLastCloseClearsState() throws Exception {
		// Only campaign a offers the not-today box.
		store(app, spaces("space", web("a", 1).put("stopTodayOption", true), web("b", 2)));
		IgawLiveOps.showPopUp(activity, "space", null);
		assertEquals(page("a"), page());
		waitUntil("impression", 5000, () -> history(app, "a") != null);

		// The box is checked before the close button, so closing a keeps show-today as 0 and moves
		// on to b.
		click(views(shown(), CustomCheckBox.class).get(0));
		click(button(0));
		assertEquals(page("b"), page());
		waitUntil("not today kept", 5000, () -> history(app, "a").getIsShowTodayOption() == 0);
		// Closing the last queued popup leaves nothing shown and clears PopUpHandler's static
		// popup state.
		click(button(0));
		assertNull(shown());
		assertNull(PopUpHandler.popupDialog);
		assertNull(PopUpHandler.currentPopupCp);
		assertEquals(List.of("cancel", "cancel"), events);

		// Showing the space again skips a, hidden for today, and starts at b.
		IgawLiveOps.showPopUp(activity, "space", null);
		assertEquals(page("b"), page());
	}

	@Test
	public void backAndDestroyPopupShowNextQueuedAndDestroyAllDropsTheQueue() throws Exception {
		// Four page campaigns are queued in order a, b, c, d.
		store(app, spaces("space", web("a", 1), web("b", 2), web("c", 3), web("d", 4)));
		IgawLiveOps.showPopUp(activity, "space", null);
		assertEquals(page("a"), page());
		// Back closes a as a cancel, and idling the looper lets b appear.
		shown().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page("b"), page());
		assertEquals(List.of("cancel"), events);
		// destroyPopup closes the current popup and shows the next, c.
		IgawLiveOps.destroyPopup();
		assertEquals(page("c"), page());
		IgawLiveOps.destroyAllPopups();
		assertNull(shown());
		// After destroyAllPopups the queue is gone, so destroyPopup does not bring up d.
		IgawLiveOps.destroyPopup();
		assertNull(shown());
		assertNull(PopUpHandler.currentPopupCpList);
	}
}
