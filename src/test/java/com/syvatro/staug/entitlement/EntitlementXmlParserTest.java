/*
 * Drives EntitlementXmlParser's three throw methods with server error bodies built by check. For
 * each body it asserts the exception class, the ViewerExceptionCode, the temporary flag and the
 * message. The outcome depends on both the HTTP status and the errorCode, and on which method
 * parses the body. STORE_DOWN at 503 gives a ReceiptRegistrationException coded STORE_DOWN from
 * the receipt method, but a plain EntitlementException coded SERVICE_UNAVAILABLE from the
 * entitlements method.
 */
package com.syvatro.staug.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.entitlement.exceptions.EntitlementException;
import com.syvatro.staug.entitlement.exceptions.EntitlementsRetrievalException;
import com.syvatro.staug.entitlement.exceptions.ReceiptRegistrationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The entitlement server's error bodies, mapped to the codes the callers act on. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementXmlParserTest extends LibraryJobsSupport {
	/**
	 * Lets each throw method, passed as a method reference, share one check routine.
	 */
	private interface Thrower {
		void throwFor(InputStream body) throws EntitlementException;
	}

	private final EntitlementXmlParser _parser = new EntitlementXmlParser();

	@Test
	public void receiptErrorsMapToTheirCodes() {
		Thrower receipt = _parser::throwReceiptRegistrationError;
		check(receipt, 503, "STORE_DOWN", ReceiptRegistrationException.class, ViewerExceptionCode.STORE_DOWN, true);
		// At 503 an unrecognised code falls back to a plain EntitlementException coded
		// SERVICE_UNAVAILABLE, still temporary.
		check(receipt, 503, "OTHER", EntitlementException.class, ViewerExceptionCode.SERVICE_UNAVAILABLE, true);
		check(receipt, 400, "INVALID_PURCHASE", ReceiptRegistrationException.class, ViewerExceptionCode.INVALID_PURCHASE, true);
		check(receipt, 400, "INVALID_BROKER", ReceiptRegistrationException.class, ViewerExceptionCode.INVALID_BROKER, true);
		check(receipt, 400, "PUBLICATION_CONFIGURATION", ReceiptRegistrationException.class, ViewerExceptionCode.PUBLICATION_CONFIGURATION, true);
		check(receipt, 400, "INVALID_TICKET", EntitlementException.class, ViewerExceptionCode.INVALID_TICKET, true);
		check(receipt, 400, "INVALID_ARGUMENTS", EntitlementException.class, ViewerExceptionCode.INVALID_ARGUMENTS, true);
		// At 400 an unrecognised code gives UNKNOWN_ERROR and is not temporary.
		check(receipt, 400, "OTHER", ReceiptRegistrationException.class, ViewerExceptionCode.UNKNOWN_ERROR, false);
		// 401 is the other non-temporary receipt case.
		check(receipt, 401, "UNAUTHORIZED", EntitlementException.class, ViewerExceptionCode.UNAUTHORIZED, false);
		check(receipt, 404, "NOT_FOUND", EntitlementException.class, ViewerExceptionCode.NOT_FOUND, true);
		// 500 maps to UNKNOWN_ERROR but is marked temporary.
		check(receipt, 500, "INTERNAL_ERROR", EntitlementException.class, ViewerExceptionCode.UNKNOWN_ERROR, true);
	}

	@Test
	public void entitlementAndTicketErrorsMapToTheirCodes() {
		Thrower entitlements = _parser::throwEntitlementsRetrievalError;
		check(entitlements, 503, "VERIFICATION_FAILED", EntitlementsRetrievalException.class, ViewerExceptionCode.VERIFICATION_FAILED, true);
		check(entitlements, 503, "STORE_DOWN", EntitlementException.class, ViewerExceptionCode.SERVICE_UNAVAILABLE, true);
		// NOT_ENTITLED is not temporary and keeps the retrieval exception type with UNKNOWN_ERROR.
		check(entitlements, 403, "NOT_ENTITLED", EntitlementsRetrievalException.class, ViewerExceptionCode.UNKNOWN_ERROR, false);
		// The ticket parser maps NOT_ENTITLED the same way as the entitlements parser.
		check(_parser::throwTicketParseError, 403, "NOT_ENTITLED", EntitlementsRetrievalException.class, ViewerExceptionCode.UNKNOWN_ERROR, false);
		// A body that is not XML at all.
		try {
			// A body that is not XML still yields a plain EntitlementException coded UNKNOWN_ERROR
			// instead of a parse failure.
			_parser.throwTicketParseError(new ByteArrayInputStream("Service Unavailable".getBytes(StandardCharsets.UTF_8)));
			fail();
		} catch (EntitlementException e) {
			assertEquals(EntitlementException.class, e.getClass());
			assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, e.getErrorCode());
		}
	}

	/** The body as the entitlement server (and the stand-in) writes it. */
	private static void check(Thrower thrower, int status, String code, Class<?> type, ViewerExceptionCode expected, boolean temporary) {
		// The body carries the status, the code and a message built from the code.
		String body = "<?xml version=\"1.0\"?><error><httpStatus>" + status + "</httpStatus><errorCode>" + code
				+ "</errorCode><errorMessage>message " + code + "</errorMessage></error>";
		try {
			thrower.throwFor(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
			fail(status + " " + code + " threw nothing");
		} catch (EntitlementException e) {
			String what = status + " " + code;
			assertEquals(what, type, e.getClass());
			assertEquals(what, expected, e.getErrorCode());
			assertEquals(what, temporary, e.temporary);
			// The message is errorMessage followed by the mapped code in parentheses. For example,
			// 503 with OTHER gives "message OTHER (Code SERVICE_UNAVAILABLE)".
			assertEquals(what, "message " + code + " (Code " + expected + ")", e.getMessage());
		}
	}
}
