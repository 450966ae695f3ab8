package com.telmevia.brochure.galapagos.configuration;

import com.telmevia.brochure.galapagos.configuration.exceptions.ConfigParserException;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.utils.BaseXmlParser;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles parsing the Config Service Response.
 *
 */
@Singleton
class ConfigXmlParser extends BaseXmlParser {
	private final static String RESULT_TAG = "result";
	private final static String ENDPOINTS_TAG = "endpoints";
	private final static String APIS_TAG = "apis";
	private final static String API_TAG = "api";
	private final static String SERVICE_HOST_TAG = "serviceHost";
	private final static String SERVICE_PATH_TAG = "servicePath";
	private final static String SERVICE_AUTH_URL_TAG = "serviceAuthURL";
	private final static String VERSION_ATTRIBUTE = "version";

	//Lowest api version that is accepted from the config service
	private int _minimumSupportedApiVersion = 2;

	@Inject
	public ConfigXmlParser() {
	}

	/**
	 * Parses the Response from the Config Service into a map.  Assumes that
	 * our Config Service response contains one or more endpoints below
	 * the root result tag.
	 *
	 * The key of the map is the endpoint ID that we've been given and the value is
	 * the endpoint.
	 *
	 * @param inputStream - Config Service response as an input stream
	 * @return mapping of endpoint IDs to endpoints
	 * @throws ConfigParserException in the case of parse errors.
	 */
	public Map<String, String> parseViewerRoles(InputStream inputStream) throws ConfigParserException{
		// Entries from apis and endpoints merge into one map in document order, so a later element
		// overwrites an earlier key, external_signin included. An empty result element yields an
		// empty map.
		Map<String, String> idToEndpointMapping = new HashMap<String, String>();

		try{
			XmlPullParser parser = createParser(inputStream);

			//Ask for the result tag
			parser.nextTag();
			// A root other than result raises XmlPullParserException, which is rethrown as
			// ConfigParserException.
			parser.require(XmlPullParser.START_TAG, null, RESULT_TAG);

			while(parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String tagName = parser.getName();

				if(tagName.equals(APIS_TAG)) {
					idToEndpointMapping.putAll(parseApis(parser));
				} else if(tagName.equals(ENDPOINTS_TAG)) {
					idToEndpointMapping.putAll(parseEndpoints(parser));
				} else {
					DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
					BaseXmlParser.skipTag(parser);
				}
			}
		} catch(IOException e) {
			throw new ConfigParserException(e);
		} catch(XmlPullParserException e){
			throw new ConfigParserException(e);
		} finally {
			if (inputStream != null) {
				try{
					// The stream is closed whether parsing succeeded or not, so the caller must
					// not read it afterwards.
					inputStream.close();
				} catch(Exception e){
					//ok
				}
			}
		}

		return idToEndpointMapping;
	}

	/**
	 * Parses the endpoints tag for a viewer role config service response
	 * into a mapping of endpoint IDs to endpoints.
	 *
	 * @param parser - our xml parser, positioned on the endpoints start tag
	 * @return mapping of endpoint IDs to endpoints
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
		Map<String, String> idToEndpointMapping = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, ENDPOINTS_TAG);

		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			// Each child's tag name is the key and its text the value. A repeated tag keeps its
			// last value.
			idToEndpointMapping.put(parser.getName(), BaseXmlParser.readXmlTextNoFail(parser));
		}

		return idToEndpointMapping;
	}

	/**
	 * Parses all the APIs under the apis tag for a viewer role response.
	 *
	 * @param parser - our xml parser
	 * @return mapping of endpoint IDs to endpoints
	 * @throws ConfigParserException
	 */
	private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException{
		Map<String, String> idToEndpointMapping = new HashMap<String, String>();
		parser.require(XmlPullParser.START_TAG, null, APIS_TAG);
		String serviceAuthUrl = null;
		//Keep track of what the last valid version number we've seen was
		int lastValidVersion = 0;

		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String apiElement = parser.getName();
			if(apiElement.equals(API_TAG)) {
				String version = parser.getAttributeValue(null, VERSION_ATTRIBUTE);

				// A missing or non-numeric version stays -1, which is below the minimum of 2, so
				// that api is skipped.
				int versionNumber = -1;
				try{
					versionNumber = Integer.parseInt(version);
				} catch(NumberFormatException e){
					DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", version);
				}

				//Cancel out of this if we aren't hitting what we were looking for
				if(_minimumSupportedApiVersion > versionNumber) {
					DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", version);
					BaseXmlParser.skipTag(parser);
					continue;
				}

				//Skip any APIs that are below what we're good with (e.g. if  4 comes along, we'd want it before 3)
				if(versionNumber <= lastValidVersion) {
					BaseXmlParser.skipTag(parser);
					continue;
				}

				//Update the minimum valid version number and get the signin url
				lastValidVersion = versionNumber;
				// The highest version's result replaces any earlier one. If it yields no URL, no
				// external_signin entry is added, even when a lower version had one.
				serviceAuthUrl = parseApi(parser);
			} else {
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", apiElement);
				BaseXmlParser.skipTag(parser);
			}
		}

