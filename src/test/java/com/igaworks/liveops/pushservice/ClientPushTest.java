/*
 * Tests client pushes, notifications scheduled on this device. Each set...ClientPushEvent call
 * schedules an alarm; fire sends the next alarm's PendingIntent and idles the main looper, and the
 * test reads the notification posted under the id given to the call. The checks cover the delay,
 * text and icon of a normal push, the big text and big picture styles, rejection of negative
 * delays, cancel, pushes hidden during a session unless their last argument is true, and the big
 * text style used when the picture cannot be loaded. A null icon name is checked not to crash any
 * thread.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.LiveOpsTestBase;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ClientPushTest extends LiveOpsTestBase {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification posted(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Fires the next scheduled alarm (its PendingIntent reaches the manifest's LiveOpsReceiver). */
	private ScheduledAlarm fire() throws Exception {
		ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return alarm;
	}

	private Notification await(final int id) throws Exception {
		// Polled because a picture push is posted only after its image download.
		waitUntil("notification " + id, 10000, () -> posted(id) != null);
		return posted(id);
	}

	@Test
	public void clientPushesAreScheduledAndShownInTheirStyle() throws Exception {
		IgawLiveOps.setNotificationIconName(app, "notification_icon");
		drainQueue();
		long before = System.currentTimeMillis();
		IgawLiveOps.setNormalClientPushEvent(app, 60, "normal text", 1, false);
		long after = System.currentTimeMillis();
		long at = fire().triggerAtTime;
		// The delay is in seconds: 60 becomes 60,000 ms after the call, so with before at 1000 the
		// trigger lies between 61000 and after plus 60000.
		assertTrue(at >= before + 60000 && at <= after + 60000);
		Notification normal = posted(1);
		assertEquals("LiveOps Example", normal.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("normal text", normal.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The small icon is the drawable named by setNotificationIconName.
		assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()),
				normal.getSmallIcon().getResId());
		// A plain push has no style template.
		assertNull(normal.extras.getString(Notification.EXTRA_TEMPLATE));

		IgawLiveOps.setBigTextClientPushEvent(app, 5, "short", "Big title", "the whole text", "summary", 2, false);
		fire();
		Notification bigText = posted(2);
		assertEquals(Notification.BigTextStyle.class.getName(), bigText.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Big title", bigText.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals("the whole text", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

		IgawLiveOps.setBigPictureClientPushEvent(app, 5, "picture text", "Pic title", "pic summary",
				"https://api.backend.example/image/512x1024.png", 3, false);
		fire();
		Bitmap picture = await(3).extras.getParcelable(Notification.EXTRA_PICTURE);
		assertNotNull(picture);
		// The 512x1024 picture arrives as a 128x256 bitmap, a quarter of each side.
		assertEquals(256, picture.getHeight());
		assertEquals(128, picture.getWidth());
	}

	@Test
	public void nullIconNameDoesNotCrashTheQueue() throws Exception {
		AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler catches uncaught exceptions from any thread; the old one is put back
		// in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
		try {
			IgawLiveOps.setNotificationIconName(app, null);
			drainQueue();
			// The pause lets background work from the null name run before the check.
			Thread.sleep(300);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertNull(crash.get());
	}

	@Test
	public void negativeDelaysAreRejectedAndCancelDropsTheAlarm() throws Exception {
		IgawLiveOps.setNormalClientPushEvent(app, -1, "a", 1, true);
		IgawLiveOps.setBigTextClientPushEvent(app, -1, "a", "t", "b", "s", 2, true);
		IgawLiveOps.setBigPictureClientPushEvent(app, -1, "a", "t", "s", "https://api.backend.example/image/9x9.png", 3, true);
		// All three negative delays schedule nothing.
		assertEquals(0, alarms().getScheduledAlarms().size());
		IgawLiveOps.setNormalClientPushEvent(app, 10, "kept", 4, true);
		IgawLiveOps.setNormalClientPushEvent(app, 10, "cancelled", 5, true);
		IgawLiveOps.cancelClientPushEvent(app, 5);
		List<ScheduledAlarm> left = alarms().getScheduledAlarms();
		assertEquals(1, left.size());
		// The one alarm left is the uncancelled one, as its saved intent's contentText shows.
		assertEquals("kept", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("contentText"));
	}

	@Test
	public void inForegroundOnlyAlwaysShownPushesAppear() throws Exception {
		// Starting a session puts the app in the foreground for the two pushes below.
		IgawCommon.startSession(app);
		drainQueue();
		IgawLiveOps.setNormalClientPushEvent(app, 0, "hidden", 7, false);
		fire();
		IgawLiveOps.setNormalClientPushEvent(app, 0, "always", 8, true);
		fire();
		// In the foreground the push with false is not posted, and the one with true is.
		assertNull(posted(7));
		assertNotNull(posted(8));
	}

	@Test
	public void failedPictureFallsBackToBigText() throws Exception {
		IgawLiveOps.setBigPictureClientPushEvent(app, 0, "text", "Title", "summary",
				"https://api.backend.example/no-such-picture.png", 9, false);
		fire();
		Notification n = await(9);
		// The failed picture push is posted in big text style with its title.
		assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
	}
}
