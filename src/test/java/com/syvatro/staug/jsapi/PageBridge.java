package com.syvatro.staug.jsapi;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A publisher's HTML page as the app's WebViews see it. The page is supplied at test time as an extra
 * asset path of the app's AssetManager (a small zip holding assets/...), so the shipped assets stay as
 * they are. A WebView runs no script here: the page's side is played by calling the object the app
 * registered as "_adobedps_native_bridge" with the JSON the page's script sends, from another thread
 * as the WebView's JavaBridge thread does, and by reading the "javascript:" urls the app loads.
 */
public class PageBridge {
	/**
	 * Saved by supplyAsset so removeAssets can put back exactly the shipped asset paths.
	 * removeAssets needs supplyAsset to have run first.
	 */
	private static ApkAssets[] _shippedAssets;
	private static File _zip;

	/** Adds a page at assets/{path} to the app's assets. */
	public static void supplyAsset(String path) throws IOException {
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		_shippedAssets = assets.getApkAssets();
		_zip = File.createTempFile("page", ".zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(_zip))) {
			// The zip is laid out like an apk, so the entry lives under assets/.
			zip.putNextEntry(new ZipEntry("assets/" + path));
			zip.write("<html><body>page</body></html>".getBytes(StandardCharsets.UTF_8));
		}
		assets.addAssetPath(_zip.getPath());
	}

	public static void removeAssets() {
		// Setting back the saved array drops the added zip before its file is deleted.
		RuntimeEnvironment.getApplication().getAssets().setApkAssets(_shippedAssets, true);
		_zip.delete();
	}

	public final JsApiMediator bridge;
	/** The url the view loaded before the bridge said anything: the page itself. */
	public final String pageUrl;
	/** The _initialize message, once sent. */
	public JSONArray initialize;
	/** _update messages not yet taken by until(). */
	private final List<JSONObject> _updates = new ArrayList<>();
	private final ShadowWebView _web;
	private String _lastUrl;

	public PageBridge(WebView view) {
		_web = shadowOf(view);
		bridge = (JsApiMediator) _web.getJavascriptInterface("_adobedps_native_bridge");
		// The first loaded url is the page itself. _lastUrl starts there so drain() does not read
		// it as a message.
		pageUrl = _lastUrl = _web.getLastLoadedUrl();
	}

	/** What the page's bridge script says once loaded: where it lives, then that the API is ready. */
	public void hello(String id) throws Exception {
		send("{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.Bridge\"}}");
		send("[{\"event\":{\"type\":\"LibraryAPIReady\",\"version\":\"2.1\",\"id\":\"" + id + "\"}}]");
	}

	public static String action(String action, String path, String data) {
		return "{\"action\":\"" + action + "\",\"path\":\"" + path + "\",\"data\":" + data + "}";
	}

	public void act(String... actions) throws Exception {
		// All actions go in one event, so the app gets them in a single bridge call.
		send("{\"event\":{\"type\":\"LibraryAPIActions\",\"actions\":[" + String.join(",", actions) + "]}}");
	}

	public void send(String json) throws Exception {
		// The page's calls arrive off the main thread. Joining and then draining records the
		// replies the call posted to the main looper.
		Thread thread = new Thread(() -> bridge.out(json));
		thread.start();
		thread.join();
		drain();
	}

	/** Runs the main looper task by task, keeping every message the app loads into the page. */
	public void drain() throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (true) {
			String url = _web.getLastLoadedUrl();
			// Compared by reference, so a new load whose text equals the last one still counts if
			// it is a new String.
			if (url != _lastUrl && url.startsWith("javascript:")) {
				if (!url.contains("\"adobeDPS.Bridge\".split('.')")) {
					throw new AssertionError("not sent to the page's bridge: " + url);
				}
				// Example: "...b.input([{...}],'_update');})()" gives "[{...}]", the text between
				// "b.input(" (8 characters) and the last ",'".
				JSONArray message = new JSONArray(url.substring(url.indexOf("b.input(") + 8, url.lastIndexOf(",'")));
				// An _initialize message replaces the earlier one. _update items are appended in
				// order.
				if (url.endsWith(",'_initialize');})()")) {
					initialize = message;
				} else {
					for (int i = 0; i < message.length(); i++) {
						_updates.add(message.getJSONObject(i));
					}
				}
			}
			// Tasks run one at a time with the url checked before each, because a task may load a
			// url that the next task would overwrite.
			_lastUrl = url;
			if (looper.isIdle()) {
				return;
			}
			looper.runOneTask();
		}
	}

	/**
	 * Waits (background work runs meanwhile) for an update sent to the path whose text contains the
	 * fragment; returns the updates up to and including it, which later calls no longer see.
	 */
	public List<JSONObject> until(String path, String fragment) throws Exception {
		// 30 s limit. The 20 ms sleep lets background threads post work to the main looper.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			drain();
			for (int i = 0; i < _updates.size(); i++) {
				if (_updates.get(i).optString("path").equals(path) && _updates.get(i).toString().contains(fragment)) {
					// Copied before clearing, because subList is a view of _updates.
					List<JSONObject> taken = new ArrayList<>(_updates.subList(0, i + 1));
					_updates.subList(0, i + 1).clear();
					return taken;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no update of " + path + " with " + fragment + " in " + _updates);
			}
			Thread.sleep(20);
		}
	}

	/** Waits as until() does; returns the update found. */
	public JSONObject await(String path, String fragment) throws Exception {
		List<JSONObject> taken = until(path, fragment);
		return taken.get(taken.size() - 1);
	}

	/** The first of the updates sent to the path whose text contains the fragment, or null. */
	public static JSONObject find(List<JSONObject> updates, String path, String fragment) {
		for (JSONObject update : updates) {
			if (update.optString("path").equals(path) && update.toString().contains(fragment)) {
				return update;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = findView(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
