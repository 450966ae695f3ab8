package com.telmevia.brochure.galapagos.library.operation;

import android.app.Activity;
import android.app.AlertDialog;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.entitlement.Entitlement;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.entitlement.exceptions.EntitlementException;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.exceptions.DistributionException;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.FolioFactory;
import com.telmevia.brochure.galapagos.model.Subscription;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.purchasing.Product;
import com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory;
import com.telmevia.brochure.galapagos.purchasing.Receipt;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.RenditionUtils;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * This operation retrieves the list of folios from the distribution service
 * and updates the library folio list to include newly available folios, remove
 * folios that are no longer available, and update the details of folios (such
 * as title, cover image, etc. using the data provided by distribution.)
 *
 */
public class LibraryUpdate extends Operation<Void> {

    @Inject DistributionService _distributionService;
    @Inject FolioFactory _folioFactory;
    @Inject PersistenceManager _persistenceManager;
    @Inject PurchasingServiceFactory _purchasingServiceFactory;
    @Inject EntitlementService _entitlementService;
    @Inject RenditionUtils _renditionUtils;
    @Inject SettingsService _settingsService;

    /**
     * Starts each run as a copy of the library's folios. Each folio the distribution list returns
     * is taken out of it, so whatever remains was not returned. It is only non-null while doWork
     * runs.
     */
    Map<String, Folio> _pendingRemovals = null;
    /**
     * Pending descriptors keyed by product id. One product id can hold several descriptors.
     */
    Multimap<String, FolioDescriptor> _pendingFolioUpdates = null;
    private LibraryModel _libraryModel;

    /**
     * This constructor requires a library model object.
     *
     * @param libraryModel the library model to populate
     */
    public LibraryUpdate(LibraryModel libraryModel) {
        super(true);
        _libraryModel = libraryModel;
        _isCancelable = true;
    }

