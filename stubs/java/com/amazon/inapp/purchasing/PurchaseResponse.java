// Stand-in for com.amazon.inapp.purchasing.PurchaseResponse (Amazon in-app purchasing v1, not
// served by Maven Central): the answer to PurchasingManager.initiatePurchaseRequest.
package com.amazon.inapp.purchasing;

/**
 * No getUserId here, unlike Amazon's response, which also names the user.
 */
public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt) {
		mRequestId = requestId;
		mStatus = status;
		mReceipt = receipt;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return mStatus;
	}

	/** Only a SUCCESSFUL response carries a receipt; null otherwise. */
	public Receipt getReceipt() {
		return mReceipt;
	}
}
