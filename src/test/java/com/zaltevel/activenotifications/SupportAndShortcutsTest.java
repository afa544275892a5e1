/*
 * Tests the drawer's support rows, the launcher-shortcut activity in both its create and fire
 * modes, and the widgets configuration screen. Results are read from recorded intents, dialogs,
 * toasts and the Preferences singleton. setUp resets Preferences and runs AsyncTask background
 * work in place, so only the main looper needs idling; tearDown clears the premium ownership that
 * one test sets. Shortcut intents returned by the picker are launched again as activity intents,
 * so each test covers both how a shortcut is made and what it does.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zaltevel.activenotifications.billing.IabHelper;
import com.zaltevel.activenotifications.widgets.configuration.ConfigurationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executor;

/** Support (FAQ, blank e-mail, e-mail with log), launcher shortcuts and the widgets configuration screen. */
@RunWith(RobolectricTestRunner.class)
public class SupportAndShortcutsTest {
	/**
	 * The prefix for shortcut action names and for the SEND_LOG action.
	 */
	private static final String PKG = "com.zaltevel.activenotifications";
	/**
	 * Extra under which a shortcut names its action, as PKG + ".ACTION_" + a name.
	 */
	private static final String EXTRA_KEY = PKG + ".LAUNCHER_SHORTCUTS";

	private Preferences mPrefs;

	@Before
	public void setUp() {
		Preferences.getInstance(RuntimeEnvironment.getApplication()).killInstance();
		// Fetched after the reset, so this field is the same instance the activities write to.
		mPrefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
		// runs the AsyncTasks' background part in place; their results still go through the main looper
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
	}

	@After
	public void tearDown() {
		// Only premiumPickerOffersLockscreenShortcuts sets ownership, but it is cleared after
		// every test.
		IabHelper.clearOwnedForTest();
	}

