/*
 * Checks that each of seven BackendRequestManager collection calls posts the caller's JSON to its
 * own backend path and passes the answer back. It then checks the reported version and two server
 * error names.
 */
package com.igaworks.liveops;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.example.liveops.backend.BackendStub;
import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;

public class BackendRequestTest extends LiveOpsTestBase {

	/**
	 * This is the shape the seven collection methods share, so method references let one loop send
	 * them all.
	 */
	private interface Call {
		void send(Context context, String json, ILiveOpsHTTPSCallback callback);
	}

	@Test
	public void collectionCallsPostCallersJsonAndHandBackAnswer() throws Exception {
		BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
		Map<String, Call> calls = new LinkedHashMap<>();
		calls.put("create", bm::createCollection);
		calls.put("remove", bm::removeCollection);
		calls.put("createRow", bm::createRowCollection);
		calls.put("count", bm::countCollection);
		calls.put("getRow", bm::getCollectionRow);
		calls.put("batch", bm::delCollectionRow);
		calls.put("save", bm::updateCollectionRow);
		// A concurrent map, since answers may arrive on request threads while the test polls its
		// size.
		Map<String, String> answers = new ConcurrentHashMap<>();
		for (Map.Entry<String, Call> c : calls.entrySet()) {
			String op = c.getKey();
			// Each body names the collection c-op, so the stub's record for a path can be tied
			// back to its call. A null response is stored as the text "null", which the JSON parse
			// below rejects.
			c.getValue().send(app, new JSONObject().put("collection", "c-" + op).toString(),
					(response, e) -> answers.put(op, String.valueOf(response)));
		}
		waitUntil("all answers", 10000, () -> answers.size() == calls.size());
		for (String op : calls.keySet()) {
			// The map key doubles as the path's last segment; for example, count goes to
			// /v1/collections/count.
			assertEquals(op, "c-" + op, BackendStub.received("/v1/collections/" + op).get(0).getString("collection"));
			assertEquals(op, 0, new JSONObject(answers.get(op)).getInt("code"));
		}
	}

	@Test
	public void versionAndServerErrorNames() {
		assertEquals("1.5.2", IgawLiveOpsUpdateLog.getVersion());
		// Code 6 maps to INVALID_SESSION, while 0 maps to the unknown-code text.
		assertEquals("INVALID_SESSION", LiveOpsNetConfiguration.getServerErrorMsg(6));
		assertEquals("Unknown error Code", LiveOpsNetConfiguration.getServerErrorMsg(0));
	}
}
