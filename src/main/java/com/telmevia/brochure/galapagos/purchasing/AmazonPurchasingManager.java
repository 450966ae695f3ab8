package com.telmevia.brochure.galapagos.purchasing;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.Set;

/**
 * Instance wrapper around Amazon's static PurchasingManager, used by
 * {@link AmazonPurchasingService}.
 */
public class AmazonPurchasingManager {
	/**
	 * Maximum number of SKUs sent in a single
	 * {@link PurchasingManager#initiateItemDataRequest(java.util.Set)} call.
	 */
	public static int ITEM_DATA_REQUEST_MAX_SKUS = 100;

	/**
	 * {@link PurchasingManager#registerObserver(PurchasingObserver)} wrapper
	 * method.
	 * 
	 * @param observer
	 */
	public void registerObserver(PurchasingObserver observer) {
		// Every method here passes straight through to the static Amazon call, so callers can hold
		// an instance in place of the static API.
		PurchasingManager.registerObserver(observer);
	}

	/**
	 * {@link PurchasingManager#initiateItemDataRequest(java.util.Set)} wrapper
	 * method.
	 * 
	 * @param skus
	 * @return request id
	 */
	public String initiateItemDataRequest(Set<String> skus) {
		// The set handed over should hold at most ITEM_DATA_REQUEST_MAX_SKUS entries;
		// AmazonPurchasingService splits larger lists before calling.
		return PurchasingManager.initiateItemDataRequest(skus);
	}

	/**
	 * {@link PurchasingManager#initiatePurchaseRequest(java.lang.String)}
	 * wrapper method.
	 * 
	 * @param sku
	 * @return request id
	 */
	public String initiatePurchaseRequest(String sku) {
		return PurchasingManager.initiatePurchaseRequest(sku);
	}

	/**
	 * {@link PurchasingManager#initiatePurchaseUpdatesRequest(com.amazon.inapp.purchasing.Offset)}
	 * wrapper method.
	 * 
	 * @return request id
	 */
	public String initiatePurchaseUpdatesRequest(Offset offset) {
		// Pass Offset.BEGINNING for a full history, or the offset from a previous response to
		// continue from there.
		return PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}

	/**
	 * {@link PurchasingManager#initiateGetUserIdRequest()} wrapper method.
	 * 
	 * @return request id
	 */
	public String initiateGetUserIdRequest() {
		return PurchasingManager.initiateGetUserIdRequest();
	}
}
