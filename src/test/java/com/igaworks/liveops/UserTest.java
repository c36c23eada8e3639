/*
 * Tests the user-facing side of the library against a backend stub. Setting a user id logs in and
 * uploads device targeting, and typed targeting values land both in the in-memory user and in the
 * users/save body. A failed login stops after a fixed number of attempts, a login answer without a
 * user still reports to its listener, and a tracked popup click becomes one conversion call after
 * a session start. Uploads run off the test thread, so each check polls the stub's recorded
 * requests with waitUntil first. Two tests use reflection to reach internals: a field read from
 * the current request thread and a callback constructor.
 */
package com.igaworks.liveops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;

import com.example.liveops.backend.BackendStub;
import com.igaworks.IgawCommon;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.livepopup.ShowPopupTest;
import com.igaworks.liveops.net.HttpUrlConnectionForLiveOps;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.pushservice.ConnectionEventListener;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.Test;

public class UserTest extends LiveOpsTestBase {

	@Test
	public void setUserIdLogsInAndUploadsDeviceTargeting() throws Exception {
		LiveOpsUser user = login("user-1");
		// users/save is sent after login returns, so the first request body is only readable once
		// the stub has recorded it.
		waitUntil("users/save", 10000, () -> !BackendStub.received("/v1/users/save").isEmpty());
		assertEquals("user-1", user.getString("userId"));
		// The key gp7 must hold "android" both on the local user object and in the first upload's
		// attrs.
		assertEquals("android", user.getString("gp7"));
		JSONObject attrs = BackendStub.received("/v1/users/save").get(0).getJSONObject("attrs");
		assertEquals("android", attrs.getString("gp7"));
	}

	@Test
	public void targetingDataGoesIntoUserAndUpload() throws Exception {
		LiveOpsUser user = login("user-1");
		// Login sends the first users/save, so the flush below makes the second, at index 1.
		waitUntil("login's users/save", 10000, () -> !BackendStub.received("/v1/users/save").isEmpty());
		IgawLiveOps.setTargetingData(app, "name", "kim");
		IgawLiveOps.setTargetingData(app, "level", 7);
		// 12345678901 is above Integer.MAX_VALUE (2147483647), so it would come back different if
		// it were narrowed to an int.
		IgawLiveOps.setTargetingData(app, "gold", 12345678901L);
		// The delta of 0 requires the exact double 0.1; the widened float 0.1f would be
		// 0.10000000149011612 and fail.
		IgawLiveOps.setTargetingData(app, "rate", 0.1f);
		IgawLiveOps.setTargetingData(app, "vip", true);
		// An empty key must be dropped; assertFalse(o.has("")) below checks both copies.
		IgawLiveOps.setTargetingData(app, "", "dropped");
		IgawLiveOps.flush(app);
		waitUntil("flush's users/save", 10000, () -> BackendStub.received("/v1/users/save").size() == 2);
		JSONObject attrs = BackendStub.received("/v1/users/save").get(1).getJSONObject("attrs");
		// The same checks run on the uploaded attrs and on the local user object.
		for (JSONObject o : new JSONObject[] { attrs, user }) {
			assertEquals("kim", o.getString("name"));
			assertEquals(7, o.getInt("level"));
			assertEquals(12345678901L, o.getLong("gold"));
			assertEquals(0.1, o.getDouble("rate"), 0);
			assertTrue(o.getBoolean("vip"));
			assertFalse(o.has(""));
		}
	}

	// True on the thread of a login request (other tests' late requests may run meanwhile).
	private static boolean isLogin(Thread t) {
		try {
			// The field is looked up on HttpUrlConnectionForLiveOps but read from t; for any other
			// thread, get throws and the catch returns false.
			Field url = HttpUrlConnectionForLiveOps.class.getDeclaredField("url");
			url.setAccessible(true);
			// String.valueOf turns a null url into "null", so an unset url is a non-login thread
			// and not an exception.
			return String.valueOf(url.get(t)).endsWith("/v1/users/login");
		} catch (Exception e) {
			return false;
		}
	}

