/*
 * Drives ExampleActivity under Robolectric against BackendStub, which is seeded with one popup
 * space holding one campaign that passes every filter. It then polls for up to 30 seconds until
 * four signs of the whole flow appear: a registration id posted to the updateRegistration
 * endpoint, a logged-in LiveOpsUser, a showing LiveOpsPopup dialog and a request for the campaign
 * image. Afterwards it prints what it found and every request the backend recorded. It fails only
 * if the registration, the user or the popup is missing; a missing image fetch alone does not fail
 * it.
 */
package com.example.liveops;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.example.liveops.backend.BackendStub;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.livepopup.LiveOpsPopup;
import com.igaworks.liveops.livepopup.PopUpHandler;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Runs ExampleActivity against the backend stand-in and prints what came back:
// mvn -q test -Dtest=ExampleRun -Dredirect.output=false -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	// An image campaign that passes every filter: running (status 0), for everyone (empty where),
	// inside its period, on every day of the week.
	public static JSONObject campaign(String id, String spaceKey, int order, String imageUrl) throws Exception {
		// The ck value is derived from the id, so "campaign-1" gets "ck-campaign-1", which keeps
		// it distinct per campaign.
		return new JSONObject()
				.put("_id", id).put("popupSpaceId", spaceKey).put("name", id).put("order", order)
				.put("status", 0).put("noticeViewType", 0).put("img", imageUrl).put("webPageUrl", "")
				.put("noticeLinkType", 0).put("buttonText", "Open").put("linkUrl", "").put("deepLink", "")
				.put("deepLinkUrl", "").put("stopTodayOption", false).put("ck", "ck-" + id).put("sub_ck", "1")
				.put("noticePeriodStart", "2000-01-01T00:00:00").put("noticePeriodEnd", "2099-12-31T23:59:59")
				.put("noticeMax", 100).put("noticeDay", new JSONArray("[0,1,2,3,4,5,6]")).put("where", new JSONObject());
	}

	static JSONObject popupSpace(String spaceKey, String imageUrl) throws Exception {
		// The same key is written here and into each campaign's popupSpaceId, so the campaign
		// belongs to the space it is listed under.
		return new JSONObject().put("popupSpaceKey", spaceKey).put("placementType", 0)
				.put("campaigns", new JSONArray().put(campaign("campaign-1", spaceKey, 1, imageUrl)));
	}

	@Test
	public void run() throws Exception {
		BackendStub.start();
		BackendStub.reset();
		// The space key is ExampleActivity.POPUP_SPACE, so the space served is the one the
		// activity asks showPopUp for. The image path must match the request string checked in the
		// loop.
		BackendStub.setPopupSpaces(new JSONArray().put(popupSpace(ExampleActivity.POPUP_SPACE, "https://api.backend.example/image/720x900.png")));

		// setup() drives create, start and resume, so onCreate initializes the library and
		// onResume requests the popup resources.
		Robolectric.buildActivity(ExampleActivity.class).setup();

		String registrationId = null;
		Dialog popup = null;
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Advances the paused main looper by 100 ms so posted work, such as showing the
			// dialog, runs; the sleep below gives background threads real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			List<JSONObject> registrations = BackendStub.received("/v1/users/updateRegistration");
			// Keeps the latest registration. optString gives "" rather than null for a body
			// without registrationId, and that still counts as reached.
			if (!registrations.isEmpty()) registrationId = registrations.get(registrations.size() - 1).optString("registrationId");
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// A later showing popup replaces an earlier one; dismissed dialogs are ignored.
				if (d instanceof LiveOpsPopup && d.isShowing()) popup = d;
			}
			boolean imageFetched = BackendStub.requests().contains("GET /image/720x900.png");
			if (registrationId != null && LiveOpsUser.getLiveOpsUser() != null && popup != null && imageFetched) break;
			Thread.sleep(100);
		}

		LiveOpsUser user = LiveOpsUser.getLiveOpsUser();
		System.out.println("registration sent: " + registrationId);
		System.out.println(user == null ? "user logged in: none"
				: "user logged in: " + user.getString("objectId") + " (userId " + user.optString("userId") + ", session " + user.optString("sessionId") + ")");
		System.out.println(popup == null ? "popup shown: none"
				: "popup shown: " + PopUpHandler.currentSpaceId + " / " + PopUpHandler.currentPopupCp.getCampaignId());
		for (String request : BackendStub.requests()) {
			System.out.println("backend received: " + request);
		}
		// The image fetch is only a wait condition, never asserted.
		assertNotNull("no registration id reached the backend", registrationId);
		assertNotNull("no user logged in", user);
		assertTrue("no popup shown", popup != null);
	}
}