		if(!Strings.isNullOrEmpty(serviceAuthUrl)) {
			// Only the sign-in URL from apis is stored; no other api field reaches the map.
			idToEndpointMapping.put(ConfigService.EXTERNAL_SIGNIN_ENDPOINT, serviceAuthUrl);
		} else {
			DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
		}

		return idToEndpointMapping;
	}

	/**
	 * Parses a single api element, returning its serviceAuthUrl, if present.  If not present,
	 * it returns the result in joining the serviceHost and servicePath tags.
	 *
	 * @param parser - our xml parser
	 * @return serviceAuthUrl if we have one, serviceHost + servicePath otherwise
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Child tags may come in any order, and a repeated tag keeps its last text.
		String serviceHost = null;
		String servicePath = null;
		String serviceAuthUrl = null;

		parser.require(XmlPullParser.START_TAG, null, API_TAG);

		while(parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String tagName = parser.getName();

			if(tagName.equals(SERVICE_HOST_TAG)) {
				serviceHost = BaseXmlParser.readXmlTextNoFail(parser);
			} else if(tagName.equals(SERVICE_PATH_TAG)) {
				servicePath = BaseXmlParser.readXmlTextNoFail(parser);
			} else if(tagName.equals(SERVICE_AUTH_URL_TAG)) {
				serviceAuthUrl = BaseXmlParser.readXmlTextNoFail(parser);
			} else {
				DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
				BaseXmlParser.skipTag(parser);
			}
		}

		//In the case that we do not have a serviceAuthUrl and we have serviceHost
		if(Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost)) {
			//We need to construct the final serviceHost value by gluing the serviceHost and servicePath
			//together with exactly one slash in between, regardless of whether the first ends with a slash
			//or the second starts with one.
			serviceAuthUrl = combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
		}

		// Null when neither serviceAuthUrl nor serviceHost is present. A non-empty serviceAuthUrl
		// always wins over host and path.
		return serviceAuthUrl;
	}

	/**
	 * Glues two strings together with a single slash for path joining.
	 *
	 * @param path1 - part one
	 * @param path2 - part two
	 * @return path1 + a single slash + path2
	 */
	private static String combinePathParts(String path1, String path2) {
		//Simple case in which one is slashed and not the other
		if((path1.endsWith("/") && !path2.startsWith("/")) ||
			 (!path1.endsWith("/") && path2.startsWith("/"))) {
			// "h/" + "p" and "h" + "/p" both give "h/p". An empty path gives "h/" either way.
			return path1 + path2;
	  }
		//And the problem case
		else if(path1.endsWith("/") && path2.startsWith("/")) {
			// Only one slash is removed, so "h/" + "//p" gives "h//p".
			return path1 + path2.substring(1);
		}

		//Finally, we need to just add a slash in between per the description above
		return path1 + "/" + path2;
	}
}
