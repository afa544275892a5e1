/*
 * Tests for premium gating in the settings screen, using IabHelper's test hooks to decide whether
 * the purchase is owned. Each launch of SettingsActivity runs the inventory query, which sets or
 * clears the stored premium flag and enables or disables the premium preferences. The unlock entry
 * starts BuyPremiumActivity for a result, and that result is fed back to settings by hand. The
 * owned state and Preferences are cleared before and after every test so no purchase leaks between
 * tests.
 */
package com.zaltevel.activenotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zaltevel.activenotifications.billing.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Premium: items locked while unpaid, the inventory query, the unlock entry and BuyPremiumActivity. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	/**
	 * Keys of every preference that must be disabled while unpaid and enabled once paid.
	 */
	private static final String[] PREMIUM_KEYS = { "privacy", "sleep", "breathing_enabled",
			"lockscreen_mode", "autoon", "brightness_enabled", "edit_actions", "widgets", "block_home" };

	@Before
	public void setUp() {
		IabHelper.clearOwnedForTest();
		Preferences.getInstance(RuntimeEnvironment.getApplication()).killInstance();
	}

	@After
	public void tearDown() {
		IabHelper.clearOwnedForTest();
		Preferences.getInstance(RuntimeEnvironment.getApplication()).killInstance();
	}

	@Test
	public void premiumItemsEnabledOnlyWhenInventoryHoldsPurchase() {
		// Nothing is owned yet, so the stored flag stays off, the unlock entry is shown and every
		// premium key is disabled.
		SettingsFragment unpaid = launch();
		assertFalse(Preferences.getInstance(RuntimeEnvironment.getApplication()).getIsPremium());
		assertNotNull(unpaid.findPreference("unlock_premium"));
		for (String key : PREMIUM_KEYS) {
			assertFalse(key, unpaid.findPreference(key).isEnabled());
		}

		IabHelper.setOwnedForTest(SettingsActivity.SKU_PREMIUM);
		SettingsFragment paid = launch();
		assertTrue(Preferences.getInstance(RuntimeEnvironment.getApplication()).getIsPremium());
		assertNull(paid.findPreference("unlock_premium"));
		for (String key : PREMIUM_KEYS) {
			assertTrue(key, paid.findPreference(key).isEnabled());
		}

		// a purchase no longer in the inventory clears the stored flag
		IabHelper.clearOwnedForTest();
		// Each launch re-reads the inventory, so the stored flag follows whatever is owned right
		// now.
		launch();
		assertFalse(Preferences.getInstance(RuntimeEnvironment.getApplication()).getIsPremium());
	}

	@Test
	public void unlockEntryOpensBuyPremiumWhichEndsUnpaid() {
		SettingsFragment fragment = launch();
		SettingsActivity settings = (SettingsActivity) fragment.getActivity();
		// Nothing is owned, so the purchase screen ends cancelled with both already_owned and
		// result false.
		BuyPremiumActivity buy = buyThroughUnlockEntry(fragment);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
		Intent result = shadowOf(buy).getResultIntent();
		assertFalse(result.getBooleanExtra("already_owned", false));
		assertFalse(result.getBooleanExtra("result", false));

		// Settings gets the result by hand, exactly as the purchase screen returned it, and must
		// stay locked.
		shadowOf(settings).receiveResult(new Intent(settings, BuyPremiumActivity.class),
				Activity.RESULT_CANCELED, result);
		assertFalse(Preferences.getInstance(settings).getIsPremium());
		assertFalse(fragment.findPreference("privacy").isEnabled());
	}

	@Test
	public void alreadyOwnedPurchaseUnlocksThroughCancelledResult() {
		SettingsFragment fragment = launch();
		SettingsActivity settings = (SettingsActivity) fragment.getActivity();
		// The purchase is marked owned only after settings has launched, so the screen still shows
		// the unlock entry.
		IabHelper.setOwnedForTest(SettingsActivity.SKU_PREMIUM);
		BuyPremiumActivity buy = buyThroughUnlockEntry(fragment);

		// Even the already-owned outcome comes back as RESULT_CANCELED. Only the already_owned
		// extra tells settings to unlock.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
		Intent result = shadowOf(buy).getResultIntent();
		assertTrue(result.getBooleanExtra("already_owned", false));

		shadowOf(settings).receiveResult(new Intent(settings, BuyPremiumActivity.class),
				Activity.RESULT_CANCELED, result);
		assertTrue(Preferences.getInstance(settings).getIsPremium());
		assertTrue(fragment.findPreference("privacy").isEnabled());
		assertNull(fragment.findPreference("unlock_premium"));
	}

	private static SettingsFragment launch() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Idling lets the inventory query finish, so the fragment returned below already reflects
		// the owned state.
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingsFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(SettingsActivity.FRAGMENT_TAG_SETTINGS);
	}

	/** Clicks the unlock entry and runs the BuyPremiumActivity it starts until it has finished. */
	private static BuyPremiumActivity buyThroughUnlockEntry(SettingsFragment fragment) {
		Preference unlock = fragment.findPreference("unlock_premium");
		ListView list = fragment.getListView();
		ListAdapter adapter = list.getAdapter();
		int position = -1;
		// Finds the unlock entry's row by identity. If the entry is absent, position stays -1.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == unlock) {
				position = i;
			}
		}
		View row = adapter.getView(position, null, list);
		// Clicking through the ListView runs the same click path a user tap would.
		list.performItemClick(row, position, adapter.getItemId(position));

		ShadowActivity.IntentForResult started = shadowOf(fragment.getActivity()).getNextStartedActivityForResult();
		assertEquals(BuyPremiumActivity.class.getName(), started.intent.getComponent().getClassName());
		// The purchase screen is expected to be started with request code 1.
		assertEquals(1, started.requestCode);
		// The started intent is run as a real activity and idled. It must finish on its own,
		// without any user input.
		BuyPremiumActivity buy = Robolectric.buildActivity(BuyPremiumActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(buy.isFinishing());
		return buy;
	}
}
