package com.telmevia.brochure.galapagos.purchasing;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

/**
 * Each request kind stores its request id and result under its own lock. The caller waits on that
 * lock and the matching observer callback fills the result and notifies.
 */
public class AmazonPurchasingService extends PurchasingService {
	/**
	 * Maximum time, in milliseconds, to wait for each item data response.
	 */
	protected static final int GET_PRODUCTS_WAIT_TIMEOUT = 5000;

	/**
	 * Same millisecond units as GET_PRODUCTS_WAIT_TIMEOUT.
	 */
	protected static final int GET_USER_ID_WAIT_TIMEOUT = 5000;

	protected static final int GET_RECEIPTS_WAIT_TIMEOUT = 5000;

	/***************************************************************************
	 * getProducts()
	 **************************************************************************/
	/**
	 * Response listener to Amazon's asynchronous requests.
	 */
	private PurchasingObserver _purchasingObserver = null;

	/**
	 * Thread safety provided by synchronization on _getProductsLock.
	 */
	@GuardedBy("_getProductsLock")
	private String _getProductsRequestId;
	private Object _getProductsLock = new Object(); // For waiting/notifying
													// _productList
	@GuardedBy("_getProductsLock")
	private List<Product> _productList = null; // getProducts return value

	/***************************************************************************
	 * purchase()
	 **************************************************************************/
	/**
	 * Thread safety provided by synchronization on _purchaseLock.
	 */
	@GuardedBy("_purchaseLock")
	private String _purchaseRequestId;
	private Object _purchaseLock = new Object(); // For waiting/notifying
													// _purchaseResponse

	@GuardedBy("_purchaseLock")
	private PurchaseResponse _purchaseResponse = null; // purchase return value

	/** Set this to true when a purchase starts. */
	private AtomicBoolean _purchasing = new AtomicBoolean(false);

	/***************************************************************************
	 * getReceipts()
	 **************************************************************************/
	/**
	 * Thread safety provided by synchronization on _getReceiptsLock.
	 */
	@GuardedBy("_getReceiptsLock")
	private String _getReceiptsRequestId;
	private Object _getReceiptsLock = new Object(); // For waiting/notifying
													// _receiptList

	@GuardedBy("_getReceiptsLock")
	private List<Receipt> _receiptList = null; // getReceipts return value
	private AmazonPurchasingManager _purchasingManager;

	/***************************************************************************
	 * AmazonService
	 **************************************************************************/
	/**
	 * @param purchasingManager
	 *            Amazon Purchasing Manager implementation. The service
	 *            registers its PurchasingObserver with it to receive callbacks
	 *            from the Amazon Purchasing Service.
	 */
	public AmazonPurchasingService(AmazonPurchasingManager purchasingManager) {
		// The observer is bound to the application context, not an activity, so it can outlive any
		// single screen.
		_purchasingObserver = new PurchasingObserver(
				MainApplication.getAppContext());
		_purchasingManager = purchasingManager;
		// Registration comes last so that no callback arrives before _purchasingManager is set.
		_purchasingManager.registerObserver(_purchasingObserver);
	}