    /**
     * This method sets the owner of the operation to the library model.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    /**
     * Gets the list of folios from the distribution service and updates the library with
     * the information provided.
     *
     * @throws Throwable exception
     */
    @Override
    public void doWork() throws Throwable {
        boolean needsPersist = false;
        DistributionService.GetFoliosResponse folioResponse = null;
        DistributionException de = null;
        // create a list of all of the folios the library knows about so
        // we can keep track of those not seen during the latest query
        _pendingRemovals = _libraryModel.getFolios().clone();

        // pending updates are the folios the distribution query explicitly knows about and of these, the folios that
        // are free are considered "fully updated" as they don't need or rely on information from the SKU list. The non
        // free folios are considered "pending" until matched up with the data from the SKU list.
        _pendingFolioUpdates = HashMultimap.create();

        // check if db is the tool for content and if we are authenticated
        if (_settingsService.isAdobeContentViewer() && !_distributionService.isAuthenticated()) {
            // nothing to query until authenticated
        } else {
            // query distribution for list of folios
            folioResponse = _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(), _settingsService.getSupportedRenditionsAsServerString());
            // A distribution error does not stop the run. It is kept in de so receipts,
            // entitlements and the persist still happen, and it is thrown only at the end.
            try {
                checkResponse(folioResponse);
            } catch (DistributionException distException) {
                handleException(distException, folioResponse);
                de = distException;
            }
        }
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1A] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // Only a successful response that carries descriptors is processed as a full list. A 304,
        // a failed query or a skipped query falls through to the else branch.
        if (folioResponse != null && folioResponse.descriptors != null && HttpUtils.isHttpSuccessful(folioResponse.responseCode)) {
            needsPersist = needsPersist | processLatestFolioList(folioResponse);
        } else {
            // 304: the folio list is unchanged on the server
            if(folioResponse != null && folioResponse.responseCode == 304) {
                // For a 304 no folio has been taken out of _pendingRemovals, so the whole library
                // is checked. Plain assignment is enough because needsPersist is still false here.
                needsPersist = removeUnavailableFolios();
            }

            // no new folio list, so queue every folio with a product id for an update from the app store
            for (Folio folio : _libraryModel.getFolios().values()) {
                // this simulates an item that comes from the dist call above
                if (!Strings.isNullOrEmpty(folio.getProductId())) {
                    FolioDescriptor descriptor = new FolioDescriptor();
                    descriptor.id = folio.getId();
                    _pendingFolioUpdates.put(folio.getProductId(), descriptor);
                }
                checkForInterruption();
            }
        }
        DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 1B] LibraryUpdate: checkForInterruption()");
        checkForInterruption();

        // check if db is the tool for content
        if (!_settingsService.isAdobeContentViewer()) {
            // apply receipts from the app store and refresh the subscriptions
            needsPersist = needsPersist | updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions();
            DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 2] LibraryUpdate: checkForInterruption()");
            checkForInterruption();

            // update pending folio update list with entitlement data
            if (_pendingFolioUpdates.size() > 0) {
                // The receipt pass above runs first, so a non-null entitlement list takes
                // precedence. A descriptor marked "receipt" there is reset to an empty entitlement
                // type here if its product has no entitlement.
                updatePendingFolioDescriptorsWithEntitlements();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 3] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
            }

            // update pending folio update list with data from the the app store
            if (_pendingFolioUpdates.size() > 0) {
                // update the pending folio updates with details from the app store
                List<Product> products = getProducts();
                DpsLog.d(DpsLogCategory.LIBRARY_UPDATE, "[After 4] LibraryUpdate: checkForInterruption()");
                checkForInterruption();
                if (products != null) {
                    for (Product product : products) {
                        String id = product.id;
                        // get() returns an empty collection for a product id with no pending
                        // descriptors, so store products that are not pending are skipped.
                        for (FolioDescriptor descriptor : _pendingFolioUpdates.get(id)) {
                            updatePrice(descriptor, product.price);
                            updateStoreDescription(descriptor, product.description);
                            applyDescriptorForFolio(descriptor);
                        }
                        // Removal is done after the inner loop. Removing inside it would change
                        // the collection being iterated.
                        _pendingFolioUpdates.removeAll(id);
                    }
                    // if there are folioDescriptors still in the pending list then
                    //  apply the default values to the folio, and remove from list
                    //  so we don't process a second time
                    Iterator<Map.Entry<String, FolioDescriptor>> it = _pendingFolioUpdates.entries().iterator();
                    while (it.hasNext()) {
                        FolioDescriptor descriptor = it.next().getValue();
                        updatePrice(descriptor, null);
                        applyDescriptorForFolio(descriptor);
                        it.remove();
                    }
                } else {
                    // ... if there are no products, then apply each folio descriptor as it is
                    Iterator<Map.Entry<String, FolioDescriptor>> it = _pendingFolioUpdates.entries().iterator();
                    while (it.hasNext()) {
                        // only remove the descriptor from the list if its folio was found and updated
                        if (applyDescriptorForFolio(it.next().getValue())) {
                            it.remove();
                        }
                    }
                }
                // Set whenever there were pending updates, even if some could not be applied.
                needsPersist = true;
            }

            // all pending updates should have been applied by now
            if (_pendingFolioUpdates.size() > 0) {
                DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                        "expected to have processed all pending updates, but apparently %d still exists.",
                        _pendingFolioUpdates.size());
            }
        }

        // save any pending library changes
        if (needsPersist) {
            // All library changes from this run are persisted once, here.
            _libraryModel.persist();
        }

        // cleanup any operation specific resources
        _pendingRemovals = null;
        _pendingFolioUpdates = null;

        // The distribution error is rethrown only after local changes have been saved and the
        // pending state has been released.
        if (de != null) {
            throw de;
        }

    }

    /**
     * This method removes unavailable folios from the library.
     *
     * @return true if the library was changed, false otherwise.
     * @throws SQLException
     */
    private boolean removeUnavailableFolios() throws SQLException {
        // create a list of the folios to remove from the library
        List<Folio> removalList = new ArrayList<Folio>();

        // iterate through the list the library knows about to get a list of the entries to remove
        for (Folio folio : _pendingRemovals.values()) {
            // Only non-viewable folios reporting a server version of -1 are removed. Viewable
            // folios are always kept.
            if (!folio.isViewable()) {
                if (folio.getCurrentServerVersion() == -1) {
                    removalList.add(folio);
                }
            }
        }

        boolean libraryChanged;
        // remove any folios from the library that are no longer available (also unpersist them), set library changed
        if (removalList.size() > 0) {
            // Folios are removed from the model first and then unpersisted.
            _libraryModel.removeFolios(_key, removalList);
            for (Folio removalFolio : removalList) {
                removalFolio.unpersist();
            }
            libraryChanged = true;
        } else {
            libraryChanged = false;
        }
        return libraryChanged;
    }

    /**
     * This method processes the latest list of folios available from the distribution service.
     *
     * @param folioResponse the response to process
     * @return true if the folios were updated, false otherwise.
     * @throws SQLException
     */
    protected boolean processLatestFolioList(DistributionService.GetFoliosResponse folioResponse) throws SQLException {

        // keep a list of new folios to add to the library
        List<Folio> additions = new ArrayList<Folio>();
        // keep a list of folios to remove from the library
        List<Folio> removals = new ArrayList<Folio>();

        boolean libraryChanged = false;

        // Only descriptors with a supported rendition are considered. Library folios whose
        // descriptor was filtered out stay in _pendingRemovals and are removed or marked for
        // deletion below.
        List<FolioDescriptor> folios = _renditionUtils.filterFolioByRenditions(folioResponse.descriptors);

        // iterate through all of the folios the query returned
        for (FolioDescriptor folioDescriptor : folios) {

            // get a reference to the folio in the library based on the id in the descriptor
            Folio folio = _pendingRemovals.get(folioDescriptor.id);

            // if a matching ID wasn't found in the library list, then add it to the list of new folios
            //  if it has a product id, add it to the pending list to update with data from the app store
            if (folio == null) {
                // A new folio's pending descriptor can only be applied once the folio is in the
                // library. That happens at addFolios below, which runs before doWork applies any
                // pending updates.
                additions.add(_folioFactory.createFolio(folioDescriptor));
                if (!Strings.isNullOrEmpty(folioDescriptor.productId)) {
                    _pendingFolioUpdates.put(folioDescriptor.productId, folioDescriptor);
                }
            } else {
                // match was found in the library so update the details of the folio
                libraryChanged = libraryChanged | processUpdatedFolioDetails(folioDescriptor, folio);
            }
        }

        // iterate through the folios the library knows about but didn't see in the folio query
        for (Folio folio : _pendingRemovals.values()) {

            // a viewable folio is only marked for deletion
            if (folio.isViewable()) {
                // A viewable folio missing from the list is kept and only marked for deletion.
                // Non-viewable ones are removed outright.
                folio.markForDeletion(_key);
                libraryChanged = true;
            } else {
                // if not viewable and not seen in the folio list, schedule the folio for removal
                removals.add(folio);
            }
        }

        // add any folios to the library that the query returned but wasn't already in the library
        if (!additions.isEmpty()) {
            _libraryModel.addFolios(_key, additions);
            libraryChanged = true;
        }

        // remove any folios from the library that the query didn't return (also unpersist them), set library changed
        if (!removals.isEmpty()) {
            _libraryModel.removeFolios(_key, removals);
            for (Folio removalFolio : removals) {
                removalFolio.unpersist();
            }
            libraryChanged = true;
        }

        // The server's last-modified date is stored only after a successful list has been
        // processed. It is passed to the next getFolios call.
        _libraryModel.setServerLastModifiedDate(_key, folioResponse.lastModified);

        return libraryChanged;
    }

    /**
     * This method updates the details of a given folio.
     *
     * @param folioDescriptor the descriptor for the folio to update
     * @param folio the folio to update
     * @return true if the folio was updated; false otherwise.
     */
    private boolean processUpdatedFolioDetails(FolioDescriptor folioDescriptor, Folio folio) {
        boolean folioUpdated = false;

        // A library folio that is not free but is now described as free gets its stored price
        // cleared by the update.
        if (!folio.isFree() && Boolean.TRUE.equals(folioDescriptor.isFree)) {   // this folio is free, so clear the price value
            folioDescriptor.price = "";
        }

        // remove the folio from the pending delete list since we know it is still relevant
        _pendingRemovals.remove(folioDescriptor.id);
        // non-free folio with a product id is pending an update with data from the product, so add it to the list
        if (!Strings.isNullOrEmpty(folio.getProductId()) && !Strings.isNullOrEmpty(folioDescriptor.productId)) {
            _pendingFolioUpdates.put(folioDescriptor.productId, folioDescriptor);
        } else {
            // update the folio with values from the descriptor
            folioUpdated = folio.updateWith(_key, folioDescriptor);
        }

        return folioUpdated;
    }

    /**
     * Gets the product list from the purchasing service.
     *
     * @return the list of products
     */
    private List<Product> getProducts() {
        List<Product> products = null;
        try {
            // Returns null when there is no purchasing service or the call is interrupted. The
            // caller then applies the pending descriptors without store data.
            products = _purchasingServiceFactory.getPurchasingService() != null ? _purchasingServiceFactory.getPurchasingService().getProducts(new ArrayList<String>(_pendingFolioUpdates.keySet())) : null;
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve products from purchasing store.");
        }
        return products;
    }

    /**
     * Retrieves a list of entitlements from the entitlement service
     * and updates the pending folio update list with entitlement data.
     *
     * If there are entries in the entitlement list, the pending descriptors of entitled
     * products get the entitlement details and all the other pending descriptors get an
     * empty entitlement type.
     */
    private void updatePendingFolioDescriptorsWithEntitlements() {
        // make a copy of the current pending folio update list to track non-entitled folios
        Multimap<String, FolioDescriptor> freeDescriptors =  HashMultimap.create(_pendingFolioUpdates);

        List<Entitlement> entitlements = null;
        try {
            // On failure entitlements stays null, and no entitlement type is touched. Existing
            // values survive a failed fetch.
            entitlements = _entitlementService.getEntitlements();
        } catch (EntitlementException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "exception while trying to get entitlements.");
        }

        if (entitlements != null) {
            for (Entitlement entitlement : entitlements) {
                Collection<FolioDescriptor> descriptors = _pendingFolioUpdates.get(entitlement.productId);

                for (FolioDescriptor folioDescriptor : descriptors) {
                    // Null entitlement fields are stored as empty strings, so these descriptor
                    // fields are never null after this.
                    folioDescriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
                    folioDescriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
                    folioDescriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);

                    // remove from the free list
                    freeDescriptors.remove(entitlement.productId, folioDescriptor);
                }

                // An entitlement for a product with no pending descriptor is only logged.
                if (descriptors.isEmpty()) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "productID: [%s] is entitled, but unavailable in our non-free list.", entitlement.productId);
                }
            }

            // if there're any descriptors remaining that are non-free, set their entitlement as empty to be ultimately written to the database
            for (FolioDescriptor descriptor : freeDescriptors.values()) {
                // Pending descriptors with no matching entitlement get an empty type so the
                // cleared state is written to the database.
                descriptor.entitlementType = "";
            }
        }
    }

    /**
     * Retrieves a list of receipts from the purchasing service
     * and updates the pending folio update list with the entitlement data.
     *
     * If there are entries in the receipt list, this method will
     * update the pending folio descriptors with the receipt state
     * and add or update the subscriptions found in the receipts.
     *
     * @return true if there was an update to a subscription object; false otherwise
     * @throws SQLException
     */
    private boolean updatePendingFolioDescriptorsWithReceiptsAndGrabSubscriptions() throws SQLException {
        boolean subscriptionUpdated = false;
        // work on a copy to track the subscriptions that are missing from the receipts
        Map<?, Subscription> oldSubscriptions = _libraryModel.getSubscriptions().clone();

        List<Receipt> receipts = null;
        try {
            if (_purchasingServiceFactory.getPurchasingService() != null) {
                receipts = _purchasingServiceFactory.getPurchasingService().getReceipts();
            }
        } catch (InterruptedException e) {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Got an interrupted exception while attempting to retrieve receipts from purchasing store.");
        }

        if (receipts != null) {
            for (Receipt receipt : receipts) {
                // handle any single product receipts
                if (receipt.type == Product.Type.SINGLE) {
                    // Only the first pending descriptor for the product id gets the receipt state.
                    // HashMultimap has no defined order, so if several descriptors share a product
                    // id, which one is picked is arbitrary.
                    FolioDescriptor descriptor = Iterables.getFirst(_pendingFolioUpdates.get(receipt.productId), null);

                    if (descriptor != null) {
                        // no entitlement information from the entitlement service so fall back to the receipt state
                        if (Strings.isNullOrEmpty(_libraryModel.getFolios().get(descriptor.id).getEntitlementType())) {
                            try {
                                _entitlementService.registerReceipt(descriptor.id, receipt);
                                // if the above call is successful, set the descriptor's entitlement type to "receipt"
                                descriptor.entitlementType = "receipt";
                            } catch (Exception e) {
                                // Only these three error codes leave the folio unentitled. Any
                                // other failure during registration still marks the descriptor
                                // entitled by receipt.
                                if (e instanceof ViewerException &&
                                        (((ViewerException) e).getErrorCode() == ViewerExceptionCode.INVALID_PURCHASE
                                                ||  ((ViewerException) e).getErrorCode() == ViewerExceptionCode.PUBLICATION_CONFIGURATION
                                                ||  ((ViewerException) e).getErrorCode() == ViewerExceptionCode.NOT_FOUND)) {
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio not marked entitled.", descriptor.productId);
                                } else {
                                    // For all other errors, assume the user is entitled
                                    descriptor.entitlementType = "receipt";
                                    DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for %s failed. Folio marked entitled anyway.", descriptor.productId);
                                }
                            }
                        }
                    } else {
                        DpsLog.w(DpsLogCategory.LIBRARY_UPDATE, "productID: [%s] has a receipt, but unavailable in our non-free list.", receipt.productId);
                    }
                }
                // handle any subscription receipts
                else if (receipt.type == Product.Type.SUBSCRIPTION) {
                    Subscription subscription = _folioFactory.createSubscription(receipt);

                    // register and add a subscription the library doesn't know yet
                    if(!_libraryModel.getSubscriptions().containsKey(subscription.getHashKey())){
                        try{
                            // The subscription is added only if registering its receipt succeeds.
                            // In either case it is dropped from oldSubscriptions below, so a
                            // failed one is not removed.
                            _entitlementService.registerSubscriptionReceipt(receipt);
                            _libraryModel.addSubscriptions(_key, Arrays.asList(subscription));
                            subscriptionUpdated = true;
                        }  catch (Exception e) {
                            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e, "Receipt validation for subscription %s failed. Not added to subscription list", receipt.productId);
                        }
                    } else // update the subscription
                        subscriptionUpdated = _libraryModel.getSubscriptions().get(subscription.getHashKey()).updateWith(_key, receipt) | subscriptionUpdated;

                    // remove the subscription from the copy (this allows us to track which ones need to be removed below)
                    oldSubscriptions.remove(subscription.getHashKey());
                }
            }
        }

        // remove subscriptions that were still in the old subscription list (i.e., a subscription
        //  existed previously, but is not returned in the receipt list now)
        if (oldSubscriptions.size() > 0) {
            // When no receipts were fetched (no purchasing service, or the fetch was interrupted),
            // nothing was taken out of this copy, so every subscription the library holds is
            // removed and unpersisted here.
            List<Subscription> expiredSubs = new ArrayList<Subscription>(oldSubscriptions.values());
            // Removed subscriptions are unpersisted directly and do not count toward the returned
            // flag.
            _libraryModel.removeSubscriptions(_key, expiredSubs);
            for (Subscription expiredSub : expiredSubs) {
                expiredSub.unpersist();
            }
        }

        // return the update status
        return subscriptionUpdated;
    }

    /**
     * This method updates the library's folio details with the details from a new descriptor.
     *
     * @param descriptor the descriptor to use to update the library folio
     * @return true if the library entry was updated; false otherwise.
     */
    private boolean applyDescriptorForFolio(FolioDescriptor descriptor) {
        boolean descriptorApplied = false;
        // Looks up the current library, which already includes folios added earlier in this run.
        Folio folio = _libraryModel.getFolios().get(descriptor.id);
        if (folio != null) {
            folio.updateWith(_key, descriptor);
            descriptorApplied = true;
        } else {
            DpsLog.e(DpsLogCategory.LIBRARY_UPDATE,
                    "A pending update for folio with ID %s cannot complete because the folio cannot be found.", descriptor.id);
        }
        return descriptorApplied;
    }

    /**
     * This method checks that the response from the distribution service is valid.
     *
     * @param response the response to check
     * @throws DistributionException if the response is invalid or returns an error code
     */
    private void checkResponse(DistributionService.GetFoliosResponse response) throws DistributionException {

        // An expired ticket is reported first, whatever the response code. A 2xx response without
        // descriptors counts as a null response, and a 304 passes.
        if (response != null && response.ticketIsExpired){
            throw new DistributionException(ViewerExceptionCode.INVALID_TICKET, "UpdateLibrary failed due to expired ticket", null, null, 0);
        } else if (response == null || (HttpUtils.isHttpSuccessful(response.responseCode) && response.descriptors == null)){
            throw new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "UpdateLibrary Failed due to null response", null, null, 0);
        } else if (!HttpUtils.isHttpSuccessful(response.responseCode) && response.responseCode != 304){
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "UpdateLibrary Failed due to Bad Distribution Response", null, null, response.responseCode);
        }
    }

    /**
     * If the activity is able to receive exception dialogs, the exception's message
     * is shown inside a native alert dialog box. In addition to showing the alert,
     * the exception is logged by the logging system.
     *
     * If the response is bad, but the library is not empty, no exception dialog is
     * shown; instead, the error is logged to inform the developer of the situation.
     *
     * @param e - DistributionException that is thrown by checkResponse
     * @param response - GetFoliosResponse originally generated by _getDistribution Service
     */
    private void handleException(final DistributionException e, DistributionService.GetFoliosResponse response) {
        DpsLog.e(DpsLogCategory.LIBRARY_UPDATE, e,
                "Unable to check response code after attempting to get folios from distribution server. Response: %s", response);
        // A dialog is shown only when the library is empty or the ticket is invalid. Otherwise the
        // error is only logged.
        if (_libraryModel.getFolios().isEmpty() || e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
            final Activity currentActivity;
            currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null && currentActivity instanceof LibraryActivity && !((LibraryActivity) currentActivity).shouldDisableNativeAlert()) {
                // The dialog is built and shown on the UI thread through runOnUiThread.
                currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String userFacingErrorMessage = e.getUserFacingErrorMessage();
                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                            builder.setMessage(userFacingErrorMessage);
                            builder.setNegativeButton(R.string.ok, null);
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show exception dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Sets the price for the specified folio descriptor.
     *
     * @param descriptor the folio descriptor
     * @param price the price for the folio
     */
    private void updatePrice(FolioDescriptor descriptor, String price) {
        // A null or empty price is stored as "", so the descriptor price is never null after this
        // call.
        if (!Strings.isNullOrEmpty(price)) {
            descriptor.price = price;
        } else {
            descriptor.price = "";
        }
    }

    /**
     * Sets the store description for the specified folio descriptor.
     *
     * @param descriptor the folio descriptor
     * @param storeDescription the description to use for the folio
     */
    private void updateStoreDescription(FolioDescriptor descriptor, String storeDescription) {
        // A null or empty description is stored as "", so the descriptor's storeDescription is
        // never null after this call.
        if (!Strings.isNullOrEmpty(storeDescription)) {
            descriptor.storeDescription = storeDescription;
        } else {
            descriptor.storeDescription = "";
        }
    }
}
