/*
 * Answers page JavaScript's questions about the app. At activation getInitJson sends the
 * application id, marketing version and viewer version. call() serves canOpenURL requests by
 * asking the ExternalIntentHandler whether a URL can be handled, then replies with the request's
 * callback id so the page can match the answer to its request.
 */
package com.telmevia.brochure.galapagos.jsapi;

import android.net.Uri;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;
import com.google.common.base.Strings;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide access to the Java configuration information to Javascript
 */
public class ConfigurationApi extends JsApiService {

    // service name
    protected final static String API_NAME = "configurationService";

    // json keys
    protected final static String APPLICATION_VERSION = "applicationVersion";
    protected final static String ADOBE_APPLICATION_VERSION = "adobeApplicationVersion";
    protected final static String APPLICATION_ID = "applicationID";
    protected final static String URL_KEY = "url";
    protected final static String CALLBACK_ID_KEY = "callbackId";
    protected final static String CAN_OPEN_URL = "canOpenURL";
    protected final static String URL_CAN_BE_OPENED = "urlCanBeOpened";

    /**
     * Both helpers are set once in the constructor; DeviceUtils feeds the init message and
     * ExternalIntentHandler the canOpenURL check.
     */
    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;

    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return API_NAME;
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            JSONObject update = new JSONObject();
            json.put("path", getName());
            update.put(APPLICATION_ID, _deviceUtils.getApplicationId());
            update.put(APPLICATION_VERSION, _deviceUtils.getMarketingVersion());
            // VIEWER_VERSION goes through toString, so the page receives its string form.
            update.put(ADOBE_APPLICATION_VERSION, MainApplication.VIEWER_VERSION.toString());
            json.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            if (method.equals(CAN_OPEN_URL)) {
                // getString throws when url or callbackId is missing, which lands in the catch and
                // logs that message. Values that are present but empty pass this step and are then
                // dropped by the check below, with no reply.
                String url = action.data.getString(URL_KEY);
                String callbackId = action.data.getString(CALLBACK_ID_KEY);
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    // The reply has no path, only update. Example: url "tel:123" with callbackId
                    // "7" sends {"update":{"callbackId":"7","urlCanBeOpened":true}} when a handler
                    // accepts it.
                    JSONObject event = new JSONObject();
                    JSONObject update = new JSONObject();
                    update.put(CALLBACK_ID_KEY, callbackId);
                    update.put(URL_CAN_BE_OPENED, canUrlBeOpened(url));
                    event.put("update", update);
                    sendUpdate(event);
                }
            } else {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Any exception from parsing or from the handler query is swallowed and reported as false, so
     * a bad URL gets a negative answer rather than no answer.
     */
    private boolean canUrlBeOpened(String url) {
        boolean canBeOpened = false;
        try {
            Uri uri = Uri.parse(url);
            canBeOpened = _externalIntentHandler.canHandleUri(uri);
        } catch (Exception e) {
            // not opening url
        }
        return canBeOpened;
    }
}
