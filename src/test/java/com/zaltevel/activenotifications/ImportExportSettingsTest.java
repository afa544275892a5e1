/*
 * Runs import and export end to end from the settings drawer: the row goes through Dexter's
 * storage permission check, which leads to a dialog whose positive button exports and negative
 * button imports a backup XML file on external storage. setUp resets Dexter's static state and the
 * Preferences singleton, grants the write permission and makes AsyncTasks run inline, so each
 * export or import has finished once the click returns and its toast can be read at once. The
 * tests check the file, the toasts and the stored values, and after an import they check the
 * scheduled restart and the process being killed.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;

/** Import / export settings: the drawer row, the storage permission, the backup file and back. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportSettingsTest {
	private Application mApp;
	private Preferences mPrefs;
	/**
	 * The backup file path is fixed; tests write, delete or read this one file directly.
	 */
	private File mBackup;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Dexter keeps the sandbox's first Application (and any unfinished request) in a static
		// field: start it afresh on this test's Application, as the app's onCreate does once
		Field dexter = Dexter.class.getDeclaredField("instance");
		dexter.setAccessible(true);
		dexter.set(null, null);
		Dexter.initialize(mApp);
		Preferences.getInstance(mApp).killInstance();
		mPrefs = Preferences.getInstance(mApp);
		// The executor runs each task at once on the calling thread, so background work finishes
		// inside the click that started it.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// The permission is granted up front, so the request Dexter makes resolves as granted
		// without a prompt.
		shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mBackup = new File(Environment.getExternalStorageDirectory() + "/DynamicNotifications", "DN_settings_backup.xml");
	}

	/** Drawer row "import / export", through the permission check, then the dialog's button. */
	private void importExport(DialogAction button) {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView drawer = (ListView) activity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		// Position 4 of the drawer is the import / export row.
		drawer.performItemClick(null, 4, 4);
		Intent dexter = shadowOf(mApp).getNextStartedActivity();
		// Started intents other than DexterActivity's are skipped; if none is found, dexter ends
		// up null and the assertNotNull below fails.
		while (dexter != null && !DexterActivity.class.getName().equals(dexter.getComponent().getClassName())) {
			dexter = shadowOf(mApp).getNextStartedActivity();
		}
		assertNotNull(dexter);
		// Building DexterActivity lets it complete the pending permission request, after which the
		// dialog is shown.
		Robolectric.buildActivity(DexterActivity.class, dexter).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.settings_diag_import_export_title), dialog.getTitleView().getText().toString());
		// In these tests POSITIVE exports and NEGATIVE imports.
		dialog.getActionButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exportThenImportRestoresSettingsAndRestartsApp() {
		mPrefs.setIsEnabled(false);
		mPrefs.saveExcludedApplicationList(new String[] { "com.example.a" });
		importExport(DialogAction.POSITIVE);
		assertEquals(mApp.getString(R.string.import_export_err_export_success), ShadowToast.getTextOfLatestToast());
		// A non-empty file shows the export wrote something.
		assertTrue(mBackup.length() > 0);

		mPrefs.setIsEnabled(true);
		mPrefs.saveExcludedApplicationList(new String[] { "com.example.b" });
		// The values were changed after export, so a successful import must bring back false and
		// "com.example.a".
		importExport(DialogAction.NEGATIVE);
		assertEquals(mApp.getString(R.string.import_export_err_import_success), ShadowToast.getTextOfLatestToast());
		assertFalse(mPrefs.getIsEnabled());
		assertEquals("com.example.a", mPrefs.getExcludedApplicationList()[0]);

		// the app restarts: settings screen scheduled, process ended after two seconds
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(NotificationActivityTest.scheduledAlarm(alarms, SettingsActivity.class));
		// Right after import the process is still alive; only after two seconds of looper time is
		// it expected to be killed.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void importKeepsPremiumStateAndTurnsOffLockscreenSecurity() throws Exception {
		mBackup.getParentFile().mkdirs();
		FileWriter out = new FileWriter(mBackup);
		// The premium keys are true in the file but expected false after import, the pattern mode
		// is expected to come back as "none", and "yes" is not a valid boolean value.
		out.write("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
				+ "<boolean name=\"" + Preferences.PREF_KEY_PREMIUM + "\" value=\"true\" />\n"
				+ "<boolean name=\"" + Preferences.PREF_KEY_PREMIUM_STANDALONE + "\" value=\"true\" />\n"
				+ "<string name=\"" + Preferences.PREF_KEY_LOCKSCREEN_SECURITY + "\">pattern</string>\n"
				+ "<boolean name=\"" + Preferences.PREF_KEY_ENABLED + "\" value=\"yes\" />\n"
				+ "<int name=\"" + Preferences.PREF_KEY_CUSTOM_TIMEOUT_PERIOD + "\" value=\"42\" />\n"
				+ "</map>\n");
		out.close();
		mPrefs.setIsEnabled(true);
		importExport(DialogAction.NEGATIVE);
		assertEquals(mApp.getString(R.string.import_export_err_import_success), ShadowToast.getTextOfLatestToast());
		assertFalse(mPrefs.getIsPremium());
		assertEquals("none", mPrefs.getLockscreenSecurity());
		// only "true" reads as true
		assertFalse(mPrefs.getIsEnabled());
		// The int from the file is expected to be copied into the default shared preferences
		// unchanged.
		assertEquals(42, storedInt(Preferences.PREF_KEY_CUSTOM_TIMEOUT_PERIOD));
	}

	private int storedInt(String key) {
		// Reads the default shared preferences directly, giving -1 when the key is missing.
		return android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).getInt(key, -1);
	}

	@Test
	public void importWithoutBackupShowsErrorAndKeepsSettings() {
		// The return value of delete is ignored, so the test also works when no backup exists yet.
		mBackup.delete();
		mPrefs.setIsEnabled(false);
		importExport(DialogAction.NEGATIVE);
		assertEquals(mApp.getString(R.string.import_export_err_file_not_found), ShadowToast.getTextOfLatestToast());
		assertFalse(mPrefs.getIsEnabled());

		// a broken backup file reports the failure and leaves the settings as they were
		mBackup.getParentFile().mkdirs();
		try {
			FileWriter out = new FileWriter(mBackup);
			// The closing map tag is left out, which makes the file malformed XML.
			out.write("<map><boolean name=\"enabled\" value=\"true\" />");
			out.close();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		importExport(DialogAction.NEGATIVE);
		// Only the start of the message is checked, since the rest depends on the parse error.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed"));
		assertFalse(mPrefs.getIsEnabled());
	}
}
