// Stand-in for the Google Play in-app billing helper (IabHelper): there is no Play billing service
// here, so it answers unpaid. Setup succeeds, an inventory query finds nothing owned, and a
// purchase flow ends without a purchase (user canceled, or "already owned" for an owned SKU).
// Answers come asynchronously on the main looper, as from the real service. Only a test may make
// a SKU owned, through setOwnedForTest; no app code calls it.
package com.zaltevel.activenotifications.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	private static final String TAG = "IabHelper";

	// Response codes as the Play billing API numbers them
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	private static final Set<String> sOwnedForTest = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	private boolean mDebugLog = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * TEST ONLY: makes every later inventory query contain a Purchase of sku, until
	 * clearOwnedForTest. App code must never call this.
	 */
	public static void setOwnedForTest(String sku) {
		synchronized (sOwnedForTest) {
			sOwnedForTest.add(sku);
		}
	}

	/** TEST ONLY: nothing is owned any more. */
	public static void clearOwnedForTest() {
		synchronized (sOwnedForTest) {
			sOwnedForTest.clear();
		}
	}

	private static boolean isOwned(String sku) {
		synchronized (sOwnedForTest) {
			return sOwnedForTest.contains(sku);
		}
	}

	/**
	 * Both arguments are ignored here; the library's helper keeps the context to bind the billing
	 * service and the key to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Setting up twice is not refused here, while the library's startSetup throws
	 * IllegalStateException when setup is already done.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		post(new Runnable() {
			@Override
			public void run() {
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final Inventory inventory = new Inventory();
		synchronized (sOwnedForTest) {
			for (String sku : sOwnedForTest) {
				inventory.addPurchase(new Purchase(sku, ""));
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/** No store screen exists here: the flow ends at once without a purchase. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		// A second purchase flow may start here while one is still pending; the library's helper
		// refuses an async operation while another is in progress.
		checkSetupDone("launchPurchaseFlow");
		logDebug("Purchase flow for " + sku + " (request " + requestCode + ")");
		final IabResult result = isOwned(sku)
				? new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item Already Owned")
				: new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		post(new Runnable() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	/** No purchase screen is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		mHandler.removeCallbacksAndMessages(null);
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			Log.e(TAG, "Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void post(final Runnable answer) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDisposed) {
					answer.run();
				}
			}
		});
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			Log.d(TAG, message);
		}
	}
}
