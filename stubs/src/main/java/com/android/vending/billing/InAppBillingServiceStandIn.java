/*
 * Stand-in for the Google Play billing service (bound with action
 * com.android.vending.billing.InAppBillingService.BIND), which cannot be had outside the device's
 * store app. It answers unpaid: billing is supported, nothing is owned, only SKUs it was told to
 * sell have details, and no purchase ever completes.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InAppBillingServiceStandIn extends Service {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	/** SKU to price of the SKUs the stand-in store lists. */
	private static final Map<String, String> _prices = new ConcurrentHashMap<String, String>();

	/**
	 * Lists a SKU with its price, so getSkuDetails describes it. Buying it still does not complete.
	 */
	public static void sell(String sku, String price) {
		_prices.put(sku, price);
	}

	private final IInAppBillingService.Stub _binder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Any apiVersion and type gets RESULT_OK; the Play service answers 3 (billing
			// unavailable) for ones it does not support.
			return RESULT_OK;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle result = new Bundle();
			ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (skus == null) {
				result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
				return result;
			}
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus) {
				String price = _prices.get(sku);
				if (price != null) {
					try {
						details.add(new JSONObject()
								.put("productId", sku)
								.put("type", type)
								.put("price", price)
								.put("title", sku)
								.put("description", "")
								.toString());
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
				}
			}
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		/**
		 * A listed SKU answers as if the buyer cancelled, any other as unavailable; no buy intent is
		 * ever handed out.
		 */
		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", _prices.containsKey(sku) ? RESULT_USER_CANCELED : RESULT_ITEM_UNAVAILABLE);
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}
}
