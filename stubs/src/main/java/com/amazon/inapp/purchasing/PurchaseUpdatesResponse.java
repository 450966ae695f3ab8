/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Answer to PurchasingManager.initiatePurchaseUpdatesRequest: one page of the purchase history.
 */
public final class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String _requestId;
	private final PurchaseUpdatesRequestStatus _status;
	private final Set<Receipt> _receipts;
	private final String _userId;
	/**
	 * The Amazon SDK class also offers getRevokedSkus; this stub has none.
	 */
	private final boolean _isMore;
	private final Offset _offset;

	PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
			String userId, boolean isMore, Offset offset) {
		_requestId = requestId;
		_status = status;
		_receipts = receipts;
		_userId = userId;
		_isMore = isMore;
		_offset = offset;
	}

	public String getRequestId() {
		return _requestId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return _status;
	}

	public Set<Receipt> getReceipts() {
		return _receipts;
	}

	public String getUserId() {
		return _userId;
	}

	public boolean isMore() {
		return _isMore;
	}

	public Offset getOffset() {
		return _offset;
	}
}
