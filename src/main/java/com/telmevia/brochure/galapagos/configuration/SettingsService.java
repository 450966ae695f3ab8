/*
 * Serves configuration values from the local settings map, and when a configuration-service origin
 * is set, overwrites the endpoint keys with URLs fetched from that service. The constructor either
 * queues that fetch on the background executor or, when offline, subscribes to network changes to
 * queue it later. The handler unsubscribes itself after a successful fetch. getString can also run
 * the fetch directly on the caller's thread. The typed getters all build on getString and turn
 * missing or unparsable values into null.
 */
package com.telmevia.brochure.galapagos.configuration;

import android.net.NetworkInfo;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.library.model.Marketplace;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * This class wraps the underlying configuration settings service and provides
 * the consuming application a clean facade as well as caching of configuration
 * items.
 * 
 */

@Singleton
public class SettingsService {
	// Configuration keys
	public static final String CONFIG_ORIGIN = "Endpoints/ConfigurationServiceOrigin";
	public static final String MARKETPLACE = "Marketplace";
	public static final String TITLE_PUBLICATION_NAME = "PublicationName";
	public static final String TITLE_FOLIO_NUMBER = "FolioNumber";
	public static final String TITLE_DISPLAY_PROPERTY = "TitleDisplayProperty";
	public static final String DISABLE_INSTANT_VIEWING = "DisableInstantViewing";
	public static final String INTEGRATOR_ID = "IntegratorId";
	public static final String ACCOUNT_ID = "AccountId";
	public static final String FULFILLMENT_EDGE = "Endpoints/FulfillmentEdge";
	public static final String FULFILLMENT_ORIGIN = "Endpoints/FulfillmentOrigin";
	public static final String DIRECT_ENTITLEMENT_ENDPOINT = "Endpoints/DirectEntitlement";
	public static final String EXPLODED_CONTENT_SERVICE = "Endpoints/ExplodedContentService";
	public static final String SOCIAL_CONTENT_EDGE = "Endpoints/SocialContentEdge";
	public static final String ENTITLEMENT_ORIGIN = "Endpoints/EntitlementOrigin";
	public static final String PRIVACY_POLICY_URL = "PrivacyPolicyUrl";
	public static final String CREATE_ACCOUNT_URL = "SignInUi/CreateAccountUrl";
	public static final String FORGOT_PASSWORD_URL = "SignInUi/ForgotPasswordUrl";
	public static final String ENTITLEMENT_BANNER_AUTO_HIDE = "AutoHideEntitlementBanner";
	public static final String SCALE_HTML_ARTICLES_TO_FILL = "ScaleHtmlArticlesToFill";
	public static final String SCALE_UP_FOLIOS_MAXIMUM = "ScaleUpFoliosMaximum";
	public static final String AUTO_OPEN_FOLIO_AFTER_DOWNLOAD = "AutoOpenFolioAfterDownload";
	public static final String ANALYTICS_ACCOUNT_ID = "Analytics/AccountId";
	public static final String ANALYTICS_PUBLICATION_ID = "Analytics/PublicationId";
	public static final String ANALYTICS_SEGMENT_ID = "Analytics/SegmentId";
    public static final String ANALYTICS_SHOW_OPTIN_DIALOG = "Analytics/ShowOptInDialog";
	public static final String AMAZON_DEFAULTSUB = "Marketplace/Amazon/DefaultSubscription";
    public static final String PROMPT_ON_UPDATED_FOLIOS = "PromptOnUpdatedFolios";

	/**
	 * Marketplace values are matched against these tags case-sensitively, so a value of "amazon"
	 * falls through to NONE.
	 */
	static final String AMAZON_TAG = "Amazon";
	static final String GOOGLEPLAY_TAG = "GooglePlay";
	static final String SAMSUNG_TAG = "Samsung";

	/**
	 * This key holds a collection rather than a string, so it is read from the map directly and
	 * never through getString.
	 */
	static final String SUPPORTED_RENDITIONS_TAG = "SupportedRenditions";

	private ConfigService _configService;
	private LocalSettingsReader _localSettingsReader;
    private BackgroundExecutor _backgroundExecutor;
    private NetworkUtils _networkUtils;

	private Map<String, Object> _settings;

