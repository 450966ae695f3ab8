/*
 * Tests the entitlement service against the server StandInHost starts, and the parser directly on
 * XML held in strings. A receipt for the paid product is refused by the server and must surface as
 * a ReceiptRegistrationException with the invalid-purchase code and message, leaving the ticket as
 * it was. The parser must read a list of entitlements with the ticket and login flag, and map an
 * error reply with an unknown code to UNKNOWN_ERROR.
 */
package com.telmevia.brochure.galapagos.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.StandInHost;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.entitlement.exceptions.EntitlementsRetrievalException;
import com.telmevia.brochure.galapagos.entitlement.exceptions.ReceiptRegistrationException;
import com.telmevia.brochure.galapagos.purchasing.Receipt;

/** The entitlement server's replies as EntitlementService reads them through EntitlementXmlParser. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementXmlParserTest {

	@Test
	public void refusedReceiptIsReportedAsAnInvalidPurchase() throws Exception {
		// The server must run before the service is fetched and called.
		StandInHost.startServer();
		EntitlementService service = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
		// Taken before registering, so the last assertion can show that a refused receipt leaves
		// the ticket unchanged.
		String ticket = service.getTicket();

		// A receipt is the purchase data as JSON plus a signature.
		Receipt receipt = new Receipt("{\"productId\":\"" + StandInHost.PAID_PRODUCT_ID + "\",\"purchaseToken\":\"token\"}", "signature");
		try {
			service.registerReceipt("PaidIssue", receipt);
			fail("The stand-in store makes no purchase, so no receipt may be accepted");
		} catch (ReceiptRegistrationException e) {
			assertEquals(ViewerExceptionCode.INVALID_PURCHASE, e.getErrorCode());
			// The user-facing message is the app's string resource for an invalid purchase.
			assertEquals(MainApplication.getResourceString(R.string.alert_invalid_purchase), e.getUserFacingErrorMessage());
		}
		assertEquals(ticket, service.getTicket());
	}

	@Test
	public void listedEntitlementsAndUnknownErrorsAreRead() throws Exception {
		EntitlementXmlParser parser = MainApplication.getApplication().getApplicationGraph().get(EntitlementXmlParser.class);
		EntitlementsResponse response = parser.parseEntitlementsResponse(stream("<result httpResponseCode=\"200\"><isLoggedIn>true</isLoggedIn>"
				+ "<entitlements><entitlement productId=\"issue3\" type=\"receipt\"/><entitlement productId=\"sub\" type=\"subscription\""
				+ " subscriberId=\"S1\" subscriberType=\"print\"/></entitlements><ticket>T2</ticket></result>"));
		assertEquals("T2", response.ticketResponse.ticket);
		assertTrue(response.ticketResponse.isLoggedIn);
		List<Entitlement> entitlements = response.entitlements;
		// Entitlements keep the order of the XML, and attributes left out come back as null; the
		// comparison uses Entitlement's equals.
		assertEquals(Arrays.asList(new Entitlement("issue3", "receipt", null, null), new Entitlement("sub", "subscription", "S1", "print")), entitlements);

		try {
			// An error code the parser does not know is reported as UNKNOWN_ERROR, not rejected.
			parser.throwEntitlementsRetrievalError(stream("<result httpResponseCode=\"418\" errorCode=\"Teapot\"/>"));
			fail();
		} catch (EntitlementsRetrievalException e) {
			assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, e.getErrorCode());
		}
	}

	/**
	 * The XML is encoded as UTF-8, the same encoding it declares when it has a header.
	 */
	private static ByteArrayInputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}
}
