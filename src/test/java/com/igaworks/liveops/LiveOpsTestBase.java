/*
 * Every test is prepared the same way. resetLibrary starts the backend stub and lets queued
 * library work finish. It then stops the push service's timer and writes zero values into a list
 * of static fields by reflection. Last, it empties the stub's records and starts the framework on
 * a fresh application. Subclasses drive the library through app, drainQueue, waitUntil and login;
 * waitUntil idles the main looper itself, so posted main-thread work runs while it polls.
 */
package com.igaworks.liveops;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.example.liveops.backend.BackendStub;
import com.igaworks.IgawCommon;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.pushservice.LiveOpsPushService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the Robolectric tests: the backend stand-in is running and empty, the library's static
 * state (which outlives a test in Robolectric's shared sandbox) is cleared, and helpers wait for the
 * library's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LiveOpsTestBase {

	protected Application app;

	@Before
	public void resetLibrary() throws Exception {
		BackendStub.start();
		// This runs before the clears so that work left by the previous test finishes before the
		// fields it could touch are zeroed.
		drainQueue();
		// impl is read by reflection with access forced; null means the service holds no instance
		// yet.
		Object impl = field(Class.forName("com.igaworks.liveops.pushservice.LiveOpsPushService"), "impl").get(null);
		if (impl != null) {
			// Cancelling the old instance's Timer drops its scheduled tasks, so none of them fires
			// into the next test after impl is cleared.
			Timer timer = (Timer) field(impl.getClass(), "timer").get(impl);
			if (timer != null) timer.cancel();
		}
		clear("com.igaworks.liveops.pushservice.LiveOpsPushService", "impl");
		// Each named field must exist on that exact class and be static, or clear throws, so
		// renaming one fails every test at setup.
		clear("com.igaworks.liveops.IgawLiveOps", "mHandler", "isInitialized", "mRetry");
		clear("com.igaworks.liveops.core.LiveOpsUser", "staticUser", "reflectLiveopsUserOnServer", "isOnLogin");
		clear("com.igaworks.liveops.pushservice.PushServiceImpl", "notificationCb", "mRegistrationIdEventListener",
				"startSessionTime", "endsessionTime", "endTimer", "sessionIndex", "session_stack_count", "loginRetryTime");
		clear("com.igaworks.liveops.pushservice.LiveOpsReceiver", "isAppForeground");
		clear("com.igaworks.liveops.net.BackendRequestManager", "onGetPopUpSpacesInfo");
		clear("com.igaworks.liveops.dao.PushMsgList", "lastConversion");
		clear("com.igaworks.liveops.dao.PopupHistoryDBManager", "instance", "mDatabaseHelper");
		clear("com.igaworks.liveops.dao.PopupHistoryDAO", "mPopupHistoryDAO");
		clear("com.igaworks.liveops.utils.LanguageUtil", "instance");
		clear("com.igaworks.liveops.livepopup.LiveOpsPopup", "livePopup");
		clear("com.igaworks.liveops.livepopup.LiveDialogContentsCreator", "popup_webview");
		clear("com.igaworks.liveops.livepopup.PopUpHandler", "popupDialog", "dialogOpenner", "currentPopupCpList",
				"currentPopupCp", "currentSpaceId", "callback", "mLiveOpsPopupEventListener", "imageDownloader");
		// Common SDK singletons and its stored context are dropped as well.
		clear("com.igaworks.dao.tracking.TrackingActivitySQLiteDB", "instance");
		clear("com.igaworks.impl.CommonFrameworkImpl", "context");
		clear("com.igaworks.core.DeviceIDManger", "instance");
		// This list is emptied in place through its own clear method rather than set to null.
		com.igaworks.liveops.net.PopupTrackingHttpManager.TempProcessedConversionList.clear();
		// The reset comes after the drain, so requests sent by the previous test's work are not
		// counted as this test's.
		BackendStub.reset();
		app = RuntimeEnvironment.getApplication();
		// This runs last, once every static listed above is back to its zero value.
		LiveOpsPushService.framework();
	}

	/**
	 * getDeclaredField finds only fields declared on c itself, not inherited ones; setAccessible
	 * lets private fields be read and set.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * Writes false, 0 or 0L into boolean, int and long statics and null into every other type. A
	 * static of another primitive type, such as double, would get null, which Field.set rejects.
	 */
	private static void clear(String className, String... names) throws Exception {
		Class<?> c = Class.forName(className);
		for (String name : names) {
			Field f = field(c, name);
			if (!Modifier.isStatic(f.getModifiers())) throw new IllegalArgumentException(name);
			Class<?> t = f.getType();
			Object zero = null;
			if (t == boolean.class) zero = false;
			else if (t == int.class) zero = 0;
			else if (t == long.class) zero = 0L;
			f.set(null, zero);
		}
	}

	/** Waits until the library's single work queue has run everything queued so far. */
	protected static void drainQueue() throws Exception {
		// The empty task's future completes once everything submitted before it has run, given the
		// queue runs tasks one at a time in order. get throws TimeoutException after 10 s.
		IgawCommon.igawPubQueue.submit(new Runnable() {
			public void run() {
			}
		}).get(10, TimeUnit.SECONDS);
	}

	/** Runs the main looper and polls until the condition holds; fails after the bound. */
	protected static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		// The deadline uses wall-clock time, while idleFor below advances only Robolectric's
		// looper clock.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked before the deadline, so one that holds on the last round
			// still passes.
			if (Boolean.TRUE.equals(condition.call())) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Each round sleeps 50 ms of real time for background threads, then moves the looper
			// clock 50 ms so delayed main-thread posts come due. A 10000 ms bound allows at most
			// about 200 rounds.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Logs "user-1" in through the common SDK, as the host app does, and waits for the user. */
	protected LiveOpsUser login(String userId) throws Exception {
		// Logs in whatever id is passed, through the common SDK's setUserId, then waits up to 15 s
		// for a LiveOps user to exist.
		IgawCommon.setUserId(app, userId);
		waitUntil("login", 15000, new Callable<Boolean>() {
			public Boolean call() {
				return LiveOpsUser.getLiveOpsUser() != null;
			}
		});
		return LiveOpsUser.getLiveOpsUser();
	}
}
