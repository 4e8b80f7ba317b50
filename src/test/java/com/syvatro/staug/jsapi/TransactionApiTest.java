/*
 * Tests how TransactionApi reports operations to pages and handles page requests, using two pages
 * set up by JsApiServiceTest's helpers; the scripts each page receives collect in _first and
 * _second. Operations are Probe instances the test registers and then drives by dispatching their
 * removed and state-change signals itself, so no real work runs. Add and call actions are built as
 * JsApiAction objects from JSON and passed straight to the api. Tests read a page's list by
 * position, so each list is cleared just before the step whose messages are counted.
 */
package com.syvatro.staug.jsapi;

import static com.syvatro.staug.jsapi.JsApiServiceTest.json;
import static com.syvatro.staug.jsapi.JsApiServiceTest.page;
import static com.syvatro.staug.jsapi.JsApiServiceTest.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.entitlement.exceptions.EntitlementException;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationState;
import com.syvatro.staug.library.operation.exceptions.DistributionException;
import com.syvatro.staug.library.operation.exceptions.FolioDownloadException;
import com.syvatro.staug.library.operation.exceptions.ManifestRetrievalFailedException;
import com.syvatro.staug.library.operation.exceptions.MetadataRetrievalFailedException;
import com.syvatro.staug.library.operation.exceptions.NetworkUnavailableException;
import com.syvatro.staug.library.operation.exceptions.OperationException;
import com.syvatro.staug.library.operation.exceptions.PartDownloadException;
import com.syvatro.staug.library.operation.exceptions.PurchasingException;
import com.syvatro.staug.library.operation.exceptions.SectionDownloadException;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/** The transaction manager's rules: what a failure tells the page, refusals, and calls on a transaction. */
@RunWith(RobolectricTestRunner.class)
public class TransactionApiTest {
	/** An operation whose state and failure the test sets, noting the calls it gets. */
	static class Probe extends Operation<Void> {
		/**
		 * Each signal belongs to this probe alone; the test dispatches them itself to act as the
		 * operation being removed or changing state.
		 */
		final SignalFactory.SignalImpl<Operation<Void>> removed = new SignalFactory().createSignal(), changed = new SignalFactory().createSignal();
		final List<String> calls = new ArrayList<>();
		/**
		 * The failure cases leave this as FAILED, so a removed probe reports the failure set on
		 * it.
		 */
		OperationState state = OperationState.FAILED;
		Throwable failure;

		Probe(String id) {
			setId(id);
		}

		@Override public OperationState getState() { return state; }
		@Override public Throwable getThrowable() { return failure; }
		@Override public Signal<Operation<Void>> getRemovedSignal() { return removed; }
		@Override public Signal<Operation<Void>> getStateChangeSignal() { return changed; }
		/**
		 * Each control method records its name and reports success, so a test can check which
		 * calls reached the operation and in what order.
		 */
		@Override public void start(Executor executor) { calls.add("start"); }
		@Override public boolean pause() { calls.add("pause"); return true; }
		@Override public boolean resume() { calls.add("resume"); return true; }
		@Override public boolean cancel() { calls.add("cancel"); return true; }
		@Override public boolean suspend() { calls.add("suspend"); return true; }
	}

	/**
	 * Scripts loaded into the first and the second page, in arrival order.
	 */
	private final List<String> _first = new ArrayList<>(), _second = new ArrayList<>();
	private TransactionApi _api;

	@Before
	public void twoPages() {
		// Both pages are made ready before the lists are cleared, so their start-up messages never
		// count in a test.
		ready(page(_first), "page1");
		ready(page(_second), "page2");
		_first.clear();
		_second.clear();
		_api = MainApplication.getApplication().getApplicationGraph().get(TransactionApi.class);
	}

	/**
	 * Cuts a script down to the text inside its message array: +9 skips "b.input([", and the cut
	 * ends at the last "],'". For ...b.input([{"remove":"x"}],'_update');})() it gives
	 * {"remove":"x"}; a message of several entries comes out joined by commas.
	 */
	private static String update(String url) {
		return url.substring(url.indexOf("b.input(") + 9, url.lastIndexOf("],'"));
	}

