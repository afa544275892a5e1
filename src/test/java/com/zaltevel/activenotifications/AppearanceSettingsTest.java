/*
 * Drives the appearance settings activity under Robolectric, one test per sub-screen chosen by an
 * intent extra, checking the toolbar title, the rows offered in their order, and that clicking a
 * row or answering its dialog writes the expected value through Preferences. Every helper works on
 * the shared mActivity, so open must run before click, assertRows or chooseSecurity. Each click is
 * followed by draining the main looper, so posted work and dialog callbacks have finished before
 * an assertion reads Preferences.
 */
package com.zaltevel.activenotifications;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** NotificationAppearanceConfigSettingsActivity: each sub-settings screen opens and stores what it sets. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceSettingsTest {
	/**
	 * Set by open and replaced on each call; null until then, which is why every other helper
	 * needs open to have run first.
	 */
	private NotificationAppearanceConfigSettingsActivity mActivity;
	private Preferences mPrefs;

	@Before
	public void setUp() {
		// Dropping the singleton makes the following getInstance build a new one, so no values
		// cached by an earlier test carry over into this one.
		Preferences.getInstance(RuntimeEnvironment.getApplication()).killInstance();
		mPrefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void clockScreenStoresOptionsAndOpensClockLocation() {
		open(NotificationAppearanceConfigSettingsActivity.EXTRA_CLOCK, R.string.settings_cat_header_clock);
		assertRows("clock_location", "show_clock", "use_prejb_clock", "show_date");
		click("show_date");
		// One click is expected to leave show_date false, so the test relies on it starting out
		// on.
		assertFalse(mPrefs.getShowDate());
		click("use_prejb_clock");
		assertTrue(mPrefs.getUsePreJBClock());

		click("clock_location");
		// The click on clock_location is expected to have queued exactly this intent, which is
		// taken off the activity's started list here.
		final Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(NotificationAppearanceConfigActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(NotificationAppearanceConfigActivity.INTENT_ACTION_CHANGE_CLOCK_LOCATION, started.getAction());
		// After handing off to the clock location screen, the settings screen is expected to
		// finish itself.
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void miscScreenStoresIconSize() {
		open(NotificationAppearanceConfigSettingsActivity.EXTRA_MISC, R.string.settings_cat_misc_appearance);
		assertRows("icon_size_selector", "immersive_mode", "show_statusbar", "contact_picture", "number_badges",
				"more_notifications_enabled", "dots_type", "hide_pointcloud", "breathe_always");
		click("icon_size_selector");
		// Position and id are both 3, and the assertion below expects that list entry to store an
		// icon size of 1.5.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
		// The dialog's item listener runs through the looper, so it must be drained before the
		// stored size is read.
		idle();
		assertEquals(1.5f, mPrefs.getNotificationIconSize(), 0.001f);
		click("hide_pointcloud");
		assertTrue(mPrefs.getHidePointCloud());
	}

	@Test
	public void lockscreenScreenSetsPatternPinAndLockSound() {
		open(NotificationAppearanceConfigSettingsActivity.EXTRA_LOCKSCREEN, R.string.settings_cat_header_lockscreen);
		assertRows("lockscreen_security", "lock_sound", "show_album_art");
		// a cancelled first pattern falls back to no security
		final Intent cancelled = choosePattern();
		shadowOf(mActivity).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
		assertEquals("none", mPrefs.getLockscreenSecurity());

		final Intent create = choosePattern();
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.getAction());
		// The pattern comes back as a char array and is expected to be stored as the string
		// "01258".
		shadowOf(mActivity).receiveResult(create, Activity.RESULT_OK,
				new Intent().putExtra(LockPatternActivity.EXTRA_PATTERN, "01258".toCharArray()));
		assertEquals("pattern", mPrefs.getLockscreenSecurity());
		assertEquals("01258", mPrefs.getLockscreenPattern());

		// a cancelled PIN dialog with no PIN stored falls back to no security
		chooseSecurity(2); // PIN
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("none", mPrefs.getLockscreenSecurity());

		chooseSecurity(2);
		final AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(pinDialog).getView()).setText("4711");
		pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("pin", mPrefs.getLockscreenSecurity());
		assertEquals("4711", mPrefs.getLockscreenPIN());

		click("lock_sound");
		assertTrue(mPrefs.getLockSound());
	}

	@Test
	public void autoOnScreenStoresSensorsSensitivityAndTimeout() {
		open(NotificationAppearanceConfigSettingsActivity.EXTRA_AUTOON, R.string.settings_cat_header_autoon);
		click("proximity_enabled");
		assertFalse(mPrefs.getAutowakeUseProximity());
		click("accelerometer_enabled");
		assertTrue(mPrefs.getAutowakeUseAccelerometer());

		click("accelerometer_sensitivity");
		final AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
		final SeekBar bar = (SeekBar) slider.findViewById(R.id.sbBrightness);
		// The bar's progress is in tenths of the stored sensitivity: the initial 5 stands for 0.5,
		// and 23 is shown as "2.3".
		assertEquals(5, bar.getProgress());
		bar.setProgress(23);
		assertEquals("2.3", ((TextView) slider.findViewById(R.id.txtCurrentValue)).getText().toString());
		// setProgress only updates the label; calling onStopTrackingTouch is what makes the
		// activity save the value.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(2.3f, mPrefs.getAutowakeAccelerometerSensitivity(), 0.001f);

		click("accelerometer_timeout");
		final Intent picker = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(BetterPickerActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(BetterPickerActivity.TIMEPICKER_ACCELEROMETER_TIMEOUT, picker.getIntExtra(BetterPickerActivity.EXTRA_PICKER, -1));
		// The picker answers in "h:m:s" form; 1:2:3 gives 1*3600 + 2*60 + 3 = 3723 seconds.
		shadowOf(mActivity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extra_hms", "1:2:3"));
		assertEquals(3723, mPrefs.getAutowakeAccelerometerTimeout());
	}

	@Test
	public void privacyScreenStoresOptions() {
		open(NotificationAppearanceConfigSettingsActivity.EXTRA_PRIVACY, R.string.settings_cat_header_privacy);
		click("preview_content");
		assertTrue(mPrefs.getPreviewContent());
		// The privacy screen is expected to offer this single row and nothing else.
		assertRows("preview_content");
	}

	private Intent choosePattern() {
		chooseSecurity(1);
		// Entry 1 of the security list starts LockPatternActivity for a result; its request intent
		// is returned so the caller can answer it.
		return shadowOf(mActivity).getNextStartedActivityForResult().intent;
	}

	private void chooseSecurity(int which) {
		click("lockscreen_security");
		// Position and id are both passed as which, and the looper is drained so the choice's
		// handler runs before the caller goes on.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
		idle();
	}

	private void open(String screen, int title) {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationAppearanceConfigSettingsActivity.class)
				.putExtra(NotificationAppearanceConfigSettingsActivity.EXTRA_KEY_PREFERENCES, screen);
		// setup runs create, start and resume, so the list and toolbar exist once get returns.
		mActivity = Robolectric.buildActivity(NotificationAppearanceConfigSettingsActivity.class, intent).setup().get();
		idle();
		final android.support.v7.widget.Toolbar toolbar =
				(android.support.v7.widget.Toolbar) mActivity.findViewById(R.id.toolbar);
		// The title is compared with the given string resource, proving the extra selected the
		// intended sub-screen.
		assertEquals(mActivity.getString(title), toolbar.getTitle().toString());
	}

	/** The screen offers only settings that the app reads: these rows, in this order. */
	private void assertRows(String... keys) {
		final ListAdapter adapter = mActivity.getListView().getAdapter();
		final List<String> shown = new ArrayList<String>();
		// Every adapter item is cast to Preference, so any row that is not a Preference fails the
		// test with a ClassCastException.
		for (int i = 0; i < adapter.getCount(); i++) shown.add(((Preference) adapter.getItem(i)).getKey());
		assertEquals(Arrays.asList(keys), shown);
	}

	/** Clicks the row of a preference in the screen's list, as a tap does. */
	private void click(String key) {
		// findPreference searches the whole hierarchy, but only rows the list adapter actually
		// shows can be clicked.
		final Preference preference = mActivity.findPreference(key);
		final ListView list = mActivity.getListView();
		final ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity against the found Preference; if the key is absent or
			// not shown, the loop ends and the AssertionError below fires.
			if (adapter.getItem(i) == preference) {
				// A real row view is built for the click, as the list would pass one on a tap.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	private static void idle() {
		// Runs every task already due on the paused main looper; delayed tasks stay queued.
		shadowOf(getMainLooper()).idle();
	}
}
