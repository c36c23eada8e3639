package com.igaworks.liveops;

import static org.junit.Assert.assertEquals;

import com.example.liveops.backend.BackendStub;
import com.igaworks.liveops.core.LiveOpsUser;

import org.json.JSONObject;
import org.junit.Test;

public class UserTest extends LiveOpsTestBase {

	@Test
	public void setUserIdLogsInAndUploadsDeviceTargeting() throws Exception {
		IgawLiveOps.initialize(app);
		LiveOpsUser user = login("user-1");
		waitUntil("users/save", 10000, () -> !BackendStub.received("/v1/users/save").isEmpty());
		assertEquals("user-1", user.getString("userId"));
		assertEquals("android", user.getString("gp7"));
		JSONObject attrs = BackendStub.received("/v1/users/save").get(0).getJSONObject("attrs");
		assertEquals("android", attrs.getString("gp7"));
	}
}
