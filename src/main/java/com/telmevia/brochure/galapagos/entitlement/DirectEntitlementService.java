package com.telmevia.brochure.galapagos.entitlement;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs in with an e-mail address and password and returns the entitlement token parsed from the
 * reply.
 */
@Singleton
public class DirectEntitlementService {

	protected static final String APP_ID_PARAM = "appId";
	protected static final String APP_VERSION_PARAM = "appVersion";
	protected static final String UUID_PARAM = "uuid";

	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;

	private DirectEntitlementParser _xmlParser;

	@Inject
	public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService, DeviceUtils deviceUtils, DirectEntitlementParser xmlParser) {
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_xmlParser = xmlParser;
	}

	/**
	 * Retrieve a token from the direct entitlement service by signing in with the given credentials
	 * @param username user's e-mail address
	 * @param password user's password
	 * @return Direct entitlement response (never null)
	 * @throws Exception
	 */
	public DirectEntitlementResponse getToken(String username, String password) throws Exception {
		// This response is returned unchanged, with code -1 and a null token, when the
		// credentials, endpoint or connection are missing.
		DirectEntitlementResponse directEntitlementResponse = new DirectEntitlementResponse();

		final String serviceName = "SignInWithCredentials";

		// Make sure we have a non empty username and password
		if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
			// Nothing is sent in this case, and getToken returns the default response.
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
		} else {
			// Build query parameters
			List< NameValuePair > nameValuePairs = new ArrayList< NameValuePair >();
			String defaultPayload = _xmlParser.createCredentialsPayload(username, password);

			// These three values go to createConnection together with the XML body.
			nameValuePairs.add(new BasicNameValuePair(APP_ID_PARAM, _deviceUtils.getApplicationId()));
			nameValuePairs.add(new BasicNameValuePair(APP_VERSION_PARAM, _deviceUtils.getMarketingVersion()));
			nameValuePairs.add(new BasicNameValuePair(UUID_PARAM, _deviceUtils.getDeviceId()));

			HttpURLConnection urlConnection = null;

			try {
				String endpoint = _settingsService.getString("Endpoints/DirectEntitlement");

				if (Strings.isNullOrEmpty(endpoint)) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
				} else {
					// Add the headers
					List< Header > headers = new ArrayList< Header >();
					headers.add(new BasicHeader("Accept", "application/xml"));

					// The URL is the endpoint plus "/SignInWithCredentials". For example, endpoint
					// "base" gives "base/SignInWithCredentials".
					urlConnection = _httpUtils.createConnection(endpoint + "/" + serviceName, nameValuePairs, defaultPayload, headers, "application/xml", "POST", 0L);

					// Some shenanigans, just in case createConnection failed and we got a null URL connection
					if (urlConnection == null) {
						DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", endpoint);
					} else {
						// Force the connection in order to get the status code later
						urlConnection.connect();

						// Retrieve response code
						int responseCode = urlConnection.getResponseCode();

						// On success, httpResponseCode comes from the result element's attribute
						// in the XML, not from the HTTP status line.
						if (HttpUtils.isHttpSuccessful(responseCode)) {
							// parseSignInResponse closes this stream itself.
							directEntitlementResponse = _xmlParser.parseSignInResponse(urlConnection.getInputStream());
						} else {
							// Unsuccessful response, keep its status code
							directEntitlementResponse.httpResponseCode = responseCode;
							DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
						}
					}
				}
			} finally {
				// Runs even when connect, getResponseCode or parsing throws. The exception still
				// propagates out of getToken.
				if (null != urlConnection) {
					urlConnection.disconnect();
				}
			}

			// Never hand back a null response
			if (directEntitlementResponse == null) {
				directEntitlementResponse = new DirectEntitlementResponse();
			}
		}

		return directEntitlementResponse;
	}
}
