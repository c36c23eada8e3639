/*
 * Exercises the GCM receive path under Robolectric, from broadcast to posted notification. Each
 * test builds a RECEIVE intent with message and sends it through deliver as an ordered broadcast.
 * runStartedService then runs the GCMIntentService that the receiver started, and push chains both
 * steps for a message carrying the LiveOps sender extra. Results are read back from the shadow
 * NotificationManager, PushMsgList, shared preferences and the app's sent broadcasts. Tests that
 * change settings call an IgawLiveOps setter and then drainQueue before pushing.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.LiveOpsTestBase;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PushMsgList;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class GcmPushTest extends LiveOpsTestBase {

	private ShadowNotificationManager nm() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Extras come as alternating key and value: message("ck", "101", "msg", "hi") puts ck=101 and
	 * msg=hi. An odd count throws ArrayIndexOutOfBoundsException at the last key.
	 */
	private static Intent message(String... extras) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return i;
	}

	/** Sends the intent as GCM does (ordered): the result code left, or 99 when aborted (no result then). */
	private int deliver(Intent intent) {
		// A one-element array lets the anonymous final receiver write back the code it saw. The
		// broadcast itself starts at RESULT_FIRST_USER, so a receiver that sets RESULT_OK shows up
		// as a change.
		final int[] code = {99};
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				code[0] = getResultCode();
			}
		}, null, Activity.RESULT_FIRST_USER, null, null);
		// Robolectric queues broadcast delivery on the main looper, so idling it runs the
		// receivers before code[0] is read.
		shadowOf(Looper.getMainLooper()).idle();
		return code[0];
	}

	/** Runs the service the receiver started, as the system would. */
	private void runStartedService() {
		// Takes the intent the receiver passed to startService, or null if none, and checks that
		// it targets GCMIntentService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent runs synchronously on the test thread. Results that appear later are
		// polled with waitUntil in the tests.
		Robolectric.buildIntentService(GCMIntentService.class, started).create().get().onHandleIntent(started);
	}

	/** A message with the LiveOps signature, received and handled. */
	private void push(String... extras) {
		// The sender.id extra set to "true" marks the message as LiveOps. The picture test reaches
		// the service with a "from" extra instead.
		deliver(message(extras).putExtra("com.igaworks.liveops.sender.id", "true"));
		runStartedService();
	}

	@Test
	public void liveOpsMessageBecomesBigTextNotificationOpeningTheLauncher() throws Exception {
		// No "title" extra is sent, so the title checked below does not come from the message.
		assertEquals(99, deliver(message("com.igaworks.liveops.sender.id", "true", "ck", "101", "msg", "Hello <b>world</b>",
				"deepLinkUrl", "myapp://open", "deepLink", "{\"a\":1}")));
		runStartedService();
		Notification n = nm().getNotification(101);
		assertEquals("LiveOps Example", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		// The <b> markup is dropped from the big text: "Hello <b>world</b>" shows as "Hello
		// world".
		assertEquals("Hello world", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(app.getApplicationInfo().icon, n.getSmallIcon().getResId());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(IgawLiveOpsPushMessageLauncherActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("myapp://open", tap.getStringExtra(IgawLiveOps.LIVEOPS_DEEPLINK_URL_KEY));
		assertEquals("{\"a\":1}", tap.getStringExtra(IgawLiveOps.LIVEOPS_DEEPLINK_JSON_KEY));
		assertEquals(1, PushMsgList.getPushMsgList(app).size());
		// The tracking entry is keyed by the ck "101" and is polled for up to 5 s rather than read
		// at once.
		waitUntil("tracking entry", 5000, () -> app.getSharedPreferences("LiveOps_PushTracking", 0).contains("101"));
	}

	@Test
	public void messageFromLiveOpsSenderWithImageBecomesBigPicture() throws Exception {
		// The image URL points at BackendStub, which renders a PNG of the width and height named
		// in its path. A 300x200 bitmap below therefore shows the picture came from that download.
		deliver(message("from", "910677924034", "ck", "102", "title", "Pic", "msg", "look",
				"img", "https://api.backend.example/image/300x200.png"));
		runStartedService();
		waitUntil("picture notification", 10000, () -> nm().getNotification(102) != null);
		Notification n = nm().getNotification(102);
		assertEquals("Pic", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
		assertEquals(300, picture.getWidth());
		assertEquals(200, picture.getHeight());
	}

	@Test
	public void stackedMessagesBecomeOneInbox() throws Exception {
		IgawLiveOps.setStackingNotificationOption(app, true, true, "", "", "Stacked", "2 new");
		drainQueue();
		push("ck", "201", "title", "first", "msg", "one");
		// Keeps the two arrivals apart in time. The inbox lists the newest first, so the expected
		// lines are [second, first].
		Thread.sleep(5);
		push("ck", "202", "title", "second", "msg", "two");
		// The stacked notification is posted under the latest ck, 202, and none remains under 201.
		assertNull(nm().getNotification(201));
		Notification n = nm().getNotification(202);
		assertEquals(Notification.InboxStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
		assertEquals("Stacked", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
		assertEquals("[second, first]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
	}

	@Test
	public void customFlagForwardsTheMessageInsteadOfNotifying() throws Exception {
		IgawLiveOps.setCustomNotificationFlag(app, true);
		drainQueue();
		push("ck", "301", "sub_ck", "9", "msg", "for the app");
		assertEquals(0, nm().size());
		Intent forwarded = null;
		// Keeps the last broadcast that carries the forwarding action.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.igaworks.liveops.gcm.intent.RECEIVE".equals(i.getAction())) forwarded = i;
		assertEquals("for the app", forwarded.getStringExtra("msg"));
		// Only the payload goes on: msg stays, while ck, sub_ck and the LiveOps sender extra are
		// removed.
		assertFalse(forwarded.hasExtra("ck") || forwarded.hasExtra("sub_ck") || forwarded.hasExtra("com.igaworks.liveops.sender.id"));
	}

	@Test
	public void otherSendersArePassedOnAndTheirRegistrationIdKept() throws Exception {
		// For a foreign sender the receiver changes the code from RESULT_FIRST_USER (1) to
		// RESULT_OK (-1) and starts no service.
		assertEquals(Activity.RESULT_OK, deliver(message("from", "123456", "msg", "not ours")));
		assertNull(shadowOf(app).getNextStartedService());
		// The registration_id of a REGISTRATION broadcast is stored as the third-party GCM id.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "other-id"));
		assertEquals("other-id", LiveOpsCommonDAO.getInstance().get3rdGCMRegistrationId(app));
	}

	@Test
	public void notificationSettingsShapeTheNotification() throws Exception {
		// The first name is resolved as a drawable of the app's package for the small icon, as
		// checked below. The second gives a large icon.
		IgawLiveOps.setNotificationIconStyle(app, "notification_icon", "app_icon", 0xFF336699);
		IgawLiveOps.setNotificationOption(app, 2, -1);
		drainQueue();
		push("ck", "401", "title", "T", "msg", "styled");
		Notification n = nm().getNotification(401);
		assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", app.getPackageName()),
				n.getSmallIcon().getResId());
		assertNotNull(n.getLargeIcon());
		assertEquals(0xFF336699, n.color);
		assertEquals(2, n.priority);
		assertEquals(-1, n.visibility);
	}

	@Test
	public void notificationOptionOutOfRangeIsRefusedSeparately() throws Exception {
		LiveOpsCommonDAO dao = LiveOpsCommonDAO.getInstance();
		// Each value is judged alone. The cases accept priorities -2 to 2 and visibilities -1 to
		// 1, and a refused value leaves the previous one stored. Trace: {3, -1} keeps priority -2
		// from the first case and stores visibility -1; {-3, -2} refuses both and keeps 2 and -1.
		int[][] cases = { // priority, visibility, stored priority, stored visibility
				{-2, 1, -2, 1}, {3, -1, -2, -1}, {2, 2, 2, -1}, {-3, -2, 2, -1}, {1, 0, 1, 0}};
		for (int[] c : cases) {
			IgawLiveOps.setNotificationOption(app, c[0], c[1]);
			drainQueue();
			assertEquals(c[2], dao.getPriorityNotiOption(app));
			assertEquals(c[3], dao.getVisibilityNotiOption(app));
		}
	}

	@Test
	public void repeatedCkIsSkippedButCkZeroIsNot() throws Exception {
		push("ck", "501", "title", "first");
		push("ck", "502", "title", "second");
		push("ck", "501", "title", "again"); // still in the stored list
		// The repeated 501 is skipped: the list keeps two entries, and notification 501 keeps the
		// title "first".
		assertEquals(2, PushMsgList.getPushMsgList(app).size());
		assertEquals("first", nm().getNotification(501).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		PushMsgList.clearPushMsgList(app); // as resume does; the last ck is still remembered
		// 502 is skipped even with the list empty, because it was the last ck handled.
		push("ck", "502", "title", "again");
		assertEquals(0, PushMsgList.getPushMsgList(app).size());
		// ck 0 is not taken as a repeat: both messages are stored, and the second replaces the
		// notification under id 0.
		push("ck", "0", "title", "zero 1");
		push("ck", "0", "title", "zero 2");
		assertEquals(2, PushMsgList.getPushMsgList(app).size());
		assertEquals("zero 2", nm().getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void messageSaysWhetherToShowInForeground() throws Exception {
		// While a session is started, genWhileRun "false" suppresses the notification, and a
		// message without that extra is shown.
		IgawCommon.startSession(app);
		drainQueue();
		push("ck", "601", "msg", "hidden", "genWhileRun", "false");
		push("ck", "602", "msg", "shown by default");
		assertNull(nm().getNotification(601));
		assertNotNull(nm().getNotification(602));
		// Suppressed messages are still stored, so 601 and 602 both count.
		assertEquals(2, PushMsgList.getPushMsgList(app).size());
		IgawCommon.endSession();
		drainQueue();
		// After endSession the same flag no longer hides the message.
		push("ck", "603", "msg", "background", "genWhileRun", "false");
		assertNotNull(nm().getNotification(603));
	}

	@Test
	public void messagesAreNotShownWhilePushIsOff() throws Exception {
		LiveOpsCommonDAO.getInstance().setLocalPushEnable(app, false);
		deliver(message("ck", "701", "msg", "off").putExtra("com.igaworks.liveops.sender.id", "true"));
		final Intent started = shadowOf(app).getNextStartedService();
		final GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, started).create().get();
		// The service waits while push is off, so onHandleIntent runs on its own thread instead of
		// blocking the test.
		Thread worker = new Thread(() -> service.onHandleIntent(started));
		worker.start();
		// It then holds the worker for 15 s; wake it once it waits there.
		waitUntil("worker sleeping", 5000, () -> worker.getState() == Thread.State.TIMED_WAITING);
		// The interrupt cuts the wait short, and join bounds the shutdown at 5 s.
		worker.interrupt();
		worker.join(5000);
		drainQueue();
		assertEquals(0, nm().size());
		assertEquals(0, PushMsgList.getPushMsgList(app).size());
	}
}
