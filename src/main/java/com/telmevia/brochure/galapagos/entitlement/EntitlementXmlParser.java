package com.telmevia.brochure.galapagos.entitlement;

import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.entitlement.exceptions.EntitlementException;
import com.telmevia.brochure.galapagos.entitlement.exceptions.EntitlementsRetrievalException;
import com.telmevia.brochure.galapagos.entitlement.exceptions.ReceiptRegistrationException;
import com.telmevia.brochure.galapagos.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Reads the replies of the entitlement server (setting Endpoints/EntitlementOrigin).
 *
 * WIRE FORMAT. Every reply is one XML document whose root element is <result>.
 *
 * Success (HTTP status 2xx):
 *
 *   <result httpResponseCode="200">
 *       <ticket>TICKET</ticket>
 *       <isLoggedIn>true</isLoggedIn>
 *       <entitlements>
 *           <entitlement productId="com.example.issue1" type="receipt" subscriberId="ID" subscriberType="TYPE"/>
 *       </entitlements>
 *   </result>
 *
 *   - <ticket>: text, optional. Missing means the client keeps its current ticket.
 *   - <isLoggedIn>: text; only exactly "true" means a signed-in user. Anything else, or no
 *     element, means not signed in (and drops a queued logout).
 *   - <entitlements>: only in the reply to the entitlements query. One empty <entitlement> per
 *     entitled product, with the attributes productId, type (an EntitlementType value:
 *     subscription, receipt, integrator, promotion, other, free), subscriberId, subscriberType;
 *     each attribute may be left out.
 *   - Children may come in any order; unknown elements are skipped. On success the
 *     httpResponseCode attribute is not read.
 *
 * Requests (paths after the origin; "ticket" is always a query parameter):
 *   GET  /ticket?store=android|amazon|samsung&targetDimension=...[&ticket=previous]   register device
 *   POST /integrators/{IntegratorId}/accounts/{AccountId}/tickets   form authToken, appId, appVersion
 *   POST /user/logout
 *   POST /accounts/{AccountId}/issues/{issueId}/receipt             form receipt
 *   POST /accounts/{AccountId}/receipt                              form receipt
 *   POST /accounts/{AccountId}   form productId (repeated; none = all) -> reply with <entitlements>
 *
 * Error (any other HTTP status): the error is in the root's attributes, the element is empty:
 *
 *   <result httpResponseCode="401" errorCode="InvalidCredentials" message="free text"/>
 *
 *   errorCode value            ViewerExceptionCode
 *   InvalidTicket              INVALID_TICKET
 *   InvalidArguments           INVALID_ARGUMENTS
 *   NotFound                   NOT_FOUND
 *   ServiceUnavailable         SERVICE_UNAVAILABLE
 *   Unauthorized               UNAUTHORIZED
 *   InvalidPurchase            INVALID_PURCHASE
 *   InvalidBroker              INVALID_BROKER
 *   StoreDown                  STORE_DOWN
 *   PublicationConfiguration   PUBLICATION_CONFIGURATION
 *   VerificationFailed         VERIFICATION_FAILED
 *   InvalidCredentials         INVALID_CREDENTIALS
 *   InternalServerError        INTERNAL_SERVER_ERROR
 *   (missing or any other)     UNKNOWN_ERROR
 *   message is optional and only becomes the exception message. An error body that is missing
 *   gives UNKNOWN_ERROR; one that is not XML gives EntitlementParserException.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

	public static final String RESULT_TAG = "result";
	public static final String TICKET_TAG = "ticket";
	public static final String IS_LOGGED_IN_TAG = "isLoggedIn";
	public static final String ENTITLEMENTS_TAG = "entitlements";
	public static final String ENTITLEMENT_TAG = "entitlement";
	public static final String HTTP_RESPONSE_CODE_ATTR = "httpResponseCode";
	public static final String ERROR_CODE_ATTR = "errorCode";
	public static final String MESSAGE_ATTR = "message";
	public static final String PRODUCT_ID_ATTR = "productId";
	public static final String TYPE_ATTR = "type";
	public static final String SUBSCRIBER_ID_ATTR = "subscriberId";
	public static final String SUBSCRIBER_TYPE_ATTR = "subscriberType";

	/**
	 * Server error names, index-matched with ERROR_CODES.
	 */
	private static final String[] ERROR_NAMES = { "InvalidTicket", "InvalidArguments", "NotFound", "ServiceUnavailable",
			"Unauthorized", "InvalidPurchase", "InvalidBroker", "StoreDown", "PublicationConfiguration",
			"VerificationFailed", "InvalidCredentials", "InternalServerError" };

	/**
	 * Must stay index-matched with ERROR_NAMES: the code at index i is used for the name at index
	 * i, so both arrays grow and shrink together.
	 */
	private static final ViewerExceptionCode[] ERROR_CODES = { ViewerExceptionCode.INVALID_TICKET,
			ViewerExceptionCode.INVALID_ARGUMENTS, ViewerExceptionCode.NOT_FOUND, ViewerExceptionCode.SERVICE_UNAVAILABLE,
			ViewerExceptionCode.UNAUTHORIZED, ViewerExceptionCode.INVALID_PURCHASE, ViewerExceptionCode.INVALID_BROKER,
			ViewerExceptionCode.STORE_DOWN, ViewerExceptionCode.PUBLICATION_CONFIGURATION,
			ViewerExceptionCode.VERIFICATION_FAILED, ViewerExceptionCode.INVALID_CREDENTIALS,
			ViewerExceptionCode.INTERNAL_SERVER_ERROR };

	/**
	 * The error read from an error reply.
	 */
	private static class ErrorResponse {
		/**
		 * These defaults stand when the stream is null, when errorCode is missing or unknown, and
		 * when message is missing.
		 */
		ViewerExceptionCode code = ViewerExceptionCode.UNKNOWN_ERROR;
		String message = "Unsuccessful response from the entitlement server";
	}

	@Inject
	EntitlementXmlParser()
	{
	}

	/**
	 * @return the ticket part of a successful reply, never null
	 */
	public TicketResponse parseTicketResponse(InputStream inputStream) throws EntitlementParserException
	{
		// The full reply is parsed and any entitlements in it are dropped. A null stream gives a
		// TicketResponse with a null ticket and isLoggedIn false.
		return parseEntitlementsResponse(inputStream).ticketResponse;
	}

	/**
	 * @return the reply with a non-null ticketResponse; entitlements is empty when the reply lists none
	 */
	public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream) throws EntitlementParserException
	{
		// The response is filled in before parsing, so a null stream still returns a non-null
		// ticketResponse and an empty list.
		EntitlementsResponse response = new EntitlementsResponse();
		response.ticketResponse = new TicketResponse();
		response.entitlements = new ArrayList<Entitlement>();

		if (inputStream != null) {
			try {
				final XmlPullParser parser = createParser(inputStream);
				// Moves from START_DOCUMENT to the first tag; require then throws if the root is
				// not <result>, and that becomes EntitlementParserException.
				parser.nextTag(); // move into the result tag
				parser.require(XmlPullParser.START_TAG, null, RESULT_TAG);

				// Ends on </result> only because every branch below consumes its child through
				// that child's own END_TAG. A branch that stopped inside a child would end the
				// loop early.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}

					String tagName = parser.getName();
					if (tagName.equals(TICKET_TAG)) {
						response.ticketResponse.ticket = readXmlText(parser);
					} else if (tagName.equals(IS_LOGGED_IN_TAG)) {
						response.ticketResponse.isLoggedIn = readTextAsBoolean(parser);
					} else if (tagName.equals(ENTITLEMENTS_TAG)) {
						// addAll lets several entitlements elements add up to one list.
						response.entitlements.addAll(parseEntitlements(parser));
					} else {
						// Unknown elements are skipped whole, so their descendants are never taken
						// for ticket or entitlement tags.
						skipTag(parser);
					}
				}
			} catch (IOException e) {
				throw new EntitlementParserException(e);
			} catch (XmlPullParserException e) {
				throw new EntitlementParserException(e);
			} finally {
				// The stream is closed on every path, including a parse failure.
				closeQuietly(inputStream);
			}
		}

		return response;
	}

	/**
	 * Reads the entitlement elements; the parser is on the entitlements start tag and ends on its end tag.
	 */
	private static List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		List<Entitlement> entitlements = new ArrayList<Entitlement>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			// The attributes are read while the parser is still on the START_TAG; skipTag below
			// then consumes the element, and any other child is skipped unread.
			if (parser.getName().equals(ENTITLEMENT_TAG)) {
				entitlements.add(new Entitlement(
						parser.getAttributeValue(null, PRODUCT_ID_ATTR),
						parser.getAttributeValue(null, TYPE_ATTR),
						parser.getAttributeValue(null, SUBSCRIBER_ID_ATTR),
						parser.getAttributeValue(null, SUBSCRIBER_TYPE_ATTR)));
			}
			skipTag(parser);
		}

		return entitlements;
	}

	public void throwTicketParseError(InputStream errorStream) throws EntitlementException, EntitlementParserException
	{
		// Each throw* method always throws: the typed exception carrying the server's code, or
		// EntitlementParserException when the body cannot be parsed.
		ErrorResponse error = parseErrorResponse(errorStream);
		throw new EntitlementException(error.code, error.message);
	}

	public void throwReceiptRegistrationError(InputStream errorStream) throws ReceiptRegistrationException, EntitlementParserException
	{
		ErrorResponse error = parseErrorResponse(errorStream);
		throw new ReceiptRegistrationException(error.code, error.message);
	}

	public void throwEntitlementsRetrievalError(InputStream errorStream) throws EntitlementsRetrievalException, EntitlementParserException
	{
		ErrorResponse error = parseErrorResponse(errorStream);
		throw new EntitlementsRetrievalException(error.code, error.message);
	}

	/**
	 * Reads the root's errorCode and message; a null stream gives UNKNOWN_ERROR.
	 */
	private static ErrorResponse parseErrorResponse(InputStream errorStream) throws EntitlementParserException
	{
		ErrorResponse error = new ErrorResponse();

		if (errorStream != null) {
			try {
				final XmlPullParser parser = createParser(errorStream);
				parser.nextTag(); // move into the result tag
				parser.require(XmlPullParser.START_TAG, null, RESULT_TAG);

				// Only the root's attributes are read; the rest of the body is never parsed.
				String errorName = parser.getAttributeValue(null, ERROR_CODE_ATTR);
				// With no break the loop still yields at most one match, because the names are
				// distinct. equals on a null errorName is false, so UNKNOWN_ERROR stays.
				for (int i = 0; i < ERROR_NAMES.length; i++) {
					if (ERROR_NAMES[i].equals(errorName)) {
						error.code = ERROR_CODES[i];
					}
				}
				String message = parser.getAttributeValue(null, MESSAGE_ATTR);
				if (message != null) {
					error.message = message;
				}
			} catch (IOException e) {
				throw new EntitlementParserException(e);
			} catch (XmlPullParserException e) {
				throw new EntitlementParserException(e);
			} finally {
				closeQuietly(errorStream);
			}
		}

		return error;
	}

	private static void closeQuietly(InputStream inputStream)
	{
		try {
			// A failure while closing is ignored, so it cannot replace the parse result or the
			// exception already being thrown.
			inputStream.close();
		} catch (Exception e) {
			// Ignore
		}
	}
}
