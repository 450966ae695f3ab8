/*
 * Wraps the version 3 in-app billing service bound from the "com.android.vending" package, turning
 * its Bundle-based calls into product lists, purchase results and receipts. Every billing call
 * runs under _bindLock after bindIfNotBound, which binds the application context and waits up to
 * BIND_WAIT_TIMEOUT milliseconds for the connection callback to store the interface and notify. A
 * purchase launches the buy intent through a PurchasingActivity and then blocks on _purchaseLock
 * until handleActivityResult, reached from that activity's onActivityResult, stores the result and
 * wakes it. Response codes from both Bundles and Intents go through
 * getResponseCodeFromIntentOrBundle. All public calls block, and purchase waits for a result that
 * Android delivers on the main thread, so they must be called from another thread.
 */
package com.telmevia.brochure.galapagos.purchasing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.GuardedBy;

import org.json.JSONException;

public class GooglePurchasingService extends PurchasingService {
    private static final int API_VERSION = 3;
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    /**
     * getProducts sends at most this many ids per getSkuDetails call and splits longer lists into
     * batches.
     */
    private static final int GET_SKU_DETAILS_MAX = 20;
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";

    /**
     * Milliseconds that bindIfNotBound waits for onServiceConnected before it gives up with a
     * RemoteException.
     */
    private static final int BIND_WAIT_TIMEOUT = 5000;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_PURCHASE_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_GET_PURCHASES_IDS_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_GET_PURCHASES_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_GET_PURCHASES_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_GET_PURCHASES_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Application context used to bind the service and to supply the package name passed with
     * every billing call.
     */
    Context _appContext = MainApplication.getAppContext();
    /**
     * Source of buy-intent request codes. nextInt(Integer.MAX_VALUE) returns values from 0 to
     * MAX_VALUE - 1, so a code can never equal the -1 "no purchase yet" marker.
     */
    private static final Random _random = new Random();
    private final Object _bindLock = new Object();
    private final Object _purchaseLock = new Object();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Because every reader
     * checks it under _bindLock, a disconnect makes the next call rebind.
     */
    @GuardedBy("_bindLock")
    private IInAppBillingService _billingService = null;
    // Purchase locks
    private AtomicBoolean _purchasing = new AtomicBoolean(false);
    /**
     * Stays -1 until the first purchase starts. While it is -1, handleActivityResult ignores
     * results that do not match, and it logs nothing.
     */
    private int _pendingRequestCode = -1;
    /**
     * handleActivityResult writes this field and _activityData before it notifies _purchaseLock;
     * purchase reads both only after its wait returns.
     */
    private int _activityResultCode = -1;
    private Intent _activityData = null;

