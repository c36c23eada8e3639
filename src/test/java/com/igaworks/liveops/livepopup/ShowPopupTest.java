/*
 * Holds helpers the popup tests share, plus two tests of showing a popup. The helpers build
 * campaign and space JSON, store spaces, find the shown dialog and its views, and read a
 * campaign's impression history. store passes spaces through storePopUpSpaces2SP as a code 0
 * answer one revision above the stored one, so each call replaces what is there. The first test
 * checks ordering, image sizing and impression records; the second checks that, with no user,
 * showPopUp keeps retrying on the main looper and then logs in with a stored user id.
 */
package com.igaworks.liveops.livepopup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.liveops.ExampleRun;
import com.example.liveops.backend.BackendStub;
import com.igaworks.dao.tracking.TrackingActivitySQLiteDB;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.LiveOpsTestBase;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.PopupHistoryModel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ShowPopupTest extends LiveOpsTestBase {

	/**
	 * The stub serves this 720x900 image; its size is used in the width-fitting check below.
	 */
	static final String IMG = "https://api.backend.example/image/720x900.png";

	// A campaign that passes every filter: image, no link.
	public static JSONObject campaign(String id, int order) throws Exception {
		return ExampleRun.campaign(id, "space", order, IMG);
	}

	static JSONObject web(String id, int order) throws Exception {
		// noticeViewType 1 with a webPageUrl makes a page popup whose URL PopupActionTest.page(id)
		// rebuilds.
		return campaign(id, order).put("noticeViewType", 1).put("webPageUrl", "https://api.backend.example/page/" + id);
	}

	public static JSONArray spaces(String key, JSONObject... campaigns) throws Exception {
		JSONArray cps = new JSONArray();
		for (JSONObject c : campaigns) cps.put(c);
		return new JSONArray().put(new JSONObject().put("popupSpaceKey", key).put("placementType", 0).put("campaigns", cps));
	}

	// Stores the spaces as a getPopups answer under the next revision.
	public static void store(Context c, JSONArray spaces) throws Exception {
		// One above the stored revision, since storePopUpSpaces2SP keeps the stored spaces for the
		// same or a lower revision.
		int rev = LiveOpsCommonDAO.getInstance().getPopupInfoRevision(c) + 1;
		assertTrue(PopUpHandler.storePopUpSpaces2SP(c, new JSONObject().put("code", 0).put("revision", rev).put("popupSpaces", spaces).toString()));
	}

	public static Activity activity() {
		// setup() runs the activity through its start-up lifecycle so dialogs can be shown on it.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	public static LiveOpsPopup shown() {
		LiveOpsPopup p = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The last showing LiveOpsPopup in shown order wins; null when none is showing.
			if (d instanceof LiveOpsPopup && d.isShowing()) p = (LiveOpsPopup) d;
		}
		return p;
	}

	static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
		// Depth-first, parent before children, so indices follow the view tree order.
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
		}
		return out;
	}

	public static <T extends View> List<T> views(Dialog d, Class<T> type) {
		return views(d.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	public static PopupHistoryModel history(Context c, String id) {
		// History is always read for the space key "space".
		return PopupHistoryDAO.getDAO(c).getSingleCampaignHistory("space", id);
	}

	@Test
	public void showPopUpShowsFirstByOrderFittedToWidthAndKeepsImpression() throws Exception {
		login("user-1");
		// "second" is listed first but has order 2, so order and not list position decides what is
		// shown.
		store(app, spaces("space", campaign("second", 2).put("img", "https://api.backend.example/image/100x100.png"), campaign("first", 1)));
		Activity a = activity();
		IgawLiveOps.showPopUp(a, "space", null);
		waitUntil("impression", 10000, () -> history(app, "first") != null);

		assertEquals(1, history(app, "first").getNotice_count());
		assertNull(history(app, "second"));
		// Only the shown campaign's image is downloaded; the 100x100 one never is.
		assertTrue(BackendStub.requests().contains("GET /image/720x900.png"));
		assertFalse(BackendStub.requests().contains("GET /image/100x100.png"));
		ImageView image = null;
		for (ImageView iv : views(shown(), ImageView.class)) {
			if (((View) iv.getParent()).getId() == 1010) image = iv;
		}
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		DisplayMetrics m = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(m);
		// The bitmap is fitted to the display width with height scaled to match, e.g. a 480 px
		// width gives 900 * 480 / 720 = 600 px.
		assertEquals(m.widthPixels, b.getWidth());
		assertEquals(900 * m.widthPixels / 720, b.getHeight());
		// The impression table must hold exactly one row for this campaign's conversion key, in
		// space "space", marked as first time.
		Cursor c = TrackingActivitySQLiteDB.getInstance(app).getReadableDatabase().query("impression",
				new String[] { "space_key", "is_first_time" }, "conversion_key=?", new String[] { "ck-first" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("space", c.getString(0));
		assertEquals(1, c.getInt(1));
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void withoutUserRetriesEvery400msThenLogsInWithStoredUserId() throws Exception {
		store(app, spaces("space", web("only", 1)));
		// A stored user id under userId in these preferences is what the retry later logs in with.
		app.getSharedPreferences("persistantDemoForTracking", 0).edit().putString("userId", "user-7").commit();
		Activity a = activity();
		IgawLiveOps.showPopUp(a, "space", null);
		// Seven 400 ms steps, 2.8 s of looper time, pass with no login request.
		for (int i = 0; i < 7; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(BackendStub.received("/v1/users/login").isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the 8th try logs in
		// Polls up to 200 times 50 ms, 10 s, for the login request sent off the main thread.
		for (int i = 0; i < 200 && BackendStub.received("/v1/users/login").isEmpty(); i++) Thread.sleep(50);
		assertEquals("user-7", BackendStub.received("/v1/users/login").get(0).getString("userId"));
		waitUntil("popup", 10000, () -> shown() != null && history(app, "only") != null);
	}
}
