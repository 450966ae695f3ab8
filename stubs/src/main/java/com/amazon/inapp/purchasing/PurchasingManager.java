/*
 * Stand-in for the Amazon In-App Purchasing SDK (not available from any registry): a store that
 * answers unpaid. Item data requests come back with every SKU unavailable, purchase requests fail
 * and purchase updates hold no receipts.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Static entry point. Each initiate call returns a new request id at once and later calls the
 * registered observer back on the main looper with that id.
 */
public final class PurchasingManager {
	private static volatile PurchasingObserver _observer = null;

	private PurchasingManager() {
	}

	public static void registerObserver(PurchasingObserver observer) {
		// Only stores the observer; the Amazon SDK then calls onSdkAvailable, which this stub
		// never does.
		_observer = observer;
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final String requestId = newRequestId();
		final Set<String> unavailable = Collections.unmodifiableSet(new HashSet<String>(skus));
		post(new Runnable() {
			@Override
			public void run() {
				PurchasingObserver observer = _observer;
				if (observer != null) {
					observer.onItemDataResponse(new ItemDataResponse(requestId,
							ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
							new HashMap<String, Item>(), unavailable));
				}
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(String sku) {
		final String requestId = newRequestId();
		post(new Runnable() {
			@Override
			public void run() {
				PurchasingObserver observer = _observer;
				if (observer != null) {
					observer.onPurchaseResponse(new PurchaseResponse(requestId,
							PurchaseResponse.PurchaseRequestStatus.FAILED, null, null));
				}
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = newRequestId();
		post(new Runnable() {
			@Override
			public void run() {
				PurchasingObserver observer = _observer;
				if (observer != null) {
					observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
							PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
							Collections.<Receipt>emptySet(), null, false, Offset.BEGINNING));
				}
			}
		});
		return requestId;
	}

	/**
	 * No user is signed in to the stand-in store, so no response follows.
	 */
	public static String initiateGetUserIdRequest() {
		return newRequestId();
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
