// Stand-in for com.amazon.inapp.purchasing.PurchasingManager (Amazon in-app purchasing v1, not
// served by Maven Central). There is no Amazon store here, so it answers unpaid: a purchase request
// answers FAILED without a receipt. As with the real asynchronous API, the answer is posted on the
// main looper to the observer given to registerObserver.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Only registerObserver and initiatePurchaseRequest exist here; Amazon's manager also offers
 * update, item data and user id requests.
 */
public final class PurchasingManager {
	private static final String TAG = "PurchasingManager";

	private static BasePurchasingObserver mObserver;

	private PurchasingManager() {
	}

	public static void registerObserver(BasePurchasingObserver observer) {
		mObserver = observer;
	}

	/** Returns the request id that the PurchaseResponse carries. */
	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		Log.i(TAG, "purchase request " + requestId + " for " + sku + ": no store, answering FAILED");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mObserver != null) {
					mObserver.onPurchaseResponse(new PurchaseResponse(requestId,
							PurchaseResponse.PurchaseRequestStatus.FAILED, null));
				}
			}
		});
		return requestId;
	}
}
