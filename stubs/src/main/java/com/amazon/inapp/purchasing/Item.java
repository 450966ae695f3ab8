/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

/**
 * Store data of one SKU. The stand-in store sells nothing, so it makes none.
 */
public final class Item {
	public enum ItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	private final String _sku;
	private final ItemType _itemType;
	private final String _price;
	private final String _title;
	private final String _description;

	Item(String sku, ItemType itemType, String price, String title, String description) {
		_sku = sku;
		_itemType = itemType;
		_price = price;
		_title = title;
		_description = description;
	}

	public String getSku() {
		return _sku;
	}

	public ItemType getItemType() {
		return _itemType;
	}

	public String getPrice() {
		return _price;
	}

	public String getTitle() {
		return _title;
	}

	public String getDescription() {
		return _description;
	}
}
