/*
 * Exercises the daydream flow: starting DaydreamService with and without premium, the manifest
 * receivers that close the notification screen, and the daydream settings that take times from
 * BetterPickerActivity. State shared across calls is the static
 * ActiveNotificationsApplication.isDaydream flag and the Preferences singleton, and setUp resets
 * both so test order does not matter. pick chains three activities: a click on a preference's icon
 * starts the picker for a result, the picker's callback sets its result, and that result is handed
 * back to the settings activity as if the system returned it.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** Daydream: DaydreamService, DreamStatusReceiver and DaydreamSettingsActivity with BetterPickerActivity. */
@RunWith(RobolectricTestRunner.class)
public class DaydreamTest {
	private Application mApp;
	private ShadowApplication mShadowApp;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mShadowApp = shadowOf(mApp);
		Preferences.getInstance(mApp).killInstance();
		// The flag is static and some tests set it directly, so it is cleared before each one.
		ActiveNotificationsApplication.isDaydream = false;
	}

	@Test
	public void premiumDaydreamShowsNotificationScreenUntilTimeout() {
		Preferences prefs = Preferences.getInstance(mApp);
		prefs.setIsPremiumStandalone(true);
		prefs.setIsDaydreamCustomTimeoutEnabled(true);
		// The period is in seconds, matching the 10-second advance of the looper clock below.
		prefs.setDaydreamCustomTimeoutPeriod(10);
		Robolectric.buildService(DaydreamService.class).create().get().onDreamingStarted();
		assertTrue(ActiveNotificationsApplication.isDaydream);
		Intent shown = mShadowApp.getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), shown.getComponent().getClassName());

		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, shown).setup().get();
		// Moving the paused looper's clock forward by 10 s runs the delayed timeout, which is
		// expected to clear the flag and finish the screen.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertFalse(ActiveNotificationsApplication.isDaydream);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void daydreamWithoutPremiumShowsPremiumOnlyDialog() {
		// With no premium flag set, starting the dream is expected to leave isDaydream false and
		// open the config activity instead.
		Robolectric.buildService(DaydreamService.class).create().get().onDreamingStarted();
		assertFalse(ActiveNotificationsApplication.isDaydream);
		Intent shown = mShadowApp.getNextStartedActivity();
		assertEquals(NotificationAppearanceConfigActivity.class.getName(), shown.getComponent().getClassName());
		Robolectric.buildActivity(NotificationAppearanceConfigActivity.class, shown).setup();
		// The latest dialog must be the one shown while the config activity was being set up.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(mApp.getString(R.string.notification_config_premium_only_diag_title),
				shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void unplugHidesDaydreamButDockEventWithoutStateDoesNot() {
		ActiveNotificationsApplication.isDaydream = true;
		NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(mApp, NotificationActivity.class)).setup().get();
		// A dock event without a dock state extra is expected to be ignored, leaving the flag and
		// the screen as they were.
		AppStartTest.deliverToManifestReceivers(mApp, new Intent(Intent.ACTION_DOCK_EVENT));
		assertTrue(ActiveNotificationsApplication.isDaydream);
		assertFalse(screen.isFinishing());

		AppStartTest.deliverToManifestReceivers(mApp, new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertFalse(ActiveNotificationsApplication.isDaydream);
		assertTrue(screen.isFinishing());
	}

	/** Clicks the preference's icon, lets BetterPickerActivity pick h:m:s and hands its result back. */
	private Intent pick(DaydreamSettingsActivity activity, String key, int picker, int h, int m, int s) {
		IconCheckBoxPreference pref = (IconCheckBoxPreference) activity.findPreference(key);
		// The click goes to the row's icon view, not the checkbox; getView with a null convertView
		// inflates a fresh row inside a throwaway parent.
		pref.getView(null, new FrameLayout(activity)).findViewById(R.id.icon).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(picker, request.intent.getIntExtra(BetterPickerActivity.EXTRA_PICKER, -1));
		BetterPickerActivity pickerActivity = Robolectric.buildActivity(BetterPickerActivity.class, request.intent).setup().get();
		// The picker's callback is called directly with h, m and s, skipping its picker UI.
		pickerActivity.onDialogHmsSet(picker, h, m, s);
		assertEquals(Activity.RESULT_OK, shadowOf(pickerActivity).getResultCode());
		// The original request intent is passed back so the settings activity sees the request it
		// started.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(pickerActivity).getResultIntent());
		return request.intent;
	}

	@Test
	public void settingsStoreTimesPickedInBetterPicker() {
		ActivityController<DaydreamSettingsActivity> controller = Robolectric.buildActivity(DaydreamSettingsActivity.class).setup();
		DaydreamSettingsActivity activity = controller.get();
		Preferences prefs = Preferences.getInstance(mApp);

		Intent timeoutRequest = pick(activity, "daydream_timeout_enabled", BetterPickerActivity.TIMEPICKER_DAYDREAM_CUSTOM_TIMEOUT, 0, 1, 30);
		// 0 h 1 m 30 s gives 90 seconds, and the checkbox summary is expected to show it as "1 min
		// 30 sec".
		assertEquals(90, prefs.getDaydreamCustomTimeoutPeriod());
		assertTrue(((CheckBoxPreference) activity.findPreference("daydream_timeout_enabled")).getSummaryOn().toString()
				.contains("1 min 30 sec"));
		pick(activity, "daydream_breathing_enabled", BetterPickerActivity.TIMEPICKER_DAYDREAM_BREATHING_INTERVAL, 1, 0, 5);
		// 1 h 0 m 5 s gives 3600 + 5 = 3605 seconds.
		assertEquals(3605, prefs.getDaydreamBreathingInterval());
		pick(activity, "daydream_breathing_enabled", BetterPickerActivity.TIMEPICKER_DAYDREAM_BREATHING_INTERVAL, 0, 0, 2);
		// A pick of 2 seconds is expected to be stored as 3, not 2.
		assertEquals(3, prefs.getDaydreamBreathingInterval());

		// a cancelled pick keeps the stored period
		shadowOf(activity).receiveResult(timeoutRequest, Activity.RESULT_CANCELED, timeoutRequest);
		assertEquals(90, prefs.getDaydreamCustomTimeoutPeriod());

		// the checkboxes toggle the daydream's own flags, not the notification screen's
		prefs.setIsCustomTimeoutEnabled(false);
		prefs.setIsBreathingEnabled(false);
		// Each pass clicks both checkboxes once: the first pass is expected to turn the daydream
		// flags off, the second back on.
		for (boolean expected : new boolean[] { false, true }) {
			for (String key : new String[] { "daydream_timeout_enabled", "daydream_breathing_enabled" }) {
				((IconCheckBoxPreference) activity.findPreference(key)).getView(null, new FrameLayout(activity))
						.findViewById(android.R.id.checkbox).performClick();
			}
			assertEquals(expected, prefs.getIsDaydreamCustomTimeoutEnabled());
			assertEquals(expected, prefs.getIsDaydreamBreathingEnabled());
		}
	}
}
