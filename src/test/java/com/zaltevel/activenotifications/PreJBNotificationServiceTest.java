/*
 * Tests for PreJBNotificationService, which turns accessibility notification-state events into
 * NotificationActivity starts and keeps four slots of recent notifications in Preferences. Each
 * event is built from a real Notification whose content view is set explicitly, handed to
 * onAccessibilityEvent, and the main looper is then advanced so delayed work runs before the next
 * started activity is read. The slot test also sends the list-all command broadcast and checks the
 * replies and how the service's receiver is registered. Preferences and shared static flags are
 * reset around every test.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.accessibility.AccessibilityEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** PreJBNotificationService: accessibility notification events start the notification screen. */
@RunWith(RobolectricTestRunner.class)
public class PreJBNotificationServiceTest {
	private Application mApp;
	private PreJBNotificationService mService;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Preferences.getInstance(mApp).killInstance();
		ActiveNotificationsApplication.isDaydream = false;
		ActiveNotificationsApplication.startInBackground = false;
		OnOffService.isProxActive = false;
		// onServiceConnected is called by hand because the test creates the service directly and
		// nothing else connects it.
		mService = Robolectric.buildService(PreJBNotificationService.class).create().get();
		// the system connects the enabled accessibility service
		mService.onServiceConnected();
		// The device starts out non-interactive. The slot test switches it to interactive.
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
	}

	@After
	public void tearDown() {
		Preferences.getInstance(mApp).killInstance();
	}

	/**
	 * Builds, delivers and waits on one notification event. It returns the activity it started, or
	 * null if the service started none.
	 */
	private Intent event(String pkg, long time, boolean ongoing) {
		PendingIntent pi = PendingIntent.getActivity(mApp, 0, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
		SpannableString title = new SpannableString("Ann");
		// The title is bold over all three characters, and the started intent is still expected to
		// carry the plain string "Ann".
		title.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
		Notification.Builder builder = new Notification.Builder(mApp, "chat")
				.setSmallIcon(android.R.drawable.sym_action_chat)
				.setContentTitle(title)
				.setContentText("Lunch at noon?")
				.setTicker("New message from Ann")
				.setNumber(120)
				.setContentIntent(pi)
				.setOngoing(ongoing);
		Notification n = builder.build();
		// the title and text are read from the content view, as older systems give it
		n.contentView = builder.createContentView();
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		e.setPackageName(pkg);
		e.setEventTime(time);
		e.setParcelableData(n);
		mService.onAccessibilityEvent(e);
		// Advances the main looper by 600 ms so delayed work on it runs before the
		// started-activity queue is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return shadowOf(mApp).getNextStartedActivity();
	}

	@Test
	public void notificationEventStartsNotificationScreen() {
		Intent started = event("com.example.chat", 5000L, false);
		assertNotNull(started);
		assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("com.example.chat", started.getStringExtra(NLService.EXTRA_PACKAGE_NAME));
		assertEquals("New message from Ann", started.getStringExtra(NLService.EXTRA_TICKER_TEXT));
		assertEquals("Ann", started.getStringExtra(NLService.EXTRA_TITLE));
		assertEquals("Lunch at noon?", started.getStringExtra(NLService.EXTRA_TEXT));
		// The event time, 5000, is what becomes the notification id.
		assertEquals(5000, started.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1));
		assertEquals(99, started.getIntExtra(NLService.EXTRA_NUMBER, -1));
		assertEquals(android.R.drawable.sym_action_chat, started.getIntExtra(NLService.EXTRA_ICON, -1));
		assertNotNull(started.getParcelableExtra(NLService.EXTRA_PENDING_INTENT));

		// ongoing, excluded, disabled: nothing
		assertNull(event("com.example.music", 6000L, true));
		assertNull(event("com.android.systemui", 7000L, false));
		Preferences.getInstance(mApp).setIsEnabled(false);
		assertNull(event("com.example.chat", 8000L, false));
	}

	@Test
	public void fourMoreNotificationSlotsAreFilledShiftedAndListed() {
		// The notification screen is on top and the device is interactive, so events go into the
		// slots shown on that screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(mApp, NotificationActivity.class);
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);

		String[] pkgs = { "com.a", "com.b", "com.c", "com.d" };
		for (int i = 0; i < pkgs.length; i++)
			assertNotNull(event(pkgs[i], 1000L * (i + 1), false));
		assertEquals(Arrays.asList("com.a", "com.b", "com.c", "com.d"), slots());
		// a fifth app pushes the oldest out, the newest takes slot 1
		event("com.e", 5000L, false);
		assertEquals(Arrays.asList("com.e", "com.a", "com.b", "com.c"), slots());
		// a second notification of an app updates its slot
		event("com.b", 6000L, false);
		assertEquals(Arrays.asList("com.e", "com.a", "com.b", "com.c"), slots());
		// com.b keeps slot 3, but the slot now records its later posting time of 6000.
		assertEquals(6000L, Preferences.getInstance(mApp).getPreJBMoreNotificationsIntent(3)
				.getLongExtra("extra_time_posted", -1));

		// the notification screen's list-all command gets the four back
		Intent listAll = new Intent(NLService.FILTER_SERVICE);
		listAll.putExtra(NLService.EXTRA_COMMAND, NLService.EXTRA_COMMAND_LISTALL);
		listAll.setPackage(mApp.getPackageName());
		// The command is addressed to this app's package and the looper is idled so the service's
		// receiver handles it.
		mApp.sendBroadcast(listAll);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> listed = new ArrayList<String>();
		// Each slot is answered by one FILTER_ACTION broadcast, in slot order, carrying that
		// slot's package name.
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			if (NLService.FILTER_ACTION.equals(i.getAction())) {
				listed.add(i.getStringExtra(NLService.EXTRA_PACKAGE_NAME));
				// the contents go to this app alone
				assertEquals(mApp.getPackageName(), i.getPackage());
			}
		}
		assertEquals(Arrays.asList("com.e", "com.a", "com.b", "com.c"), listed);
		// and other apps cannot send the command
		for (ShadowApplication.Wrapper w : shadowOf(mApp).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof PreJBNotificationService.PreJBNotificationServiceReceiver)
				assertEquals(Context.RECEIVER_NOT_EXPORTED, w.flags & Context.RECEIVER_NOT_EXPORTED);
		}
	}

	/**
	 * Reads the package name stored in each of slots 1 to 4, in order.
	 */
	private List<String> slots() {
		List<String> list = new ArrayList<String>();
		for (int i = 1; i <= 4; i++)
			list.add(Preferences.getInstance(mApp).getPreJBMoreNotificationsIntent(i).getStringExtra("extra_package_name"));
		return list;
	}
}
