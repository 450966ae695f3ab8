package com.telmevia.brochure.galapagos.configuration;

import com.telmevia.brochure.galapagos.configuration.exceptions.ConfigParserException;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles communication with the Config Service endpoint and fetching
 * endpoints.
 *
 */
@Singleton
class ConfigService {
	//General constants
	private static final String VIEWER_VALUE = "viewer";

	//Request parameter names
	public static final String ROLE_PARAM = "role";
	public static final String INTEGRATOR_ID_PARAM = "integratorId";

	//Service Endpoint IDs for the viewer role
	public static final String CS_EXPLODED_CONTENT_SERVICE = "exploded_content";
	public static final String ENTITLEMENT_ORIGIN_ENDPOINT = "entitlement";
	public final static String EXTERNAL_SIGNIN_ENDPOINT = "external_signin";
	public static final String FULFILLMENT_EDGE_ENDPOINT = "edge";
	public static final String FULFILLMENT_ORIGIN_ENDPOINT = "origin";
	public static final String PREVIEW_EDGE_ENDPOINT = "preview_edge";
	public static final String PREVIEW_ORIGIN_ENDPOINT = "preview_origin";
	public static final String RENGA_EDGE_ENDPOINT = "renga";
	public static final String SOCIAL_CONTENT_EDGE_ENDPOINT = "scs_edge";
	public static final String SOCIAL_CONTENT_ORIGIN_ENDPOINT = "scs_origin";

	//Network Constants
	private static final int VIEWER_ROLE_TIMEOUT = 5000;

	private ConfigXmlParser _configParser;
	private HttpUtils _httpUtils;
	/**
	 * Set on the first successful response and never reset, so a later 304 or failure leaves it
	 * true.
	 */
	private boolean _hasRetrievedEndpoints = false;


	/**
	 * Data object carrying the result of a viewer role request.
	 */
	class ViewerRoleResponse {
		String lastModifiedDate = null;
		Map<String, String> endpoints = new HashMap<>(0);
	}

	@Inject
	public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
		_configParser = configParser;
		_httpUtils = httpUtils;
	}

	/**
	 * Performs the request against the Config Service for the viewer role. Assumes that it is being
	 * run on a background thread that is OK if it is blocked.
	 *
	 * @param configBaseUrl - root URL of the config service to use for the viewer role request.
	 *
	 * @param lastModifiedDate - last checked date that we have for the Config Service. If this is provided, it is
	 * sent as If-Modified-Since so the server can report that nothing has changed.
	 *
	 * @return - the current set of configuration resources.
	 */
	public ViewerRoleResponse getViewerRoleEndpoints(String configBaseUrl, String folioIdentity, String envId, String lastModifiedDate) {
     // Never returns null. On a 304, a non-success code, a null connection, or an I/O or parse
     // error, the result keeps a null date and an empty endpoint map. The result alone does not
     // tell a 304 from a failure.
     HttpURLConnection configConnection = null;
		ViewerRoleResponse responseCollector = new ViewerRoleResponse();

		List<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("role", VIEWER_VALUE));

		//If we have environment info, we must include it as a parameter.
		if (!Strings.isNullOrEmpty(envId)) {
			parameters.add(new BasicNameValuePair("integratorId", envId));
		}

		//Append the account ID we're looking to hit
		try {
			// Base X and identity abc give X/1/accounts/abc. Without an identity the path ends in
			// /1.
			String urlWithinConfig = configBaseUrl + "/1";
			if (!Strings.isNullOrEmpty(folioIdentity)) {
				urlWithinConfig += "/accounts/" + folioIdentity;
			}

			configConnection = _httpUtils.createConnection(urlWithinConfig, parameters);

			if(configConnection != null) {
				// Only the read is bounded here, at 5000 ms. The connect timeout is whatever the
				// connection already has.
				configConnection.setReadTimeout(VIEWER_ROLE_TIMEOUT);

				//If we have a last modified date, make sure we use it
				if(!Strings.isNullOrEmpty(lastModifiedDate)) {
					configConnection.setRequestProperty("If-Modified-Since", lastModifiedDate);
				}

				//Ask for our data
        configConnection.connect();
				int returnCode = configConnection.getResponseCode();

				//If we get that data, populate our data object
				if(HttpUtils.isHttpSuccessful(returnCode)) {
					// Kept so it can be sent back as If-Modified-Since next time. It is null if
					// the server omits the header.
					responseCollector.lastModifiedDate = configConnection.getHeaderField("Last-Modified");
					responseCollector.endpoints = _configParser.parseViewerRoles(configConnection.getInputStream());
					_hasRetrievedEndpoints = true;
				} else if (304 == returnCode) {
					DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} catch(ConfigParserException e) {
			DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} finally {
			if(null != configConnection) {
				// Runs on every path, including parse failure. By then the parser has already
				// closed the stream.
				configConnection.disconnect();
			}
		}

		return responseCollector;
	}

	/**
	 * True if we have retrieved endpoints from the config service.
	 */
	public boolean hasRetrievedEndpoints() {
		return _hasRetrievedEndpoints;
	}
}
