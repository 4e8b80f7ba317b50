/*
 * Exercises JsApiService through Probe, a subclass that records the actions routed to add and call
 * and can push updates. Also holds helpers shared with JsApiMediatorTest: json; page, which builds
 * a library mediator over a WebView that records URLs instead of loading them; and ready, which
 * sends the two events a page's bridge sends. A page receives a service's updates only after that
 * service has been activated for it, and onActivate runs once per service however many pages
 * activate it.
 */
package com.syvatro.staug.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A service shared by pages: what reaches its add/call, and who gets its updates. */
@RunWith(RobolectricTestRunner.class)
public class JsApiServiceTest {
	/** A service that notes the actions it is given and sends an update to the path it is told. */
	static class Probe extends JsApiService {
		/**
		 * Each action seen, in order, as the kind followed by its path.
		 */
		final List<String> seen = new ArrayList<>();
		/**
		 * Counts onActivate calls, to show that activation work runs once.
		 */
		int activations;

		@Override
		public String getName() {
			return "probeService";
		}

		@Override
		protected JSONObject getInitJson() {
			// This object is what activate returns to the page.
			return json("{\"path\":\"probeService\"}");
		}

		@Override
		public JSONObject onActivate() {
			activations++;
			// Returns the base result, so the base class's activation still takes place.
			return super.onActivate();
		}

		@Override
		protected void add(JsApiAction action) {
			seen.add("add " + action.path);
		}

		@Override
		protected void call(JsApiAction action) {
			seen.add("call " + action.path);
		}

		void push(String path) {
			// The path is relative to the service; an empty path sends the update to
			// "probeService" itself.
			sendUpdate(json("{\"update\":{}}"), path);
		}
	}

	static JSONObject json(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			// A malformed literal fails the test as an AssertionError instead of a checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** A library page's mediator whose WebView keeps the urls the app loads into it. */
	static LibraryApiMediator page(List<String> sent) {
		return new LibraryApiMediator(new WebView(RuntimeEnvironment.getApplication()) {
			@Override
			public void loadUrl(String url) {
				sent.add(url);
			}
		});
	}

	/** The page's bridge script says where it lives and that the API is ready. */
	static void ready(JsApiMediator mediator, String id) {
		mediator.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.Bridge\"}}");
		mediator.out("{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.0\",\"id\":\"" + id + "\"}}");
	}

	@Test
	public void actionsGoToAddOrCall() throws Exception {
		Probe probe = new Probe();
		// remove has no hook in Probe, so only add and call appear in seen.
		for (String action : new String[] { "add", "call", "remove" }) {
			probe.processAction(new JsApiAction(json("{\"action\":\"" + action + "\",\"path\":\"probeService.items\",\"data\":{}}")));
		}
		assertEquals(Arrays.asList("add probeService.items", "call probeService.items"), probe.seen);
	}

	@Test
	public void updatesReachEachActivatedPageOnce() throws Exception {
		Probe probe = new Probe();
		List<String> first = new ArrayList<>(), second = new ArrayList<>();
		LibraryApiMediator one = page(first), two = page(second);
		ready(one, "page1");
		ready(two, "page2");
		// ready already made each page load its init URL; clearing leaves only update URLs to
		// count.
		first.clear();
		second.clear();
		probe.push("items");
		// No page has activated the service yet, so the push reaches none.
		assertTrue("not activated yet: nothing sent", first.isEmpty());

		assertEquals("probeService", probe.activate(one).getString("path"));
		probe.activate(one);
		probe.activate(two);
		// Three activations from two pages lead to a single onActivate.
		assertEquals(1, probe.activations);
		probe.push("items");
		probe.push("");
		assertEquals(2, first.size());
		// Both activated pages receive the same two URLs.
		assertEquals(first, second);
		assertTrue(first.get(0), first.get(0).contains("b.input([{\"update\":{},\"path\":\"probeService.items\"}],'_update')"));
		assertTrue(first.get(1), first.get(1).contains("[{\"update\":{},\"path\":\"probeService\"}]"));
	}
}
