package com.telmevia.brochure.galapagos.entitlement;

import com.telmevia.brochure.galapagos.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds the sign-in request body and reads the sign-in reply for the direct entitlement service.
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {

	public static final String RESULT_TAG = "result";
	public static final String AUTH_TOKEN_TAG = "authToken";
	public static final String HTTP_RESPONSE_CODE_ATTR = "httpResponseCode";
	public static final String ERROR_CODE_ATTR = "errorCode";

	@Inject
	DirectEntitlementParser()
	{
	}

	/**
	 * Creates the XML credentials payload for direct entitlement service in case of Sign in.
	 * @param emailAddress user's e-mail address (null is treated as empty)
	 * @param password user's password (null is treated as empty)
	 * @return the XML credentials payload
	 * @throws DirectEntitlementParserException
	 */
	public String createCredentialsPayload(String emailAddress, String password) throws DirectEntitlementParserException {
		// The content escaper replaces &, < and >, so "a<b" goes into the element as "a&lt;b".
		// Without it, user input could break the XML structure.
		Escaper xmlContentEscaper = XmlEscapers.xmlContentEscaper();
		String payload = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";

		// Escape XML special characters
		String sanitizedEmail = xmlContentEscaper.escape(emailAddress != null ? emailAddress : "");
		String sanitizedPassword = xmlContentEscaper.escape(password != null ? password : "");

		// A null Locale applies no localization. Only the two escaped strings are inserted.
		return String.format((java.util.Locale) null, payload, sanitizedEmail, sanitizedPassword);
	}

	/**
	 * Parse the XML payload and return a DirectEntitlementResponse
	 * @param inputStream - XML input stream
	 * @return Direct entitlement response (will never be null)
	 * @throws DirectEntitlementParserException
	 */
	public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws DirectEntitlementParserException
	{
		DirectEntitlementResponse response = new DirectEntitlementResponse();

		// A null stream gives the default response: httpResponseCode -1, with a null token and
		// errorCode.
		if (inputStream != null) {

			try {
				final XmlPullParser parser = createParser(inputStream);

				// Walk down the element tree.
				while (parser.next() != XmlPullParser.END_TAG) {

					// The loop ends at the first END_TAG that next() returns.
					if (parser.getEventType() == XmlPullParser.START_TAG) {

						String tagName = parser.getName();

						if (tagName.equals(RESULT_TAG)) {
							// If the attribute is missing or not numeric, parseInt throws
							// NumberFormatException, which is rethrown below as
							// DirectEntitlementParserException.
							response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, HTTP_RESPONSE_CODE_ATTR));
							response.errorCode = parser.getAttributeValue(null, ERROR_CODE_ATTR);
						} else if (tagName.equals(AUTH_TOKEN_TAG)) {
							response.token = readXmlTextNoFail(parser);
						} else {
							// Bypass unwanted tags
							skipTag(parser);
						}
					}
				}
			} catch (IOException e) {
				throw new DirectEntitlementParserException(e);
			} catch (XmlPullParserException e) {
				throw new DirectEntitlementParserException(e);
			} catch (NumberFormatException e) {
				throw new DirectEntitlementParserException(e);
			} finally {
				// The stream is always closed here, whether parsing succeeded or failed. Close
				// errors are ignored so they do not replace the parse result or exception.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						// Ignore
					}
				}
			}
		}

		return response;
	}
}
