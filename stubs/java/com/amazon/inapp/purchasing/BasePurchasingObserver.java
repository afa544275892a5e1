// Stand-in for com.amazon.inapp.purchasing.BasePurchasingObserver (Amazon in-app purchasing v1, not
// served by Maven Central): the observer PurchasingManager delivers its responses to, on the main
// thread. The defaults ignore a response; the app overrides the ones it handles.
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Lacks onSdkAvailable and the other callbacks Amazon's observer defines.
 */
public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}

	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
	}
}