	// Every connection to the backend fails: the first login and four retries, no more.
	@Test
	public void failedLoginIsRetriedFourTimes() throws Exception {
		AtomicInteger attempts = new AtomicInteger();
		// The default factory is process-wide, so the real one is kept and restored in finally;
		// otherwise later tests could not connect.
		SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Every createSocket overload goes through down(), so any HTTPS connection fails before a
		// handshake.
		HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
			private Socket down() throws IOException {
				// Only login threads are counted, so late requests from other tests do not inflate
				// the number.
				if (isLogin(Thread.currentThread())) attempts.incrementAndGet();
				throw new IOException("backend unreachable");
			}

			public Socket createSocket() throws IOException {
				return down();
			}

			public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
				return down();
			}

			public Socket createSocket(String host, int port) throws IOException {
				return down();
			}

			public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
				return down();
			}

			public Socket createSocket(InetAddress host, int port) throws IOException {
				return down();
			}

			public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
				return down();
			}

			public String[] getDefaultCipherSuites() {
				return new String[0];
			}

			public String[] getSupportedCipherSuites() {
				return new String[0];
			}
		});
		try {
			IgawCommon.setUserId(app, "user-1");
			// Five is the first login plus four retries.
			waitUntil("five login attempts", 5000, () -> attempts.get() >= 5);
			// The extra half second would let a sixth attempt show up before the exact count is
			// asserted.
			Thread.sleep(500);
			assertEquals(5, attempts.get());
			// With every attempt failed, no user is kept.
			assertNull(LiveOpsUser.getLiveOpsUser());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(real);
		}
	}

	// A login answer without a user still ends the login: the listener hears false.
	@Test
	public void loginAnswerWithoutUserReportsFailure() throws Exception {
		// The callback class is not reachable from here, so it is built by name with
		// setAccessible.
		Constructor<?> c = Class.forName("com.igaworks.liveops.core.LoginResponseCallback")
				.getDeclaredConstructor(ConnectionEventListener.class, Context.class);
		c.setAccessible(true);
		AtomicReference<Boolean> heard = new AtomicReference<>();
		((ILiveOpsHTTPSCallback) c.newInstance((ConnectionEventListener) heard::set, app)).callback("{\"code\":0}", null);
		// Comparing with false and not null shows the listener was called, not skipped.
		assertEquals(false, heard.get());
	}

	@Test
	public void popupClickThenSessionStartSendsConversionThreeSecondsLaterOnce() throws Exception {
		login("user-1");
		// ck is given as the string "12", and noticeLinkType 2 with deepLinkUrl makes the button
		// open a deep link.
		ShowPopupTest.store(app, ShowPopupTest.spaces("space", ShowPopupTest.campaign("deep", 1).put("ck", "12")
				.put("noticeLinkType", 2).put("deepLinkUrl", "myapp://item/7")));
		IgawLiveOps.showPopUp(ShowPopupTest.activity(), "space", null);
		// Both the dialog and its kept impression are waited for, so the click acts on a fully
		// shown popup.
		waitUntil("popup", 10000, () -> ShowPopupTest.shown() != null && ShowPopupTest.history(app, "deep") != null);
		ShowPopupTest.views(ShowPopupTest.shown(), Button.class).get(0).performClick();
		waitUntil("click tracked", 10000, () -> !BackendStub.received("/v1/referrallink/noticelink").isEmpty());

		long start = System.currentTimeMillis();
		IgawCommon.startSession(app);
		waitUntil("updateConversion", 8000, () -> !BackendStub.received("/v1/users/updateConversion").isEmpty());
		// The conversion must not go out sooner than three seconds after the session start.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		JSONObject sent = BackendStub.received("/v1/users/updateConversion").get(0);
		assertEquals("123456789", sent.getString("appKey"));
		// The string ck "12" is sent as the number 12, with sub_ck -1.
		assertEquals(12, sent.getLong("ck"));
		assertEquals(-1, sent.getLong("sub_ck"));

		// The click has been answered: the next session start gets Result false and sends nothing.
		IgawCommon.startSession(app);
		// Waiting for the second referral request shows the second session start was handled.
		waitUntil("second referral", 5000, () -> BackendStub.received("/v1/referral").size() == 2);
		// 3.5 s is longer than the 3 s delay, so a second conversion would already be recorded.
		Thread.sleep(3500);
		assertEquals(1, BackendStub.received("/v1/users/updateConversion").size());
	}
}
