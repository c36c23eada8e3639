package com.igaworks.liveops;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

public class SessionTest extends LiveOpsTestBase {

	// The host app's startSession; returns the session index stored.
	private int start() throws Exception {
		IgawCommon.startSession(app);
		drainQueue();
		return LiveOpsCommonDAO.getInstance().getSessionIndex(app);
	}

	// The host app's endSession, then that long in the background.
	private void background(long ms) throws Exception {
		IgawCommon.endSession();
		drainQueue();
		// Advancing Robolectric's clock moves elapsedRealtime, which is how the time in the
		// background is measured.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	@Test
	public void sessionContinuesUpToThreeMinutesInBackground() throws Exception {
		assertEquals(1, start());
		// The bound is inclusive. Exactly 180,000 ms continues session 1, and 180,001 ms starts
		// session 2.
		background(180000);
		assertEquals(1, start());
		background(180001);
		assertEquals(2, start());
		// A reboot in the background restarts the clock below the stored time.
		background(0);
		// A stored background time 60 s ahead of the clock counts as a new session, not as a
		// continuation.
		LiveOpsCommonDAO.getInstance().setBackgroundTime(app, SystemClock.elapsedRealtime() + 60000);
		assertEquals(3, start());
	}

	@Test
	public void fifthUnmatchedStartRestartsTheCount() throws Exception {
		assertEquals(1, start());
		background(200000);
		// Starts without an endSession keep the index for four calls. The fifth resets it to 1.
		for (int i = 0; i < 4; i++) assertEquals(2, start());
		assertEquals(1, start());
	}
}
