/*
 * Feeds DistributionXmlParser UTF-8 XML strings, each prefixed with an XML declaration by the xml
 * helper. It checks the values read from folio lists and from status, ticket and entitlement
 * verification answers, and which bodies throw DistributionParserException; refused asserts that
 * parsing a folio list throws.
 */
package com.syvatro.staug.distribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The distribution server's answers: what the library reads from them, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class DistributionXmlParserTest extends LibraryJobsSupport {
	@Test
	public void theFolioListIsReadAndABrokenOneRefused() throws Exception {
		// An unknown element is skipped even when it has children, an empty description becomes
		// null, and serverVersion text becomes Integer 2.
		List<FolioDescriptor> folios = DistributionXmlParser.parseFolioCollectionXml(xml("<issues><issue><id>f1</id><folioNumber>May</folioNumber>"
				+ "<isFree>true</isFree><serverVersion>2</serverVersion><description></description><unknown><x/></unknown></issue></issues>"));
		assertEquals(1, folios.size());
		assertEquals("f1", folios.get(0).id);
		assertEquals(Integer.valueOf(2), folios.get(0).serverVersion);
		assertTrue(folios.get(0).isFree);
		assertNull(folios.get(0).description);

		refused("<issues><issue><folioNumber>May</folioNumber></issue></issues>"); // no id
		// A serverVersion that is not a number makes the whole list fail.
		refused("<issues><issue><id>f1</id><serverVersion>two</serverVersion></issue></issues>");
		// A targetDimensions value that cannot be read is also refused.
		refused("<issues><issue><id>f1</id><targetDimensions>wide</targetDimensions></issue></issues>");
		refused("<error><httpStatus>503</httpStatus></error>"); // an error body in place of the list
	}

	@Test
	public void statusTicketAndVerificationAnswers() throws Exception {
		// Status is true only for the literal "true" under a response root; "yes" and an error
		// root both give false.
		assertTrue(DistributionXmlParser.parseStatusResponse(xml("<response><status>true</status></response>")));
		assertFalse(DistributionXmlParser.parseStatusResponse(xml("<response><status>yes</status></response>")));
		assertFalse(DistributionXmlParser.parseStatusResponse(xml("<error><status>true</status></error>")));

		// The ticket is found after other sibling elements; when it is missing, the result is null
		// rather than an exception.
		assertEquals("t-1", DistributionXmlParser.parseTicketResponse(xml("<response><other/><ticket>t-1</ticket></response>")));
		assertNull(DistributionXmlParser.parseTicketResponse(xml("<response/>")));

		assertEquals("n-1", DistributionXmlParser.parseEntitlementVerificationResponse(
				xml("<entitlementVerification><downloadCompleteNonce>n-1</downloadCompleteNonce><issue><id>f1</id></issue></entitlementVerification>")).downloadCompleteNonce);
		try {
			// A verification without a downloadCompleteNonce throws, even when it lists an issue.
			DistributionXmlParser.parseEntitlementVerificationResponse(xml("<entitlementVerification><issue><id>f1</id></issue></entitlementVerification>"));
			fail("a verification without a nonce");
		} catch (DistributionParserException expected) {
		}
	}

	private static void refused(String list) {
		try {
			DistributionXmlParser.parseFolioCollectionXml(xml(list));
			fail(list);
		} catch (DistributionParserException expected) {
		}
	}

	private static InputStream xml(String text) {
		// Prepends the declaration and encodes as UTF-8 to match it.
		return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text).getBytes(StandardCharsets.UTF_8));
	}
}
