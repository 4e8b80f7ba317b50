/*
 * Drives the TrackerService taken from the running app's object graph and checks the hits recorded
 * by ADMS_Measurement's shared instance: their events, eVars, link fields and products. Each test
 * clears the recorded hits, turns tracking on (the first through the opt-in preference, the others
 * directly), makes tracked calls and compares the resulting hits in order. Context setters such as
 * setFolio and setArticleInformation produce no hit of their own; their values show up in later
 * hits. AppTestSupport.newInstall runs before the class and after each test, so each test's app
 * opens a new database.
 */
package com.syvatro.staug.analytics;

import com.syvatro.staug.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.measurement.ADMS_Measurement.Hit;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.utils.PreferencesService;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules between a tracked call and what reaches the measurement library: the opt-in gate, the
 * event and variable mapping of OmnitureTracker, and the overlay monitor that turns starts into stops.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {
	/**
	 * Robolectric keeps classes from app to app in one JVM, so the static database state is
	 * forgotten before the first app is even built.
	 */
	@BeforeClass
	public static void newInstall() throws Exception {
		AppTestSupport.newInstall();
	}

	@After
	public void newInstallNext() throws Exception {
		AppTestSupport.newInstall();
	}

	/**
	 * The shared instance keeps its hits from test to test, which is why setUp clears them first.
	 */
	private final ADMS_Measurement measurement = ADMS_Measurement.sharedInstance(null);
	private ObjectGraph graph;
	private TrackerService tracker;



	@Before
	public void setUp() {
		measurement.clearHits();
		graph = MainApplication.getApplication().getApplicationGraph();
		tracker = graph.get(TrackerService.class);
	}

	@Test
	public void eventsAreDroppedUnlessTheUserOptedIn() {
		PreferencesService preferences = graph.get(PreferencesService.class);
		graph.get(TrackerServiceUtils.class);	// the opt-in prompt's listener, as the library holds it
		// No opt-in answer has been stored yet, so this click is dropped; of the three clicks,
		// only the one sent while the preference is true reaches the library.
		tracker.trackURLClicks("http://never-answered", UrlDestination.IN_DEVICE_BROWSER, null, null);
		preferences.setBoolean(R.string.pref_enable_tracking, true);
		tracker.trackURLClicks("http://yes", UrlDestination.IN_DEVICE_BROWSER, null, null);
		preferences.setBoolean(R.string.pref_enable_tracking, false);
		tracker.trackURLClicks("http://no", UrlDestination.IN_DEVICE_BROWSER, null, null);
		List<String> urls = new ArrayList<>();
		for (Hit hit : measurement.getHits()) {
			urls.add(hit.linkUrl);
		}
		assertEquals(List.of("http://yes"), urls);
	}

	@Test
	public void eventsAndVariablesFollowTheOmnitureMapping() {
		// Enables tracking directly, skipping the opt-in preference used in the first test.
		tracker.setTrackerEnabled(true);
		tracker.trackFolioPurchase(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.SINGLE, "p1", "f1", "i1", "2,99 €", null, null);
		tracker.setFolio("f1", "i1", PurchaseType.FREE, null, null, SupportedOrientations.PORTRAIT_ONLY);
		tracker.setArticleInformation("Ad page", true, 2, LayoutType.VERTICAL);
		tracker.trackFolioContentView(1);
		tracker.trackURLClicks("http://x", UrlDestination.IN_DEVICE_BROWSER, "link", OverlayType.HYPERLINK);
		tracker.trackFolioVideoOverlayStarted("clip", 2, 1, 10000, 2500);

		List<Hit> hits = measurement.getHits();
		// Six calls give four hits, because setFolio and setArticleInformation only set context.
		assertEquals(4, hits.size());
		Hit purchase = hits.get(0), view = hits.get(1), click = hits.get(2), video = hits.get(3);
		assertEquals("event6,purchase", purchase.events);
		assertEquals("single;p1.androidStore", purchase.products);	// the settings' marketplace is Google
		// The price text "2,99 €" is split into the amount "2.99" (decimal comma turned into a
		// point) in eVar 45 and the currency code "EUR" in eVar 25.
		assertEquals("2.99", purchase.evars.get(45));
		assertEquals("EUR", purchase.evars.get(25));
		assertNull(purchase.linkUrl);

		assertEquals("event2,event24", view.events);	// a content view of an ad is also an ad view
		assertEquals("Content View | i1 | Ad page", view.appState);
		assertEquals("Ad page", view.evars.get(20));
		assertEquals("f1", view.evars.get(11));
		assertEquals("2", view.evars.get(12));
		assertEquals("1", view.evars.get(6));
		assertEquals("free", view.evars.get(32));
		assertNull(view.evars.get(45));		// nothing carries over from the purchase
		assertNull(view.products);

		assertEquals("event31", click.events);
		assertEquals("http://x", click.linkUrl);
		assertEquals("e", click.linkType);
		assertEquals("InDeviceBrowser", click.evars.get(60));
		assertEquals("link", click.evars.get(9));
		assertNull(click.evars.get(20));

		assertEquals("event11", video.events);
		assertEquals("10.0", video.evars.get(41));	// milliseconds reported as seconds
		assertEquals("2.5", video.evars.get(42));
		assertNull(click.evars.get(41));

		// The event context cuts the stack title to 25 UTF-8 bytes, on a character boundary; 0 is the screen.
		tracker.setArticleInformation("Été 🌞 à Montréal en fête", false, 3, LayoutType.VERTICAL);
		tracker.trackFolioContentView(0);
		// "Été 🌞 à Montréal e" is exactly 25 bytes: É, é, à and é take two bytes each and the
		// emoji takes four. Adding the following character would go past the limit.
		assertEquals("ContView   | i1 | Été 🌞 à Montréal e | 0", measurement.getHits().get(4).evars.get(29));
	}

	@Test
	public void overlayStopsAreSentFromTheirStartsAndHyperlinksWhenThePageChanges() {
		tracker.setTrackerEnabled(true);
		tracker.setFolio("f1", "i1", PurchaseType.FREE, null, null, SupportedOrientations.PORTRAIT_ONLY);
		tracker.setArticleInformation("Cover", false, 0, LayoutType.VERTICAL);
		tracker.trackFolioContentView(0);
		// A stop with no matching start adds no hit; the expected list has no entry for it.
		tracker.trackFolioOverlayStopped("never-started", OverlayType.SLIDESHOW);
		tracker.trackFolioOverlayStarted("gallery", OverlayType.SLIDESHOW, 0, 0, EngagementType.AUTO_STARTED, null, null);
		// A second start for the same overlay is sent as its own hit. The stop at the next gallery
		// call is built from the first start, so it carries "auto-start".
		tracker.trackFolioOverlayStarted("gallery", OverlayType.SLIDESHOW, 0, 0, EngagementType.USER_INITIATED, null, null);
		tracker.trackFolioOverlayStartedAtCurrentPosition("toPdf", OverlayType.HYPERLINK);
		// The frame is started with the hyperlink as its parent. Neither is stopped explicitly;
		// both stops are sent only when the article changes.
		tracker.trackFolioOverlayStarted("frame", OverlayType.SCROLLABLE_FRAME, 0, 0, EngagementType.USER_INITIATED, "toPdf", OverlayType.HYPERLINK);
		tracker.trackFolioOverlayStopped("gallery", OverlayType.SLIDESHOW);
		tracker.trackFolioContentView(1);	// same article, vertical: nothing flushed
		int beforeNextArticle = measurement.getHits().size();
		tracker.setArticleInformation("PDF", false, 1, LayoutType.VERTICAL);
		tracker.trackFolioContentView(0);

		List<String> seen = new ArrayList<>();
		for (Hit hit : measurement.getHits()) {
			seen.add(hit.events + " " + hit.evars.get(9) + " " + hit.evars.get(57));
		}
		assertEquals(List.of(
				"event2 null null",
				"event15 gallery auto-start",
				"event15 gallery user initiated",
				"event15 toPdf user initiated",
				"event15 frame user initiated",
				"event16 gallery auto-start",	// the first start, turned into the stop
				"event2 null null",
				"event16 toPdf user initiated",
				"event16 frame user initiated",
				"event2 null null"), seen);
		// Seven hits existed before the article change: one view, four starts, one stop and one
		// view. The stops for the hyperlink and its frame come once the next article is set and
		// viewed, ahead of that view's event2.
		assertEquals(7, beforeNextArticle);
	}
}
