package com.telmevia.brochure.galapagos.purchasing;

import android.os.Bundle;
import android.util.Base64;

import com.amazon.inapp.purchasing.Item;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.model.Marketplace;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Receipt object is returned by the marketplace once a product has been
 * downloaded. This class serves as a wrapper for that receipt to make it more
 * publicly usable. A receipt should always be verified by the developer's
 * backend service as well. The downloaded receipt should be sent back to the
 * backend service, where the receipt can be validated with the marketplace's
 * backend service, and the receipt can be added to the developer's list of
 * entitled products for the user.
 */
public class Receipt
{
    /**
     * Purchase state of a Google receipt.
     */
    public enum State
    {
        /**
         * These numbers match the purchaseState values in Google receipt JSON; fromInt depends on
         * each value being unique.
         */
        PURCHASED(0), CANCELLED(1), REFUNDED(2);
        private final int _state;

        private State(int state)
        {
            _state = state;
        }

        public int toInt()
        {
            return _state;
        }

        /**
         * Linear scan over three values; any other number, for example 3, throws instead of
         * returning null.
         */
        public static State fromInt(int state)
        {
            for (State s : State.values())
            {
                if (s.toInt() == state)
                {
                    return s;
                }
            }
            throw new IllegalArgumentException("Unknown purchase state");
        }
    }

    public final Marketplace marketplace;
    public final Product.Type type;
    public final String productId;
    public final String purchaseToken;
    public final String userId;

    // Subscription-Support: subscription dates
    public final Date subscriptionStartDate;
    public final Date subscriptionEndDate;

    // Google purchase receipt data
    public final String googleOriginalJson;
    public final String googleSignature;
    public final String googleOrderId;
    public final String googlePackageName;
    public final Date googlePurchaseTime;
    public final State googlePurchaseState;
    public final String googlePayload;

    // Samsung purchase receipt data
    public final String samsungDeviceId;
    public final String samsungPublisherId;
    public final String samsungProductId;
    public final boolean samsungIsTest;

