/*
 * Tests registration-id handling. initialize stores an id, tells the listener and sends it with
 * the ad id at least 3 s later, and a second initialize runs again 15 s later. An expired id, or
 * one stored under another app version, is unmarked and replaced. resume sends queued push
 * tracking and a pending enable value, and later a third-party id received by broadcast. waitSent
 * is the common finish line, requiring both a recorded request and the registered mark.
 */
package com.igaworks.liveops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.example.liveops.backend.BackendStub;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.LiveOpsPushTrackingDAO;
import com.igaworks.liveops.dao.PushMsgList;
import com.igaworks.liveops.pushservice.LiveOpsPushService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class RegistrationTest extends LiveOpsTestBase {

	private final LiveOpsCommonDAO dao = LiveOpsCommonDAO.getInstance();

	/**
	 * Re-read from the stub on each call, so polls see requests that have just arrived.
	 */
	private static List<JSONObject> sent() {
		return BackendStub.received("/v1/users/updateRegistration");
	}

	// Waits until n registrations reached the backend and the last answer marked the id registered.
	private void waitSent(int n, long timeoutMs) throws Exception {
		// Requiring the registered mark as well means the answer has been handled, not just the
		// request recorded.
		waitUntil(n + " updateRegistration", timeoutMs, () -> sent().size() >= n && dao.getRegisteredOnServer(app));
	}

	@Test
	public void initializeStoresIdAndSendsItThreeSecondsLater() throws Exception {
		List<String> told = new ArrayList<>();
		// The listener is set before initialize so that it hears the first id.
		IgawLiveOps.setRegistrationIdEventListener(told::add);
		long start = System.currentTimeMillis();
		IgawLiveOps.initialize(app);
		waitSent(1, 10000);
		// At least 3000 ms pass between initialize and the first send.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		String regId = dao.getGCMRegistrationId(app);
		assertEquals(regId, sent().get(0).getString("registrationId"));
		assertEquals(CoreIDDAO.getInstance().getGoogleAdId(app), sent().get(0).getString("adid"));
		// The listener heard exactly one id, the one stored and sent.
		assertEquals(Collections.singletonList(regId), told);
		// The stored app version is 1 in this test environment.
		assertEquals(1, dao.getAppVersion(app));
		// The expiry is now plus 7 days (7 × 86400000 = 604800000 ms), within a 60000 ms
		// tolerance.
		assertEquals(System.currentTimeMillis() + 7 * 86400000L, dao.getExpirationTime(app), 60000);
	}

	// The stored ad id differs from the core's: the first send turns into updateAdid (job 15), and the
	// repeat initialize 15 s later sends the id that was held back.
	@Test
	public void repeatInitializeRunsAgain15sLaterAndSendsIdHeldBackByAdIdChange() throws Exception {
		dao.setAdid(app, "old-ad");
		String adId = CoreIDDAO.getInstance().getGoogleAdId(app);
		long start = System.currentTimeMillis();
		IgawLiveOps.initialize(app);
		IgawLiveOps.initialize(app);
		waitUntil("stored ad id replaced", 5000, () -> adId.equals(dao.getAdid(app)));
		JSONObject update = BackendStub.received("/v1/users/updateAdid").get(0);
		assertEquals("old-ad", update.getString("old"));
		assertEquals(adId, update.getString("new"));
		// The 22000 ms bound covers the 15 s wait plus the send's own delay.
		waitSent(1, 22000);
		assertTrue(System.currentTimeMillis() - start >= 15000);
		assertEquals(dao.getGCMRegistrationId(app), sent().get(0).getString("registrationId"));
	}

	// Case 0: the stored id expired; case 1: it was stored by another app version.
	@Test
	public void expiredOrOtherVersionIdIsUnmarkedAndReplaced() throws Exception {
		List<String> renewed = new ArrayList<>();
		for (int c = 0; c < 2; c++) {
			dao.setGCMRegistrationId(app, "old-" + c);
			// Case 0 keeps version 1 and moves the expiry 1000 ms into the past; case 1 keeps the
			// expiry a day ahead and sets version 0.
			dao.setAppVersion(app, c == 0 ? 1 : 0);
			dao.setExpirationTime(app, System.currentTimeMillis() + (c == 0 ? -1000 : 86400000L));
			// The id is marked registered first, so the assertion below shows that initialize
			// clears the mark before returning.
			dao.setRegisteredOnServer(app, true);
			LiveOpsPushService.initialize(app);
			assertFalse(dao.getRegisteredOnServer(app));
			// Copied into a local for the lambda, since c changes.
			String old = "old-" + c;
			// Waits for this case's replacement id before the next case overwrites the stored one.
			waitUntil("new id " + c, 5000, () -> !dao.getGCMRegistrationId(app).equals(old));
			renewed.add(dao.getGCMRegistrationId(app));
		}
		// Two sends, one per case.
		waitSent(2, 10000);
		List<String> ids = new ArrayList<>();
		for (JSONObject o : sent()) ids.add(o.getString("registrationId"));
		// Both lists are sorted, since the sends need not arrive in loop order.
		Collections.sort(ids);
		Collections.sort(renewed);
		assertEquals(renewed, ids);
		// The two renewed ids differ, so each case got its own.
		assertNotEquals(renewed.get(0), renewed.get(1));
	}

	@Test
	public void resumeSendsQueuedTrackingAndPendingEnableThenNewerThirdPartyId() throws Exception {
		login("user-1");
		long now = System.currentTimeMillis();
		// Runs the DAO's Add task directly, queuing one tracking entry in the preferences that the
		// wait below watches.
		new LiveOpsPushTrackingDAO(app).new Add("ck-1", "sub-1", now, "title", "body").run();
		PushMsgList.addPushMsg2List(app, "ck-1", "sub-1", now, "title", "body");
		dao.setTemporaryGcmPushEnable(app, false);
		// A registration broadcast brings in an id from outside the library; idling delivers it,
		// and it is stored as the third-party id.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "3rd-party-id"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3rd-party-id", dao.get3rdGCMRegistrationId(app));

		long start = System.currentTimeMillis();
		IgawLiveOps.resume(app);
		// The tracking entry is removed from preferences once it has been sent.
		waitUntil("tracking entry sent and removed", 8000,
				() -> app.getSharedPreferences("LiveOps_PushTracking", Context.MODE_PRIVATE).getAll().isEmpty());
		assertTrue(System.currentTimeMillis() - start >= 3000);
		// The tracked fields sit in a JSON string under the json key, so that string is parsed
		// again.
		JSONObject tracked = new JSONObject(BackendStub.received("/v1/Message/PushTrackingComplete").get(0).getString("json"));
		assertEquals("ck-1", tracked.getString("ck"));
		assertEquals("sub-1", tracked.getString("sub_ck"));
		// The stored push message list is emptied as well.
		assertTrue(PushMsgList.getPushMsgList(app).isEmpty());
		waitUntil("pending enable value sent", 5000, () -> !dao.hasTemporaryGcmPushEnable(app));
		assertFalse(BackendStub.received("/v1/users/enablePushService").get(0).getBoolean("enable"));

		// The third-party id goes out last, at least 33000 ms after resume, hence the 40000 ms
		// bound.
		waitSent(1, 40000);
		assertTrue(System.currentTimeMillis() - start >= 33000);
		assertEquals("3rd-party-id", sent().get(0).getString("registrationId"));
	}
}
