/*
 * Checks which campaigns of a stored popup space pass the display filters. Each campaign starts
 * from a base that passes everything and changes one field. add records in expected whether a
 * campaign should pass, and passing reads back the ids PopUpHandler.getSpaceInfo keeps, so a
 * single assertEquals compares the whole set. Impression history is written straight into
 * PopupHistoryDAO before login so count, session and not-today limits have data. whereOperators
 * shows that without a logged-in user nothing passes, then matches where-conditions against fixed
 * user attributes.
 */
package com.igaworks.liveops.livepopup;

import static com.igaworks.liveops.livepopup.ShowPopupTest.campaign;
import static com.igaworks.liveops.livepopup.ShowPopupTest.history;
import static org.junit.Assert.assertEquals;

import com.example.liveops.backend.BackendStub;
import com.igaworks.core.AESGetPuid;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.LiveOpsTestBase;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.pushservice.PushServiceImpl;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CampaignFilterTest extends LiveOpsTestBase {

	/**
	 * A TreeSet makes failure messages list ids in sorted order; equality with the result set does
	 * not depend on order.
	 */
	private final Set<String> expected = new TreeSet<String>();
	private final JSONArray campaigns = new JSONArray();

	private JSONObject add(String id, boolean shows) throws Exception {
		if (shows) expected.add(id);
		// The order is the current array length, so campaigns get orders 0, 1, 2 and so on in the
		// order they are added.
		JSONObject c = campaign(id, campaigns.length());
		campaigns.put(c);
		return c;
	}

	private Set<String> passing(String spaceKey) {
		Set<String> ids = new TreeSet<String>();
		for (LiveOpsPopupCampaign c : PopUpHandler.getSpaceInfo(app, spaceKey).getCampaigns()) ids.add(c.getCampaignId());
		return ids;
	}

	private void store(String spaceKey, JSONArray cps) throws Exception {
		// The spaces go through ShowPopupTest.store, which gives them the next revision so they
		// replace what is stored.
		ShowPopupTest.store(app, new JSONArray().put(new JSONObject().put("popupSpaceKey", spaceKey).put("placementType", 0).put("campaigns", cps)));
	}

	private void loginDone() throws Exception {
		login("user-1");
		// Waiting for users/save makes sure login has finished before filtering depends on the
		// user.
		waitUntil("users/save", 10000, () -> !BackendStub.received("/v1/users/save").isEmpty());
	}

	// One impression of the campaign kept at the given time (as LiveDialogContentsCreator keeps it).
	private void shown(String id, Date at) throws Exception {
		String t = PopUpHandler.DB_DATE_FORMAT.format(at);
		// The same timestamp string goes into both the date and the hour history, so a single
		// impression counts toward both day and hour limits.
		JSONObject h = new JSONObject().put("popup_shown_date_history", new JSONArray().put(t)).put("popup_shown_hour_history", new JSONArray().put(t));
		PopupHistoryDAO.getDAO(app).insertSingleCpHistory("space", id, t, h.toString());
		// The history read is polled until the inserted record is visible.
		waitUntil("history " + id, 5000, () -> history(app, id) != null);
	}

	@Test
	public void campaignFilters() throws Exception {
		// DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so today is 0 to 6 in GMT+9; on a
		// Monday it is 1 and otherDay gets (1+1)%7 = 2.
		int today = Calendar.getInstance(TimeZone.getTimeZone("GMT+9")).get(Calendar.DAY_OF_WEEK) - 1;
		// 24 * 3600 * 1000L is 86,400,000 ms, one day earlier.
		Date now = new Date(), yesterday = new Date(now.getTime() - 24 * 3600 * 1000L);
		add("plain", true);
		add("statusAbsent", true).remove("status");
		add("paused", false).put("status", 1);
		add("otherTestDevice", false).put("puids", new JSONArray().put("someone-else"));
		add("emptyPuids", true).put("puids", new JSONArray());
		add("notStarted", false).put("noticePeriodStart", "2099-01-01T00:00:00");
		add("ended", false).put("noticePeriodEnd", "2001-01-01T00:00:00");
		add("noPeriod", true).remove("noticePeriodStart");
		// This strips the end date from the campaign added just above, so noPeriod has neither
		// bound.
		campaigns.getJSONObject(campaigns.length() - 1).remove("noticePeriodEnd"); // no bound: no limit
		// A start of 23:59:59 has not been reached at any earlier second of the day, and an end of
		// 00:00:00 has already passed.
		add("beforeTime", false).put("noticeTimeStart", "23:59:59");
		add("afterTime", false).put("noticeTimeEnd", "00:00:00");
		add("inTime", true).put("noticeTimeStart", "00:00:00").put("noticeTimeEnd", "23:59:59");
		add("otherDay", false).put("noticeDay", new JSONArray().put((today + 1) % 7));
		add("today", true).put("noticeDay", new JSONArray().put(today));
		// A noticeMax of 0 with no history still passes.
		add("maxWithoutHistory", true).put("noticeMax", 0);
		// these have been shown once, now
		add("maxReached", false).put("noticeMax", 1);
		add("maxLeft", true).put("noticeMax", 2);
		// noticeLimitTime 0 limits per day and 1 per hour; one impression now fills a limit of 1
		// but not of 2.
		add("dayFull", false).put("noticeLimitTime", 0).put("noticeLimitMax", 1);
		add("dayLeft", true).put("noticeLimitTime", 0).put("noticeLimitMax", 2);
		add("hourFull", false).put("noticeLimitTime", 1).put("noticeLimitMax", 1);
		add("hourLeft", true).put("noticeLimitTime", 1).put("noticeLimitMax", 2);
		add("sessionFull", false).put("noticeSessionMax", 1);
		// earlierSession has the same session limit as sessionFull, but its impression is kept
		// under another session index below.
		add("earlierSession", true).put("noticeSessionMax", 1);
		// It was shown yesterday, so today's count is 0 and its day limit of 1 is not reached.
		add("notTodayYesterday", true).put("noticeLimitTime", 0).put("noticeLimitMax", 1);
		store("space", campaigns);
		for (String id : new String[] { "maxReached", "maxLeft", "dayFull", "dayLeft", "hourFull", "hourLeft", "sessionFull" }) shown(id, now);
		shown("notTodayYesterday", yesterday);
		PopupHistoryDAO.getDAO(app).updateShowTodayOption("space", "notTodayYesterday", 0);
		waitUntil("not today", 5000, () -> history(app, "notTodayYesterday").getIsShowTodayOption() == 0);
		// Setting sessionIndex to 9 while writing the impression puts it in another session;
		// resetting to 0 makes the current session empty for that campaign.
		PushServiceImpl.sessionIndex = 9;
		shown("earlierSession", now);
		PushServiceImpl.sessionIndex = 0;

		loginDone();
		assertEquals(expected, passing("space"));
		waitUntil("not today reset", 5000, () -> history(app, "notTodayYesterday").getIsShowTodayOption() == 1);

		// On a test device the period and the user's conditions are not checked, for the campaigns
		// that name it only: later campaigns and later calls are filtered as before.
		String puid = AESGetPuid.encrypt(CoreIDDAO.getInstance().getGoogleAdId(app));
		JSONArray spaces = ShowPopupTest.spaces("test", campaign("forTester", 1).put("noticePeriodEnd", "2001-01-01T00:00:00")
				.put("where", new JSONObject().put("level", 99)).put("puids", new JSONArray().put("x").put(puid)),
				campaign("otherTester", 2).put("puids", new JSONArray().put("x")), campaign("ended", 3).put("noticePeriodEnd", "2001-01-01T00:00:00"),
				campaign("plain", 4));
		// The "later" space is appended to the same array, so both spaces are stored under one
		// revision.
		ShowPopupTest.store(app, spaces.put(ShowPopupTest.spaces("later", campaign("endedLater", 1).put("noticePeriodEnd", "2001-01-01T00:00:00")).get(0)));
		assertEquals(Set.of("forTester", "plain"), passing("test"));
		assertEquals(Set.of(), passing("later"));
	}

	@Test
	public void whereOperators() throws Exception {
		// Each case is lenient JSON text, accepted by org.json with unquoted keys and single
		// quotes, paired with whether it matches the user set below: level 10, name alice, vip
		// true and joined 2020-05-01T10:00:00.
		Object[][] cases = {
				{ "{}", true }, { "{level:10}", true }, { "{level:11}", false }, { "{name:'alice'}", true }, { "{name:'bob'}", false },
				{ "{vip:true}", true }, { "{vip:false}", false }, { "{level:10,name:'bob'}", false },
				{ "{level:{$ne:10}}", false }, { "{level:{$ne:5}}", true },
				{ "{level:{$gte:10}}", true }, { "{level:{$gte:11}}", false },
				{ "{level:{$lte:10}}", true }, { "{level:{$lte:9}}", false },
				{ "{level:{$gt:9}}", true }, { "{level:{$gt:10}}", false },
				{ "{level:{$lt:11}}", true }, { "{level:{$lt:10}}", false }, { "{level:{$gte:5,$lt:10}}", false }, { "{nokey:{$gte:5}}", false },
				{ "{name:{$regex:'^al'}}", true }, { "{name:{$regex:'^b'}}", false },
				{ "{name:{$exists:true}}", true }, { "{nokey:{$exists:true}}", false }, { "{nokey:{$exists:false}}", true },
				{ "{$or:[{level:1},{name:'alice'}]}", true }, { "{$or:[{level:1},{name:'bob'}]}", false },
				{ "{$and:[{level:10},{name:'alice'}]}", true }, { "{$and:[{level:10},{name:'bob'}]}", false },
				{ "{joined:{$gte:'2020-01-01 00:00:00'}}", true }, { "{joined:{$lt:'2020-01-01 00:00:00'}}", false },
				{ "{joined:'2020-05-01 10:00:00'}", true }, { "{missing:{$gte:0}}", true }, { "{level:{$in:[10]}}", false } };
		// The condition text is both the campaign id and its where object, so expected holds
		// exactly the matching conditions.
		for (Object[] c : cases) add((String) c[0], (Boolean) c[1]).put("where", new JSONObject((String) c[0]));
		store("space", campaigns);
		assertEquals("no user: nothing shows", Set.of(), passing("space"));
		loginDone();
		LiveOpsUser user = LiveOpsUser.getLiveOpsUser();
		// Attributes are put on the logged-in user object directly, with no upload, before
		// filtering.
		user.put("level", 10);
		user.put("name", "alice").put("vip", true).put("joined", "2020-05-01T10:00:00");
		assertEquals(expected, passing("space"));
	}
}
