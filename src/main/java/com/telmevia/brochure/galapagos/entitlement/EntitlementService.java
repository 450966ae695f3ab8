package com.telmevia.brochure.galapagos.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.entitlement.exceptions.EntitlementException;
import com.telmevia.brochure.galapagos.entitlement.exceptions.EntitlementsRetrievalException;
import com.telmevia.brochure.galapagos.library.model.Marketplace;
import com.telmevia.brochure.galapagos.purchasing.Receipt;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Accesses entitlements based on the users' marketplace purchases.
 * The entitlement server grants, retracts and reports the entitlements to a particular authenticated user. The list
 * of user purchased issues is embedded in each entitlement.
 *
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
    // Internal constants
    /**
     * Parameter to pass to the entitlement server as the user ticket.
     */
    protected static final String TICKET_PARAM = "ticket";
    /**
     * Parameter to pass to the entitlement server as the target dimension value.
     */
    protected static final String TARGET_DIMENSION_PARAM = "targetDimension";
    /**
     * Parameter to pass to the entitlement server as the store identifier under which the app is registered.
     */
    protected static final String STORE_PARAM = "store";
    /**
     * Parameter to pass to the entitlement server as the product id on whose purchase that the entitlement
     * will be requested.
     */
    protected static final String PRODUCT_ID_PARAM = "productId";
    /**
     * Parameter to pass to the entitlement server as the receipt for the latest purchase made.
     */
    protected static final String RECEIPT_PARAM = "receipt";
    /**
     * Parameter to pass to the entitlement server as the authentication token for the user to authenticate.
     */
    protected static final String AUTH_TOKEN_PARAM = "authToken";
    /**
     * Parameter to pass to the entitlement server as the application id for this app.
     */
    protected static final String APP_ID_PARAM = "appId";
    /**
     * Parameter to pass to the entitlement server as the version of the current app.
     */
    protected static final String APP_VERSION_PARAM = "appVersion";

    private static final String AMAZON_STORE = "amazon";
    private static final String SAMSUNG_STORE = "samsung";
    private static final String ANDROID_STORE = "android";
    private static final String ENTITLEMENT_PREFS = "EntitlementPrefs";
    private static final String ENTITLEMENT_TICKET = "entitlementTicket";
    private static final String ENTITLEMENT_LOGGED_IN = "entitlementLoggedIn";
    private static final String ENTITLEMENT_TOKEN = "entitlementToken";
    private static final String ENTITLEMENT_USERNAME = "entitlementLoginName";
    private static final String ENTITLEMENT_LOGOUT_QUEUED = "entitlementLogoutQueued";
    private static final String ENTITLEMENT_REREGISTER_QUEUED = "entitlementReregisterQueued";

    private static final String TARGET_DIMENSION_ALL = "all";

    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntitlementXmlParser _xmlParser;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    DirectEntitlementService _directEntitlementService;

    SharedPreferencesFactory _sharedPreferencesFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _backgroundExecutor;

    /**
     * A null Boolean below means the value has not been read from preferences yet. Each getter
     * loads it once on first use.
     */
    private String _ticket = null;
    private Boolean _logoutQueued = null;
    private Boolean _reregisterQueued = null;
    private Boolean _isAuthenticated = null;
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private String _token = null;
    private String _userName = null;

    @Inject
    public EntitlementService(
                              final SignalFactory signalFactory,
                              final BackgroundExecutor backgroundExecutor,
                              final SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;

        // Created before the background seed starts, so listeners can subscribe straight away.
        _authenticationChangedSignal = _signalFactory.createSignal();

        // Load the persisted logged-in state off the calling thread.
        final Runnable worker = new Runnable() {
            @Override
            public void run() {
                seedAuthenticationValue();
            }
        };

        // Only the preferences factory is used by this worker. The @Inject fields are still unset
        // while the constructor runs.
        _backgroundExecutor.execute(worker);
    }

    /**
     * Returns the ticket associated with the active entitlement server session. If there is not yet a ticket, it
     * acquires a ticket by registering the device, which is all that is needed for an anonymous ticket.
     * @return The currently active ticket for making entitlement queries.
     */
    public synchronized String getTicket() {
        // Tickets are cached in memory and in preferences. Preferences are read only while the
        // field is still null, so a ticket persisted earlier survives a restart without contacting
        // the server.
        if(_ticket == null) {
            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            _ticket = prefs.getString(ENTITLEMENT_TICKET, null);
        }
        if(_ticket == null) {
            try {
                // registerDevice returns null on any failure, and setTicket(null) throws
                // IllegalArgumentException. Catching it leaves _ticket null, so a later call tries
                // to register again.
                setTicket(registerDevice(null));
            }
            catch(final IllegalArgumentException e) {
                _ticket = null;
            }
        }
        else {
            final boolean reregisterQueued = isReregisterQueued();
            if(reregisterQueued) {
                // A queued reregistration sends the current ticket as previousTicket so the server
                // can reissue a ticket for the same device. registerDevice clears the queued flag
                // only when it gets a ticket.
                final String reissuedTicket = registerDevice(_ticket);
                if(reissuedTicket != null) {
                    setTicket(reissuedTicket);
                }
            }
        }
        final boolean logoutQueued = isLogoutQueued();
        // A logout that failed earlier is retried here, once a ticket exists to send. Without a
        // ticket there is no server session to end, so the queued flag is simply dropped.
        if(logoutQueued) {
           if(_ticket != null) {
               // logout calls getTicket again. The lock is reentrant, and logout clears the queued
               // flag before that call, so the nested getTicket does not re-enter logout.
               logout();
           }
           else {
               setLogoutQueued(false);
           }
        }
        return _ticket;
    }

    private void setToken(final String token) {
        // Preferences are written only on a change. Passing null clears a stored token.
        if(_token == null || !_token.equals(token)) {
            _token = token;

            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            final Editor editor = prefs.edit();
            editor.putString(ENTITLEMENT_TOKEN, token);
            editor.apply();
        }
    }

    private void setUserName(final String userName) {
        if(_userName == null || !_userName.equals(userName)) {
            _userName = userName;

            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            final Editor editor = prefs.edit();
            editor.putString(ENTITLEMENT_USERNAME, userName);
            editor.apply();
        }
    }

    /**
     * Returns the authentication token received from a successful call to authenticate.
     * @return  The authentication token, or null if the user is not authenticated
     */
    public String getToken() {
        String token = null;
        if(isAuthenticated()) {
            // The stored token is loaded only while the user is logged in. Otherwise null is
            // returned even if a token is still persisted.
            if(_token == null) {
                final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
                _token = prefs.getString(ENTITLEMENT_TOKEN, null);
            }
            token = _token;
        }
        return token;
    }

    /**
     * Returns the user name the user logged in with on a successful call to authenticate.
     * @return  The user name, or null if the user is not authenticated
     */
    public String getUserName() {
        String userName = null;
        if(isAuthenticated()) {
            if(_userName == null) {
                final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
                _userName = prefs.getString(ENTITLEMENT_USERNAME, null);
            }
            userName = _userName;
        }
        return userName;
    }

    /**
     * Uses the ticket and the receipt to perform a transaction with the entitlement server.
     * Note: This method should be called from a background thread
     *
     * @param issueId The issue that is being registered for entitlement
     * @param receipt the receipt from the purchase
     *
     * @throws EntitlementException if the receipt registration failed
     */
    public void registerReceipt(
                                final String issueId,
                                final Receipt receipt) throws EntitlementException, IOException {
        HttpURLConnection urlConnection = null;
        final List<NameValuePair> uriParams = new ArrayList<NameValuePair>();
        final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        uriParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        formParams.add(new BasicNameValuePair(RECEIPT_PARAM, receipt.toString()));

        try {
            // The URL is origin + "/accounts/" + AccountId + "/issues/" + issueId + "/receipt".
            // For AccountId 7 and issue 42 it ends in /accounts/7/issues/42/receipt.
            urlConnection = _httpUtils.createConnection(_settingsService.getString("Endpoints/EntitlementOrigin") + "/accounts/" + _settingsService.getString("AccountId") + "/"
                                                        + "issues" + "/" + issueId + "/" + "receipt", uriParams, formParams, "POST");
            if(urlConnection != null) {
                urlConnection.connect();
                if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                }
                else {
                    _xmlParser.throwReceiptRegistrationError(urlConnection.getErrorStream());
                }
            }
        }
        catch(final EntitlementParserException ex) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Registers a subscription receipt with the entitlement server.
     * Note: This method should be called from a background thread
     *
     * @param receipt The receipt from purchasing the subscription.
     *
     * @throws EntitlementException if the receipt registration failed
     */
    public void registerSubscriptionReceipt(final Receipt receipt) throws EntitlementException, IOException {
        HttpURLConnection urlConnection = null;
        final List<NameValuePair> uriParams = new ArrayList<NameValuePair>();
        final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        uriParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        formParams.add(new BasicNameValuePair(RECEIPT_PARAM, receipt.toString()));

        try {
            // Same as registerReceipt, but not tied to an issue: the path ends in
            // /accounts/{AccountId}/receipt.
            urlConnection = _httpUtils.createConnection(_settingsService.getString("Endpoints/EntitlementOrigin") + "/accounts/" + _settingsService.getString("AccountId") + "/"
            		                                    + "receipt", uriParams, formParams, "POST");
            if(urlConnection != null) {
                urlConnection.connect();
                if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                }
                else {
                    _xmlParser.throwReceiptRegistrationError(urlConnection.getErrorStream());
                }
            }
        }
        catch(final EntitlementParserException ex) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Retrieves the device or user's entitlements from the entitlement server based on the ticket.
     * Note: This method should be called from a background thread
     *
     * @return A list of all entitlements in the entitlement server currently associated with the device or user
     * (based on the ticket).
     *
     * @throws EntitlementException if we get an unsuccessful response from the server or the response
     * could not be read.
     */
    public List<Entitlement> getEntitlements() throws EntitlementException {
        // No productId fields means all entitlements tied to the ticket are requested.
        return _getEntitlements(new ArrayList<String>());
    }

    /**
     * This method works as the counterpart of getEntitlement() except that it only requests the Entitlement
     * for the specified product IDs.
     * Note: This method should be called from a background thread
     *
     * @param productIds The product IDs for which to query specifically. If empty, an empty list is returned
     * without contacting the server.
     *
     * @return A list of entitlements in the entitlement server matching the product IDs requested that is
     * currently associated with the ticket.
     *
     * @throws EntitlementException if we get an unsuccessful response from the server or the response
     * could not be read.
     */
    public List<Entitlement> getEntitlements(final List<String> productIds) throws EntitlementException {
        // An empty list returns an empty list without a request. Passing it on would send no
        // productId fields, which getEntitlements() uses to fetch all entitlements.
        return productIds.isEmpty() ? new ArrayList<Entitlement>() : _getEntitlements(productIds);
    }

    /**
     * Returns whether the user is logged in. The logged in state is preserved between app sessions.
     * @return true if the user is logged in, false otherwise
     */
    @Override
    public boolean isAuthenticated() {
        // The constructor loads this value on a background thread. This covers calls that arrive
        // before that finishes; both paths read the same preference, defaulting to false.
        if(_isAuthenticated == null) {
            seedAuthenticationValue();
        }
        return _isAuthenticated;
    }

    /**
     *
     * @return A Signal that is dispatched when the authentication changes.
     */
    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Logs the user out.  This immediately clears the local login state (logged-in flag, token and user name)
     * and then notifies the entitlement server. If the server call fails, the logout is queued and attempted
     * again the next time the ticket is requested.
     * Note: This method should be called from a background thread
     */
    @Override
    public void logout() {
        HttpURLConnection urlConnection = null;
        // A queued logout is still sent after the local flag is already false, because the earlier
        // attempt cleared local state before failing.
        if(isAuthenticated() || isLogoutQueued()) {
            // Local state is cleared before the server call. The user is shown as logged out even
            // if the request fails; only the server side is retried later.
            setAuthenticationValue(false);
            setToken(null);
            setUserName(null);

            // This must stay before getTicket below. getTicket calls logout while the flag is set,
            // so clearing it first stops the recursion.
            setLogoutQueued(false);

            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));

            try {
                urlConnection = _httpUtils.createConnection(_settingsService.getString("Endpoints/EntitlementOrigin") + "/user/logout", params, null, "POST");
                if(urlConnection != null) {
                    urlConnection.connect();
                    if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                    }
                    else {
                        _xmlParser.throwTicketParseError(urlConnection.getErrorStream());
                    }
                }
            }
            catch(final Exception ex) {
                // Any failure re-queues the logout, whatever its type. The next getTicket then
                // retries it. Other exception types are queued but not logged.
                setLogoutQueued(true);
                if(ex instanceof IOException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while authenticating.");
                }
                else if(ex instanceof EntitlementParserException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while parsing authentication response.");
                }
                else if(ex instanceof EntitlementException) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Unsuccessful response from the entitlement server.");
                }
            }
            finally {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    /**
     * Logs in with the entitlement server and receives a new valid ticket or retrieves a previous ticket.
     * Note: This method should be called from a background thread
     *
     * @param userName The user's username for the entitlement server
     * @param password The password for the username specified
     *
     * @throws EntitlementException if the credentials are empty or not recognized, or if the ticket
     * request to the entitlement server fails.
     */
    @Override
    public boolean authenticate(final String userName, final String password) throws Exception {
        if(Strings.isNullOrEmpty(userName) || Strings.isNullOrEmpty(password)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password", false);
        }

        final DirectEntitlementResponse authResponse = _directEntitlementService.getToken(userName, password);

        // Both a 2xx status and a non-empty token are required. The user name and token are stored
        // before the ticket exchange, but getToken and getUserName return them only once the
        // exchange marks the user as logged in.
        if(HttpUtils.isHttpSuccessful(authResponse.httpResponseCode) && !Strings.isNullOrEmpty(authResponse.token)) {
            setUserName(userName);
            setToken(authResponse.token);

            // Exchanges the token for a logged-in ticket. The result is whatever logged-in state
            // the server's ticket response sets, not just whether the call succeeded.
            return authenticate(authResponse.token);
        }
        else {
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
        }
    }

    /**
     * Only sets the flag. The actual reregistration happens on the next getTicket.
     */
    public void queueReregisterDevice() {
        setReregisterQueued(true);
    }

    /**
     * Rejects a null or empty ticket only when it differs from the current one, so passing the
     * current ticket again is always a no-op. getTicket relies on this throw to turn a failed
     * registration, which returns null, into "no ticket".
     */
    protected synchronized void setTicket(final String ticket) {
        if(_ticket == null || !_ticket.equals(ticket)) {
            if(Strings.isNullOrEmpty(ticket)) {
                throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
            }

            _ticket = ticket;

            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            final Editor editor = prefs.edit();
            editor.putString(ENTITLEMENT_TICKET, _ticket);
            editor.apply();
        }
    }

    /**
     * Registers the device with the entitlement server and generate the first ticket for the device, or acquire
     * a new ticket for the previously associated device. Once registered, the ticket will be used on subsequent
     * calls to authenticate to identify the device.
     * @param previousTicket If previously acquired by this app, the ticket that represents this device.
     *                       Otherwise may be null to register an anonymous ticket.
     * @return The ticket acquired by registering the device, or null if registration failed.
     */
    protected String registerDevice(final String previousTicket) {
        String ticket = null;
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Maps the marketplace to the store name the server expects. Amazon gives "amazon",
        // Samsung gives "samsung", and every other marketplace gives "android".
        final String store = _settingsService.getMarketplace() == Marketplace.AMAZON ? AMAZON_STORE : _settingsService.getMarketplace() == Marketplace.SAMSUNG ? SAMSUNG_STORE : ANDROID_STORE;
        params.add(new BasicNameValuePair(STORE_PARAM, store));
        final String supportedRenditions = _settingsService.getSupportedRenditionsAsServerString();
        // With no supported renditions reported, the device asks for every dimension ("all").
        if(supportedRenditions != null) {
            params.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, supportedRenditions));
        }
        else {
            params.add(new BasicNameValuePair(TARGET_DIMENSION_PARAM, TARGET_DIMENSION_ALL));
        }
        // Sent only when non-empty. A null or "" previous ticket registers a new anonymous ticket.
        if(!Strings.isNullOrEmpty(previousTicket)) {
            params.add(new BasicNameValuePair(TICKET_PARAM, previousTicket));
        }
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = _httpUtils.createConnection(_settingsService.getString("Endpoints/EntitlementOrigin") + "/ticket", params);
            if(urlConnection != null) {
                urlConnection.connect();
                if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    ticket = updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                }
            }
        }
        catch(final IOException ex) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while registering the device.");
        }
        catch(final EntitlementParserException ex) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // The reregister flag is cleared only on success, so a failed reregistration is attempted
        // again on the next getTicket.
        if(ticket != null) {
            setReregisterQueued(false);
        }

        return ticket;
    }

    protected String updateFromTicketResponse(final TicketResponse ticketResponse) {
        // A response saying the user is not logged in means the server session is already over.
        // Any pending logout is therefore dropped rather than retried.
        if(!ticketResponse.isLoggedIn) {
            setLogoutQueued(false);
        }

        setAuthenticationValue(ticketResponse.isLoggedIn);

        // A response without a ticket keeps the current one. The raw value is still returned, so
        // registerDevice reports null in that case.
        if(ticketResponse.ticket != null) {
            setTicket(ticketResponse.ticket);
        }

        return ticketResponse.ticket;
    }

    private void seedAuthenticationValue() {
        final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
        _isAuthenticated = prefs.getBoolean(ENTITLEMENT_LOGGED_IN, false);
    }

    private void setAuthenticationValue(final boolean isAuthenticated) {
        // Compares against isAuthenticated(), which loads the persisted value first if needed.
        // Listeners get the signal only on a real change, never for a repeated value.
        if(isAuthenticated != isAuthenticated()) {
            _isAuthenticated = isAuthenticated;

            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            final Editor editor = prefs.edit();
            editor.putBoolean(ENTITLEMENT_LOGGED_IN, _isAuthenticated);
            editor.apply();

            _authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    private boolean isLogoutQueued() {
        if(_logoutQueued == null) {
            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            _logoutQueued = prefs.getBoolean(ENTITLEMENT_LOGOUT_QUEUED, false);
        }
        return _logoutQueued;
    }

    private void setLogoutQueued(final boolean isLogoutQueued) {
        if(isLogoutQueued != isLogoutQueued()) {
            _logoutQueued = isLogoutQueued;

            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            final Editor editor = prefs.edit();
            editor.putBoolean(ENTITLEMENT_LOGOUT_QUEUED, _logoutQueued);
            editor.apply();
        }
    }

    private boolean isReregisterQueued() {
        if(_reregisterQueued == null) {
            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            _reregisterQueued = prefs.getBoolean(ENTITLEMENT_REREGISTER_QUEUED, false);
        }
        return _reregisterQueued;
    }

    private void setReregisterQueued(final boolean isReregisterQueued) {
        if(isReregisterQueued != isReregisterQueued()) {
            _reregisterQueued = isReregisterQueued;

            final SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, Context.MODE_PRIVATE);
            final Editor editor = prefs.edit();
            editor.putBoolean(ENTITLEMENT_REREGISTER_QUEUED, _reregisterQueued);
            editor.apply();
        }
    }

    private List<Entitlement> _getEntitlements(final List<String> productIds) throws EntitlementException {
        List<Entitlement> entitlements = null;
        final List<NameValuePair> uriParams = new ArrayList<NameValuePair>();
        final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
        uriParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
        // Each product id becomes its own repeated productId form field. For example, ids A and B
        // give productId=A and productId=B.
        for(final String productId : productIds) {
            formParams.add(new BasicNameValuePair(PRODUCT_ID_PARAM, productId));
        }
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = _httpUtils.createConnection(_settingsService.getString("Endpoints/EntitlementOrigin") + "/accounts/" + _settingsService.getString("AccountId"), uriParams, formParams, "POST");

            if(urlConnection != null) {
                urlConnection.connect();
                if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                    // The response carries a ticket section too. It is applied so a reissued
                    // ticket or a change in login state is stored.
                    final EntitlementsResponse entitlementsResponse = _xmlParser.parseEntitlementsResponse(urlConnection.getInputStream());
                    updateFromTicketResponse(entitlementsResponse.ticketResponse);
                    entitlements = entitlementsResponse.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
                }
                else {
                    // Throws an exception built from the server's error response.
                    _xmlParser.throwEntitlementsRetrievalError(urlConnection.getErrorStream());
                }
            }
        }
        catch(final EntitlementParserException ex) {
            // Parser and I/O failures are both rethrown as EntitlementsRetrievalException with
            // UNKNOWN_ERROR, keeping the cause.
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", ex);
        }
        catch(final IOException ex) {
            throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", ex);
        }
        finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Null if createConnection returned null, since no request was made.
        return entitlements;
    }

    private boolean authenticate(
                                 final String authToken) throws Exception {
        boolean isAuthenticated = false;
        if(Strings.isNullOrEmpty(authToken)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
        }
        else {
            final List<NameValuePair> uriParams = new ArrayList<NameValuePair>();
            final List<NameValuePair> formParams = new ArrayList<NameValuePair>();
            uriParams.add(new BasicNameValuePair(TICKET_PARAM, getTicket()));
            formParams.add(new BasicNameValuePair(AUTH_TOKEN_PARAM, authToken));
            formParams.add(new BasicNameValuePair(APP_ID_PARAM, _deviceUtils.getApplicationId()));
            formParams.add(new BasicNameValuePair(APP_VERSION_PARAM, _deviceUtils.getMarketingVersion()));
            HttpURLConnection urlConnection = null;
            try {
                try {
                    urlConnection = _httpUtils.createConnection(_settingsService.getString("Endpoints/EntitlementOrigin") + "/integrators/" + _settingsService.getString("IntegratorId")
                                                                + "/accounts/" + _settingsService.getString("AccountId") + "/tickets", uriParams, formParams, "POST");
                }
                catch(final Exception ex) {
                    // Connection setup and connect failures are wrapped as EntitlementException
                    // with the extra flag set to true. Parser and response-code failures propagate
                    // as thrown.
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
                }
                if(urlConnection != null) {
                    try {
                        urlConnection.connect();
                    }
                    catch(final Exception ex) {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
                    }
                    if(HttpUtils.isHttpSuccessful(urlConnection.getResponseCode())) {
                        updateFromTicketResponse(_xmlParser.parseTicketResponse(urlConnection.getInputStream()));
                    }
                    else {
                        _xmlParser.throwTicketParseError(urlConnection.getErrorStream());
                    }
                }
            }
            finally {
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Read after updateFromTicketResponse so it reflects the server's answer. A null
            // connection leaves the previous state in place.
            isAuthenticated = isAuthenticated();
        }

        return isAuthenticated;
    }
}