    /**
     * Removes dependency on Play Store datamodel and makes XPlatform easier.
     * 
     * @param originalJSON
     *            The original Play Store receipt JSON.
     * @param signature
     *            The signature of the receipt.
     * @throws JSONException
     */
    public Receipt(String originalJSON, String signature) throws JSONException
    {
        marketplace = Marketplace.GOOGLE;

        // Bootstrap the member data
        JSONObject receipt;
        googleOriginalJson = originalJSON;
        googleSignature = signature;
        // Malformed JSON throws JSONException here, before any field but the two raw strings is
        // set.
        receipt = new JSONObject(googleOriginalJson);

        // Extract data from JSON (note: optString returns "" if not put in JSON)
        productId = receipt.optString("productId");
        purchaseToken = receipt.optString("purchaseToken");
        googleOrderId = receipt.optString("orderId");
        googlePackageName = receipt.optString("packageName");
        // A missing purchaseTime gives 0, which means the epoch rather than null.
        googlePurchaseTime = new Date(receipt.optLong("purchaseTime"));
        // A missing purchaseState gives 0 and so PURCHASED; an unknown number throws
        // IllegalArgumentException out of the constructor.
        googlePurchaseState = State.fromInt(receipt.optInt("purchaseState"));
        googlePayload = receipt.optString("developerPayload");

        // Google Purchasing doesn't provide this
        userId = null;

        // Google-Purchasing-Support: single product types only
        type = Product.Type.SINGLE;

        // In-App-Subscriptions: no subscriptions for Google
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /**
     * Removes dependency on Amazon datamodel and makes XPlatform easier.
     * 
     * @param receipt
     *            The original Amazon receipt.
     * @param userId
     *            the userId associated with the purchase
     */
    public Receipt(com.amazon.inapp.purchasing.Receipt receipt, String userId) throws IllegalArgumentException
    {
        if (receipt == null)
        {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.AMAZON;
        this.userId = userId;
        purchaseToken = receipt.getPurchaseToken();
        productId = receipt.getSku();

        // Determine the product type
        // Additionally, copy subscription dates
        if (receipt.getItemType() == Item.ItemType.SUBSCRIPTION)
        {
            type = Product.Type.SUBSCRIPTION;
            // getSubscriptionPeriod is called twice, so both dates come from the same period only
            // if it returns the same object each time.
            subscriptionStartDate = receipt.getSubscriptionPeriod().getStartDate();
            subscriptionEndDate = receipt.getSubscriptionPeriod().getEndDate();
        }
        else
        {
            type = Product.Type.SINGLE;
            subscriptionStartDate = null;
            subscriptionEndDate = null;
        }

        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;

        samsungDeviceId = null;
        samsungPublisherId = null;
        samsungProductId = null;
        samsungIsTest = false;
    }

    /**
     * Samsung Purchase Data Object.
     * 
     * @param purchaseData
     *            The Samsung purchase data.
     */
    public Receipt(Bundle purchaseData) throws IllegalArgumentException
    {
        if (purchaseData == null)
        {
            throw new IllegalArgumentException("receipt should not be null");
        }

        marketplace = Marketplace.SAMSUNG;
        // Bundle.getString returns null for absent keys, so any of these fields may be null;
        // getBoolean and getInt default to false and 0.
        productId = purchaseData.getString("adobeProductId");
        purchaseToken = purchaseData.getString("purchaseId");
        userId = purchaseData.getString("userId");
        samsungDeviceId = purchaseData.getString("deviceId");
        samsungIsTest = purchaseData.getBoolean("isTest");
        samsungPublisherId = purchaseData.getString("publisherId");
        samsungProductId = purchaseData.getString("samsungProductId");

        // Order type 4 marks a subscription; toString writes 4 back for subscriptions and 1
        // otherwise, so any other original value comes back as 1.
        if (purchaseData.getInt("orderType") == 4)
        {
            type = Product.Type.SUBSCRIPTION;
        }
        else
        {
            type = Product.Type.SINGLE;
        }

        // No subscription dates for Samsung
        subscriptionStartDate = null;
        subscriptionEndDate = null;

        googleOrderId = null;
        googleSignature = null;
        googlePackageName = null;
        googlePurchaseTime = null;
        googlePurchaseState = null;
        googlePayload = null;
        googleOriginalJson = null;

    }

    /**
     * Gives the form sent on for validation: Google sends the signed JSON and signature, Amazon
     * the token and user, and Samsung Base64 of all its fields. An encoding failure, or any other
     * marketplace, returns an empty string.
     */
    @Override
    public String toString()
    {
        JSONObject obj = new JSONObject();
        try
        {
            if (this.marketplace == Marketplace.GOOGLE)
            {
                obj.put("signedData", googleOriginalJson);
                obj.put("signature", googleSignature);
                return obj.toString();
            }
            if (this.marketplace == Marketplace.AMAZON)
            {
                obj.put("purchaseToken", purchaseToken);
                obj.put("userId", userId);
                return obj.toString();
            }
            if (this.marketplace == Marketplace.SAMSUNG)
            {
                obj.put("adobeProductId", productId);
                obj.put("purchaseId", purchaseToken);
                obj.put("userId", userId);
                obj.put("orderType", type == Product.Type.SUBSCRIPTION ? 4 : 1);
                obj.put("deviceId", samsungDeviceId);
                obj.put("publisherId", samsungPublisherId);
                obj.put("samsungProductId", samsungProductId);
                obj.put("isTest", samsungIsTest);
                // Base64.DEFAULT inserts line breaks, so the result can span several lines.
                return Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.DEFAULT);
            }
        }
        catch (JSONException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to JSON encode Receipt", e);
        }
        catch (UnsupportedEncodingException e)
        {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unable to Base64 encode Receipt", e);
        }
        return "";
    }
}
