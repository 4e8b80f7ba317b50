/*
 * Feeds raw JSON strings to a library page's mediator, as the page's script would send them, and
 * checks which actions reach a probe service and what the page gets back. The mediator comes from
 * JsApiServiceTest.page, whose WebView records loaded URLs in _sent instead of loading them. The
 * probe is registered under its own name, so only paths beginning probeService reach it.
 */
package com.syvatro.staug.jsapi;

import static com.syvatro.staug.jsapi.JsApiServiceTest.page;
import static com.syvatro.staug.jsapi.JsApiServiceTest.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** How a page's messages are routed to the services, and how the answers reach the page. */
@RunWith(RobolectricTestRunner.class)
public class JsApiMediatorTest {
	private final List<String> _sent = new ArrayList<>();
	private final LibraryApiMediator _mediator = page(_sent);
	private final JsApiServiceTest.Probe _probe = new JsApiServiceTest.Probe();

	{
		// The instance initializer runs after the field initializers, so both the mediator and the
		// probe already exist when the probe is put into the mediator's _services map.
		_mediator._services.put(_probe.getName(), _probe);
	}

	/**
	 * Builds one event of the given type with one call action, with empty data, for each path.
	 */
	private static String actions(String type, String... paths) {
		List<String> actions = new ArrayList<>();
		for (String path : paths) {
			actions.add("{\"action\":\"call\",\"path\":\"" + path + "\",\"data\":{}}");
		}
		return "{\"event\":{\"type\":\"" + type + "\",\"actions\":[" + String.join(",", actions) + "]}}";
	}

	@Test
	public void messagesAreRoutedByEventTypeAndDestination() {
		// nobody.x names no registered service and is dropped, while the event's other actions
		// still arrive in order.
		_mediator.out(actions("LibraryAPIActions", "probeService", "nobody.x", "probeService.a"));
		// An array of events is handled in order.
		_mediator.out("[" + actions("LibraryAPIActions", "probeService.b") + "," + actions("LibraryAPIActions", "probeService.c") + "]");
		// In an array, the events after one that fails are dropped.
		_mediator.out("[" + actions("LibraryAPIActions", "probeService.d") + ",{\"noEvent\":1}," + actions("LibraryAPIActions", "probeService.e") + "]");
		// A ReadingAPIActions event, an unknown type, a bare number and malformed JSON all reach
		// no service on a library mediator.
		_mediator.out(actions("ReadingAPIActions", "probeService.f"));
		_mediator.out("{\"event\":{\"type\":\"SomethingElse\"}}");
		_mediator.out("42");
		_mediator.out("{not json");
		assertEquals(Arrays.asList("call probeService", "call probeService.a", "call probeService.b", "call probeService.c",
				"call probeService.d"), _probe.seen);
		assertTrue("nothing is answered before the page is ready: " + _sent, _sent.isEmpty());
	}

	@Test
	public void readyInitialisesEveryServiceAtTheBridgeLocation() throws Exception {
		// BridgeInitialized alone sends nothing; the ready event must follow.
		_mediator.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.Bridge\"}}");
		assertTrue(_sent.isEmpty());
		ready(_mediator, "page7");
		assertEquals("page7", _mediator.getId());
		assertEquals(1, _sent.size());
		String url = _sent.get(0);
		assertTrue(url, url.startsWith("javascript:(function(){var b=window,p=\"adobeDPS.Bridge\".split('.');"
				+ "for(var i=0;i<p.length;i++){b=b[p[i]];}b.input([{\"path\":\"authenticationService\""));
		assertTrue(url, url.endsWith(",{\"path\":\"probeService\"}],'_initialize');})()"));
		// Nine init objects, counted by occurrences of {"path":: the eight library services plus
		// the probe.
		assertEquals(9, url.split("\\{\"path\":").length - 1);
	}
}