	/**
	 * Launches a fresh settings screen, discards the starts recorded during launch so the next
	 * recorded start is the click's, then clicks the drawer row at that position.
	 */
	private SettingsActivity clickDrawerRow(int row) {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The loop body is empty: each test of the condition removes one recorded start.
		while (shadowOf(activity).getNextStartedActivity() != null) { }
		ListView drawer = (ListView) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		// A null view is enough here; the position also serves as the row id.
		drawer.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Presses a button on the most recent dialog, which must be a MaterialDialog.
	 */
	private static void clickButton(DialogAction which) {
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void faqRowOpensFaqPage() {
		SettingsActivity activity = clickDrawerRow(5);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Only the end of the URL is checked, so the host may change.
		assertTrue(view.getDataString().endsWith("/faq"));
	}

	@Test
	public void supportBlankEmailOpensSendChooser() {
		SettingsActivity activity = clickDrawerRow(6);
		// Positive is the e-mail without a log.
		clickButton(DialogAction.POSITIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.developer_email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.send_logs_email_body_without_log), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void supportEmailWithLogGoesThroughSendLogActivity() {
		SettingsActivity activity = clickDrawerRow(6);
		// Negative picks the e-mail with a log, which first goes through SendLogActivity.
		clickButton(DialogAction.NEGATIVE);
		Intent sendLog = shadowOf(activity).getNextStartedActivity();
		assertEquals(PKG + ".intent.action.SEND_LOG", sendLog.getAction());
		assertEquals(SendLogActivity.class.getName(), sendLog.getComponent().getClassName());

		// The recorded intent is replayed to start SendLogActivity, which builds the mail and
		// finishes.
		SendLogActivity logActivity = Robolectric.buildActivity(SendLogActivity.class, sendLog).setup().get();
		// Lets the work that SendLogActivity posted run before its started chooser is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(logActivity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(activity.getString(R.string.developer_email), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.send_logs_email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the start of the body is fixed text, so it is checked with startsWith.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.send_logs_email_body)));
		assertTrue(logActivity.isFinishing());
	}

	private AlertDialog openShortcutPicker(ActivityController<LauncherShortcuts> controller) {
		controller.setup();
		// setup() runs the create path, which shows the choice as an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void createShortcutReturnsTheChosenActionAndTheShortcutRunsIt() {
		ActivityController<LauncherShortcuts> controller = Robolectric.buildActivity(LauncherShortcuts.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT));
		AlertDialog picker = openShortcutPicker(controller);
		// unpaid: only the three notification entries
		assertEquals(3, picker.getListView().getAdapter().getCount());
		// Row 2 of the unpaid list is the toggle entry, as the returned name confirms.
		picker.getListView().performItemClick(null, 2, 2);
		LauncherShortcuts activity = controller.get();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(activity.getString(R.string.shortcut_config_diag_toggle_notifications),
				result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// This inner intent is what the launcher fires when the placed shortcut is used.
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		// the placed shortcut toggles notifications each time it fires
		boolean enabled = mPrefs.getIsEnabled();
		LauncherShortcuts fired = Robolectric.buildActivity(LauncherShortcuts.class, shortcut).setup().get();
		// Firing flips the flag and firing again flips it back, so the test holds whatever the
		// starting value.
		assertEquals(!enabled, mPrefs.getIsEnabled());
		assertTrue(fired.isFinishing());
		Robolectric.buildActivity(LauncherShortcuts.class, shortcut).setup();
		assertEquals(enabled, mPrefs.getIsEnabled());
	}

	@Test
	public void pickerCancelGivesNoShortcut() {
		ActivityController<LauncherShortcuts> controller = Robolectric.buildActivity(LauncherShortcuts.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT));
		openShortcutPicker(controller).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling gives RESULT_CANCELED and ends the activity without a shortcut.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void premiumPickerOffersLockscreenShortcuts() {
		// Set before the settings launch, so its inventory query finds the purchase.
		IabHelper.setOwnedForTest(SettingsActivity.SKU_PREMIUM);
		// the settings screen's inventory query records the purchase
		Robolectric.buildActivity(SettingsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mPrefs.getIsPremium());

		ActivityController<LauncherShortcuts> controller = Robolectric.buildActivity(LauncherShortcuts.class,
				new Intent(Intent.ACTION_CREATE_SHORTCUT));
		AlertDialog picker = openShortcutPicker(controller);
		// Premium adds three lockscreen entries to the three notification ones: 3 + 3 = 6.
		assertEquals(6, picker.getListView().getAdapter().getCount());
		// Row 3 is the first premium entry; firing its shortcut turns lockscreen mode on and shows
		// the matching toast.
		picker.getListView().performItemClick(null, 3, 3);
		Intent shortcut = shadowOf(controller.get()).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		Robolectric.buildActivity(LauncherShortcuts.class, shortcut).setup();
		assertTrue(mPrefs.getIsLockscreenModeEnabled());
		assertEquals(activityString(R.string.shortcut_toast_enabled_lockscreen), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shortcutActionsSetWhatTheyName() {
		// Flags are read after each step, so each expectation builds on the steps before it:
		// DISABLE_LOCKSCREEN leaves lockscreen false, then TOGGLE_LOCKSCREEN makes it true.
		String[] actions = { "ENABLE_NOTIFICATIONS", "DISABLE_NOTIFICATIONS", "ENABLE_LOCKSCREEN",
				"DISABLE_LOCKSCREEN", "TOGGLE_LOCKSCREEN" };
		// Expected flags by index, matching the actions array.
		boolean[] enabled = { true, false, false, false, false };
		boolean[] lockscreen = { false, false, true, false, true };
		for (int i = 0; i < actions.length; i++) {
			Intent shortcut = new Intent(Intent.ACTION_MAIN).setClassName(PKG, LauncherShortcuts.class.getName())
					.putExtra(EXTRA_KEY, PKG + ".ACTION_" + actions[i]);
			Robolectric.buildActivity(LauncherShortcuts.class, shortcut).setup();
			assertEquals(actions[i], enabled[i], mPrefs.getIsEnabled());
			assertEquals(actions[i], lockscreen[i], mPrefs.getIsLockscreenModeEnabled());
		}
		// a plain launch without a known action changes nothing and just finishes
		ShadowToast.reset();
		LauncherShortcuts plain = Robolectric.buildActivity(LauncherShortcuts.class,
				new Intent(Intent.ACTION_MAIN).putExtra(EXTRA_KEY, "unknown")).setup().get();
		assertTrue(plain.isFinishing());
		// Still true from the TOGGLE_LOCKSCREEN step above, which shows the unknown action changed
		// nothing.
		assertTrue(mPrefs.getIsLockscreenModeEnabled());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void widgetsConfigurationSetsWidgetsFlag() {
		// Launched without an intent; the checkbox both shows and writes the widgets flag.
		ConfigurationActivity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
		CheckBox box = (CheckBox) activity.findViewById(R.id.settings_part_widgets_enabled);
		assertFalse(box.isChecked());
		box.performClick();
		assertTrue(mPrefs.getIsWidgetsEnabled());
		box.performClick();
		assertFalse(mPrefs.getIsWidgetsEnabled());
		// Set directly, then a new activity is built to show that the box reads the stored flag
		// when it is created.
		mPrefs.setIsWidgetsEnabled(true);
		box = (CheckBox) Robolectric.buildActivity(ConfigurationActivity.class).setup().get()
				.findViewById(R.id.settings_part_widgets_enabled);
		assertTrue(box.isChecked());
	}

	private static String activityString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
