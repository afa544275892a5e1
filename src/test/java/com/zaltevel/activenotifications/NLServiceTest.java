/*
 * Robolectric tests for NLService. A notification passed to onNotificationPosted should start
 * NotificationActivity with its fields as extras, unless a rule blocks it: an excluded package, an
 * ongoing notification, the service being disabled, an active call, the sleep window, or the
 * screen being in use. Commands broadcast to the service clear or list notifications, and removing
 * the shown notification closes the screen. setUp resets static state in Preferences,
 * NotificationActivity and ActiveNotificationsApplication, connects UnifiedNotificationService for
 * binding, creates the service and reports the screen as off. sbn, postAndGetStarted,
 * setNotificationScreenTopmost and setTimeOfDay build inputs and control the environment; tearDown
 * restores the default time zone and the static fields.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.zaltevel.activenotifications.util.SharedFunctions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** NLService: posted notifications start the notification screen; its commands and removals. */
@RunWith(RobolectricTestRunner.class)
public class NLServiceTest {
	private static final String PKG = "com.example.chat";

	private Application mApp;
	private NLService mService;
	/**
	 * Saved because setTimeOfDay changes the JVM-wide default time zone, which would otherwise
	 * leak into later tests.
	 */
	private TimeZone mTimeZone;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mTimeZone = TimeZone.getDefault();
		Preferences.getInstance(mApp).killInstance();
		// These statics survive between tests in one JVM; -1 means no notification is on screen.
		NotificationActivity.mNotificationID = -1;
		NotificationActivity.dimissedManuallyFlag = false;
		ActiveNotificationsApplication.isDaydream = false;
		ActiveNotificationsApplication.startInBackground = false;
		// the binding the system makes to the parsing service
		UnifiedNotificationService unified = Robolectric.buildService(UnifiedNotificationService.class).create().get();
		// Any bindService call for UnifiedNotificationService's component is answered in-process
		// with the binder of the instance created here.
		shadowOf(mApp).setComponentNameAndServiceForBindService(
				new ComponentName(mApp, UnifiedNotificationService.class), unified.onBind(null));
		mService = Robolectric.buildService(NLService.class).create().get();
		// Idling lets the binding connect and any work posted during create run before a test
		// posts notifications.
		shadowOf(Looper.getMainLooper()).idle();
		// The screen starts off because, with the screen on, a post starts nothing unless the
		// notification screen is already on top (see
		// excludedOngoingSleepingCallOrScreenInUseStartNothing).
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(mTimeZone);
		Preferences.getInstance(mApp).killInstance();
		NotificationActivity.mNotificationID = -1;
		NotificationActivity.dimissedManuallyFlag = false;
	}

	private StatusBarNotification sbn(String pkg, int id, boolean ongoing, long postTime) {
		// The notification id doubles as the request code, so each notification gets its own
		// PendingIntent instead of a shared matching one.
		PendingIntent pi = PendingIntent.getActivity(mApp, id, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
		Notification n = new Notification.Builder(mApp, "chat")
				.setSmallIcon(android.R.drawable.sym_action_chat)
				.setContentTitle("Ann")
				.setContentText("Lunch at noon?")
				.setTicker("Ann: Lunch at noon?")
				.setContentIntent(pi)
				.setOngoing(ongoing)
				.setStyle(new Notification.InboxStyle().addLine("Ann: Lunch at noon?").addLine("Bob: yes"))
				.addAction(android.R.drawable.ic_menu_send, "Reply", pi)
				.addAction(android.R.drawable.ic_delete, "Mark read", pi)
				.build();
		// The tag is "tag" plus the id, the same scheme sendCommand uses to address a
		// notification.
		return new StatusBarNotification(pkg, pkg, id, "tag" + id, Process.myUid(), 0, n,
				Process.myUserHandle(), null, postTime);
	}

	private Intent postAndGetStarted(StatusBarNotification sbn) {
		mService.onNotificationPosted(sbn);
		// Advances the main looper clock by 600 ms so that work the service posts with a delay
		// also runs. getNextStartedActivity then returns null when nothing was started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return shadowOf(mApp).getNextStartedActivity();
	}

	/** The notification screen is on top, as the system's task list reports it. */
	private void setNotificationScreenTopmost() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(mApp, NotificationActivity.class);
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Puts the local time of day at hour:minute (30 s past) by choosing the default time zone. */
	private static void setTimeOfDay(int hour, int minute) {
		// The epoch time modulo one day is the current UTC time of day. The zone offset then moves
		// local time to the target, 30 s into the minute. Example: at 10:00:00 UTC, dayMs is
		// 36,000,000; for 02:00 the offset is 7,200,000 + 30,000 − 36,000,000 = −28,770,000 ms,
		// and local time is 02:00:30. The 30 s margin keeps the minute stable while the test runs.
		long dayMs = Calendar.getInstance().getTimeInMillis() % 86400000L;
		TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + minute) * 60000L + 30000L - dayMs), "test"));
	}

	@Test
	public void postedNotificationStartsNotificationScreenWithExtras() {
		Intent started = postAndGetStarted(sbn(PKG, 7, false, 1000L));
		assertNotNull(started);
		assertEquals(NotificationActivity.class.getName(), started.getComponent().getClassName());

		// the extras cross a process boundary: read them back from a parcel
		Parcel parcel = Parcel.obtain();
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent i = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Without this class loader the NotificationData and NotificationData.Action parcelables
		// inside the extras could not be read back.
		i.setExtrasClassLoader(NotificationData.class.getClassLoader());

		assertEquals(7, i.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1));
		assertEquals(PKG, i.getStringExtra(NLService.EXTRA_PACKAGE_NAME));
		assertEquals("tag7", i.getStringExtra(NLService.EXTRA_TAG));
		assertEquals("Ann", i.getStringExtra(NLService.EXTRA_TITLE));
		assertEquals("Lunch at noon?", i.getStringExtra(NLService.EXTRA_TEXT));
		assertEquals("Ann: Lunch at noon?", i.getStringExtra(NLService.EXTRA_TICKER_TEXT));
		assertNotNull(i.getParcelableExtra(NLService.EXTRA_PENDING_INTENT));

		NotificationData.Action a1 = i.getParcelableExtra(NLService.EXTRA_ACTION_1);
		NotificationData.Action a2 = i.getParcelableExtra(NLService.EXTRA_ACTION_2);
		assertEquals("Reply", a1.title.toString());
		assertNotNull(a1.actionIntent);
		assertEquals("Mark read", a2.title.toString());

		// Each inbox line becomes a NotificationData split at the colon. "Ann: Lunch at noon?"
		// gives title "Ann" and text "Lunch at noon?", and "Bob: yes" gives "Bob" and "yes".
		Parcelable[] inbox = i.getParcelableArrayExtra(NLService.EXTRA_INBOX_CONTENT);
		assertEquals(2, inbox.length);
		assertEquals("Ann", ((NotificationData) inbox[0]).title.toString());
		assertEquals("Lunch at noon?", ((NotificationData) inbox[0]).text.toString());
		assertEquals("Bob", ((NotificationData) inbox[1]).title.toString());
		assertEquals("yes", ((NotificationData) inbox[1]).text.toString());
	}

	@Test
	public void excludedOngoingSleepingCallOrScreenInUseStartNothing() {
		// Every case undoes its setting before the next one, so only one blocking rule applies to
		// each post. Each post also uses a new id.
		Preferences prefs = Preferences.getInstance(mApp);
		// excluded package
		prefs.saveExcludedApplicationList(new String[] { PKG, "com.other" });
		assertNull(postAndGetStarted(sbn(PKG, 1, false, 1000L)));
		prefs.saveExcludedApplicationList(new String[] { "com.other" });
		// ongoing
		assertNull(postAndGetStarted(sbn(PKG, 2, true, 1000L)));
		// service disabled
		prefs.setIsEnabled(false);
		assertNull(postAndGetStarted(sbn(PKG, 3, false, 1000L)));
		prefs.setIsEnabled(true);
		// in a call
		AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_IN_CALL);
		assertNull(postAndGetStarted(sbn(PKG, 4, false, 1000L)));
		am.setMode(AudioManager.MODE_NORMAL);
		// sleep time (default window 23:00 - 7:00)
		prefs.setIsSleepModeEnabled(true);
		// 02:00 falls inside the sleep window and blocks the post. Noon is outside it, so the next
		// post starts the screen while sleep mode stays enabled.
		setTimeOfDay(2, 0);
		assertNull(postAndGetStarted(sbn(PKG, 5, false, 1000L)));
		setTimeOfDay(12, 0);
		assertNotNull(postAndGetStarted(sbn(PKG, 6, false, 1000L)));
		// screen on and in use: only when the notification screen is on top
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		assertNull(postAndGetStarted(sbn(PKG, 8, false, 1000L)));
		setNotificationScreenTopmost();
		assertNotNull(postAndGetStarted(sbn(PKG, 9, false, 1000L)));
	}

	@Test
	public void sleepWindowSpansMidnightAndReadsHoursWithoutLeadingZero() {
		Preferences prefs = Preferences.getInstance(mApp);
		setTimeOfDay(3, 0);
		// While sleep mode is disabled, even 03:00 is not sleeping.
		assertFalse(SharedFunctions.isCurrentlySleeping(mApp));
		prefs.setIsSleepModeEnabled(true);
		// The window starts at 23:00 inclusive and ends at 07:00 exclusive, so 06:59 sleeps and
		// 07:00 does not; the times past midnight prove the window wraps around.
		int[][] inside = { { 23, 0 }, { 23, 59 }, { 0, 0 }, { 3, 0 }, { 6, 59 } };
		int[][] outside = { { 7, 0 }, { 12, 0 }, { 22, 59 } };
		for (int[] t : inside) {
			setTimeOfDay(t[0], t[1]);
			assertTrue(t[0] + ":" + t[1], SharedFunctions.isCurrentlySleeping(mApp));
		}
		for (int[] t : outside) {
			setTimeOfDay(t[0], t[1]);
			assertFalse(t[0] + ":" + t[1], SharedFunctions.isCurrentlySleeping(mApp));
		}
		// a window within one day
		prefs.setSleepModeFrom("9:05");
		prefs.setSleepModeTo("17:00");
		setTimeOfDay(9, 4);
		assertFalse(SharedFunctions.isCurrentlySleeping(mApp));
		setTimeOfDay(9, 5);
		assertTrue(SharedFunctions.isCurrentlySleeping(mApp));
		setTimeOfDay(23, 30);
		assertFalse(SharedFunctions.isCurrentlySleeping(mApp));
	}

	@Test
	public void exclusionAndCallStateRules() {
		// the default list excludes the system UI
		assertTrue(SharedFunctions.isProcessExcluded(mApp, "com.android.systemui"));
		// Packages match whole names only: "com.android" is not covered by "com.android.systemui",
		// and "com.a.b" is not covered by "com.a". Saving a list replaces the defaults entirely.
		assertFalse(SharedFunctions.isProcessExcluded(mApp, "com.android"));
		Preferences.getInstance(mApp).saveExcludedApplicationList(new String[] { "com.a", "com.b" });
		assertTrue(SharedFunctions.isProcessExcluded(mApp, "com.b"));
		assertFalse(SharedFunctions.isProcessExcluded(mApp, "com.android.systemui"));
		assertFalse(SharedFunctions.isProcessExcluded(mApp, "com.a.b"));

		AudioManager am = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(SharedFunctions.isCallActiveOrRinging(mApp));
		// Each of these audio modes counts as a call that is active or ringing.
		int[] busy = { AudioManager.MODE_IN_CALL, AudioManager.MODE_RINGTONE, AudioManager.MODE_IN_COMMUNICATION };
		for (int mode : busy) {
			am.setMode(mode);
			assertTrue(SharedFunctions.isCallActiveOrRinging(mApp));
		}
	}

	/**
	 * The broadcast uses the service's command action and is limited to this app's package. Its
	 * tag and id follow sbn's scheme, and idling the looper delivers it before the test checks the
	 * result.
	 */
	private void sendCommand(String command, int id) {
		Intent i = new Intent(NLService.FILTER_SERVICE);
		i.putExtra(NLService.EXTRA_COMMAND, command);
		i.putExtra(NLService.EXTRA_PACKAGE_NAME, PKG);
		i.putExtra(NLService.EXTRA_TAG, "tag" + id);
		i.putExtra(NLService.EXTRA_NOTIFICATION_ID, id);
		i.setPackage(mApp.getPackageName());
		mApp.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clearAndClearAllCommandsCancelNotifications() {
		// another app's notification with the same id stays
		shadowOf(mService).addActiveNotification(sbn("com.example.mail", 2, false, 500L));
		shadowOf(mService).addActiveNotification(sbn(PKG, 1, false, 1000L));
		shadowOf(mService).addActiveNotification(sbn(PKG, 2, false, 2000L));
		shadowOf(mService).addActiveNotification(sbn("com.example.mail", 3, false, 3000L));

		sendCommand(NLService.EXTRA_COMMAND_CLEAR, 2);
		StatusBarNotification[] left = mService.getActiveNotifications();
		assertEquals(3, left.length);
		for (StatusBarNotification s : left)
			assertFalse(s.getPackageName().equals(PKG) && s.getId() == 2);

		// CLEARALL ignores the id, so -1 is passed.
		sendCommand(NLService.EXTRA_COMMAND_CLEARALL, -1);
		assertEquals(0, mService.getActiveNotifications().length);
	}

	@Test
	public void belowApi33OnlyThisAppCanSendCommands() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is faked as 32 only while the service is created, so the receiver is registered
		// by the pre-33 branch. The finally block restores the real value even if create throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		try {
			mService = Robolectric.buildService(NLService.class).create().get();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		String permission = null;
		for (ShadowApplication.Wrapper w : shadowOf(mApp).getRegisteredReceivers()) {
			// Matching the base context picks the receiver registered by the service created here,
			// not the one from setUp.
			if (w.broadcastReceiver instanceof NLService.NLServiceReceiver && w.context == mService.getBaseContext())
				permission = w.broadcastPermission;
		}
		// a permission that only apps signed like this one get
		PermissionInfo info = mApp.getPackageManager().getPermissionInfo(permission, 0);
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE);
		// which this app holds, so its own commands still arrive
		shadowOf(mService).addActiveNotification(sbn(PKG, 1, false, 1000L));
		sendCommand(NLService.EXTRA_COMMAND_CLEARALL, -1);
		assertEquals(0, mService.getActiveNotifications().length);
	}

	@Test
	public void listAllCommandBroadcastsEachShownNotificationNewestFirst() {
		// Expected output is newest first, as the post times show: new (3000), mid (2000), old
		// (1000). The ongoing music notification and the default-excluded system UI notification
		// are left out.
		shadowOf(mService).addActiveNotification(sbn("com.example.old", 1, false, 1000L));
		shadowOf(mService).addActiveNotification(sbn("com.example.new", 2, false, 3000L));
		shadowOf(mService).addActiveNotification(sbn("com.example.music", 3, true, 4000L));
		shadowOf(mService).addActiveNotification(sbn("com.android.systemui", 4, false, 5000L));
		shadowOf(mService).addActiveNotification(sbn("com.example.mid", 5, false, 2000L));

		sendCommand(NLService.EXTRA_COMMAND_LISTALL, -1);
		List<String> listed = new ArrayList<String>();
		// The service answers LISTALL with one FILTER_ACTION broadcast per listed notification;
		// broadcasts with other actions are skipped.
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			if (NLService.FILTER_ACTION.equals(i.getAction()))
				listed.add(i.getStringExtra(NLService.EXTRA_PACKAGE_NAME) + "#" + i.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1));
		}
		assertEquals(Arrays.asList("com.example.new#2", "com.example.mid#5", "com.example.old#1"), listed);
	}

	@Test
	public void removedNotificationClosesNotificationScreen() {
		StatusBarNotification posted = sbn(PKG, 7, false, 1000L);
		Intent started = postAndGetStarted(posted);
		ActivityController<NotificationActivity> controller =
				Robolectric.buildActivity(NotificationActivity.class, started).setup();
		// The task list shows the notification screen on top, as it would be while the screen is
		// open.
		setNotificationScreenTopmost();

		// another notification's removal leaves the screen
		mService.onNotificationRemoved(sbn(PKG, 8, false, 1000L));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(controller.get().isFinishing());

		// Removing the notification that is on screen sends the close broadcast with its id, and
		// the open activity finishes.
		mService.onNotificationRemoved(posted);
		shadowOf(Looper.getMainLooper()).idle();
		Intent removeScreen = null;
		for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
			if (NLService.FILTER_ACTION_REMOVE_NOTIFICATION_SCREEN.equals(i.getAction()))
				removeScreen = i;
		}
		assertNotNull(removeScreen);
		assertEquals(7, removeScreen.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1));
		assertTrue(controller.get().isFinishing());
	}
}
