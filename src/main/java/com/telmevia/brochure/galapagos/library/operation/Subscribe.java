/*
 * Handles the outcome of one subscription purchase as an Operation owned by the library model;
 * doWork branches on the response code, and only an OK response with a receipt changes state. If
 * the receipt's subscription hash key is not yet in the model, it is registered with the
 * entitlement service, added to the model and persisted, in that order. Because of that order, a
 * failed registration throws before anything is added or saved. A known subscription is instead
 * updated from the receipt and persisted only when the update reports a change. Entitlement
 * failures become PurchasingException values, carrying an alert string resource where one applies.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.exceptions.PurchasingException;
import com.telmevia.brochure.galapagos.model.FolioFactory;
import com.telmevia.brochure.galapagos.model.Subscription;
import com.telmevia.brochure.galapagos.purchasing.PurchasingService;
import com.telmevia.brochure.galapagos.purchasing.Receipt;

import java.util.Arrays;

import javax.inject.Inject;

/**
 * This class processes the response of a subscription purchase and registers
 * the receipt with the entitlement service. A new subscription is added to the
 * library model and persisted.
 */
public class Subscribe extends Operation<Void> {

    private PurchasingService.PurchaseResponse _response;
    private String _productId;
    private LibraryModel _libraryModel;

    @Inject EntitlementService _entitlementService;
    @Inject FolioFactory _folioFactory;

    /**
     * Creates an operation to process a subscription
     */
    protected Subscribe(LibraryModel libraryModel, String productId, PurchasingService.PurchaseResponse response) {
        super(true);
        _libraryModel = libraryModel;
        _response = response;
        _productId = productId;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        // Ties this operation to the library model it changes.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {

        // A missing response fails the operation, unlike the non-OK codes below, which are only
        // logged and let the operation finish normally.
        if (_response == null) {
            throw new PurchasingException("No PurchaseResponse for Subscribe operation to work with");

        } else if (_response.response == PurchasingService.Response.OK) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Subscription successful.");

            if (_response.receipt == null) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found");
                throw new PurchasingException("No receipt found");
            }

            // The factory builds a Subscription from the receipt, and its hash key decides below
            // whether it is new or already known.
            Subscription subscription = _folioFactory.createSubscription(_response.receipt);

            // Registration comes first, so if it throws, the model and disk are left untouched.
            if (!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())) {
                // This is a new subscription, set it up in the backend

                // Register the receipt with our backend.
                registerSubscriptionReceipt(_response.receipt);

                // Add the subscription to the library model.
                _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));

                // Persist the subscription to disk.
                subscription.persist();
            }
            else {
                // An existing entry is updated from the receipt; a save happens only when
                // updateWith returns true.
                Subscription currentSubscription = _libraryModel.getSubscriptions().get(subscription.getHashKey());
                if (currentSubscription.updateWith(_key, _response.receipt)) {
                    subscription.persist();
                }
            }

        } else if (_response.response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
            // ITEM_ALREADY_OWNED, ITEM_UNAVAILABLE and ERROR are only logged; doWork returns
            // without throwing and nothing is changed.
            DpsLog.e(DpsLogCategory.PURCHASING, "Attempted to subscribe to something that is already subscribed.");

        } else if (_response.response == PurchasingService.Response.ITEM_UNAVAILABLE) {
            DpsLog.e(DpsLogCategory.PURCHASING, "[%s] SKU does not exist.", _productId);

        } else if (_response.response == PurchasingService.Response.ERROR) {
            DpsLog.w(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");

        } else {
            // Any response code not matched above fails the operation.
            DpsLog.e(DpsLogCategory.PURCHASING, "Unhandled response: %s", _response.response);
            throw new PurchasingException("Reponse: " + _response);
        }

    }

    /**
     * Wraps the entitlement call so that every failure leaves as a PurchasingException. Three
     * ViewerException codes map to specific results, two of them to alert string resources.
     * Anything else, including exceptions that are not ViewerException, gets a generic message
     * with no alert id.
     */
    private void registerSubscriptionReceipt(Receipt receipt) throws PurchasingException {
        try {
            // Send the receipt to our backend to be validated.
            _entitlementService.registerSubscriptionReceipt(receipt);

        }
        catch (Exception e) {
            // Check the nature of the exception to provide the correct error feedback.
            if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported INVALID_PURCHASE.");
                // Built from a resource id only, so the exception message falls back to the
                // default text and getAlertMessageId returns this id.
                throw new PurchasingException(R.string.alert_invalid_purchase);

            }
            else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported PUBLICATION_CONFIGURATION.");
                throw new PurchasingException(R.string.alert_missing_shared_secret);

            }
            else if (e instanceof ViewerException && ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation reported NOT_FOUND. Account ID doesn't exist.");
                // NOT_FOUND carries a plain message, so its alert id stays 0.
                throw new PurchasingException("Account ID not found");

            }
            else {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Subscription receipt validation failed.");
                throw new PurchasingException("Subscription receipt validation failed.");
            }
        }
    }
}
