/*
 * Drives the settings screen through its real views: each test clicks a list row, its checkbox or
 * its icon, then reads back the Preferences singleton and the intents, dialogs or summaries that
 * the click produced. setUp resets that singleton and marks premium as owned before the launch,
 * and tearDown undoes both, so no test sees another's state. Pickers the screen starts are
 * answered by hand through pickerResult, while BetterPickerActivity itself is tested on its own.
 * Every clicking helper idles the main looper afterwards, so posted work has run before the
 * asserts.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.doomonafireball.betterpickers.hmspicker.HmsPicker;
import com.zaltevel.activenotifications.billing.IabHelper;
import com.zaltevel.activenotifications.util.SharedFunctions;
import com.zaltevel.activenotifications.widgets.configuration.ConfigurationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The settings screen: drawer, behaviour preferences, pickers, floating button, dialogs, menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	/**
	 * Kept so a test can pause and resume this same activity instance.
	 */
	private ActivityController<SettingsActivity> mController;
	private SettingsActivity mActivity;
	private SettingsFragment mFragment;

	@Before
	public void setUp() {
		// Runs before buildActivity, so the launch works against reset state; setUp's launch
		// therefore counts as the first one, which firstLaunchAccessDialogShownOnce relies on.
		Preferences.getInstance(RuntimeEnvironment.getApplication()).killInstance();
		// the behaviour items include premium ones: the test buys premium so they can be used
		IabHelper.setOwnedForTest(SettingsActivity.SKU_PREMIUM);
		mController = Robolectric.buildActivity(SettingsActivity.class).setup();
		mActivity = mController.get();
		// Lets the work the activity posted during setup finish before the fragment is looked up
		// by its tag.
		idle();
		mFragment = (SettingsFragment) mActivity.getSupportFragmentManager()
				.findFragmentByTag(SettingsActivity.FRAGMENT_TAG_SETTINGS);
	}

	@After
	public void tearDown() {
		// Ownership is set through a static call on IabHelper, so it is cleared here or it would
		// reach later tests.
		IabHelper.clearOwnedForTest();
		Preferences.getInstance(RuntimeEnvironment.getApplication()).killInstance();
	}

	@Test
	public void drawerSwitchesSettingsAndManageAppsAndOpensAppearance() {
		NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) mActivity
				.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		ListView drawer = (ListView) drawerFragment.getView();
		DrawerLayout drawerLayout = (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
		drawerLayout.openDrawer(GravityCompat.START);
		// The drawer's slide advances only when computeScroll runs, so the open state is checked
		// after settling.
		settle(drawerLayout);
		assertTrue(drawerFragment.isDrawerOpen());
		// Row 2 replaces the container with the app list and also closes the drawer.
		clickItem(drawer, 2);
		settle(drawerLayout);
		assertFalse(drawerFragment.isDrawerOpen());
		assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.container)
				instanceof BlockApplicationListFragment);
		clickItem(drawer, 0);
		assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.container)
				instanceof SettingsFragment);
		// Row 1 does not replace the container; it starts the appearance activity instead.
		clickItem(drawer, 1);
		assertEquals(NotificationAppearanceConfigActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void timeoutAndBreathingPickerResultsStoreSecondsAndSummaries() {
		clickCheckBox("timeout_enabled");
		assertTrue(Preferences.getInstance(mActivity).getIsCustomTimeoutEnabled());
		// The icon opens the picker; pickerResult then checks that it was the custom-timeout
		// picker.
		clickIcon("timeout_enabled");
		// The value is h:m:s, so 0:1:30 gives 0 × 3600 + 1 × 60 + 30 = 90 seconds.
		pickerResult(BetterPickerActivity.TIMEPICKER_CUSTOM_TIMEOUT, "extra_hms", "0:1:30");
		assertEquals(90, Preferences.getInstance(mActivity).getCustomTimeoutPeriod());
		assertEquals("Screen turns off after 1 min 30 sec", summary("timeout_enabled"));

		// below 3 s is raised to 3 s
		clickIcon("timeout_enabled");
		pickerResult(BetterPickerActivity.TIMEPICKER_CUSTOM_TIMEOUT, "extra_hms", "0:0:1");
		assertEquals(3, Preferences.getInstance(mActivity).getCustomTimeoutPeriod());

		clickCheckBox("breathing_enabled");
		assertTrue(Preferences.getInstance(mActivity).getIsBreathingEnabled());
		clickIcon("breathing_enabled");
		// 1:0:5 gives 3600 + 0 + 5 = 3605 seconds; the summary leaves out the zero minutes.
		pickerResult(BetterPickerActivity.TIMEPICKER_BREATHING_INTERVAL, "extra_hms", "1:0:5");
		assertEquals(3605, Preferences.getInstance(mActivity).getBreathingInterval());
		assertEquals("Show waiting notifications again every 1 h 5 sec", summary("breathing_enabled"));

		// a cancelled picker keeps the stored value
		clickIcon("breathing_enabled");
		ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
		// The request intent doubles as the result data; only RESULT_CANCELED decides the outcome.
		shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_CANCELED, picker.intent);
		assertEquals(3605, Preferences.getInstance(mActivity).getBreathingInterval());
	}

	@Test
	public void sleepWindowPicksStartThenEnd() {
		clickCheckBox("sleep");
		assertTrue(Preferences.getInstance(mActivity).getIsSleepModeEnabled());
		clickIcon("sleep");
		// the start time's result opens the end-time picker
		pickerResult(BetterPickerActivity.TIMEPICKER_SLEEP_FROM, "extra_hm", "22:5");
		// Both times are stored unpadded (22:5), while the summary pads the minutes.
		pickerResult(BetterPickerActivity.TIMEPICKER_SLEEP_TO, "extra_hm", "6:30");
		assertEquals("22:5", Preferences.getInstance(mActivity).getSleepModeFrom());
		assertEquals("6:30", Preferences.getInstance(mActivity).getSleepModeTo());
		String summary = summary("sleep");
		// The pattern accepts both 24-hour and 12-hour text, so the test passes whichever clock
		// format the environment uses.
		assertTrue(summary, summary.matches("No notifications from (22:05|10:05 PM) to 6:30( AM)?"));
	}

	@Test
	public void betterPickerActivityReturnsPickedValue() {
		Intent intent = new Intent(mActivity, BetterPickerActivity.class)
				.putExtra(BetterPickerActivity.EXTRA_PICKER, BetterPickerActivity.TIMEPICKER_CUSTOM_TIMEOUT);
		BetterPickerActivity picker = Robolectric.buildActivity(BetterPickerActivity.class, intent).setup().get();
		idle();
		// hms_dialog is the tag the picker activity shows its dialog fragment under.
		View dialog = picker.getSupportFragmentManager().findFragmentByTag("hms_dialog").getView();
		((HmsPicker) dialog.findViewById(R.id.hms_picker)).setTime(1, 5, 0);
		dialog.findViewById(R.id.set_button).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("1:5:0", shadowOf(picker).getResultIntent().getStringExtra(SettingsActivity.EXTRA_HMS));

		// cancelling the picker dialog ends the activity without a value
		picker = Robolectric.buildActivity(BetterPickerActivity.class, intent).setup().get();
		idle();
		((DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("hms_dialog")).dismiss();
		// Lets the dismissal's callbacks run before finishing is checked.
		idle();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}

	@Test
	public void checkBoxSettingsStoreTheirState() {
		clickCheckBox("privacy");
		clickCheckBox("widgets");
		clickCheckBox("brightness_enabled");
		clickCheckBox("autoon");
		Preferences prefs = Preferences.getInstance(mActivity);
		assertTrue(prefs.getIsPrivacyModeEnabled());
		assertTrue(prefs.getIsWidgetsEnabled());
		assertTrue(prefs.getIsCustomBrightnessEnabled());
		assertTrue(prefs.getIsAutoOnEnabled());
		clickCheckBox("privacy");
		assertFalse(Preferences.getInstance(mActivity).getIsPrivacyModeEnabled());
		// Unchecking must update both the stored flag and the preference's own checked state.
		assertFalse(((CheckBoxPreference) mFragment.findPreference("privacy")).isChecked());

		// the icons open their configuration screens
		clickIcon("privacy");
		// The privacy icon opens its screen with extra_privacy under extra_key_preferences.
		assertEquals("extra_privacy", shadowOf(mActivity).getNextStartedActivity()
				.getStringExtra("extra_key_preferences"));
		clickIcon("widgets");
		assertEquals(ConfigurationActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lockscreenModeIsClearedByTheEnableSwitch() {
		clickCheckBox("lockscreen_mode");
		assertTrue(Preferences.getInstance(mActivity).getIsLockscreenModeEnabled());
		// Turning lockscreen mode on also starts OnOffService.
		assertEquals(OnOffService.class.getName(),
				shadowOf(mActivity).getNextStartedService().getComponent().getClassName());

		// The whole row is clicked here, not its checkbox; turning enabled off also clears
		// lockscreen mode and its checkbox.
		clickRow("enabled");
		// row() binds a new view from the adapter, so this reads the state the preference now
		// holds, not an old view.
		assertFalse(((Checkable) row("enabled").findViewById(android.R.id.checkbox)).isChecked());
		assertFalse(Preferences.getInstance(mActivity).getIsEnabled());
		assertFalse(Preferences.getInstance(mActivity).getIsLockscreenModeEnabled());
		assertFalse(((CheckBoxPreference) mFragment.findPreference("lockscreen_mode")).isChecked());
		clickRow("enabled");
		assertTrue(Preferences.getInstance(mActivity).getIsEnabled());
	}

	@Test
	public void relockAndBlockHomeAskForTheirSystemParts() {
		clickRow("relock");
		assertTrue(Preferences.getInstance(mActivity).getRelockOnDismiss());
		// Turning relock on asks the system for device admin rights.
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN,
				shadowOf(mActivity).getNextStartedActivity().getAction());

		clickRow("block_home");
		assertTrue(Preferences.getInstance(mActivity).getBlockHomeButton());
		// Turning block_home on opens a dialog asking for the real home app; turning it off starts
		// a home intent.
		assertEquals(mActivity.getString(R.string.settings_blockhome_diag_choosetruehome_title),
				latestDialog().getTitleView().getText().toString());
		clickRow("block_home");
		assertFalse(Preferences.getInstance(mActivity).getBlockHomeButton());
		assertTrue(shadowOf(mActivity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void brightnessSliderStoresPercent() {
		clickCheckBox("brightness_enabled");
		clickIcon("brightness_enabled");
		SeekBar bar = (SeekBar) latestDialog().getCustomView().findViewById(R.id.sbBrightness);
		// The slider starts at 50 when no brightness has been chosen.
		assertEquals(50, bar.getProgress());
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		bar.setProgress(45);
		// The value is saved from onStopTrackingTouch, which setProgress does not call, so the
		// test calls it directly.
		listener.onStopTrackingTouch(bar);
		// Progress 45 is stored as 45 / 100 = 0.45, and both the dialog label and the row summary
		// show 45%.
		assertEquals(0.45f, Preferences.getInstance(mActivity).getCustomBrightnessValue(), 0.001f);
		assertEquals("45%", ((TextView) latestDialog().getCustomView().findViewById(R.id.txtCurrentValue))
				.getText().toString());
		assertEquals("Brightness: 45%", summary("brightness_enabled"));
		// 0 % is not allowed
		bar.setProgress(0);
		listener.onStopTrackingTouch(bar);
		// Progress 0 would store 0.0; it is raised to 0.01 instead.
		assertEquals(0.01f, Preferences.getInstance(mActivity).getCustomBrightnessValue(), 0.001f);
	}

	@Test
	public void aboutDialogAndAccessCard() {
		assertEquals("Version " + SharedFunctions.getVersionName(mActivity),
				mFragment.findPreference("misc_about").getSummary());
		clickRow("misc_about");
		assertEquals(mActivity.getString(R.string.settings_about_dialog_title),
				latestDialog().getTitleView().getText().toString());
		clickRow("allow_access");
		assertEquals(mActivity.getString(R.string.settings_diag_allownotificationaccess_title),
				latestDialog().getTitleView().getText().toString());

		// once access is granted the card goes away
		Settings.Secure.putString(mActivity.getContentResolver(), "enabled_notification_listeners",
				mActivity.getPackageName() + "/" + NLService.class.getName());
		// The check runs again on resume, so a pause and resume is needed before the row
		// disappears.
		mController.pause().resume();
		assertNull(mFragment.findPreference("allow_access"));
	}

	@Test
	public void firstLaunchAccessDialogShownOnce() {
		// setUp's launch was the first one
		MaterialDialog dialog = latestDialog();
		assertEquals(mActivity.getString(R.string.settings_diag_allownotificationaccess_title),
				dialog.getTitleView().getText().toString());
		Intent settings = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.android.settings";
		info.activityInfo.name = "NotificationAccessSettings";
		// Registers a handler for the listener settings action, so the package manager can resolve
		// it when the positive button is pressed.
		shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(settings, info);
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// Pressing positive clears the first-launch flag; the relaunch below then shows no dialog.
		assertFalse(Preferences.getInstance(mActivity).getIsFirstLaunch());
		assertEquals(settings.getAction(), shadowOf(mActivity).getNextStartedActivity().getAction());

		// Clears recorded dialogs, so a null latest dialog proves that the second launch showed
		// none.
		ShadowDialog.reset();
		Robolectric.buildActivity(SettingsActivity.class).setup();
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void optionsMenuRevertsDefaultsAndUninstalls() {
		// A non-default value makes the revert visible: 90 goes back to the default of 15.
		Preferences.getInstance(mActivity).setCustomTimeoutPeriod(90);
		Menu menu = ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.action_revert_settings, 0);
		assertEquals(15, Preferences.getInstance(mActivity).getCustomTimeoutPeriod());
		// Reverting keeps the premium flag that setUp's launch recorded.
		assertTrue(Preferences.getInstance(mActivity).getIsPremium());
		// Revert restarts the screen: this activity finishes and a new SettingsActivity is
		// started.
		assertTrue(mActivity.isFinishing());
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		menu.performIdentifierAction(R.id.action_uninstall, 0);
		Intent delete = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// Uninstall asks to delete this app's own package through a package: URI.
		assertEquals("package:" + mActivity.getPackageName(), delete.getDataString());
	}

	// --- helpers ---

	private static void idle() {
		// Runs every task that is due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the drawer's slide frame by frame (Robolectric draws no frames that would drive it). */
	private static void settle(DrawerLayout drawerLayout) {
		// 50 steps of 20 ms give the slide one simulated second to finish.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			drawerLayout.computeScroll();
		}
	}

	private static MaterialDialog latestDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails when the latest dialog is already closed; it would throw if none was ever shown.
		assertTrue(dialog.isShowing());
		return (MaterialDialog) dialog;
	}

	private void clickItem(ListView list, int position) {
		// A freshly bound row view is enough, since performItemClick only passes it on to the
		// list's listener.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/**
	 * Maps a key to its adapter position by identity; the preference must be listed and enabled,
	 * or the test fails with a message naming the key.
	 */
	private int position(String key) {
		Preference pref = mFragment.findPreference(key);
		ListAdapter adapter = mFragment.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter's items are the Preference objects themselves, so reference equality is
			// enough.
			if (adapter.getItem(i) == pref) {
				assertTrue(key + " enabled", pref.isEnabled());
				return i;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	private View row(String key) {
		ListView list = mFragment.getListView();
		// Binds a new view on each call, so a later call reflects any change an earlier click
		// made.
		return list.getAdapter().getView(position(key), null, list);
	}

	private void clickRow(String key) {
		clickItem(mFragment.getListView(), position(key));
	}

	private void clickIcon(String key) {
		// R.id.icon is the app's own id in the row layout, unlike the android ids used for
		// checkbox and summary.
		row(key).findViewById(R.id.icon).performClick();
		idle();
	}

	private void clickCheckBox(String key) {
		row(key).findViewById(android.R.id.checkbox).performClick();
		idle();
	}

	private String summary(String key) {
		return ((TextView) row(key).findViewById(android.R.id.summary)).getText().toString();
	}

	/** Answers the BetterPickerActivity the settings just started, as that activity would. */
	private void pickerResult(int which, String extra, String value) {
		// Consumes one recorded start, so each call must match exactly one picker that the
		// settings opened.
		ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(BetterPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The default of -1 makes a missing picker type fail this comparison.
		assertEquals(which, picker.intent.getIntExtra(BetterPickerActivity.EXTRA_PICKER, -1));
		// The result copies the request and adds the picked value: h:m:s under extra_hms, or h:m
		// under extra_hm.
		Intent result = new Intent(picker.intent).putExtra(extra, value);
		shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK, result);
		idle();
	}
}
