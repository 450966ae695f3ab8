/*
 * Bridges analytics requests from page JavaScript to the native TrackerService. getName returns
 * analyticsService, and getInitJson sends that name as the path. Each incoming action reaches
 * call(), which reads a method name plus an event object holding a nested variables object, then
 * forwards the strings to the tracker. Purchase start and purchase complete go to
 * trackFolioPurchaseExtra. Custom events first pass through getCustomEventType, which turns an
 * event name into one of ten TrackEventType values before trackCustom is called.
 */
package com.telmevia.brochure.galapagos.jsapi;

import com.telmevia.brochure.galapagos.analytics.PurchaseType;
import com.telmevia.brochure.galapagos.analytics.TrackEventType;
import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AnalyticsApi extends JsApiService {

    // service name
    protected final static String API_NAME = "analyticsService";

    // json keys
    protected final static String VARIABLES_KEY = "variables";
    /**
     * Keys read from the variables object; any that are absent reach the tracker as empty strings
     * because call() reads them with optString.
     */
    protected final static String SCREEN_ID_KEY = "screenId";
    protected final static String STACK_ID_KEY = "stackId";
    protected final static String STACK_TITLE_KEY = "stackTitle";
    protected final static String ENTITLEMENT_CATEGORY_KEY = "entitlementCategory";
    protected final static String FOLIO_MANIFEST_ID_KEY = "folioManifestId";
    protected final static String PRODUCT_ID_KEY = "productId";
    protected final static String PURCHASE_PRICE_KEY = "purchasePrice";
    protected final static String PURCHASE_UNITS_KEY = "purchaseUnits";
    protected final static String EVENT_KEY = "event";
    protected final static String CUSTOM_VARIABLE_1_KEY = "customVariable1";
    protected final static String CUSTOM_VARIABLE_2_KEY = "customVariable2";
    protected final static String CUSTOM_VARIABLE_3_KEY = "customVariable3";
    protected final static String CUSTOM_VARIABLE_4_KEY = "customVariable4";
    protected final static String CUSTOM_VARIABLE_5_KEY = "customVariable5";
    protected final static String CUSTOM_VARIABLE_6_KEY = "customVariable6";
    protected final static String CUSTOM_VARIABLE_7_KEY = "customVariable7";
    protected final static String CUSTOM_VARIABLE_8_KEY = "customVariable8";
    protected final static String CUSTOM_VARIABLE_9_KEY = "customVariable9";
    protected final static String CUSTOM_VARIABLE_10_KEY = "customVariable10";
    /**
     * Accepted values of the method field; call() compares them with equals, so case must match
     * exactly.
     */
    protected final static String PURCHASE_START_KEY = "trackPurchaseStart";
    protected final static String PURCHASE_COMPLETE_KEY = "trackPurchaseComplete";
    protected final static String CUSTOM_EVENT_KEY = "trackCustomEvent";
    /**
     * Read from the event object itself rather than from variables, and names which custom event
     * to track.
     */
    protected final static String ANALYTICS_EVENT_KEY = "analyticsEvent";
    /**
     * Accepted values of analyticsEvent, matched one to one by getCustomEventType onto
     * CUSTOM_EVENT1 through CUSTOM_EVENT10.
     */
    protected final static String CUSTOM_EVENT_1_KEY = "customEvent1";
    protected final static String CUSTOM_EVENT_2_KEY = "customEvent2";
    protected final static String CUSTOM_EVENT_3_KEY = "customEvent3";
    protected final static String CUSTOM_EVENT_4_KEY = "customEvent4";
    protected final static String CUSTOM_EVENT_5_KEY = "customEvent5";
    protected final static String CUSTOM_EVENT_6_KEY = "customEvent6";
    protected final static String CUSTOM_EVENT_7_KEY = "customEvent7";
    protected final static String CUSTOM_EVENT_8_KEY = "customEvent8";
    protected final static String CUSTOM_EVENT_9_KEY = "customEvent9";
    protected final static String CUSTOM_EVENT_10_KEY = "customEvent10";
    /**
     * Set once by the injecting constructor and used by every tracking call in call().
     */
    TrackerService _trackerService;

    @Inject
    AnalyticsApi(TrackerService trackerService) {
        // Package-private constructor used by the Dagger adapter, which passes the bound
        // TrackerService.
        _trackerService = trackerService;
    }

    @Override
    public String getName() {
        return API_NAME;
    }

    @Override
    protected JSONObject getInitJson() {
        // Returns {"path":"analyticsService"}, or null when building it fails, so a caller can
        // receive null.
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // getString and getJSONObject throw JSONException when method, event or variables is
            // missing or of the wrong type, which jumps to the catch below and tracks nothing.
            // Because event and variables are read before the method is compared, an unknown
            // method sent without them logs the catch message instead of the unsupported warning.
            String method = action.data.getString("method");
            JSONObject event = action.data.getJSONObject(EVENT_KEY);
            JSONObject variables = event.getJSONObject(VARIABLES_KEY);
            if (method.equals(PURCHASE_START_KEY)) { // purchase start
                // Purchase start passes an empty string where purchase complete passes
                // purchasePrice, and both pass an empty string in the fourth position; the
                // entitlement category becomes a PurchaseType via PurchaseType.fromString.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START,
                        PurchaseType.fromString(variables.optString(ENTITLEMENT_CATEGORY_KEY)),
                        variables.optString(PRODUCT_ID_KEY), "", variables.optString(FOLIO_MANIFEST_ID_KEY), "",
                        variables.optString(SCREEN_ID_KEY), variables.optString(STACK_ID_KEY), variables.optString(STACK_TITLE_KEY),
                        variables.optString(CUSTOM_VARIABLE_1_KEY), variables.optString(CUSTOM_VARIABLE_2_KEY), variables.optString(CUSTOM_VARIABLE_3_KEY),
                        variables.optString(CUSTOM_VARIABLE_4_KEY), variables.optString(CUSTOM_VARIABLE_5_KEY), variables.optString(CUSTOM_VARIABLE_6_KEY),
                        variables.optString(CUSTOM_VARIABLE_7_KEY), variables.optString(CUSTOM_VARIABLE_8_KEY), variables.optString(CUSTOM_VARIABLE_9_KEY),
                        variables.optString(CUSTOM_VARIABLE_10_KEY));
            } else if (method.equals(PURCHASE_COMPLETE_KEY)) { // purchase complete
                // Same arguments as purchase start except that purchasePrice from variables is
                // forwarded. Example: variables {"productId":"p1","purchasePrice":"0.99"} sends
                // product p1 and price 0.99, with every other string empty.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE,
                        PurchaseType.fromString(variables.optString(ENTITLEMENT_CATEGORY_KEY)),
                        variables.optString(PRODUCT_ID_KEY), "", variables.optString(FOLIO_MANIFEST_ID_KEY), variables.optString(PURCHASE_PRICE_KEY),
                        variables.optString(SCREEN_ID_KEY), variables.optString(STACK_ID_KEY), variables.optString(STACK_TITLE_KEY),
                        variables.optString(CUSTOM_VARIABLE_1_KEY), variables.optString(CUSTOM_VARIABLE_2_KEY), variables.optString(CUSTOM_VARIABLE_3_KEY),
                        variables.optString(CUSTOM_VARIABLE_4_KEY), variables.optString(CUSTOM_VARIABLE_5_KEY), variables.optString(CUSTOM_VARIABLE_6_KEY),
                        variables.optString(CUSTOM_VARIABLE_7_KEY), variables.optString(CUSTOM_VARIABLE_8_KEY), variables.optString(CUSTOM_VARIABLE_9_KEY),
                        variables.optString(CUSTOM_VARIABLE_10_KEY));
            } else if (method.equals(CUSTOM_EVENT_KEY)) { // custom event
                // optString yields an empty string when analyticsEvent is absent, which
                // getCustomEventType maps to null.
                String eventType = event.optString(ANALYTICS_EVENT_KEY);
                TrackEventType trackEventType = getCustomEventType(eventType);
                // An unrecognised event name drops the event without any log. Example:
                // {"method":"trackCustomEvent","event":{"analyticsEvent":"customEvent3","variables":{"screenId":"s1"}}}
                // tracks CUSTOM_EVENT3 with screen id s1 and all other strings empty.
                if (null != trackEventType) {
                    _trackerService.trackCustom(trackEventType,
                            variables.optString(PRODUCT_ID_KEY), variables.optString(FOLIO_MANIFEST_ID_KEY), variables.optString(PURCHASE_PRICE_KEY),
                            variables.optString(SCREEN_ID_KEY), variables.optString(STACK_ID_KEY), variables.optString(STACK_TITLE_KEY),
                            variables.optString(CUSTOM_VARIABLE_1_KEY), variables.optString(CUSTOM_VARIABLE_2_KEY), variables.optString(CUSTOM_VARIABLE_3_KEY),
                            variables.optString(CUSTOM_VARIABLE_4_KEY), variables.optString(CUSTOM_VARIABLE_5_KEY), variables.optString(CUSTOM_VARIABLE_6_KEY),
                            variables.optString(CUSTOM_VARIABLE_7_KEY), variables.optString(CUSTOM_VARIABLE_8_KEY), variables.optString(CUSTOM_VARIABLE_9_KEY),
                            variables.optString(CUSTOM_VARIABLE_10_KEY));
                }
            } else {
                // Reached only when method, event and variables were all present but the method
                // matched none of the three names.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            // Logs at warning level and returns normally, so a malformed action never reaches the
            // caller as an exception.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Maps a custom event name to its TrackEventType by exact, case-sensitive comparison. Null
     * input, or any name outside customEvent1 to customEvent10, returns null; for example
     * "CustomEvent1" and "customEvent11" both yield null.
     */
    private TrackEventType getCustomEventType(String eventName) {
        TrackEventType eventType = null;
        if (null != eventName) {
            if (eventName.equals(CUSTOM_EVENT_1_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT1;
            } else if (eventName.equals(CUSTOM_EVENT_2_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT2;
            } else if (eventName.equals(CUSTOM_EVENT_3_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT3;
            } else if (eventName.equals(CUSTOM_EVENT_4_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT4;
            } else if (eventName.equals(CUSTOM_EVENT_5_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT5;
            } else if (eventName.equals(CUSTOM_EVENT_6_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT6;
            } else if (eventName.equals(CUSTOM_EVENT_7_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT7;
            } else if (eventName.equals(CUSTOM_EVENT_8_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT8;
            } else if (eventName.equals(CUSTOM_EVENT_9_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT9;
            } else if (eventName.equals(CUSTOM_EVENT_10_KEY)) {
                eventType = TrackEventType.CUSTOM_EVENT10;
            }
        }
        return eventType;
    }
}
