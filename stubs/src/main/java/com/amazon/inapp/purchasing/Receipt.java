/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

/**
 * Proof of one purchase. The stand-in store sells nothing, so it makes none.
 */
public final class Receipt {
	private final String _sku;
	private final Item.ItemType _itemType;
	private final String _purchaseToken;
	private final SubscriptionPeriod _subscriptionPeriod;

	Receipt(String sku, Item.ItemType itemType, String purchaseToken, SubscriptionPeriod subscriptionPeriod) {
		_sku = sku;
		_itemType = itemType;
		_purchaseToken = purchaseToken;
		_subscriptionPeriod = subscriptionPeriod;
	}

	public String getSku() {
		return _sku;
	}

	public Item.ItemType getItemType() {
		return _itemType;
	}

	public String getPurchaseToken() {
		return _purchaseToken;
	}

	public SubscriptionPeriod getSubscriptionPeriod() {
		return _subscriptionPeriod;
	}
}
