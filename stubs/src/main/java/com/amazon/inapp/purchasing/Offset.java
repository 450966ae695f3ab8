/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

/**
 * Position in the purchase history.
 */
public final class Offset {
	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