    /**
     * Each local endpoint key maps to the name under which the service response lists that
     * endpoint. Only these five keys are ever overwritten by the fetch.
     */
    static Map<String, String> _endpointMap = new HashMap<String, String>();
    static {
        _endpointMap.put(DIRECT_ENTITLEMENT_ENDPOINT, "external_signin");
        _endpointMap.put(EXPLODED_CONTENT_SERVICE, "exploded_content");
        _endpointMap.put(FULFILLMENT_EDGE, "edge");
        _endpointMap.put(FULFILLMENT_ORIGIN, "origin");
        _endpointMap.put(ENTITLEMENT_ORIGIN, "entitlement");
    }

    /**
     * The run method is synchronized on this runnable, so a background run and a run started from
     * getString cannot fetch at the same time. The second one sees that endpoints are already
     * retrieved and does nothing.
     */
    private Runnable _endpointSettingsRefresher = new Runnable() {
        public synchronized void run(){
            if (!_configService.hasRetrievedEndpoints()) {
                // CONFIG_ORIGIN, ACCOUNT_ID and INTEGRATOR_ID are not endpoint keys, so these
                // getString calls cannot start the refresh again.
                ConfigService.ViewerRoleResponse config = _configService.getViewerRoleEndpoints(getString(CONFIG_ORIGIN),
                        getString(ACCOUNT_ID), getString(INTEGRATOR_ID), null);

                // This is checked again because the fetch can fail. On failure nothing is applied
                // and the network handler stays registered for another attempt.
                if (_configService.hasRetrievedEndpoints()) {
                    DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + "Apply configuration from service: ");
                    Iterator it = _endpointMap.entrySet().iterator();
                    while(it.hasNext()){
                        Map.Entry pairs = (Map.Entry)it.next();
                        DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + pairs.getKey() + " : " + config.endpoints.get(pairs.getValue()));
                        String endPoint = config.endpoints.get(pairs.getValue());
                        // When a local value exists, its path is kept and moved under the service
                        // URL's root. Otherwise the service value is stored unchanged.
                        if(_settings.containsKey(pairs.getKey())) {
                            endPoint = replaceRootPath(endPoint, _settings.get(pairs.getKey()).toString());
                        }
                        _settings.put((String)pairs.getKey(), endPoint);
                    }
                    // Unsubscribing after success stops later network changes from queuing more
                    // fetches.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                }
            }
        }
    };

    /**
     * This handler stays registered until a fetch succeeds. Each network change while online
     * queues another attempt.
     */
    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>(){
        @Override
        public void onDispatch(NetworkInfo signal) {
            if(_networkUtils.isOnline()){
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }
    };

	@Inject
	public SettingsService(ConfigService configService,
			LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
		_configService = configService;
		_localSettingsReader = localSettingsReader;
        _backgroundExecutor = backgroundExecutor;
        _networkUtils = networkUtils;
		// The local settings map is wrapped for synchronized access and receives the service endpoints in place.
		_settings = Collections.synchronizedMap(_localSettingsReader.getSettings());

        // Without a config origin, the local endpoint values are used as they are.
        if(!Strings.isNullOrEmpty(getString(CONFIG_ORIGIN))){
            if(_networkUtils.isOnline()){
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }else{
                // When offline at construction, the fetch is deferred until a network-change
                // signal reports that the device is online.
                _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            }
        }else{
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }


	}

    /**
     *
     * Prefixes the path of the setting Url with the root (protocol, host, port
     * and path) of the config Url
     *
     * @param configUrl Url received from the configuration service
     * @param settingUrl Url from the local settings
     * @return the combined Url, or settingUrl when either Url cannot be parsed
     */
    private String replaceRootPath(String configUrl, String settingUrl){
        try {
            // If the service URL cannot be parsed, the outer catch keeps the local value
            // unchanged.
            URL urlFromConfigService = new URL(configUrl);
            URL urlFromSetting = null;
            // If the local URL cannot be parsed, the raw local string is returned rather than the
            // service URL.
            try {
                urlFromSetting = new URL(settingUrl);
            }catch(MalformedURLException e){
                DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + settingUrl);
                return settingUrl;
            }

            try {
                // This keeps the service's protocol, host and port and appends the local path to
                // the service path, dropping the local host, port and query. For example, service
                // path /api and local path /v1 give /api/v1 on the service host. A port of -1
                // means the protocol's default.
                URL newUrl = new URL(urlFromConfigService.getProtocol(), urlFromConfigService.getHost(), urlFromConfigService.getPort(), urlFromConfigService.getPath() + urlFromSetting.getPath());
                settingUrl = newUrl.toString();
            }catch (MalformedURLException e){
                DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
                // If composing fails, the service URL is used without the local path.
                settingUrl = urlFromConfigService.toString();
            }
        }catch (MalformedURLException e){
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + configUrl);
        }
        return settingUrl;
    }

	// Generic typed getter for string values
	public String getString(String key) {
        // This lazy refresh runs synchronously on the caller's thread and only for endpoint keys.
        // It lets a caller get service endpoints before the background fetch finishes, at the cost
        // of blocking on the network call. CONFIG_ORIGIN is not an endpoint key, so the nested
        // getString does not recurse.
        if(_endpointMap.containsKey(key) && !Strings.isNullOrEmpty(getString(CONFIG_ORIGIN)) && !_configService.hasRetrievedEndpoints() && _networkUtils.isOnline()){
            _endpointSettingsRefresher.run();
        }
		// A stored value that is not a String makes this cast throw ClassCastException.
		return (String) _settings.get(key);
	}

	// Generic typed getter for integer values
	public Integer getInteger(String key) {
		String value = getString(key);

		if (value != null) {
			// tryParse returns null for text that is not an integer or is outside the int range,
			// for example "12abc" or "2147483648".
			return Ints.tryParse(value);
		} else {
			return null;
		}
	}

	// Generic typed getter for floating point values
	public Float getFloat(String key) {
		String value = getString(key);

		if (value != null) {
			// Unparsable text such as "1.2.3" yields null instead of an exception.
			return Floats.tryParse(value);
		} else {
			return null;
		}
	}

	// Generic typed getter for boolean values
	public Boolean getBoolean(String key) {
		String value = getString(key);
		Boolean returnValue = null;

		// Only "true" and "false" are recognized, ignoring case. Values such as "yes" or "1"
		// return null, the same as an unset key.
		if (value != null) {
			if (value.equalsIgnoreCase("true")) {
				returnValue = true;
			} else if (value.equalsIgnoreCase("false")) {
				returnValue = false;
			}
		}

		return returnValue;
	}

	/**
	 * Returns the store SDK set by the configuration file
	 */
	public Marketplace getMarketplace() {
		try {
			// A missing Marketplace value makes equals throw, which is caught below and maps to
			// NONE.
			return getString(MARKETPLACE).equals(GOOGLEPLAY_TAG) ? Marketplace.GOOGLE
					: getString(MARKETPLACE).equals(SAMSUNG_TAG) ? Marketplace.SAMSUNG
					: getString(MARKETPLACE).equals(AMAZON_TAG) ? Marketplace.AMAZON
							: Marketplace.NONE;
		} catch (Throwable t) {
			// Catching Throwable also maps a non-string Marketplace value, which fails the cast in
			// getString, to NONE.
			return Marketplace.NONE;
		}
	}

	/**
	 * Returns a collection of the renditions supported by the current device as
	 * configured in the configuration file
	 */
	@SuppressWarnings("unchecked")
	public Collection<TargetDimension> getSupportedRenditions() {
		// The cast is unchecked, so a value of another type under this key fails only when the
		// caller uses the elements.
		return (Collection<TargetDimension>) _settings
				.get(SUPPORTED_RENDITIONS_TAG);
	}

	/**
	 * Returns the supported renditions joined with commas, or null when there
	 * are none.
	 */
	public String getSupportedRenditionsAsServerString() {
		Collection<TargetDimension> renditions = getSupportedRenditions();
		// An empty collection also yields null. Two renditions give their toString values joined
		// as "a,b".
		if (renditions != null && renditions.size() > 0) {
			return Joiner.on(",").join(renditions);
		} else {
			return null;
		}
	}

	public boolean isAdobeContentViewer() {
		// This is true exactly when no account id is configured, either because it is absent or
		// because it is an empty string.
		return Strings.isNullOrEmpty(getString(ACCOUNT_ID));
	}

	public boolean isInstantViewingTurnedOn() {
		return false;
	}


}
