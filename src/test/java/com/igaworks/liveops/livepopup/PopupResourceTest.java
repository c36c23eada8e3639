/*
 * Tests fetching popup spaces with requestPopupResource and the storing rule in
 * PopUpHandler.storePopUpSpaces2SP. The stored spaces and revision change only for an answer with
 * code 0, popupSpaces present and a positive revision above the stored one. request returns a list
 * the result listener appends to, so callers poll it with waitUntil. The stub's getPopups answer
 * is set first with BackendStub.setPopupSpaces, and the stored state is read back through
 * LiveOpsCommonDAO.
 */
package com.igaworks.liveops.livepopup;

import static com.igaworks.liveops.livepopup.ShowPopupTest.campaign;
import static com.igaworks.liveops.livepopup.ShowPopupTest.spaces;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.liveops.backend.BackendStub;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.LiveOpsTestBase;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PopupResourceTest extends LiveOpsTestBase {

	private final LiveOpsCommonDAO dao = LiveOpsCommonDAO.getInstance();

	private List<Boolean> request() throws Exception {
		List<Boolean> results = new CopyOnWriteArrayList<Boolean>();
		IgawLiveOps.requestPopupResource(app, ok -> results.add(ok));
		return results;
	}

	/**
	 * Builds a getPopups-style answer text with code, revision and popupSpaces.
	 */
	private static String answer(int code, int revision, JSONArray spaces) throws Exception {
		return new JSONObject().put("code", code).put("revision", revision).put("popupSpaces", spaces).toString();
	}

	@Test
	public void requestPopupResourceStoresSpacesAndRevision() throws Exception {
		JSONArray spaces = spaces("space", campaign("c", 1));
		// The stub answers getPopups with these spaces at revision 5.
		BackendStub.setPopupSpaces(spaces, 5);
		List<Boolean> first = request();
		List<Boolean> second = request(); // while the first is in flight: ignored
		waitUntil("listener", 10000, () -> !first.isEmpty());
		assertEquals(List.of(true), first);
		assertTrue(second.isEmpty());
		List<JSONObject> sent = BackendStub.received("/v1/users/getPopups");
		assertEquals(1, sent.size());
		// Nothing is stored yet, so the request carries revision 0.
		assertEquals(0, sent.get(0).getInt("revision"));
		assertEquals("123456789", sent.get(0).getString("appKey"));
		assertEquals(5, dao.getPopupInfoRevision(app));
		assertEquals(spaces.toString(), new JSONArray(dao.getPopUpSpaces(app)).toString());
	}

	@Test
	public void storedSpacesAreReplacedOnlyByANewPositiveRevision() throws Exception {
		String a = spaces("a", campaign("c", 1)).toString(), b = spaces("b", campaign("c", 1)).toString();
		// Stores spaces a at revision 5 as the baseline the cases below must leave unchanged.
		assertTrue(PopUpHandler.storePopUpSpaces2SP(app, answer(0, 5, new JSONArray(a))));
		// {answer, result}: none of these replaces the stored spaces of revision 5
		Object[][] kept = {
				{ answer(0, 5, new JSONArray(b)), true }, // same revision
				{ answer(0, 0, new JSONArray(b)), true }, // revision not positive
				{ answer(3, 6, new JSONArray(b)), false }, // error code
				{ new JSONObject().put("code", 0).put("revision", 6).toString(), false }, // no popupSpaces
				{ null, false } };
		for (Object[] k : kept) {
			// The answer text is the failure message, naming the case that broke.
			assertEquals(String.valueOf(k[0]), k[1], PopUpHandler.storePopUpSpaces2SP(app, (String) k[0]));
			assertEquals(a, new JSONArray(dao.getPopUpSpaces(app)).toString());
			assertEquals(5, dao.getPopupInfoRevision(app));
		}
		// A higher positive revision with code 0 replaces both the spaces and the revision.
		assertTrue(PopUpHandler.storePopUpSpaces2SP(app, answer(0, 6, new JSONArray(b))));
		assertEquals(b, new JSONArray(dao.getPopUpSpaces(app)).toString());
		assertEquals(6, dao.getPopupInfoRevision(app));

		// getPopups at the current revision answers popupSpaces null: the stored spaces stay, success.
		BackendStub.setPopupSpaces(new JSONArray(a), 6);
		List<Boolean> results = request();
		waitUntil("listener", 10000, () -> !results.isEmpty());
		assertEquals(List.of(true), results);
		// The request carries the stored revision 6.
		assertEquals(6, BackendStub.received("/v1/users/getPopups").get(0).getInt("revision"));
		assertEquals(b, new JSONArray(dao.getPopUpSpaces(app)).toString());
	}
}