	/***************************************************************************
	 * PurchasingService
	 **************************************************************************/
	/**
	 * Initiate in-app items request. The response will be sent to
	 * {@link AmazonPurchasingService#handleItemDataResponse(ItemDataResponse)} .
	 */
	@Override
	public List<Product> getProducts(List<String> skus)
			throws InterruptedException {
		// The Amazon In-App Purchasing implementation has a limit on the number
		// of item details associated with an item-data request, so if our
		// productIds list contains more entries than allowed, the list will be
		// broken into multiple smaller lists. Then, the calling thread will
		// send an asynchronous request for information about each subset, and
		// each subset gets a unique request id.

		int maxSkusPerRequest = AmazonPurchasingManager.ITEM_DATA_REQUEST_MAX_SKUS;
		// This is a ceiling division. With 250 SKUs and a limit of 100 it gives 2 + 1 = 3 batches.
		// An empty list gives 0 batches and returns an empty product list.
		int numberOfSplitSkuLists = (skus.size() / maxSkusPerRequest)
				+ (((skus.size() % maxSkusPerRequest) > 0) ? 1 : 0);

		// Make all of the getProducts requests,
		// and then wait for all of the them to complete.
		// Synchronization note: this is a critical section!
		synchronized (_getProductsLock) {
			// A fresh list is made on each call, so products from an earlier call are never mixed
			// in. Callbacks append to it while this thread waits.
			_productList = new ArrayList<Product>();

			// Iterate thru the list of skus that needs to be splitted and flush
			// as many requests as necessary
			for (int i = 0; i < numberOfSplitSkuLists; i++) {
				// For the third of 250 SKUs the batch covers [200, 250). Math.min keeps the last
				// batch inside the list.
				int batchStart = i * maxSkusPerRequest;
				int batchEnd = Math.min((batchStart + maxSkusPerRequest),
						skus.size());

				List<String> skuListSplit = new ArrayList<String>(
						skus.subList(batchStart, batchEnd));
				// Converting to a set drops duplicate SKUs within a batch. Duplicates split across
				// batches are still requested twice.
				Set<String> skuSetSplit = new HashSet<String>(skuListSplit);

				// Request information about the skus in this split list.
				_getProductsRequestId = _purchasingManager
						.initiateItemDataRequest(skuSetSplit);

				// Wait for the callback to give us results.
				_getProductsLock.wait(GET_PRODUCTS_WAIT_TIMEOUT);
			}
		}
		// The list is returned after the lock is released. If a wait timed out, it holds only the
		// products that arrived in time.
		return _productList;
	}

	/**
	 * Callback for {@link AmazonPurchasingService#getProducts(List)}.
	 * 
	 * @param response
	 */
	private void handleItemDataResponse(final ItemDataResponse response) {

		Map<String, Item> itemMap = new HashMap<String, Item>();

		// Processing a response to an earlier request.
		if (response.getRequestId().equals(_getProductsRequestId)) {
			ItemDataResponse.ItemDataRequestStatus requestStatus = response
					.getItemDataRequestStatus();

			if (requestStatus == ItemDataResponse.ItemDataRequestStatus.FAILED) {
				// Unable to get information about the skus from the Amazon
				// Store.
				DpsLog.e(DpsLogCategory.PURCHASING,
						"failed to get product list");
			} else {
				// TODO: how to notify failed SKUs?

				itemMap = response.getItemData();

				if (requestStatus == ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS) {
					// Log any skus for which we didn't get data from Amazon's
					// server.
					// Perhaps they have been typed incorrectly in this app.
					DpsLog.d(DpsLogCategory.PURCHASING,
							"Unavailable SKUs: %s", response.getUnavailableSkus());
				}
			}

			// The failure and unmatched branches above leave itemMap empty, so this block then
			// only notifies the waiting thread.
			synchronized (_getProductsLock) {

				for (String key : itemMap.keySet()) {
					Item item = itemMap.get(key);

					// Log the item information.
					DpsLog.d(DpsLogCategory.PURCHASING,
							"Item [sku: %s, type: %s, title: %s, price: %s]",
							item.getSku(), item.getItemType(), item.getTitle(),
							item.getPrice());
					// A Product that fails to build from an Item is logged and skipped, so the
					// remaining items are still added.
					try {
						Product product = new Product(item);
						_productList.add(product);
					} catch (IllegalArgumentException e) {
						DpsLog.e(DpsLogCategory.PURCHASING, e);
					}
				}

				// Notify purchase service thread
				_getProductsLock.notifyAll();
			}
		} else {
			DpsLog.e(DpsLogCategory.PURCHASING, "requestId not match");
		}

	}

