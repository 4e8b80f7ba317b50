/*
 * Runs one reading session with tracking on and collects, in order, the events string of each hit
 * the shared measurement instance records. The session launches the library, downloads and opens
 * the free folio, navigates to an HTML page and opens a link through its overlay bridge. It then
 * returns to the library, starts the paid folio's purchase and leaves. The library and folio
 * controllers are paused, started and stopped in the order a device would use. A second pass with
 * tracking off repeats a resume, a link and a leave, and expects no hit.
 */
package com.syvatro.staug.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.measurement.ADMS_Measurement.Hit;
import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.content.HtmlAssetView;
import com.syvatro.staug.folioview.FolioReadingSupport;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.utils.PreferencesService;
import com.syvatro.staug.webview.DpsWebViewJavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A reading session of a user who opted in to usage tracking: what reaches the measurement library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class AnalyticsSessionTest extends FolioReadingSupport {
	/**
	 * The shared measurement instance whose recorded hits the test reads; clearHits empties it
	 * before each pass.
	 */
	private final ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(null);



	@Test
	public void anOptedInSessionReachesTheMeasurementLibrary() throws Exception {
		PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);
		// Set and the hits cleared before the launch, so the first hit recorded is the app start.
		preferences.setBoolean(R.string.pref_enable_tracking, true);	// as the opt-in prompt's yes
		measurement.clearHits();

		ActivityController<LibraryActivity> libraryController = launchLibrary();
		library = libraryController.get();
		waitFor("the covers", () -> cover(root(library), FREE) != null && cover(root(library), "staug-2014-06") != null);
		folio = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class).getFolios().get(FREE);
		// The first click on the uninstalled cover starts its download; the second, once installed
		// with no operation running, opens the folio as a started activity.
		cover(root(library), FREE).performClick();
		waitFor("installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		cover(root(library), FREE).performClick();
		libraryController.pause();	// as on a device: the library pauses, the folio comes up, then the library stops
		openFrom(shadowOf(library).getNextStartedActivity());
		libraryController.stop();
		MainApplication.getApplication().getApplicationGraph().get(NavigationController.class).handleNavToUri(Uri.parse("navto://htmlpage"));
		View[] page = new View[1];
		// The one-element array lets the lambda hand the found view back; find returns the first
		// HtmlAssetView of a depth-first walk.
		waitFor("the HTML article", () -> (page[0] = find(root(activity), HtmlAssetView.class)) != null);
		// The bridge is the object registered on the web view under that JavaScript name, so the
		// link goes through what the page itself would call.
		DpsWebViewJavascriptInterface overlay = (DpsWebViewJavascriptInterface) shadowOf((HtmlAssetView) page[0]).getJavascriptInterface("_adobedps_native_overlay");
		overlay.openInNewWindow("http://example.com/more");
		controller.pause();	// back to the library
		libraryController.restart().resume();
		controller.stop().destroy();
		cover(root(library), "staug-2014-06").performClick();
		// The paid folio is listed but not owned, so its cover starts a purchase;
		// "event6,purchase" is a single hit's events string.
		waitFor("a purchase start", () -> events().contains("event6,purchase"));
		libraryController.pause().stop();	// the app is left
		// A condition that is already true idles the main looper once, so work posted by the stop
		// runs before the hits are read.
		waitFor("idle", () -> true);

		// app start, install, download start and end, cover view, slideshow start, its stop on leaving
		// the cover, HTML article view, URL click, purchase start, app close
		assertEquals(List.of("event1", "event3", "event8", "event9", "event2", "event15", "event16", "event2", "event31",
				"event6,purchase", "event5"), events());

		// Second pass: tracking off and the hits cleared, then a resume, a link on the same
		// overlay and a stop must record no hit at all.
		preferences.setBoolean(R.string.pref_enable_tracking, false);	// as the prompt's no
		measurement.clearHits();
		libraryController.restart().resume();
		overlay.openInNewWindow("http://example.com/other");
		libraryController.pause().stop();
		assertEquals(0, measurement.getHits().size());
	}

	/**
	 * Each hit's events string, in the order getHits returns them.
	 */
	private List<String> events() {
		List<String> events = new ArrayList<>();
		for (Hit hit : measurement.getHits()) {
			events.add(hit.events);
		}
		return events;
	}

	/**
	 * Covers are matched by the folio in their private _folio field, read by reflection, and only
	 * a shown cover counts; null while none matches, which keeps waitFor polling.
	 */
	private static CoverView cover(View root, String folioId) throws Exception {
		List<View> covers = new ArrayList<>();
		collect(root, CoverView.class, covers);
		Field field = CoverView.class.getDeclaredField("_folio");
		field.setAccessible(true);
		for (View cover : covers) {
			Folio folio = (Folio) field.get(cover);
			if (cover.isShown() && folio != null && folioId.equals(folio.getId())) {
				return (CoverView) cover;
			}
		}
		return null;
	}

	private static View find(View root, Class<?> type) {
		List<View> found = new ArrayList<>();
		collect(root, type, found);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Unlike the cover searches in the support classes, this walk also descends into a matching
	 * view's children and adds views whether shown or not.
	 */
	private static void collect(View view, Class<?> type, List<View> out) {
		if (type.isInstance(view)) {
			out.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, out);
		}
	}
}
