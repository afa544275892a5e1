/*
 * Robolectric tests for the app-exclusion list. Each test opens the settings screen and clicks the
 * drawer's third row. It then checks the rows the list shows and the exclusion list that
 * Preferences stores. setUp resets the Preferences singleton, makes AsyncTask work run inline and
 * installs three fake packages. openManageApps builds the activity and lays out the list so its
 * rows exist as child views. rowOf, box and excluded read those rows back by label and read the
 * stored list without empty entries. mController and mActivity are only set once openManageApps
 * has run, so every test calls it first.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

/** Manage apps: the drawer's third row lists installed apps and stores the excluded ones. */
@RunWith(RobolectricTestRunner.class)
public class ManageAppsTest {
	private Preferences mPrefs;
	/**
	 * Set by openManageApps; null until a test calls it.
	 */
	private SettingsActivity mActivity;
	private ActivityController<SettingsActivity> mController;

	@Before
	public void setUp() {
		// Dropping the cached singleton and fetching a new one keeps a test from seeing
		// preferences written by an earlier test in the same JVM.
		Preferences.getInstance(RuntimeEnvironment.getApplication()).killInstance();
		mPrefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
		// Running each command on the calling thread makes the app list finish loading inside
		// openManageApps, so rows exist without extra idling.
		// leavingWhileTheListLoadsKeepsTheAppRunning replaces this executor to hold the work back.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		// The packages are installed out of label order (Zebra, Alpha, Store), so the ordering
		// check in the first test proves the list sorts by label and not by install order.
		install("com.example.zebra", "Zebra");
		install("com.example.alpha", "Alpha");
		install("com.android.vending", "Store");
	}

	/**
	 * Registers a package with the shadow package manager; nonLocalizedLabel supplies the text the
	 * list shows, with no string resource needed.
	 */
	private static void install(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private ListView openManageApps() {
		// setup() drives the activity through create, start and resume, so the drawer fragment's
		// view exists before it is looked up.
		mController = Robolectric.buildActivity(SettingsActivity.class).setup();
		mActivity = mController.get();
		ListView drawer = (ListView) mActivity.getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer).getView();
		// Position 2 is the drawer's third row; performItemClick runs the item listener. Idling
		// the main looper lets the fragment transaction commit before the fragment is found by its
		// tag.
		drawer.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		BlockApplicationListFragment fragment = (BlockApplicationListFragment) mActivity.getSupportFragmentManager()
				.findFragmentByTag(SettingsActivity.FRAGMENT_TAG_BLOCKLIST);
		assertNotNull(fragment);
		return relayout((ListView) fragment.getView().findViewById(android.R.id.list));
	}

	/**
	 * Robolectric does not lay views out by itself, so the ListView has no child rows until it is
	 * measured and laid out. 480 by 2000 px is tall enough for all three rows to become children.
	 * Call this again after the data changes so the rows are rebuilt.
	 */
	private static ListView relayout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/**
	 * Searches only the laid-out child views, so the result is a child index; returns -1 when no
	 * row shows the label.
	 */
	private int rowOf(ListView list, String label) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (label.equals(((TextView) list.getChildAt(i).findViewById(R.id.app_title)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	private CheckBox box(ListView list, String label) {
		return (CheckBox) list.getChildAt(rowOf(list, label)).findViewById(R.id.cbAllow);
	}

	private List<String> excluded() {
		// Copied into an ArrayList because the list from Arrays.asList cannot have elements
		// removed.
		List<String> list = new ArrayList<String>(Arrays.asList(mPrefs.getExcludedApplicationList()));
		// Empty entries are dropped so that a list with no real exclusions compares equal to an
		// empty list.
		list.remove("");
		return list;
	}

	@Test
	public void listsInstalledAppsAndSavesExclusions() {
		ListView list = openManageApps();
		// first launch: everything included but the default exclusions, and the how-to dialog
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The first visit uses up the first-launch flag, so the defaults are applied only once.
		assertFalse(mPrefs.getIsFirstLaunchIncludeAll());
		assertTrue(rowOf(list, "Alpha") >= 0 && rowOf(list, "Alpha") < rowOf(list, "Store")
				&& rowOf(list, "Store") < rowOf(list, "Zebra"));
		assertTrue(box(list, "Alpha").isChecked());
		assertFalse(box(list, "Store").isChecked());
		assertEquals(Arrays.asList("com.android.vending"), excluded());

		// A checked box means the app is included, so clicking Zebra's checked box adds it to the
		// stored exclusions, and clicking Store's unchecked box removes the default exclusion.
		box(list, "Zebra").performClick();
		assertTrue(excluded().contains("com.example.zebra"));
		box(list, "Store").performClick();
		assertEquals(Arrays.asList("com.example.zebra"), excluded());
	}

	@Test
	public void leavingWhileTheListLoadsKeepsTheAppRunning() {
		final List<Runnable> loading = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				loading.add(command);
			}
		});
		openManageApps();
		// the user leaves before the installed apps are read
		mController.pause().stop().destroy();
		for (Runnable load : loading) load.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mPrefs.getIsFirstLaunchIncludeAll());
	}

	@Test
	public void savedExclusionsShowUncheckedOnLaterVisits() {
		// Marking the first launch as done with a saved list skips the defaults, so Store shows
		// checked even though it is excluded by default.
		mPrefs.setIsFirstLaunchIncludeAll(false);
		mPrefs.saveExcludedApplicationList(new String[] { "com.example.alpha" });
		ListView list = openManageApps();
		assertFalse(box(list, "Alpha").isChecked());
		assertTrue(box(list, "Store").isChecked());
		assertTrue(box(list, "Zebra").isChecked());
		assertEquals(Arrays.asList("com.example.alpha"), excluded());
	}

	@Test
	public void menuActionsExcludeIncludeAndRevert() {
		ListView list = openManageApps();
		shadowOf(mActivity).clickMenuItem(R.id.action_exclude_all);
		assertEquals(3, excluded().size());
		// Exclude-all changes the data behind rows that already exist; the new check states reach
		// the child views only after another layout pass.
		relayout(list);
		assertFalse(box(list, "Alpha").isChecked());

		shadowOf(mActivity).clickMenuItem(R.id.action_include_all);
		assertArrayEquals(new String[0], excluded().toArray());

		// Zebra is toggled just before the revert to show that revert discards the user's choices
		// and restores only the default exclusion.
		box(list, "Zebra").performClick();
		shadowOf(mActivity).clickMenuItem(R.id.action_revert_defaults);
		assertEquals(Arrays.asList("com.android.vending"), excluded());
	}
}
