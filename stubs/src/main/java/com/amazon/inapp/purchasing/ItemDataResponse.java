/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

/**
 * Answer to PurchasingManager.initiateItemDataRequest.
 */
public final class ItemDataResponse {
	public enum ItemDataRequestStatus {
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
	}

	private final String _requestId;
	private final ItemDataRequestStatus _status;
	private final Map<String, Item> _itemData;
	private final Set<String> _unavailableSkus;

	ItemDataResponse(String requestId, ItemDataRequestStatus status, Map<String, Item> itemData,
			Set<String> unavailableSkus) {
		_requestId = requestId;
		_status = status;
		_itemData = itemData;
		_unavailableSkus = unavailableSkus;
	}

	public String getRequestId() {
		return _requestId;
	}

	public ItemDataRequestStatus getItemDataRequestStatus() {
		return _status;
	}

	public Map<String, Item> getItemData() {
		return _itemData;
	}

	public Set<String> getUnavailableSkus() {
		return _unavailableSkus;
	}
}
