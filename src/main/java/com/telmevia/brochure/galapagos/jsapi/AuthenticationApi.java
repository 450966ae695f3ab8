/*
 * Exposes the native sign-in state to page JavaScript and lets the page ask for the sign-in
 * screen. While active, a handler on the provider's authentication-changed signal pushes each
 * change to the page through sendUpdate. getInitJson reports the current state at activation, and
 * call() handles only displaySignIn. Both kinds of message are built by getUpdateJson, which adds
 * a token and user name only when the provider is an EntitlementService.
 */
package com.telmevia.brochure.galapagos.jsapi;

import android.app.Activity;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide access to the Java authentication information to Javascript
 */
@Singleton
public class AuthenticationApi extends JsApiService {

    // service name
    protected final static String API_NAME = "authenticationService";

    // json keys
    protected final static String IS_USER_AUTHENTICATED_KEY = "isUserAuthenticated";
    protected final static String TOKEN_KEY = "token";
    protected final static String USERNAME_KEY = "userName";
    protected final static String PASSWORD_KEY = "password";

    private AuthenticationProvider _authenticationProvider;
    /**
     * Holds the handler added by the latest onActivate; onDeactivate removes only this one, so
     * activations are expected to alternate with deactivations.
     */
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;

    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return API_NAME;
    }

    @Override
    public JSONObject onActivate() {
        // listen to authentication changes
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isAuthenticated) {
                try {
                    // Passes a null path, and org.json drops a key whose value is null, so change
                    // updates carry only the update object, unlike the init message.
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

        // create and return init JSON
        return super.onActivate();
    }

    /** Unhooks the listener that onActivate added, so the next activation adds the only one. */
    @Override
    public void onDeactivate() {
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authenticationChangedHandler);
    }


    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            // get information
            boolean isAuthenticated = _authenticationProvider.isAuthenticated();
            // Uses the service name as path, so the first message tells the page which service it
            // describes.
            json = getUpdateJson(getName(), isAuthenticated);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String method = action.data.getString("method");
            // Any other method is ignored without a log. The request is also ignored when the user
            // is already signed in or the current activity is not a LibraryActivity.
            if (method.equals("displaySignIn")) {
                // launch signin dialog if we are not already authenticated
                if (!_authenticationProvider.isAuthenticated()) {
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity) {
                        // showAuthentication works on the activity's views, so it is posted to the
                        // UI thread rather than run on the caller's thread.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((LibraryActivity) currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    private JSONObject getUpdateJson(String path, boolean isAuthenticated) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject update = new JSONObject();

        // get credentials
        String token = null;
        String username = null;
        // Providers that are not an EntitlementService leave token and user name null, and put
        // then omits those keys. Example: with a plain provider and a signed-in user, an update
        // reads {"update":{"isUserAuthenticated":true}}.
        if(_authenticationProvider instanceof EntitlementService) {
            EntitlementService entitlementService = (EntitlementService)_authenticationProvider;
            token = entitlementService.getToken();
            username = entitlementService.getUserName();
        }

        // populate json
        json.put("path", path);
        update.put(IS_USER_AUTHENTICATED_KEY, isAuthenticated);
        update.put(TOKEN_KEY, token);
        update.put(USERNAME_KEY, username);
        json.put("update", update);

        return json;
    }
}
