/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Observer that ignores every response; apps override the ones they need.
 */
public class BasePurchasingObserver implements PurchasingObserver {
	private final Context _context;

	public BasePurchasingObserver(Context context) {
		_context = context;
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response) {
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
	}
}
