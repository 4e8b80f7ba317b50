package com.syvatro.staug.entitlement;

import com.syvatro.staug.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//================================================================
/**
 * Reads the answer of the publisher's direct-entitlement service to a sign-in.
 *
 * Request (DirectEntitlementService): POST {Endpoints/external_signin}/SignInWithCredentials,
 * form body emailAddress, password, appId (package name), appVersion (version name), uuid (device id).
 *
 * Response, root element required:
 * <pre>
 * &lt;result httpResponseCode="200"&gt;
 *   &lt;authToken&gt;T&lt;/authToken&gt;
 * &lt;/result&gt;
 * </pre>
 * authToken holds the user's token; absent or empty means the credentials were refused. The
 * attribute httpResponseCode is optional; when present it replaces the HTTP status, so a 200 answer
 * with httpResponseCode="401" also means refused. Other elements are skipped.
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {
//----------------------------------------------------------------

	@Inject
	public DirectEntitlementParser() {
	}

	/**
	 * @param httpResponseCode the HTTP status of the answer, kept unless the body names another
	 */
	public DirectEntitlementResponse parseTokenResponse(InputStream in, int httpResponseCode) throws EntitlementParserException {

		DirectEntitlementResponse response = new DirectEntitlementResponse();
		// The status is set before parsing so that it survives when the body has no
		// httpResponseCode attribute.
		response.httpResponseCode = httpResponseCode;

		try {

			XmlPullParser parser = createParser(in);

			// <result>
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "result");

			// When the body carries httpResponseCode, it overrides the HTTP status. A 200 answer
			// with "401" is reported as 401.
			String code = parser.getAttributeValue(null, "httpResponseCode");
			if (code != null) {
				// The value is trimmed, so " 401 " is accepted. A value that is not a number fails
				// as EntitlementParserException through the NumberFormatException catch below.
				response.httpResponseCode = Integer.parseInt(code.trim());
			}

			// Every other child element is consumed whole by skipTag, so only the </result> end
			// tag stops this loop.
			while (parser.next() != XmlPullParser.END_TAG) {

				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;

				if (parser.getName().equals("authToken")) {
					// If authToken appears more than once, the last one wins.
					response.token = readXmlText(parser);
				} else {
					skipTag(parser);
				}
			}

		} catch (IOException ioEx) {
			throw new EntitlementParserException(ioEx);
		} catch (XmlPullParserException pullParserEx) {
			throw new EntitlementParserException(pullParserEx);
		} catch (NumberFormatException numberEx) {
			throw new EntitlementParserException(numberEx);

		} finally {
			// The stream is always closed here, even when parsing fails, and a failed close is
			// ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {}
			}
		}

		return response;
	}
}
//================================================================
