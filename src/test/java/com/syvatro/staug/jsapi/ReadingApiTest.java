/*
 * Plays the page's side of an HTML article in the free sample folio. The test calls out() on the
 * bridge the app registered on the article's view, passing the JSON the page's script would send,
 * and reads the "javascript:" url the app last loaded into that view. Each test first opens the
 * article and sends the two start-up events. It then checks the _initialize message, the _update
 * answers to folioDataService calls, and the updates the app pushes when the library or the
 * current folio changes. sent() is the one reader of replies and remembers the script it last
 * took, so each call waits for a newer one.
 */
package com.syvatro.staug.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.HtmlAssetView;
import com.syvatro.staug.folioview.FolioReadingSupport;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.webview.DpsWebViewJavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A trusted HTML article of the free sample folio talks to the reader through the Reading API bridge
 * and the overlay bridge, as its page script would (a WebView runs no script here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class ReadingApiTest extends FolioReadingSupport {


	/**
	 * The HTML article's view, found by openHtmlArticleAndInitialize(); every reply from the app
	 * is read from its last loaded url.
	 */
	private HtmlAssetView page;
	/**
	 * The object the app registered on that view under the page's bridge name; calling out() on it
	 * stands in for a message from the page.
	 */
	private ReadingApiMediator bridge;
	/**
	 * The last script sent() took, so the next sent() waits for a different url rather than
	 * returning the same reply twice; null at first, so the first javascript: url counts as new.
	 */
	private String seen;

	@Test
	public void htmlArticleReadsTheFolioAndOpensLinks() throws Exception {
		// The article is the folio's last: three articles with the current index 2, so
		// relativeIndex -1 names index 1, the PDF article the next calls check.
		JSONArray init = openHtmlArticleAndInitialize();
		JSONObject current = byPath(init, "readingService").getJSONObject("currentFolio");
		assertEquals(FREE, current.getString("id"));
		assertEquals(1000, current.getInt("state"));
		assertEquals(3, byPath(init, "folioDataService").getInt("totalArticlesInFolio"));

		// status 1 marks an article found; the out-of-range case in the other test gets 0 instead.
		JSONObject meta = call("getArticleMetaData", 7, "\"relativeIndex\":-1");
		assertEquals(1, meta.getInt("status"));
		assertEquals("PDF article", meta.getString("title"));
		assertEquals("Media", meta.getString("kicker"));
		JSONObject position = call("getArticlePosition", 8, "");
		assertEquals(2, position.getInt("currentIndexInFolio"));
		assertEquals(0, position.getInt("currentPageNumber"));
		assertEquals(1, position.getInt("totalPageCount"));

		DpsWebViewJavascriptInterface overlay = (DpsWebViewJavascriptInterface) shadowOf(page).getJavascriptInterface("_adobedps_native_overlay");
		overlay.openInNewWindow("navto://pdfpage");
		// Index 1 is the PDF article seen at relativeIndex -1 above; the test waits for the focus
		// instead of checking at once.
		waitFor("the PDF article in focus", () -> folio.getScrollPosition().getFocusIndex() == 1);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/more"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "com.android.browser.BrowserActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);	// the device's browser
		overlay.openInNewWindow("http://example.com/more");
		// filterEquals compares action, uri and the other filter fields, so the started intent
		// need not be the same object.
		assertTrue(view.filterEquals(shadowOf(activity).getNextStartedActivity()));
		overlay.openInNewWindow("goto://ApplicationViewState/library");
		// peek leaves the intent queued, so the next line's getNextStartedActivity still reads it.
		waitFor("the library brought back", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(LibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void folioDataErrorsAndFolioChangesReachThePage() throws Exception {
		openHtmlArticleAndInitialize();
		// Current index 2 plus 1 is 3, past the last of three articles. The answer therefore has
		// status 0, the same callbackId 3 the call sent, error code 0 and a message in place of
		// metadata.
		JSONObject beyondLast = call("getArticleMetaData", 3, "\"relativeIndex\":1");
		assertEquals(0, beyondLast.getInt("status"));
		assertEquals(3, beyondLast.getInt("callbackId"));
		assertEquals(0, beyondLast.getInt("errorCode"));
		assertEquals("Relative index value is not in range", beyondLast.getString("errorMessage"));
		// relativeIndex 0 names the current article itself.
		assertEquals("HTML article", call("getArticleMetaData", 4, "\"relativeIndex\":0").getString("title"));

		// The current folio is republished: the page hears it can be updated.
		server.publishNewVersion(FREE);
		// The library refresh is what brings the new version into the app; waitFor then polls the
		// last loaded url until the page is told.
		MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).update();
		waitFor("the page told of the update", () -> lastSent().contains("\"isUpdatable\":true"));
		// sent() takes the script waitFor already saw, since it differs from the one last taken;
		// its first message changes only readingService.currentFolio.
		JSONObject update = sent("_update").getJSONObject(0);
		assertEquals("readingService.currentFolio", update.getString("path"));
		assertTrue(update.getJSONObject("update").getBoolean("isUpdatable"));

		// Another folio becomes current: the page gets it whole.
		FolioViewModel model = MainApplication.getApplication().getApplicationGraph().get(FolioViewModel.class);
		// Making a folio from the library current sends the whole readingService object with the
		// new currentFolio, not just one field.
		model.setCurrentFolio(MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().get("staug-2014-06"));
		waitFor("the page told of the new folio", () -> lastSent().contains("staug-2014-06"));
		JSONObject swapped = sent("_update").getJSONObject(0);
		assertEquals("readingService", swapped.getString("path"));
		assertTrue(swapped.getJSONObject("update").getJSONObject("currentFolio").getBoolean("isPurchasable"));
	}

	private JSONArray openHtmlArticleAndInitialize() throws Exception {
		openFreeFolio();
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class).handleNavToUri(Uri.parse("navto://htmlpage"));
		HtmlAssetView[] found = new HtmlAssetView[1];
		// The view appears later, so the lambda both tests for it and stores it; the one-element
		// array lets the lambda write to a local.
		waitFor("the HTML article", () -> (found[0] = htmlView(root(activity))) != null);
		page = found[0];
		bridge = (ReadingApiMediator) shadowOf(page).getJavascriptInterface("_adobedps_native_bridge");
		// The two events the page's script sends once loaded: where its bridge object lives, then
		// that the Reading API is ready. Both are sent straight from the test thread, and the
		// _initialize message follows.
		bridge.out("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.Bridge\"}}");
		bridge.out("{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"2.0\",\"id\":\"page\"}}");
		return sent("_initialize");
	}

	/** A call action to folioDataService; returns the update it answers with. */
	private JSONObject call(String method, int callbackId, String more) throws Exception {
		// more is added after a comma only when given, so call("getArticlePosition", 8, "") sends
		// data {"method":"getArticlePosition","callbackId":8} with no trailing comma.
		bridge.out("{\"event\":{\"type\":\"ReadingAPIActions\",\"actions\":[{\"action\":\"call\",\"path\":\"folioDataService\",\"data\":"
				+ "{\"method\":\"" + method + "\",\"callbackId\":" + callbackId + (more.isEmpty() ? "" : "," + more) + "}}]}}");
		// Only the first message of the next _update script is read, and its path must be
		// folioDataService.
		JSONObject update = sent("_update").getJSONObject(0);
		assertEquals("folioDataService", update.getString("path"));
		return update.getJSONObject("update");
	}

	/**
	 * Returns the update object of the first message whose path matches exactly; a message without
	 * a path makes getString throw, and a miss fails the test with all messages listed.
	 */
	private static JSONObject byPath(JSONArray messages, String path) throws Exception {
		for (int i = 0; i < messages.length(); i++) {
			if (path.equals(messages.getJSONObject(i).getString("path"))) {
				return messages.getJSONObject(i).getJSONObject("update");
			}
		}
		throw new AssertionError(path + " not in " + messages);
	}

	private String lastSent() {
		// String.valueOf turns a null url, seen before anything loads, into "null", so the
		// startsWith checks in sent() fail instead of throwing.
		return String.valueOf(shadowOf(page).getLastLoadedUrl());
	}

	/** The message of the next script the app runs in the page, which must call input(message, method). */
	private JSONArray sent(String method) throws Exception {
		// Only the latest url is looked at, and it counts only when it differs from the last one
		// taken.
		waitFor("a message to the page", () -> lastSent().startsWith("javascript:") && !lastSent().equals(seen));
		String script = seen = lastSent();
		String end = ",'" + method + "');})()";
		// Fails the test when the next script is for another method, such as an _update where
		// _initialize was expected.
		assertTrue(script, script.endsWith(end));
		// indexOf + 8 skips "b.input(", and the suffix length trims ",'_update');})()", leaving
		// the JSON array between them.
		return new JSONArray(script.substring(script.indexOf("b.input(") + 8, script.length() - end.length()));
	}

	/**
	 * Depth-first: a view is checked before its children, the first match in child order wins, and
	 * null means the tree holds none.
	 */
	private static HtmlAssetView htmlView(View view) {
		if (view instanceof HtmlAssetView) {
			return (HtmlAssetView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			HtmlAssetView found = htmlView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
