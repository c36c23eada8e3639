/*
 * Tests enableService against the backend stub. The local value and a pending copy are stored at
 * once; the pending copy goes out at least 3 s later and is then cleared. The listener form
 * reports a result that depends on the user state and the answer code. A changed ad id is sent
 * through updateAdid instead of enablePushService.
 */
package com.igaworks.liveops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.liveops.backend.BackendStub;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.net.BackendRequestManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class PushEnableTest extends LiveOpsTestBase {

	/**
	 * The singleton DAO is read directly to see the stored push values and ad id.
	 */
	private final LiveOpsCommonDAO dao = LiveOpsCommonDAO.getInstance();
	private final List<Boolean> results = new CopyOnWriteArrayList<>();

	// The deprecated form, whose listener hears the result on the main thread.
	private void enableWithListener(boolean enable) throws Exception {
		// The size is taken before the call, so the wait ends on this call's result and not an
		// earlier one.
		int n = results.size();
		IgawLiveOps.enableService(app, enable, results::add);
		waitUntil("enableService result", 8000, () -> results.size() > n);
	}

	@Test
	public void enableServiceStoresLocallyThenSendsAndClearsPendingValue() throws Exception {
		IgawLiveOps.initialize(app);
		login("user-1");
		// Waits until the registration id is marked registered on the server, which is the code-0
		// case.
		waitUntil("registered", 10000, () -> dao.getRegisteredOnServer(app));
		long start = System.currentTimeMillis();
		IgawLiveOps.enableService(app, false);
		// Once the queue drains, the new value is stored locally and also kept as pending until it
		// is sent.
		drainQueue();
		assertFalse(dao.getLocalPushEnable(app));
		assertTrue(dao.hasTemporaryGcmPushEnable(app));
		// The pending value is cleared after the send, and the next check shows at least 3000 ms
		// passed first.
		waitUntil("pending value cleared", 8000, () -> !dao.hasTemporaryGcmPushEnable(app));
		assertTrue(System.currentTimeMillis() - start >= 3000);
		JSONObject sent = BackendStub.received("/v1/users/enablePushService").get(0);
		assertFalse(sent.getBoolean("enable"));
		// The request carries the current user's session id.
		assertEquals(LiveOpsUser.getSessionId(), sent.getString("sessionId"));
		// The same value again is only logged: nothing pending to send.
		IgawLiveOps.enableService(app, false);
		drainQueue();
		assertFalse(dao.hasTemporaryGcmPushEnable(app));
	}

	// No user, then code 8 (id not registered on the server), then code 6 (unknown session).
	// Code 0 is the registered case above.
	@Test
	public void enableServiceResultFollowsUserAndAnswerCode() throws Exception {
		// With no user yet, the result is false and nothing reaches the backend, as the count
		// below shows.
		enableWithListener(true);
		login("user-1");
		enableWithListener(true);
		// Overwrites the logged-in user's session id, so the next request is sent with one the
		// backend does not know.
		LiveOpsUser.getLiveOpsUser().put("sessionId", "stale");
		enableWithListener(true);
		assertEquals(Arrays.asList(false, true, false), results);
		// Only the second and third calls reach enablePushService, hence 2.
		assertEquals(2, BackendStub.received("/v1/users/enablePushService").size());
	}

	@Test
	public void changedAdIdIsSentAndReplacesStoredOneOnlyOnCodeZero() throws Exception {
		// A stored ad id that differs from the core SDK's makes the enable call send updateAdid
		// instead.
		dao.setAdid(app, "old-ad");
		String adId = CoreIDDAO.getInstance().getGoogleAdId(app);
		login("user-1");
		// The listener hears false, and no enablePushService request is made, as checked below.
		enableWithListener(true);
		// On code 0, the stored ad id becomes the core's.
		waitUntil("stored ad id replaced", 5000, () -> adId.equals(dao.getAdid(app)));
		JSONObject update = BackendStub.received("/v1/users/updateAdid").get(0);
		assertEquals("old-ad", update.getString("old"));
		assertEquals(adId, update.getString("new"));
		assertEquals(Arrays.asList(false), results);
		assertTrue(BackendStub.received("/v1/users/enablePushService").isEmpty());
		// A refused update (the backend answers 5 to an empty old id) keeps the stored id.
		BackendRequestManager.getBackendRequestManager().updateAdId(app, "", "new-ad", results::add);
		// A size of 2 counts the false result from enableWithListener plus this answer.
		waitUntil("updateAdId answer", 5000, () -> results.size() == 2);
		assertFalse(results.get(1));
		// This is still the id stored by the earlier code-0 update.
		assertEquals(adId, dao.getAdid(app));
	}
}