	@Override
	public PurchaseResponse purchase(PurchasingActivity purchasingActivity,
			final String productId, String gameUserId)
			throws InterruptedException {

		// The empty id is rejected before the _purchasing flag is taken, so a bad argument never
		// marks a purchase as in progress.
		if (productId == null || productId.length() == 0) {
			throw new IllegalArgumentException(
					"productId must not be null or empty");
		}

		// Only allow a single purchase at a time
		if (!_purchasing.compareAndSet(false, true)) {
			// compareAndSet allows only one purchase at a time. A second caller fails at once
			// instead of blocking.
			throw new IllegalStateException(
					"Can't start purchase because another"
							+ " purchase is in progress");
		}

		// Start the global purchase tracker
		synchronized (_purchaseLock) {
			// The request id is stored while the lock is held, so handlePurchaseResponse cannot
			// compare against the previous purchase's id.
			_purchaseRequestId = _purchasingManager
					.initiatePurchaseRequest(productId);
			// This wait has no timeout. It returns once handlePurchaseResponse calls notifyAll,
			// which it does for both matching and non-matching ids.
			_purchaseLock.wait();
		}
		// Clearing the flag here lets the next purchase start once this one has its response.
		_purchasing.set(false);

		// Return the single purchase tracker
		return _purchaseResponse;
	}

	/**
	 * Callback for
	 * {@link AmazonPurchasingService#purchase(PurchasingActivity, String, String)}.
	 * Handles the response and wakes up the waiting purchase thread.
	 * 
	 * @param response
	 */
	void handlePurchaseResponse(
			final com.amazon.inapp.purchasing.PurchaseResponse response) {

		boolean verifiyReceipt = false;
		// Synchronization note: this is a critical section!
		synchronized (_purchaseLock) {
			// Every callback replaces the response object, so even a mismatched id leaves an ERROR
			// result for the waiter rather than an old one.
			_purchaseResponse = new PurchaseResponse();
			// Statuses not listed below leave response unset on the new PurchaseResponse.
			if (response.getRequestId().equals(_purchaseRequestId)) {
				// This is the initial response indicating that the purchase is
				// underway.

				final com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus requestStatus = response
						.getPurchaseRequestStatus();
				DpsLog.d(DpsLogCategory.PURCHASING,
						"handlePurchaseResponse, status: %s", requestStatus.toString());

				if (requestStatus == com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
					_purchaseResponse.response = Response.OK;
					verifiyReceipt = true;
				} else {
					if (requestStatus == com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.FAILED) {
						_purchaseResponse.response = Response.ERROR;
					} else if (requestStatus == com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.INVALID_SKU) {
						_purchaseResponse.response = Response.ITEM_UNAVAILABLE;
					} else if (requestStatus == com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
						_purchaseResponse.response = Response.ITEM_ALREADY_OWNED;
					}
				}

				// A receipt is built only for SUCCESSFUL. The other statuses carry no receipt to
				// read.
				if (verifiyReceipt) {
					try {
						final com.amazon.inapp.purchasing.Receipt receipt = response.getReceipt();
						_purchaseResponse.receipt = new Receipt(receipt,
								response.getUserId());
						DpsLog.d(DpsLogCategory.PURCHASING,
										"Purchase Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s, purchaseToken: %s]",
										(receipt.getSku()), (receipt.getItemType()),
										(receipt.getSubscriptionPeriod() != null) ? receipt
												.getSubscriptionPeriod().getStartDate() : null,
										(receipt.getSubscriptionPeriod() != null) ? receipt
												.getSubscriptionPeriod().getEndDate() : null,
										(response.getUserId()), (receipt.getPurchaseToken()));
					} catch (IllegalArgumentException e) {
						DpsLog.e(DpsLogCategory.PURCHASING, e);
						// A receipt that cannot be built turns an OK purchase into ERROR, so
						// callers never see OK without a receipt.
						_purchaseResponse.response = Response.ERROR;
					}
				}
			} else {
				DpsLog.e(DpsLogCategory.PURCHASING, "purchase request id not match");

				_purchaseResponse.response = Response.ERROR;
			}
			// notifyAll runs on every path, so purchase() always wakes once a callback arrives.
			_purchaseLock.notifyAll();
		}
	}

