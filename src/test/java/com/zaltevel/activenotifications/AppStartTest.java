/*
 * Robolectric checks of what happens at application start and on system broadcasts: the Dagger
 * graph and Dexter, the analytics alarm and its daily row, and the Xposed entry. They also cover
 * the boot, breathing and premium receivers and the opening of the older screens. setUp clears the
 * Preferences and DNLog singletons and the background flag, so each test starts from stored
 * defaults. deliverToManifestReceivers sends broadcasts by calling the manifest's receivers
 * directly and then draining the main looper.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.os.PowerManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zaltevel.activenotifications.analytics.LogDataSQLHelper;
import com.zaltevel.activenotifications.analytics.RepeatingAlarmReceiver;
import com.zaltevel.activenotifications.excludelist.BlockApplicationListActivity;
import com.zaltevel.activenotifications.xposed.ModImmersiveMode;
import com.zaltevel.activenotifications.xposed.XposedInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import dagger.ObjectGraph;
import de.robv.android.xposed.IXposedHookZygoteInit;

/** Application start, analytics alarm, Xposed entry, the boot/breathing/premium receivers and the older screens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private Application mApp;
	private ShadowApplication mShadowApp;

	/** Delivers a broadcast as the system does to the receivers the manifest declares for it. */
	static void deliverToManifestReceivers(Context context, Intent intent) {
		// Setting the package limits the query to this app's receivers, which
		// queryBroadcastReceivers then matches by action or component.
		intent.setPackage(context.getPackageName());
		try {
			// Each receiver is created fresh from its class name and called on this thread.
			for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
				((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Runs whatever the receivers posted to the main thread before the caller checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mShadowApp = shadowOf(mApp);
		// Preferences and DNLog are singletons that would otherwise carry state from one test into
		// the next.
		Preferences.getInstance(mApp).killInstance();
		ActiveNotificationsApplication.startInBackground = false;
		// DNLog's instance field is private, so it is cleared by reflection; the next getInstance
		// then builds a new helper.
		Field dnLog = Class.forName("com.zaltevel.activenotifications.analytics.DNLog").getDeclaredField("instance");
		dnLog.setAccessible(true);
		dnLog.set(null, null);
	}

	@Test
	public void applicationStartsWithObjectGraphAndDexter() throws Exception {
		assertTrue(mApp instanceof ActiveNotificationsApplication);
		assertEquals(mApp, ActiveNotificationsApplication.getContext());
		Field graphField = ActiveNotificationsApplication.class.getDeclaredField("mObjectGraph");
		graphField.setAccessible(true);
		ObjectGraph graph = (ObjectGraph) graphField.get(mApp);
		assertNotNull(graph);
		// validate checks that every injection the graph declares can be satisfied.
		graph.validate();

		// Dexter keeps the first application of the sandbox: start this one afresh
		Field dexterInstance = Dexter.class.getDeclaredField("instance");
		dexterInstance.setAccessible(true);
		dexterInstance.set(null, null);
		// Calling onCreate again re-runs the application's start on the same object, which must
		// set Dexter up again.
		mApp.onCreate();
		assertNotNull(dexterInstance.get(null));
		// With the permission granted, the check ends in onPermissionGranted rather than in a
		// rationale or a denial.
		mShadowApp.grantPermissions(Manifest.permission.READ_PHONE_STATE);
		final boolean[] granted = new boolean[1];
		Dexter.checkPermission(new PermissionListener() {
			@Override
			public void onPermissionGranted(PermissionGrantedResponse response) {
				granted[0] = true;
			}

			@Override
			public void onPermissionDenied(PermissionDeniedResponse response) { }

			@Override
			public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) { }
		}, Manifest.permission.READ_PHONE_STATE);
		// Dexter asks through its own activity; running it to setup lets the answer reach the
		// listener once the main looper is drained.
		Intent dexter = mShadowApp.getNextStartedActivity();
		assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
		Robolectric.buildActivity(DexterActivity.class, dexter).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(granted[0]);
	}

	@Test
	public void analyticsAlarmWritesTodaysRowOnce() {
		// the application's start sets the repeating alarm, at most a day apart
		ShadowAlarmManager.ScheduledAlarm scheduled =
				shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertTrue(scheduled.interval > 0 && scheduled.interval <= AlarmManager.INTERVAL_DAY);
		assertEquals(RepeatingAlarmReceiver.ALARM_REQUEST_CODE, shadowOf(scheduled.operation).getRequestCode());
		Intent alarm = shadowOf(scheduled.operation).getSavedIntent();
		assertEquals(RepeatingAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
		// Three deliveries in a row act as the alarm firing three times in one day, and only one
		// row may result.
		deliverToManifestReceivers(mApp, alarm);
		deliverToManifestReceivers(mApp, alarm);
		deliverToManifestReceivers(mApp, alarm);
		// Formatted the same way DNLog writes its DATE column, so the comparison below matches on
		// the same day.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		// A fresh helper on the same database reads what the receiver wrote.
		Cursor c = new LogDataSQLHelper(mApp).getReadableDatabase().query(LogDataSQLHelper.TABLE_LOGS, null, null,
				null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(today, c.getString(LogDataSQLHelper.COLUMN_DATE));
		c.close();
	}

	@Test
	public void xposedInitZygoteHandsPrefsToImmersiveMode() throws Throwable {
		// the stand-in reads the host's prefs file, absent here, so the default arrives
		ModImmersiveMode.mUseImmersiveMode = false;
		IXposedHookZygoteInit.StartupParam param = new IXposedHookZygoteInit.StartupParam();
		param.modulePath = "/data/app/module.apk";
		// the host finds the entry class through the module's assets/xposed_init
		BufferedReader entry = new BufferedReader(new InputStreamReader(mApp.getAssets().open("xposed_init")));
		// The first line of assets/xposed_init names the entry class; trim drops a trailing space
		// or carriage return.
		IXposedHookZygoteInit init = (IXposedHookZygoteInit) Class.forName(entry.readLine().trim()).newInstance();
		entry.close();
		init.initZygote(param);
		// The entry class keeps the module path from the startup parameter in a static field.
		assertEquals("/data/app/module.apk", XposedInit.MODULE_PATH);
		assertTrue(ModImmersiveMode.mUseImmersiveMode);
	}

	@Test
	public void bootClearsTheFourMoreNotificationSlots() {
		Preferences prefs = Preferences.getInstance(mApp);
		for (int slot = 1; slot <= 4; slot++) {
			// Each slot gets an action and an id extra, so a cleared slot is recognised by both
			// being gone.
			prefs.setPreJBMoreNotificationsIntent(slot, new Intent("slot" + slot).putExtra("extra_notification_id", slot));
		}
		deliverToManifestReceivers(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With default preferences, the boot receiver starts no service.
		assertNull(mShadowApp.getNextStartedService());
		for (int slot = 1; slot <= 4; slot++) {
			Intent stored = prefs.getPreJBMoreNotificationsIntent(slot);
			// The slots are not removed but replaced by intents with no action and no extras.
			assertNull(stored.getAction());
			assertNull(stored.getExtras());
		}
	}

	@Test
	public void breathingForwardsOnlyUndismissedNotificationWithScreenOff() {
		PowerManager pm = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
		// The task list makes NotificationActivity the top activity, so
		// SharedFunctions.isNotificationTopmost reports true.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(mApp, NotificationActivity.class);
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The last dismissed id, 3, differs from the breathing notification's id, 7, so that
		// notification counts as not dismissed.
		Preferences.getInstance(mApp).setLastDismissedNotificationID(3);
		Intent notification = new Intent(mApp, NotificationActivity.class).putExtra("extra_notification_id", 7);
		Intent breathe = new Intent(BreathingIntentReceiver.ACTION_BREATHING).putExtra("extra_notification", notification);

		shadowOf(pm).setIsScreenOn(true);
		deliverToManifestReceivers(mApp, breathe);
		// With the screen on, the receiver forwards nothing.
		assertNull(mShadowApp.getNextStartedService());

		shadowOf(pm).setIsScreenOn(false);
		deliverToManifestReceivers(mApp, breathe);
		Intent service = mShadowApp.getNextStartedService();
		assertEquals(InitBreatheWakefulService.class.getName(), service.getComponent().getClassName());
		// The service gets the notification intent under extra_forwarded_intent, with id 7 still
		// in it.
		assertEquals(7, ((Intent) service.getParcelableExtra("extra_forwarded_intent")).getIntExtra("extra_notification_id", -1));

		// Once 7 is the last dismissed id, the same broadcast is dropped even with the screen off.
		Preferences.getInstance(mApp).setLastDismissedNotificationID(7);
		deliverToManifestReceivers(mApp, breathe);
		assertNull(mShadowApp.getNextStartedService());

		// two breathing starts queued at once: the service shows each and releases each wake lock
		InitBreatheWakefulService wakeful = Robolectric.buildService(InitBreatheWakefulService.class).create().get();
		Intent[] queued = new Intent[2];
		PowerManager.WakeLock[] locks = new PowerManager.WakeLock[2];
		for (int k = 0; k < 2; k++) {
			queued[k] = new Intent(mApp, InitBreatheWakefulService.class).putExtra("extra_forwarded_intent",
					new Intent(mApp, NotificationActivity.class).putExtra("extra_notification_id", 20 + k));
			// Each start takes its own wake lock, kept here so that its release can be checked
			// afterwards.
			BreathingIntentReceiver.startWakefulService(mApp, queued[k]);
			locks[k] = ShadowPowerManager.getLatestWakeLock();
		}
		// Both intents are handled directly, without the service's own queue.
		wakeful.onHandleIntent(queued[0]);
		wakeful.onHandleIntent(queued[1]);
		// A second on the clock lets the delayed starts posted by the service run.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		// the latest start comes first
		assertEquals(21, mShadowApp.getNextStartedActivity().getIntExtra("extra_notification_id", -1));
		assertEquals(20, mShadowApp.getNextStartedActivity().getIntExtra("extra_notification_id", -1));
		assertFalse(locks[0].isHeld());
		assertFalse(locks[1].isHeld());
	}

	@Test
	public void premiumStatusReceiverStoresStandaloneFlag() {
		// Targets the receiver by component, so the query returns its manifest entry with the
		// required permission.
		Intent status = new Intent().setComponent(new ComponentName(mApp, PremiumStatusReceiver.class));
		ResolveInfo info = mApp.getPackageManager().queryBroadcastReceivers(status, 0).get(0);
		assertEquals("com.zaltevel.activenotifications.permission.PREMIUM_STATUS", info.activityInfo.permission);

		deliverToManifestReceivers(mApp, status.putExtra("extra_premium_status", true));
		assertTrue(Preferences.getInstance(mApp).getIsPremiumStandalone());
		assertTrue(Preferences.getInstance(mApp).getIsPremium());
		// Reusing status overwrites the extra with false, and the premium flag follows it back
		// off.
		deliverToManifestReceivers(mApp, status.putExtra("extra_premium_status", false));
		assertFalse(Preferences.getInstance(mApp).getIsPremium());
	}

	@Test
	public void olderScreensOpen() throws Exception {
		// A screen that finishes itself during setup would fail this check.
		assertFalse(Robolectric.buildActivity(NotificationConfigActivity.class).setup().get().isFinishing());
		// an image background whose file is gone still leaves a working screen
		Preferences.getInstance(mApp).setBackgroundType("image");
		NotificationConfigActivity config = Robolectric.buildActivity(NotificationConfigActivity.class).setup().get();
		config.findViewById(R.id.btnDone).performClick();
		assertTrue(config.isFinishing());
		assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());

		// AppCompat 23 wraps the activity's Resources in one that loads drawable classes through the
		// system class loader; under Robolectric that loader holds a second copy of the framework, so
		// the progress dialog's spinner would not inflate. Point it at the app's loader, as on a device.
		ActivityController<BlockApplicationListActivity> blockList =
				Robolectric.buildActivity(BlockApplicationListActivity.class);
		Field loader = Resources.class.getDeclaredField("mClassLoader");
		loader.setAccessible(true);
		// Must happen before setup, since the list's progress dialog is inflated during setup.
		loader.set(blockList.get().getResources(), blockList.get().getClassLoader());
		blockList.setup();
		assertNotNull(blockList.get().findViewById(android.R.id.list));

		Intent forwarded = new Intent(mApp, NotificationActivity.class).putExtra("extra_notification_id", 9);
		// startCommand delivers the intent carrying the forwarded notification, as a service start
		// would.
		Robolectric.buildService(InitBreatheService.class,
				new Intent().putExtra(InitBreatheService.EXTRA_FORWARDED_INTENT, forwarded)).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		Intent started = mShadowApp.getNextStartedActivity();
		// Other activities may be started on the way; only the one for notification 9 is searched
		// for.
		while (started != null && started.getIntExtra("extra_notification_id", -1) != 9) {
			started = mShadowApp.getNextStartedActivity();
		}
		assertNotNull(started);
		// The start through InitBreatheService leaves startInBackground false.
		assertFalse(ActiveNotificationsApplication.startInBackground);
	}
}
