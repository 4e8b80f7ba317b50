package com.syvatro.staug.library.operation.exceptions;

import static com.syvatro.staug.ViewerExceptionCode.EXTRACTION_EXCEPTION;
import static com.syvatro.staug.ViewerExceptionCode.FULFILLMENT_ERROR;
import static com.syvatro.staug.ViewerExceptionCode.INVALID_MD5;
import static com.syvatro.staug.ViewerExceptionCode.NETWORK_UNAVAILABLE;
import static com.syvatro.staug.ViewerExceptionCode.SD_FILESYSTEM_ERROR;
import static com.syvatro.staug.ViewerExceptionCode.UNKNOWN_ERROR;
import static org.junit.Assert.assertEquals;

import com.syvatro.staug.ViewerExceptionCode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The code a section download failure reports, from the failures of its parts. */
public class SectionDownloadExceptionTest {
	@Test
	public void dominantCauseOfThePartFailures() {
		// One failure keeps its own kind; a filesystem or extraction failure is a storage error.
		assertEquals(INVALID_MD5, code(part(INVALID_MD5)));
		assertEquals(SD_FILESYSTEM_ERROR, code(part(EXTRACTION_EXCEPTION)));
		assertEquals(FULFILLMENT_ERROR, code(fulfillment()));
		// Anything other than a part or distribution failure is unknown.
		assertEquals(UNKNOWN_ERROR, code(new IllegalStateException()));
		// Among several, one storage failure wins; otherwise more than half decides.
		assertEquals(SD_FILESYSTEM_ERROR, code(part(NETWORK_UNAVAILABLE), part(NETWORK_UNAVAILABLE), part(SD_FILESYSTEM_ERROR)));
		// Two of three is more than half.
		assertEquals(NETWORK_UNAVAILABLE, code(part(NETWORK_UNAVAILABLE), part(NETWORK_UNAVAILABLE), part(INVALID_MD5)));
		// Two MD5 failures are not "dominant": they count as unknown.
		assertEquals(UNKNOWN_ERROR, code(part(INVALID_MD5), part(INVALID_MD5)));
		// At least a third each of network and fulfillment reads as network; with less, there is no cause.
		assertEquals(NETWORK_UNAVAILABLE, code(part(NETWORK_UNAVAILABLE), fulfillment(), part(INVALID_MD5)));
		// Here each is one of four, under a third, so there is no cause.
		assertEquals(UNKNOWN_ERROR, code(part(NETWORK_UNAVAILABLE), fulfillment(), part(INVALID_MD5), part(INVALID_MD5)));
		// No failures at all also gives unknown.
		assertEquals(UNKNOWN_ERROR, code());
	}

	private static ViewerExceptionCode code(Throwable... failures) {
		List<Throwable> list = new ArrayList<>(Arrays.asList(failures));
		return new SectionDownloadException("section", list).getErrorCode();
	}

	private static Throwable part(ViewerExceptionCode code) {
		return new PartDownloadException(code, code.name());
	}

	private static Throwable fulfillment() {
		// This failure counts as fulfillment, not as its BAD_RESPONSE code.
		return new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "503", null, null, 503);
	}
}
