/*
 * Robolectric tests for lockscreen mode and auto-on in OnOffService, the boot start and
 * FakeHomeActivity's home handling. Each test drives real app code through the settings screen,
 * service lifecycle calls, system broadcasts or sensor events, then checks what landed in
 * ShadowApplication's queues of started services and activities. State carries between steps
 * through the Preferences singleton and static fields on OnOffService and
 * ActiveNotificationsApplication, so setUp resets them all. A broadcast reaches the service's
 * receiver only after the main looper is idled, so every sendBroadcast is followed by an idle
 * before its result is read.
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Collections;

/** Lockscreen mode and auto-on (OnOffService), boot start, and the block-home activity. */
@RunWith(RobolectricTestRunner.class)
public class OnOffServiceTest {
	private Application mApp;
	private ShadowApplication mShadowApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mShadowApp = shadowOf(mApp);
		// The Preferences instance and the static flags below would otherwise carry an earlier
		// test's settings into this one, so each test starts from defaults.
		Preferences.getInstance(mApp).killInstance();
		OnOffService.isProxActive = false;
		OnOffService.objectNearPhone = false;
		ActiveNotificationsApplication.blockHomeOnNextPress = false;
		ActiveNotificationsApplication.isDaydream = false;
	}

	/**
	 * Clicks the checkbox in the view the preference itself builds, so the toggle runs through the
	 * preference's own click handling and change handlers rather than a direct preference write.
	 * The activity must already be set up, or the fragment lookup returns null.
	 */
	private void clickLockscreenModeCheckBox(SettingsActivity activity) {
		SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(SettingsActivity.FRAGMENT_TAG_SETTINGS);
		IconCheckBoxPreference pref = (IconCheckBoxPreference) fragment.findPreference("lockscreen_mode");
		pref.getView(null, new FrameLayout(activity)).findViewById(android.R.id.checkbox).performClick();
	}

	private void drainStartedActivities() {
		// Each call pops one entry, so the empty loop runs until the queue is empty and later
		// asserts see only activities started after this point.
		while (mShadowApp.getNextStartedActivity() != null) { }
	}

	/**
	 * Makes the running-task list report NotificationActivity as the top activity, so the code
	 * under test sees the notification screen as already shown.
	 */
	private void setNotificationScreenTopmost() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(mApp, NotificationActivity.class);
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void lockscreenModeOnStartsServiceAndScreenOffShowsNotificationScreen() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Empties services started during activity setup, so the next started service is the one
		// the checkbox click causes.
		while (mShadowApp.getNextStartedService() != null) { }
		clickLockscreenModeCheckBox(activity);
		assertTrue(Preferences.getInstance(mApp).getIsLockscreenModeEnabled());
		Intent started = mShadowApp.getNextStartedService();
		assertEquals(OnOffService.class.getName(), started.getComponent().getClassName());

		// Slot 1 holds notification 101, which the lockscreen screen is expected to carry as its
		// notification id.
		Preferences.getInstance(mApp).setPreJBMoreNotificationsIntent(1, new Intent("slot1").putExtra(NLService.EXTRA_NOTIFICATION_ID, 101));
		// Creating and starting the service with the intent from the click registers its
		// screen-off receiver.
		Robolectric.buildService(OnOffService.class, started).create().startCommand(0, 1);
		drainStartedActivities();
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is queued on the main looper and reaches the receiver only when the looper
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown = mShadowApp.getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue(shown.getBooleanExtra(NLService.EXTRA_MODE_LOCKSCREEN, false));
		assertEquals(101, shown.getIntExtra(NLService.EXTRA_NOTIFICATION_ID, -1));

		// once 101 is dismissed, the lock screen shows without it
		Preferences.getInstance(mApp).setLastDismissedNotificationID(101);
		// With 101 recorded as the last dismissed id, the same screen-off leads to a lockscreen
		// start with no notification id extra.
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		shown = mShadowApp.getNextStartedActivity();
		assertTrue(shown.getBooleanExtra(NLService.EXTRA_MODE_LOCKSCREEN, false));
		assertFalse(shown.hasExtra(NLService.EXTRA_NOTIFICATION_ID));
	}

	@Test
	public void lockscreenModeOffStopsService() {
		// Lockscreen mode starts on, so the click toggles it off and the service is expected to be
		// stopped.
		Preferences.getInstance(mApp).setLockscreenModeEnabled(true);
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		clickLockscreenModeCheckBox(activity);
		assertFalse(Preferences.getInstance(mApp).getIsLockscreenModeEnabled());
		assertEquals(OnOffService.class.getName(), mShadowApp.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void bootWithLockscreenModeStartsService() {
		Preferences.getInstance(mApp).setLockscreenModeEnabled(true);
		// Sends the boot broadcast through AppStartTest's helper; with lockscreen mode stored as
		// on, the service must be started.
		AppStartTest.deliverToManifestReceivers(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(OnOffService.class.getName(), mShadowApp.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceStopsWhenNeitherModeIsOnAndScreenOffSkipsShownNotificationScreen() {
		// With default settings, neither lockscreen mode nor auto-on is on, so the service stops
		// itself on its first start command.
		ServiceController<OnOffService> controller = Robolectric.buildService(OnOffService.class).create().startCommand(0, 1);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());

		Preferences.getInstance(mApp).setLockscreenModeEnabled(true);
		controller = Robolectric.buildService(OnOffService.class).create().startCommand(0, 2);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		// The notification screen is reported on top, so the screen-off that follows must not
		// start it a second time.
		setNotificationScreenTopmost();
		drainStartedActivities();
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(mShadowApp.getNextStartedActivity());
		// Destroying the controller ends this service instance so its receiver does not outlive
		// the test.
		controller.destroy();
	}

	@Test
	public void autoOnProximityWakesForWaitingNotification() {
		Preferences.getInstance(mApp).setIsAutoOnEnabled(true);
		SensorManager sm = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		// Without a proximity sensor added to the shadow SensorManager, there is no sensor for the
		// service to register against.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sm).addSensor(proximity);
		ServiceController<OnOffService> controller = Robolectric.buildService(OnOffService.class).create().startCommand(0, 1);
		OnOffService service = controller.get();

		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// Screen-off is the point where auto-on starts listening to proximity.
		assertTrue(OnOffService.isProxActive);
		assertTrue(shadowOf(sm).hasListener(service, proximity));

		PowerManager pm = (PowerManager) mApp.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsScreenOn(false);
		// Clears wake locks left by earlier steps so getLatestWakeLock reflects only the sensor
		// events below.
		ShadowPowerManager.clearWakeLocks();
		setNotificationScreenTopmost();
		// A reading of 0 counts as near: objectNearPhone becomes true and no wake lock is taken.
		service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0f }).build());
		assertTrue(OnOffService.objectNearPhone);
		assertNull(ShadowPowerManager.getLatestWakeLock());
		// A reading of 5 counts as far: the flag clears and a wake lock is taken to turn the
		// screen on.
		service.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5f }).build());
		assertFalse(OnOffService.objectNearPhone);
		assertNotNull(ShadowPowerManager.getLatestWakeLock());

		// the re-register action registers again; screen on releases the sensor
		controller.withIntent(new Intent(OnOffService.ACTION_REREGISTER_PROXIMITY_SENSOR)).startCommand(0, 2);
		assertTrue(shadowOf(sm).hasListener(service, proximity));
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		// Screen-on drops the proximity listener and clears isProxActive, so the sensor is not
		// left registered while the screen is on.
		assertFalse(OnOffService.isProxActive);
		assertFalse(shadowOf(sm).hasListener(service));
		controller.destroy();
	}

	@Test
	public void homePressGoesToTrueHome() {
		Preferences.getInstance(mApp).setTrueHomePackage("com.example.launcher");
		Preferences.getInstance(mApp).setTrueHomeClassName("com.example.launcher.Home");
		// Creating the activity stands in for a home press; with no block set it forwards to the
		// stored launcher component and finishes itself.
		FakeHomeActivity activity = Robolectric.buildActivity(FakeHomeActivity.class).create().get();
		Intent home = mShadowApp.getNextStartedActivity();
		assertEquals(new ComponentName("com.example.launcher", "com.example.launcher.Home"), home.getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homePressWithBlockHomeStaysOnNotificationScreen() {
		Preferences.getInstance(mApp).setBlockHomeButton(true);
		Preferences.getInstance(mApp).setTrueHomePackage("com.example.launcher");
		Preferences.getInstance(mApp).setTrueHomeClassName("com.example.launcher.Home");
		setNotificationScreenTopmost();
		// With blocking on and the notification screen on top, no activity is started and the
		// block flag is set instead.
		Robolectric.buildActivity(FakeHomeActivity.class).create();
		assertNull(mShadowApp.getNextStartedActivity());
		assertTrue(ActiveNotificationsApplication.blockHomeOnNextPress);
	}
}
