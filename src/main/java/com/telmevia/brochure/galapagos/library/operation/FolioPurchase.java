/*
 * Buys a single folio through the store's purchasing service and marks it entitled. doWork tracks
 * the start and runs the purchase against the given activity. On OK or ITEM_ALREADY_OWNED it
 * registers the receipt with the entitlement service, then setEntitled records entitlement type
 * "receipt" on the folio and persists it. Other responses, a missing service or response, a
 * missing receipt and some validation errors end in a PurchasingException, and alert shows a
 * dialog when the library screen allows it.
 */
package com.telmevia.brochure.galapagos.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.analytics.PurchaseType;
import com.telmevia.brochure.galapagos.analytics.TrackEventType;
import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.library.operation.exceptions.PurchasingException;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.purchasing.PurchasingActivity;
import com.telmevia.brochure.galapagos.purchasing.PurchasingService.PurchaseResponse;
import com.telmevia.brochure.galapagos.purchasing.PurchasingService.Response;
import com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory;
import com.telmevia.brochure.galapagos.purchasing.Receipt;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public class FolioPurchase extends Operation<Void> {
	
	@Inject
	EntitlementService _entitlementService;
	@Inject
	TrackerService _trackerService;
	@Inject
	PurchasingServiceFactory _purchasingServiceFactory;
	@Inject
	PersistenceManager _persistenceManager;
	
	private Folio _folio;
	private PurchasingActivity _activity;

    /**
     * activity is used both to run the store purchase flow and to host any alert dialog.
     */
    protected FolioPurchase(Folio folio, PurchasingActivity activity) {
        super(true);
        _folio = folio;
        _activity = activity;
    }

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
		Response response;
		final String productIdentifier = _folio.getProductId();

		_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, productIdentifier, _folio.getId(), _folio.getIssueId(), _folio.getPrice());
		// A missing service, like a null response below, fails without a message.
		if (_purchasingServiceFactory.getPurchasingService() == null) {
			throw new PurchasingException(null);
		}
		PurchaseResponse purchaseResponse = _purchasingServiceFactory.getPurchasingService().purchase(_activity, productIdentifier, "");
		if (purchaseResponse == null) {
			throw new PurchasingException(null);
		}
		
		response = purchaseResponse.response;
		// ITEM_ALREADY_OWNED joins the OK path, but it first tries to fill in a receipt from the
		// store's receipt list.
		if (response == Response.ITEM_ALREADY_OWNED || response == Response.OK) {
			
			if (response == Response.OK) {
				_trackerService.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.SINGLE, productIdentifier, _folio.getId(), _folio.getIssueId(), _folio.getPrice());
			}
			else if (response == Response.ITEM_ALREADY_OWNED) {
				DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Marking entitled and calling getReceipts()...");
				List<Receipt> receipts = null;
				try {
					// An interrupted lookup is logged and treated as no receipts, so it ends in
					// the no-receipt alert below unless the response already held a receipt.
					receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
				} catch (InterruptedException ex) {
					DpsLog.e(DpsLogCategory.PURCHASING, ex, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
				}
				if (receipts != null) {
					// search for our own receipt
					for (Receipt receipt : receipts) {
						// The first receipt whose productId matches is used.
						if (productIdentifier.equals(receipt.productId)) {
							purchaseResponse.receipt = receipt;
							DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", productIdentifier);
							break;
						}
					}
				}
				if (purchaseResponse.receipt == null) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", productIdentifier);
					alert(MainApplication.getResourceString(R.string.alert_no_receipt));
					throw new PurchasingException("Response: " + response);
				}
			}
			
			try {
				// setEntitled runs here only after registerReceipt returns without error.
				_entitlementService.registerReceipt(_folio.getId(), purchaseResponse.receipt);
				setEntitled();
			} catch (Exception e) {
				if (e instanceof ViewerException) {
					ViewerException ve = (ViewerException) e;
					// The switch has no default, so any other ViewerException code leaves it and
					// reaches the entitled path below.
					switch (ve.getErrorCode()) {
					case INVALID_PURCHASE:
					case PUBLICATION_CONFIGURATION:
						DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
						/*
						 * The receipt could not be validated, so the error
						 * is shown to the user and the purchase fails.
						 */
						alert(ve.getUserFacingErrorMessage());
						throw new PurchasingException(null);

					case NOT_FOUND:
						DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation reported %s. Folio not entitled.", ve.getErrorCode());
						alert(MainApplication.getResourceString(R.string.alert_purchase_not_found));
						throw new PurchasingException(null);
					}
				}
				/*
				 * For all other errors the purchase is assumed to be
				 * successful and the folio is marked entitled anyway.
				 */
				setEntitled();
				DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt validation failed. Folio marked entitled anyway.");
			}
		}
		else {
			// Every response other than OK and ITEM_ALREADY_OWNED fails, and only
			// BILLING_UNAVAILABLE gets a dialog.
			if (response == Response.BILLING_UNAVAILABLE) {
				alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
			}
			throw new PurchasingException("Response: " + response);
		}
	}

	/**
	 * Applies a descriptor holding only the id and entitlement type through updateWith with the
	 * operation's _key; a failed database write is only logged, so the in-memory folio stays
	 * entitled.
	 */
	private void setEntitled() {
		final FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = _folio.getId();
		descriptor.entitlementType = "receipt";

		_folio.updateWith(_key, descriptor);
		try {
			_folio.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
		}
	}

	private void alert(final String message) {
		Activity currentActivity = MainApplication.getCurrentActivity();
		// No dialog appears for a null message, when the current activity is not a
		// LibraryActivity, or when it asks to disable native alerts; the dialog itself is built on
		// the purchasing activity, not the current one.
		boolean display = message != null && currentActivity instanceof LibraryActivity && !((LibraryActivity)currentActivity).shouldDisableNativeAlert();
		if (display) {
			// The dialog is shown on the UI thread
			_activity.runOnUiThread(new Runnable () {
				@Override
				public void run() {
					new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.alert_ok, null).show();
				}
			});
		}
	}
}
