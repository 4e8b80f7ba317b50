/*
 * Turns XML bodies from the entitlement service into TicketResponse and EntitlementsResponse
 * objects, and turns error bodies into typed EntitlementException subclasses. Each public method
 * builds a pull parser over the stream with the inherited createParser and walks the root
 * element's children, skipping unknown tags with skipTag. Each one closes the stream in a finally
 * block, so callers give up the stream once they pass it in. Error bodies go through parseError,
 * then an operation-specific switch, then throwGenericEntitlementError, and finally an
 * UNKNOWN_ERROR fallback, so every throw method ends in an exception.
 */
package com.syvatro.staug.entitlement;

import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.entitlement.exceptions.EntitlementException;
import com.syvatro.staug.entitlement.exceptions.EntitlementsRetrievalException;
import com.syvatro.staug.entitlement.exceptions.ReceiptRegistrationException;
import com.syvatro.staug.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//================================================================
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {
//----------------------------------------------------------------
	
	private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
	private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";

	/**
	 * Holds the fields read from an error body; a body with no httpStatus keeps code 0, which
	 * matches no case and ends in UNKNOWN_ERROR.
	 */
	private class ResponseError {
		public int responseCode = 0;
		public String errorCode  = "";
		public String errorMessage = "";
	}

	@Inject
	public EntitlementXmlParser() {
	}
	
	//------ Ticket response
	public TicketResponse parseTicketResponse(InputStream in) throws EntitlementParserException {

		// Fields missing from the XML keep TicketResponse's defaults, a null ticket and a false
		// login flag.
		TicketResponse ticketResponse = new TicketResponse();

		try {

			XmlPullParser parser = createParser(in);

			// <response>
			parser.nextTag();
			// Unless the first tag is <response>, this throws XmlPullParserException, which is
			// wrapped below.
			parser.require(XmlPullParser.START_TAG, null, "response");

			// Stops at the next END_TAG, which is </response> only if each child handler leaves
			// the parser on that child's own end tag.
			while (parser.next() != XmlPullParser.END_TAG) {

				// Text and whitespace between children are ignored.
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				String name = parser.getName();

				if (name.equals("ticket")) {
					ticketResponse.ticket = readXmlTextNoFail(parser);
				} else if (name.equals("isLoggedIn")) {
					ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
				} else {
					skipTag(parser);
				}
			}

		}

		catch (IOException ioEx) {
			throw new EntitlementParserException(ioEx);
		} catch (XmlPullParserException pullParserEx) {
			throw new EntitlementParserException(pullParserEx);

		} finally {
			// The stream is closed on success and on failure, and close errors are swallowed so
			// they cannot replace the result or the original exception.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {}
			}
		}
		
		return ticketResponse;
	}

	//------ Entitlements response
	public EntitlementsResponse parseEntitlementsResponse(InputStream in) throws EntitlementParserException {

		EntitlementsResponse entitlementsResponse = new EntitlementsResponse();
		// Created up front so that ticket fields can be written directly; entitlements stays null
		// when no <entitlements> element is present.
		entitlementsResponse.ticketResponse = new TicketResponse();

		try {

			XmlPullParser parser = createParser(in);

			// <entitlementsDetailsResponse>
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");

			while (parser.next() != XmlPullParser.END_TAG) {

				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				String name = parser.getName();

				if (name.equals("ticket")) {
					entitlementsResponse.ticketResponse.ticket = readXmlTextNoFail(parser);
				} else if (name.equals("isLoggedIn")) {
					entitlementsResponse.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
				} else if (name.equals("entitlements")) {
					// parseEntitlements consumes the whole <entitlements> subtree and leaves the
					// parser on its end tag for this loop.
					entitlementsResponse.entitlements = parseEntitlements(parser);
				} else {
					skipTag(parser);
				}
			}

		}

		catch (IOException ioEx) {
			throw new EntitlementParserException(ioEx);
		} catch (XmlPullParserException pullParserEx) {
			throw new EntitlementParserException(pullParserEx);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {}
			}
		}
		
		return entitlementsResponse;
	}

	public void throwReceiptRegistrationError(InputStream in) throws EntitlementException {

		// parseError closes the stream, so the body cannot be read again afterwards.
		ResponseError error = parseError(in);

		// Only receipt-specific codes are checked here. For example, a 503 whose code is not
		// STORE_DOWN breaks out, and the generic handler then throws SERVICE_UNAVAILABLE. A 400
		// with an unrecognised code passes through both checks and ends in UNKNOWN_ERROR.
		switch (error.responseCode) {

		case 503:
			if ("STORE_DOWN".equals(error.errorCode)) {
				throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, error.errorMessage, true);
			}
			break;

		case 400:
			if ("INVALID_PURCHASE".equals(error.errorCode)) {
				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, error.errorMessage, true);

			} else if ("INVALID_BROKER".equals(error.errorCode)) {
				throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, error.errorMessage, true);
				
			} else if (PUBLICATION_CONFIGURATION.equals(error.errorCode)) {
				throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, error.errorMessage, true);
			}		
			break;
			
		default:
		}
		
		// Throws for known statuses and returns only when nothing matched, leaving the fallback
		// below.
		throwGenericEntitlementError(error);

		// Anything else falls back to the unknown error code
		throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}

	public void throwEntitlementsRetrievalError(InputStream in) throws EntitlementException {

		ResponseError error = parseError(in);

		switch (error.responseCode) {

		case 503:
			// For example, a 503 with VERIFICATION_FAILED throws here, while any other 503 goes on
			// to the generic SERVICE_UNAVAILABLE.
			if (VERIFICATION_FAILED.equals(error.errorCode)) {
				throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, error.errorMessage, true);
			}
			break;
			
		default:
		}
		
		throwGenericEntitlementError(error);

		// Anything else falls back to the unknown error code
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}

	public void throwTicketParseError(InputStream in) throws EntitlementException {

		ResponseError error = parseError(in);

		// Ticket errors have no specific codes of their own, so only the generic statuses apply
		// before the fallback.
		throwGenericEntitlementError(error);

		// Anything else falls back to the unknown error code
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage);
	}

	private void throwGenericEntitlementError(ResponseError error) throws EntitlementException {
		
		// A 400 falls back to the caller's UNKNOWN_ERROR unless its code is INVALID_TICKET or
		// INVALID_ARGUMENTS; 401 is the only case thrown with false as the third argument.
		switch (error.responseCode) {
				
			case 400:
				if ("INVALID_TICKET".equals(error.errorCode)) {
					throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, error.errorMessage, true);
					
				} else if ("INVALID_ARGUMENTS".equals(error.errorCode)) {
					throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, error.errorMessage, true);
				}
				break;

			case 401: throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, error.errorMessage, false);
			case 404: throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, error.errorMessage, true);
			case 503: throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, error.errorMessage, true);
			case 500: throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, error.errorMessage, true);
		}
		
	}
	
	private ResponseError parseError(InputStream in) throws EntitlementException {

		ResponseError error = new ResponseError();

		try {

			XmlPullParser parser = createParser(in);

			// Unlike the success parsers, this does not check the root element's name, so any root
			// whose children include httpStatus, errorCode or errorMessage is read.
			parser.nextTag();

			while (parser.next() != XmlPullParser.END_TAG) {

				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				String name = parser.getName();

				if (name.equals("httpStatus")) {
					// The httpStatus text is parsed as a decimal int, so for example "503" becomes
					// 503.
					error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
					
				} else if (name.equals("errorCode")) {
					error.errorCode = readXmlTextNoFail(parser);
					
				} else if (name.equals("errorMessage")) {
					error.errorMessage = readXmlTextNoFail(parser);
					
				} else
					skipTag(parser);
			}

		} catch (XmlPullParserException pullParserEx) {
			// Parse failures become UNKNOWN_ERROR EntitlementExceptions instead of
			// EntitlementParserException, so the throw methods still end in an
			// EntitlementException.
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, 
				"Unable to parse server error message");

		} catch (IOException ioEx) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, 
				"Trouble reading server error message");
			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {}
			}
		}

		return error;
	}	
	
	//----  Parsing helpers

	private List<Entitlement> parseEntitlements(XmlPullParser parser) 
			throws XmlPullParserException, IOException {

		 // The caller must have the parser on <entitlements>; an empty element gives an empty
		 // list, not null.
		 parser.require(XmlPullParser.START_TAG, null, "entitlements");
		 List<Entitlement> entitlements = new ArrayList<>();

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();

			if (name.equals("entitlement")) {
				// Entitlements are added in document order.
				entitlements.add(parseEntitlement(parser));
			} else
				skipTag(parser);
		}

		return entitlements;
	}

	private Entitlement parseEntitlement(XmlPullParser parser) 
			throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "entitlement");

		Entitlement entitlement = new Entitlement();

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();

			if (name.equals("productId")) {
				entitlement.productId = readXmlTextNoFail(parser);
				
			} else if (name.equals("source")) {

				// The <source> element fills the entitlement's type field.
				entitlement.type = readXmlTextNoFail(parser);
				
			} else if (name.equals("subscriberInfo")) {
				// Subscriber fields are written onto this same entitlement rather than into a
				// separate object.
				parseSubscriberInfo(entitlement, parser);
				
			} else
				skipTag(parser);
		}

		return entitlement;
	}

	private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) 
					throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();

			if (name.equals("id")) 
				entitlement.subscriberId = readXmlTextNoFail(parser);

			else if (name.equals("type")) 
				entitlement.subscriberType = readXmlTextNoFail(parser);
			
			else
				skipTag(parser);
		}
	}

}
//================================================================