	@Override
	public List<Receipt> getReceipts() throws InterruptedException {
		// Synchronization note: this is a critical section!
		synchronized (_getReceiptsLock) {
			// Like _productList, this starts empty on each call. A failed response replaces it
			// with null, so callers must check for null.
			_receiptList = new ArrayList<Receipt>();
			// Offset.BEGINNING requests the full purchase history, not only changes since the last
			// call.
			_getReceiptsRequestId = _purchasingManager
					.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			// Pages that arrive after the timeout are not added to the list returned to this
			// caller.
			_getReceiptsLock.wait(GET_RECEIPTS_WAIT_TIMEOUT);
		}
		return _receiptList;
	}

	void handlePurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		// Synchronization note: this is a critical section!
		synchronized (_getReceiptsLock) {
			// Processing a response to an earlier request.
			if (response.getRequestId().equals(_getReceiptsRequestId)) {
				// Check the status of the response.
				if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
					// If the request went through, process the receipts.
					if (response.getReceipts() != null) {
						DpsLog.d(DpsLogCategory.PURCHASING, "Got receipts:");
						for (final com.amazon.inapp.purchasing.Receipt purchase : response
								.getReceipts()) {
							try {
								Receipt tmpReceipt = new Receipt(purchase,
										response.getUserId());
								_receiptList.add(tmpReceipt);
								DpsLog.d(DpsLogCategory.PURCHASING,
										"Receipt [sku: %s, type: %s, startDate: %s, endDate: %s, userId: %s, purchaseToken: %s]",
										(purchase.getSku()), (purchase.getItemType()),
										(purchase.getSubscriptionPeriod() != null) ? purchase
												.getSubscriptionPeriod().getStartDate() : null,
										(purchase.getSubscriptionPeriod() != null) ? purchase
												.getSubscriptionPeriod().getEndDate() : null,
										(response.getUserId()), (purchase.getPurchaseToken()));
							} catch (IllegalArgumentException e) {
								DpsLog.e(DpsLogCategory.PURCHASING, e);
							}
						}
					}

					// If there are more receipts, make a request to get them.
					// Otherwise, wake up the thread waiting in getReceipts().
					if (response.isMore()) {
						// This follow-up request keeps the thread in getReceipts() waiting. It is
						// woken only by the final page, or when the timeout expires.
						_purchasingManager
								.initiatePurchaseUpdatesRequest(response
										.getOffset());
					} else {
						_getReceiptsLock.notifyAll();
					}
				} else {
					// The request was unsuccessful. Set the list to null and
					// wake up the thread waiting in getReceipts().
					_receiptList = null;
					_getReceiptsLock.notifyAll();
				}
			} else {
				DpsLog.e(DpsLogCategory.PURCHASING, "request id not matched");
			}
		}
	}

	/**
	 * Forwards Amazon's callbacks to this service.
	 */
	private class PurchasingObserver extends BasePurchasingObserver {
		/**
		 * BasePurchasingObserver needs a Context. The constructor passes the application context.
		 */
		public PurchasingObserver(final Context context) {
			super(context);
		}

		@Override
		public void onItemDataResponse(final ItemDataResponse response) {
			DpsLog.d(DpsLogCategory.PURCHASING, "onItemDataResponse");
			// Each callback is forwarded to the enclosing service, which matches request ids and
			// wakes the waiting thread.
			AmazonPurchasingService.this.handleItemDataResponse(response);
		}

		@Override
		public void onPurchaseResponse(
				final com.amazon.inapp.purchasing.PurchaseResponse response) {
			DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseResponse");
			AmazonPurchasingService.this.handlePurchaseResponse(response);
		}

		@Override
		public void onPurchaseUpdatesResponse(
				final PurchaseUpdatesResponse response) {
			DpsLog.d(DpsLogCategory.PURCHASING, "onPurchaseUpdatesResponse");

			AmazonPurchasingService.this.handlePurchaseUpdatesResponse(response);
		}
	}
}
