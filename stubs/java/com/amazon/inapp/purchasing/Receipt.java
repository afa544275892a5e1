// Stand-in for com.amazon.inapp.purchasing.Receipt (Amazon in-app purchasing v1, not served by
// Maven Central): one purchased item, by SKU and item type.
package com.amazon.inapp.purchasing;

/**
 * Lacks Amazon's getPurchaseToken and getSubscriptionPeriod.
 */
public class Receipt {
	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String mSku;
	private final ItemType mItemType;

	Receipt(String sku, ItemType itemType) {
		mSku = sku;
		mItemType = itemType;
	}

	public String getSku() {
		return mSku;
	}

	public ItemType getItemType() {
		return mItemType;
	}
}
