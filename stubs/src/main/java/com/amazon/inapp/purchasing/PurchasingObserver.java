/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

/**
 * Receives the responses to the PurchasingManager requests.
 */
public interface PurchasingObserver {
	/**
	 * The Amazon SDK interface also declares onSdkAvailable and onGetUserIdResponse.
	 */
	void onItemDataResponse(ItemDataResponse response);

	void onPurchaseResponse(PurchaseResponse response);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
