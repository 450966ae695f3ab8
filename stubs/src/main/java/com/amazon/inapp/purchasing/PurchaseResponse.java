/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

/**
 * Answer to PurchasingManager.initiatePurchaseRequest.
 */
public final class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String _requestId;
	private final PurchaseRequestStatus _status;
	private final Receipt _receipt;
	private final String _userId;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt, String userId) {
		_requestId = requestId;
		_status = status;
		_receipt = receipt;
		_userId = userId;
	}

	public String getRequestId() {
		return _requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return _status;
	}

	public Receipt getReceipt() {
		return _receipt;
	}

	public String getUserId() {
		return _userId;
	}
}