    /**
     * When the service connects, this stores the interface and checks support for one-time items
     * and subscriptions, then wakes the thread in bindIfNotBound. A failed support check is only
     * logged, so the interface stays in use either way.
     */
    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service connected.");
            synchronized(_bindLock) {
                _billingService = getInAppBillingService(service);
                try {
                    Response response;
                    response = Response.fromInt(_billingService.isBillingSupported(
                            API_VERSION, _appContext.getPackageName(), Product.Type.SINGLE.toString()));
                    if (response != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 in-app billing not supported. " +
                                "Response: %s", response);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 in-app billing supported.");
                    }
                    response = Response.fromInt(_billingService.isBillingSupported(
                            API_VERSION, _appContext.getPackageName(), Product.Type.SUBSCRIPTION.toString()));
                    if (response != Response.OK) {
                        DpsLog.e(DpsLogCategory.PURCHASING, "v3 subscriptions not supported. " +
                                "Response: %s", response);
                    } else {
                        DpsLog.d(DpsLogCategory.PURCHASING, "v3 subscriptions supported.");
                    }
                } catch (RemoteException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error while checking for billing support.");
                }
                // _billingService was assigned before the support checks, so this notifyAll
                // releases the waiting binder even when a check threw RemoteException.
                _bindLock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Google purchasing service disconnected.");
            synchronized(_bindLock) {
                // Clearing the interface makes the next getProducts, purchase or getReceipts call
                // bind again.
                _billingService = null;
            }
        }
    };

    // Get an IInAppBillingService instance
    IInAppBillingService getInAppBillingService(IBinder service) {
        return IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public List<Product> getProducts(List<String> productIds) throws InterruptedException {
        List<Product> products = null;
        try {
            // Ceiling division. For example, 45 ids give 45 / 20 = 2, plus 1 for the remainder of
            // 5, so 3 batches: 0–20, 20–40 and 40–45. An empty list gives 0 batches and an empty
            // result.
            int batches = productIds.size() / GET_SKU_DETAILS_MAX + ((productIds.size() % GET_SKU_DETAILS_MAX > 0) ? 1 : 0);
            products = new ArrayList<>();
            for (int i = 0; i < batches; i++) {
                Bundle querySkus = new Bundle();
                int start = i*GET_SKU_DETAILS_MAX;
                int end = Math.min(i*GET_SKU_DETAILS_MAX + GET_SKU_DETAILS_MAX, productIds.size());
                querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(productIds.subList(start, end)));

                Bundle skuDetails;
                // The disconnect callback also takes _bindLock, so _billingService cannot be
                // cleared between the bind check and the remote call.
                synchronized(_bindLock) {
                    bindIfNotBound();
                    skuDetails = _billingService.getSkuDetails(
                            API_VERSION, _appContext.getPackageName(), Product.Type.SINGLE.toString(), querySkus);
                }

                Response response = getResponseCodeFromIntentOrBundle(skuDetails);
                // A failed or malformed batch discards the products gathered from earlier batches
                // and returns null. Entries that fail to parse are only logged and skipped.
                if (response != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getSkuDetails() failed with response %s", response);
                    products = null;
                    break;
                }

                if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Invalid getSkuDetails() response");
                    products = null;
                    break;
                }

                ArrayList<String> skuDetailsJsonList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);

                if (skuDetailsJsonList.isEmpty()) {
                    DpsLog.d(DpsLogCategory.PURCHASING, "getSkuDetails() returned empty list.");
                }

                for (String detailsJson : skuDetailsJsonList) {
                    try {
                        Product product = new Product(detailsJson);
                        DpsLog.d(DpsLogCategory.PURCHASING, "Got sku details: %s", product);
                        products.add(product);
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing product from getSkuDetails JSON: %s", detailsJson);
                    }
                }
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            products = null;
        }

        return products;
    }

    @Override
    public PurchaseResponse purchase(PurchasingActivity activity, String productId, String userId)
            throws InterruptedException {
        if (!_purchasing.compareAndSet(false, true)) {
            throw new IllegalStateException("Can't start purchase because another purchase is in progress");
        }

        // response is first set from getBuyIntent. After the buy flow it is replaced by the code
        // carried in the activity result.
        PurchaseResponse result = new PurchaseResponse();

        try {
            Bundle buyIntentBundle;
            synchronized(_bindLock) {
                bindIfNotBound();
                DpsLog.d(DpsLogCategory.PURCHASING, "Constructing buy intent for %s", productId);
                buyIntentBundle = _billingService.getBuyIntent(
                        API_VERSION, _appContext.getPackageName(), productId, Product.Type.SINGLE.toString(), userId);
            }

            result.response = getResponseCodeFromIntentOrBundle(buyIntentBundle);
            if (result.response != Response.OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "getBuyIntent() for %s failed with response %s",
                        productId, result.response);
                return result;
            }

            PendingIntent buyIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);

            // A fresh random code for each purchase lets handleActivityResult tell this purchase's
            // result apart from any other activity result.
            _pendingRequestCode = _random.nextInt(Integer.MAX_VALUE);
            // The lock is held from before the intent starts until wait releases it.
            // handleActivityResult must take the same lock to notify, so even a fast result cannot
            // be signalled before this thread is waiting.
            synchronized(_purchaseLock) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Starting buy intent for %s. Request code: %s", productId, _pendingRequestCode);
                activity.startIntentSenderForResult(
                        buyIntent.getIntentSender(), _pendingRequestCode, new Intent(), 0, 0, 0);

                _purchaseLock.wait();
            }

            // Here and in several branches below the method returns null rather than a
            // PurchaseResponse, so callers must handle null as well as non-OK responses.
            if (_activityData == null) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Null data in purchase activity result for %s", productId);
                return null;
            }

            result.response = getResponseCodeFromIntentOrBundle(_activityData);

            String purchaseData = _activityData.getStringExtra(RESPONSE_PURCHASE_DATA);
            String signature = _activityData.getStringExtra(RESPONSE_PURCHASE_DATA_SIGNATURE);

            // A receipt is built only when the activity result is RESULT_OK and the billing code
            // is OK. The other branches only log, and the caller gets the billing code with a null
            // receipt.
            if (_activityResultCode == Activity.RESULT_OK && result.response == Response.OK) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Got successful purchase response for %s", productId);

                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data: %s", purchaseData);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature: %s", signature);

                if (purchaseData == null || signature == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Null purchase data or signature for %s", productId);
                    return null;
                }

                try {
                    result.receipt = new Receipt(purchaseData, signature);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
                    return null;
                }
            } else if (_activityResultCode == Activity.RESULT_OK) {
                DpsLog.e(DpsLogCategory.PURCHASING, "Purchase result not OK. Response: %s", result.response);
            } else if (_activityResultCode == Activity.RESULT_CANCELED) {
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase cancelled. Response: %s", result.response);
            } else {
                DpsLog.e(DpsLogCategory.PURCHASING, "Unknown purchase activity result: %s, response: %s", _activityResultCode, result.response);
            }
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            return null;
        } catch (IntentSender.SendIntentException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service intent error");
            return null;
        } finally {
            // The flag is cleared on every exit, including the early returns and
            // InterruptedException from the wait.
            _purchasing.set(false);
        }

        return result;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;

        if (requestCode == _pendingRequestCode) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Waking pending purchase with result %s", requestCode);
            _activityResultCode = resultCode;
            _activityData = data;
            synchronized (_purchaseLock) {
                _purchaseLock.notifyAll();
            }
            handled = true;
        } else if (_pendingRequestCode != -1) {
            DpsLog.d(DpsLogCategory.PURCHASING, "Disregarding activity result %s: expected %s", requestCode, _pendingRequestCode);
        }

        return handled;
    }

    @Override
    public List<Receipt> getReceipts() throws InterruptedException {
        // Reads purchases page by page. The first call sends a null token, each later call sends
        // the token from the previous page, and the loop ends when the token is null or empty. Any
        // failed page discards all earlier pages and returns null.
        List<Receipt> purchasedItems = new ArrayList<>();
        try {
            String continuationToken = null;
            do {
                Bundle purchases;
                synchronized(_bindLock) {
                    bindIfNotBound();
                    purchases = _billingService.getPurchases(
                            API_VERSION, _appContext.getPackageName(), Product.Type.SINGLE.toString(), continuationToken);
                }
                Response response = getResponseCodeFromIntentOrBundle(purchases);
                if (response != Response.OK) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() failed with response %s", response);
                    purchasedItems = null;
                    break;
                }

                if (!purchases.containsKey(RESPONSE_GET_PURCHASES_IDS_LIST)
                        || !purchases.containsKey(RESPONSE_GET_PURCHASES_DATA_LIST)
                        || !purchases.containsKey(RESPONSE_GET_PURCHASES_SIGNATURE_LIST)) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "getPurchases() response doesn't contain required fields.");
                    purchasedItems = null;
                    break;
                }

                ArrayList<String> purchaseIds = purchases.getStringArrayList(RESPONSE_GET_PURCHASES_IDS_LIST);
                ArrayList<String> purchaseDataList = purchases.getStringArrayList(RESPONSE_GET_PURCHASES_DATA_LIST);
                ArrayList<String> signatureList = purchases.getStringArrayList(RESPONSE_GET_PURCHASES_SIGNATURE_LIST);
                continuationToken = purchases.getString(RESPONSE_GET_PURCHASES_CONTINUATION_TOKEN);

                DpsLog.d(DpsLogCategory.PURCHASING, "Got purchases with ids: %s", purchaseIds);
                DpsLog.d(DpsLogCategory.PURCHASING, "Purchase data list: %s", purchaseDataList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Signature list: %s", signatureList);
                DpsLog.d(DpsLogCategory.PURCHASING, "Continuation token: %s", continuationToken);

                // The data and signature lists are read at the same index, pairing each purchase's
                // JSON with its signature. Entries that fail to parse are skipped.
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    try {
                        Receipt receipt = new Receipt(purchaseData, signature);
                        purchasedItems.add(receipt);
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.PURCHASING, e, "Error parsing purchase data JSON: %s", purchaseData);
                    }
                }
            } while (!Strings.isNullOrEmpty(continuationToken));
        } catch (RemoteException e) {
            DpsLog.e(DpsLogCategory.PURCHASING, e, "Billing service error");
            purchasedItems = null;
        }
        return purchasedItems;
    }

    /**
     * Callers already hold _bindLock; the re-entry is allowed because Java monitors are
     * re-entrant. wait releases the lock so onServiceConnected can take it and notify. Connection
     * callbacks arrive on the main thread, so a call made from the main thread always ends in the
     * timeout RemoteException.
     */
    private void bindIfNotBound() throws RemoteException, InterruptedException {
        synchronized(_bindLock) {
            if (_billingService == null) {
                Intent inAppBillingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                inAppBillingServiceIntent.setPackage("com.android.vending");
                _appContext.bindService(inAppBillingServiceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);

                _bindLock.wait(BIND_WAIT_TIMEOUT);
                if (_billingService == null) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "_billingService init timed out");
                    throw new RemoteException("_billingService not initialized");
                }
            }
        }
    }

    private void unbind() {
        synchronized(_bindLock) {
            if (_billingService != null) {
                _appContext.unbindService(_serviceConnection);
            }
        }
    }

    // Gets the response code from an intent or bundle.
    // The response code may be stored as an Integer or as a Long,
    // so its type is checked before it is converted.
    private Response getResponseCodeFromIntentOrBundle(Object data) {
        final String DATA_TYPE_STRING;
        Object responseCodeObject;
        if (data instanceof Intent) {
            Bundle bundle = ((Intent) data).getExtras();
            responseCodeObject = bundle.get(RESPONSE_CODE);
            DATA_TYPE_STRING = "Intent";
        } else if (data instanceof Bundle) {
            Bundle bundle = (Bundle) data;
            responseCodeObject = bundle.get(RESPONSE_CODE);
            DATA_TYPE_STRING = "Bundle";
        } else {
            throw new IllegalArgumentException("data must be an Intent or a Bundle.");
        }

        // A missing code counts as OK, and a Long is narrowed to int. A number that no Response
        // has makes fromInt throw IllegalArgumentException, and any other type throws
        // RuntimeException.
        Response response = null;
        if (responseCodeObject == null) {
            DpsLog.w(DpsLogCategory.PURCHASING, "%s with no response code, assuming OK (known issue)", DATA_TYPE_STRING);
            response = Response.OK;
        } else if (responseCodeObject instanceof Integer) {
            response = Response.fromInt((Integer)responseCodeObject);
        } else if (responseCodeObject instanceof Long) {
            response = Response.fromInt((int) ((Long) responseCodeObject).longValue());
        } else {
            DpsLog.e(DpsLogCategory.PURCHASING, "Unexpected type for %s response code: %s", DATA_TYPE_STRING, responseCodeObject.getClass().getName());
            throw new RuntimeException("Unexpected type for " + DATA_TYPE_STRING + " response code: " + responseCodeObject.getClass().getName());
        }

        return response;
    }
}
