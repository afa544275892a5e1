// Stand-in for com.amazon.inapp.purchasing.PurchaseUpdatesResponse (Amazon in-app purchasing v1,
// not served by Maven Central): the receipts the user owns and the SKUs revoked since last asked.
package com.amazon.inapp.purchasing;

import java.util.Collections;
import java.util.Set;

/**
 * No user id, offset or isMore here; Amazon's response pages receipts with them.
 */
public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Set<String> revokedSkus) {
		mStatus = status;
		mReceipts = Collections.unmodifiableSet(receipts);
		mRevokedSkus = Collections.unmodifiableSet(revokedSkus);
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return mStatus;
	}

	public Set<Receipt> getReceipts() {
		return mReceipts;
	}

	public Set<String> getRevokedSkus() {
		return mRevokedSkus;
	}
}
