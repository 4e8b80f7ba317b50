/*
 * Launches LibraryActivity over a supplied library page and talks to the page's bridge through
 * PageBridge: act sends actions as the page would, await and until wait for updates, and find
 * picks one update by path and text. Each test starts the library and announces itself as page1,
 * then reads the _initialize payload or drives a service. A transaction follows the page's
 * protocol: add it to transactionManager._allTransactions with an id, call start and optionally
 * pause, resume or cancel, then collect updates until that id is removed. The superclass supplies
 * launchLibrary, root and the test server.
 */
package com.syvatro.staug.jsapi;

import static com.syvatro.staug.jsapi.PageBridge.action;
import static com.syvatro.staug.jsapi.PageBridge.find;
import static com.syvatro.staug.jsapi.PageBridge.findView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import com.syvatro.staug.HtmlLibraryFragment;
import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.WebViewActivity;
import com.syvatro.staug.folioview.FolioActivity;
import com.syvatro.staug.library.HtmlLibraryView;
import com.syvatro.staug.library.settings.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The HTML library: a publisher's assets/library/index.html (supplied by PageBridge) is shown by
 * LibraryActivity, and each service of its bridge answers the page as the page's script would see it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class LibraryApiMediatorTest extends LibraryJobsSupport {
	/**
	 * Field fragments appended after a transaction's id; each starts with a comma for that reason.
	 */
	private static final String MAY = ",\"folio\":\"staug-2014-05\"", JUNE = ",\"folio\":\"staug-2014-06\"";
	private static final String TRANSACTIONS = "transactionManager._allTransactions";
	private LibraryActivity _activity;
	private PageBridge _page;
	/**
	 * Counter for transaction ids: page1-1, page1-2 and so on. After run it names the transaction
	 * just added.
	 */
	private int _ids;

	@Before
	public void supplyPage() throws Exception {
		// Supplied before each test, so the activity finds the page when it is launched.
		PageBridge.supplyAsset("library/index.html");
	}

	@After
	public void removePage() {
		PageBridge.removeAssets();
	}

	private void startLibrary() throws Exception {
		_activity = launchLibrary().get();
		_page = new PageBridge(findView(root(_activity), HtmlLibraryView.class));
		// Announcing the page id triggers the services' _initialize payload, which the tests read.
		_page.hello("page1");
	}

	/**
	 * Searches the initialize array by path and returns null when no service has that path.
	 */
	private JSONObject initialized(String service) throws Exception {
		for (int i = 0; i < _page.initialize.length(); i++) {
			if (_page.initialize.getJSONObject(i).getString("path").equals(service)) {
				return _page.initialize.getJSONObject(i);
			}
		}
		return null;
	}

	private static String tx(String id) {
		// tx("page1-3") gives transactionManager._allTransactions['page1-3'].
		return TRANSACTIONS + "['" + id + "']";
	}

	private static String call(String id, String method) {
		return action("call", tx(id), "{\"method\":\"" + method + "\"}");
	}

	/** Asks for a transaction as the page does; returns its id. */
	private String add(String type, String fields) throws Exception {
		// Pre-increment, so the first id is page1-1.
		String id = "page1-" + (++_ids);
		_page.act(action("add", TRANSACTIONS, "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"" + fields + "}"));
		return id;
	}

	/** Adds and starts a transaction; returns the updates up to its removal. */
	private List<JSONObject> run(String type, String fields) throws Exception {
		String id = add(type, fields);
		_page.act(call(id, "start"));
		// Collects updates on the transaction list until one removes this id.
		return _page.until(TRANSACTIONS, "\"remove\":\"" + id + "\"");
	}

	private static Intent nextStarted() {
		// Read from the application's shadow, so it sees a start made by any activity.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void htmlLibraryPageGetsEveryService() throws Exception {
		startLibrary();
		assertTrue(_activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof HtmlLibraryFragment);
		assertEquals("file:///android_asset/library/index.html", _page.pageUrl);
		List<String> services = new ArrayList<>();
		for (int i = 0; i < _page.initialize.length(); i++) {
			services.add(_page.initialize.getJSONObject(i).getString("path"));
		}
		assertEquals(Arrays.asList("authenticationService", "libraryService", "transactionManager", "dialogService",
				"deviceService", "configurationService", "analyticsService", "settingsService"), services);
	}

	@Test
	public void authenticationServiceShowsSignInAndFollowsTheUser() throws Exception {
		startLibrary();
		// The user starts signed out.
		assertFalse(initialized("authenticationService").getJSONObject("update").getBoolean("isUserAuthenticated"));
		String displaySignIn = action("call", "authenticationService", "{\"method\":\"displaySignIn\"}");
		_page.act(displaySignIn);
		// Signed out, displaySignIn shows the authDialog fragment.
		DialogFragment dialog = (DialogFragment) _activity.getFragmentManager().findFragmentByTag("authDialog");
		assertTrue(dialog.getDialog().isShowing());
		dialog.dismiss();

		List<JSONObject> signIn = run("UserSigninTransaction", ",\"username\":\"reader@example.com\",\"password\":\"letmein\"");
		// find returns the authentication update whose text mentions isUserAuthenticated.
		JSONObject signedIn = find(signIn, "authenticationService", "isUserAuthenticated").getJSONObject("update");
		assertTrue(signedIn.getBoolean("isUserAuthenticated"));
		assertEquals("reader@example.com", signedIn.getString("userName"));
		_page.act(displaySignIn);
		// Once signed in, the same call shows no dialog.
		assertNull("signed in: no sign-in dialog", _activity.getFragmentManager().findFragmentByTag("authDialog"));

		assertNotNull(find(run("UserSignoutTransaction", ""), "authenticationService", "\"isUserAuthenticated\":false"));
	}

	@Test
	public void libraryServiceListsTheFoliosOfALibraryUpdate() throws Exception {
		startLibrary();
		// The folio map is empty until a library update runs.
		assertEquals(0, initialized("libraryService").getJSONObject("update").getJSONArray("folioMap").length());
		List<JSONObject> updates = run("LibraryUpdateTransaction", "");
		JSONArray added = find(updates, "libraryService.folioMap", "\"add\"").getJSONArray("add");
		// The server lists two folios, June first and May second.
		assertEquals(2, added.length());
		assertEquals("June 2014", added.getJSONObject(0).getString("folioNumber"));
		assertEquals("staug-2014-05", added.getJSONObject(1).getString("id"));
		// The June folio is the paid one.
		JSONObject paid = find(updates, "libraryService.folioMap['staug-2014-06']", "\"price\"").getJSONObject("update");
		assertEquals("$2.99", paid.getString("price"));
		assertTrue(paid.getBoolean("isPurchasable"));
	}

	@Test
	public void transactionsDownloadViewUpdateArchiveAndCancel() throws Exception {
		startLibrary();
		run("LibraryUpdateTransaction", "");
		String id = add("DownloadTransaction", MAY);
		// Pausing right after start, then waiting for state 100, shows the pause took hold before
		// resume.
		_page.act(call(id, "start"), call(id, "pause"));
		_page.await(tx(id), "\"state\":100");
		_page.act(call(id, "resume"));
		List<JSONObject> download = _page.until(TRANSACTIONS, "\"remove\":\"" + id + "\"");
		double last = 0;
		// Progress updates never decrease, stay at or below 100, and the last one is exactly 100.
		for (JSONObject update : download) {
			if (update.getString("path").equals(tx(id)) && update.getJSONObject("update").has("progress")) {
				double progress = update.getJSONObject("update").getDouble("progress");
				assertTrue(download.toString(), progress >= last && progress <= 100);
				last = progress;
			}
		}
		assertEquals(100, last, 0);
		// After completion the transaction reports state 400 at step 2.
		assertNotNull(find(download, tx(id), "{\"state\":400,\"step\":2}"));
		assertNotNull(find(download, "libraryService.folioMap['staug-2014-05']", "\"isViewable\":true"));

		run("ViewTransaction", MAY);
		assertEquals(FolioActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Publishing a new version makes the next library update mark May as updatable.
		server.publishNewVersion("staug-2014-05");
		assertNotNull(find(run("LibraryUpdateTransaction", ""), "libraryService.folioMap['staug-2014-05']", "\"isUpdatable\":true"));
		List<JSONObject> update = run("UpdateTransaction", MAY);
		assertNotNull(find(update, "libraryService.folioMap['staug-2014-05']", "\"isUpdatable\":false"));
		// _ids still holds the number of the update transaction run just before.
		assertNotNull(find(update, TRANSACTIONS + "['page1-" + _ids + "']", "\"state\":400"));

		// Archiving makes the folio downloadable again.
		assertNotNull(find(run("ArchiveTransaction", MAY), "libraryService.folioMap['staug-2014-05']", "\"isDownloadable\":true"));

		id = add("DownloadTransaction", MAY);
		_page.act(call(id, "start"), call(id, "cancel"));
		// A cancelled download reports state -1 before it is removed.
		assertNotNull(find(_page.until(TRANSACTIONS, "\"remove\":\"" + id + "\""), tx(id), "\"state\":-1"));
	}

	@Test
	public void transactionsPreviewFolioInfoAndAnUnpaidPurchase() throws Exception {
		startLibrary();
		run("LibraryUpdateTransaction", "");
		String id = add("PreviewImageTransaction", MAY + ",\"isPortrait\":true,\"width\":200,\"height\":300");
		_page.act(call(id, "start"));
		String preview = _page.await(tx(id), "\"state\":400").getJSONObject("update").getString("previewImageURL");
		// The preview URL is a local file path that decodes to a bitmap.
		assertTrue(preview, BitmapFactory.decodeFile(preview).getWidth() > 0);

		List<JSONObject> info = run("FolioInfoTransaction", ",\"productId\":\"com.syvatro.staug.june2014\"");
		// The product id maps to the June folio.
		assertEquals("[\"staug-2014-06\"]", find(info, tx("page1-" + _ids), "\"folios\"").getJSONObject("update").getJSONArray("folios").toString());

		List<JSONObject> purchase = run("PurchaseTransaction", JUNE);
		JSONObject error = find(purchase, tx("page1-" + _ids), "\"error\"");
		// An unpaid purchase ends with error code -210.
		assertEquals(-210, error.getJSONObject("update").getJSONObject("error").getInt("code"));
		// Only one update, the removal, follows the error.
		assertEquals(purchase.size() - 2, purchase.indexOf(error));
		// The folio stays purchasable after the failed purchase.
		assertNotNull(find(purchase, "libraryService.folioMap['staug-2014-06']", "\"isPurchasable\":true"));
	}

	@Test
	public void dialogAndConfigurationServicesOpenUrls() throws Exception {
		startLibrary();
		String url = "http://example.com/news";
		// The callbackId is sent back with the answer, so await can tell the two calls apart.
		String canOpen = "{\"method\":\"canOpenURL\",\"url\":\"" + url + "\",\"callbackId\":\"";
		_page.act(action("call", "configurationService", canOpen + "cb1\"}"));
		// With no activity registered for the URL, it cannot be opened.
		assertFalse(_page.await("configurationService", "cb1").getJSONObject("update").getBoolean("urlCanBeOpened"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "BrowserActivity";
		// Registering a browser for the same URL changes the answer to true.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		_page.act(action("call", "configurationService", canOpen + "cb2\"}"));
		assertTrue(_page.await("configurationService", "cb2").getJSONObject("update").getBoolean("urlCanBeOpened"));

		_page.act(action("call", "dialogService", "{\"method\":\"openExternal\",\"url\":\"" + url + "\"}"));
		// openExternal starts a VIEW intent for the URL.
		Intent external = nextStarted();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals(url, external.getDataString());

		String page = "http://127.0.0.1:8089/privacy.html";
		_page.act(action("call", "dialogService", "{\"method\":\"open\",\"url\":\"" + page + "\"}"));
		// open starts WebViewActivity; building it from that intent shows it loads the given URL.
		WebViewActivity shown = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
		assertEquals(page, shadowOf(findView(root(shown), WebView.class)).getLastLoadedUrl());
	}

	@Test
	public void deviceServiceTellsTheNetworkState() throws Exception {
		startLibrary();
		JSONObject device = initialized("deviceService").getJSONObject("update");
		assertTrue(device.getBoolean("isOnline"));
		assertTrue(device.getBoolean("isPurchasingEnabled"));
		// The two id fields carry the same value.
		assertEquals(device.getString("deviceId"), device.getString("omnitureVisitorId"));
		Context app = RuntimeEnvironment.getApplication();
		// With no active network, a connectivity broadcast makes the service send isOnline false
		// with network type unknown.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("unknown", _page.await("deviceService", "\"isOnline\":false").getJSONObject("update").getString("networkType"));
	}

	@Test
	public void settingsServiceOpensSettingsAndTellsConsent() throws Exception {
		startLibrary();
		// Analytics starts disabled, and a consent dialog is already showing.
		assertFalse(initialized("settingsService").getJSONObject("update").getJSONObject("analytics").getJSONObject("update").getBoolean("isEnabled"));
		// The library asks for usage-tracking consent; the user agrees.
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Agreeing sends an update that enables analytics.
		assertTrue(_page.await("settingsService.analytics", "isEnabled").getJSONObject("update").getBoolean("isEnabled"));

		_page.act(action("call", "settingsService", "{\"method\":\"displaySettingsDialog\"}"));
		// displaySettingsDialog starts SettingsActivity.
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