	@Test
	public void aFailureSendsItsErrorCodeThenTheRemove() throws Exception {
		// Each row pairs a failure with the error code the page must get. The code depends on the
		// exception class and, for some classes, on the ViewerExceptionCode, so UNKNOWN_ERROR
		// gives -110, -900 or -510 depending on the class. The DistributionException rows also
		// differ in their last constructor argument.
		Object[][] cases = {
				{ new DistributionException(ViewerExceptionCode.INVALID_TICKET, "", null, null, 401), -150 },
				{ new DistributionException(ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE, "", null, null, 200), -510 },
				{ new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "", null, null, 500), -110 },
				{ new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, ""), -100 },
				{ new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, ""), -150 },
				{ new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, ""), -300 },
				{ new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED, ""), -400 },
				{ new FolioDownloadException(ViewerExceptionCode.EXTERNAL_STORAGE_ERROR, ""), -500 },
				{ new FolioDownloadException(ViewerExceptionCode.UNKNOWN_ERROR, ""), -900 },
				{ new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, ""), -150 },
				{ new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ""), -900 },
				{ new ManifestRetrievalFailedException(), -510 },
				{ new MetadataRetrievalFailedException(), -510 },
				{ new NetworkUnavailableException(), -100 },
				{ new OperationException(ViewerExceptionCode.UNKNOWN_ERROR, ""), -900 },
				{ new PurchasingException(""), -210 },
				{ new SectionDownloadException("", Collections.emptyList()), -510 },
				{ new PartDownloadException(ViewerExceptionCode.UNKNOWN_ERROR, ""), -510 },
				{ new UnknownHostException(), -100 },
				{ new IOException(), -900 } };
		for (Object[] c : cases) {
			// The id carries the expected code, so "Native--150" serves several rows in turn, and
			// each row's probe is registered afresh under it.
			Probe op = new Probe("Native-" + c[1]);
			op.failure = (Throwable) c[0];
			_api.registerOperation(op.getId(), op, null);
			// Clearing after registration leaves only what the removal sends.
			_first.clear();
			// For a FAILED probe, the first two scripts to the first page are its error code on
			// its own path, then its removal from the list; c[0].toString() names the row in a
			// failure message.
			op.removed.dispatch(op);
			assertEquals(c[0].toString(), "{\"update\":{\"error\":{\"code\":" + c[1] + "}},\"path\":\"transactionManager._allTransactions['" + op.getId() + "']\"}", update(_first.get(0)));
			assertEquals("{\"remove\":\"" + op.getId() + "\",\"path\":\"transactionManager._allTransactions\"}", update(_first.get(1)));
		}

		Probe done = new Probe("Native-done");
		done.state = OperationState.COMPLETED;
		_api.registerOperation(done.getId(), done, null);
		_first.clear();
		// A COMPLETED probe sends its state, 400, on the change and then only the removal: two
		// scripts in all, with no error entry.
		done.changed.dispatch(done);
		done.removed.dispatch(done);
		assertEquals(2, _first.size());
		assertTrue(_first.get(0), update(_first.get(0)).startsWith("{\"update\":{\"state\":400}"));
		assertTrue(_first.get(1), update(_first.get(1)).startsWith("{\"remove\":\"Native-done\""));
	}

	@Test
	public void refusedTransactionsAreRemovedAndCallsReachTheirOperation() throws Exception {
		// Three adds that are refused: an unknown type, a download of a folio the app does not
		// have, and a preview image transaction with only type and id. Each gets exactly one
		// script back, the removal of page1-1.
		for (String data : new String[] { "{\"type\":\"NoSuchTransaction\",\"id\":\"page1-1\"}",
				"{\"type\":\"DownloadTransaction\",\"id\":\"page1-1\",\"folio\":\"no-such-folio\"}",
				"{\"type\":\"PreviewImageTransaction\",\"id\":\"page1-1\"}" }) {
			_first.clear();
			_api.add(new JsApiAction(json("{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\",\"data\":" + data + "}")));
			assertEquals(data, 1, _first.size());
			assertEquals("{\"remove\":\"page1-1\",\"path\":\"transactionManager._allTransactions\"}", update(_first.get(0)));
		}

		// A transaction the page asked for is announced to the other pages, not back to the asker.
		_first.clear();
		_second.clear();
		// A LibraryUpdateTransaction is accepted. The first page gets one script; the second gets
		// two, first the add of page1-2, then the same script the first page got.
		_api.add(new JsApiAction(json("{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\","
				+ "\"data\":{\"type\":\"LibraryUpdateTransaction\",\"id\":\"page1-2\"}}")));
		assertEquals(1, _first.size());
		assertEquals(2, _second.size());
		assertEquals("{\"add\":[{\"type\":\"LibraryUpdateTransaction\",\"id\":\"page1-2\"}],\"path\":\"transactionManager._allTransactions\"}", update(_second.get(0)));
		assertEquals(_first.get(0), _second.get(1));

		Probe op = new Probe("page1-3");
		_api.registerOperation(op.getId(), op, null);
		// Each method goes once to the registered id and once to page1-9, which has no operation;
		// the probe must log the five known methods in order and nothing for "explode" or for the
		// unknown id.
		for (String method : new String[] { "start", "pause", "resume", "cancel", "suspend", "explode" }) {
			_api.call(new JsApiAction(json("{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['page1-3']\",\"data\":{\"method\":\"" + method + "\"}}")));
			_api.call(new JsApiAction(json("{\"action\":\"call\",\"path\":\"transactionManager._allTransactions['page1-9']\",\"data\":{\"method\":\"" + method + "\"}}")));
		}
		assertEquals(java.util.Arrays.asList("start", "pause", "resume", "cancel", "suspend"), op.calls);
	}

	@Test
	public void aSignInIsAnnouncedToTheOtherPagesWithoutItsPassword() throws Exception {
		// The sign-in data carries a password.
		_api.add(new JsApiAction(json("{\"action\":\"add\",\"path\":\"transactionManager._allTransactions\",\"data\":"
				+ "{\"type\":\"UserSigninTransaction\",\"id\":\"page1-4\",\"username\":\"reader@example.com\",\"password\":\"letmein\"}}")));
		// The announcement to the second page must match this text exactly: type, id and username
		// in that order, with no password field.
		assertEquals("{\"add\":[{\"type\":\"UserSigninTransaction\",\"id\":\"page1-4\",\"username\":\"reader@example.com\"}],\"path\":\"transactionManager._allTransactions\"}", update(_second.get(0)));
	}
}
