/*
 * Checks how navigation links move the reader in two ways: through taps and an HTML page's
 * JavaScript bridge in a running folio activity, and through direct calls to NavigationController
 * on a folio read from disk. The first test edits the cover's downloaded Folio.xml so an external
 * hyperlink overlay exists, registers a browser with the package manager, and answers the
 * confirmation dialog. The second test sends a run of navto and goto URIs in which each assertion
 * depends on the focus and scroll position the earlier calls left.
 */
package com.syvatro.staug.folioview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.HtmlAssetView;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.folioview.FolioReadingSupport;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.ScrollPosition;
import com.syvatro.staug.webview.DpsWebViewJavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The 800 by 1280 dp mdpi screen makes view pixels equal dp, which the tap and swipe coordinates
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class NavigationControllerTest extends FolioReadingSupport {
	/** Links open the named article: the cover's navto hyperlink, the HTML page's bridge; an external link asks first. */
	@Test
	public void navtoLinksOpenTheirArticleAndAnExternalLinkAsksFirst() throws Exception {
		// Downloads without opening, so the XML can be edited before reopen reads the folio.
		downloadFreeFolio();
		// The publisher's cover also links out of the app, asking first.
		File xml = new File(folio.getArticles().get(0).getRoot(), "Folio.xml");
		// Every closing article tag gets the overlay inserted before it, and the overlay asks for
		// confirmation before leaving.
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).replace("</article>",
				"<overlay type=\"hyperlink\" id=\"out\" portraitBounds=\"448,700,300,80\" uri=\"http://example.com/\""
						+ " requestNavigationConfirmation=\"true\"><asset src=\"link.png\"/></overlay></article>").getBytes(StandardCharsets.UTF_8));
		reopen();
		// The device has a browser.
		ResolveInfo browser = new ResolveInfo();
		// A resolvable activity for this exact VIEW intent is registered, so the link has
		// somewhere to go.
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.android.browser";
		browser.activityInfo.name = "com.android.browser.BrowserActivity";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/")), browser);

		// The tap only raises the dialog; no activity starts until the positive button is pressed.
		tap(620, 770);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the app?", shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click's activity start run.
		shadowIdleFor(10);
		Intent out = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(Uri.parse("http://example.com/"), out.getData());

		tap(170, 958);
		// waitFor polls, because the move to article 1 does not finish within the tap.
		waitFor("navto://pdfpage from the cover's hyperlink", () -> folio.getScrollPosition().getFocusIndex() == 1);

		swipe(700, 750, 300, 750, 8);
		// From article 1 one swipe lands on article 2, the HTML page.
		assertEquals(2, folio.getScrollPosition().getFocusIndex());
		WebView html = (WebView) find(root(activity), v -> v instanceof HtmlAssetView);
		((DpsWebViewJavascriptInterface) shadowOf(html).getJavascriptInterface("_adobedps_native_overlay")).openInNewWindow("navto://cover");
		waitFor("navto://cover from the HTML page", () -> folio.getScrollPosition().getFocusIndex() == 0);
	}

	/** The navto and goto forms, on the sample folio read from its folder (articles cover, htmlpage, pdfpage). */
	@Test
	public void navtoAndGotoFormsMoveToWhatTheyName() throws Exception {
		MainApplication app = MainApplication.getApplication();
		// Read straight from the sample folder, with no activity involved.
		Folio folio = app.getApplicationGraph().get(FolioXmlReader.class).readFolio(new File("stubs/standin/content/may2014"));
		NavigationController nav = app.getApplicationGraph().get(NavigationController.class);
		nav.setCurrentFolio(folio);
		Article cover = folio.getArticles().get(0);
		// The top of the cover's second tile, which is the pixel offset where its page 1 begins.
		int page = cover.getPortraitTiles().get(1).bounds.top;

		// Names match without regard to case: PDFPAGE finds pdfpage, index 2.
		nav.handleNavToUri(Uri.parse("navto://PDFPAGE"));
		assertEquals(2, focus(folio));
		nav.handleNavToUri(Uri.parse("navto://nosuch"));
		nav.handleNavToUri(Uri.parse("http://cover"));
		// An unknown name and a scheme other than navto both leave focus at 2.
		assertEquals(2, focus(folio));
		nav.handleNavToUri(Uri.parse("navto://relative/first"));
		assertEquals(0, focus(folio));
		nav.handleNavToUri(Uri.parse("navto://relative/next"));
		assertEquals(1, focus(folio));
		nav.handleNavToUri(Uri.parse("navto://relative/last"));
		nav.handleNavToUri(Uri.parse("navto://relative/next"));
		// At the last article, next stays at 2.
		assertEquals(2, focus(folio));
		nav.handleNavToUri(Uri.parse("navto://relative/previous"));
		assertEquals(1, focus(folio));
		nav.handleNavToUri(Uri.parse("navto://relative/9"));
		nav.handleNavToUri(Uri.parse("navto://relative/a/b"));
		// An out-of-range relative index and an extra path segment are both ignored.
		assertEquals(1, focus(folio));
		nav.handleNavToUri(Uri.parse("navto://relative/0"));
		assertEquals(0, focus(folio));

		// Fragments: a page (fractions within it), a boundary, page steps only on "current".
		nav.handleNavToUri(Uri.parse("navto://pdfpage"));
		// #1 scrolls the cover to its page 1 offset and moves the focus back to the cover.
		nav.handleNavToUri(Uri.parse("navto://cover#1"));
		assertEquals(new ScrollPosition(page, 1, 1, 1), cover.getScrollPosition());
		assertEquals(0, focus(folio));
		nav.handleNavToUri(Uri.parse("navto://cover#0.5"));
		// A fraction scales the offset: #0.5 gives half of page 1's top, with indices still 0.
		assertEquals(new ScrollPosition(page / 2, 0, 0, 0), cover.getScrollPosition());
		nav.handleNavToUri(Uri.parse("navto://cover#last"));
		assertEquals(1, cover.getScrollPosition().getFocusIndex());
		nav.handleNavToUri(Uri.parse("navto://cover#2"));
		// #2, past the last page, leaves the index at 1.
		assertEquals(1, cover.getScrollPosition().getFocusIndex());
		nav.handleNavToUri(Uri.parse("navto://relative/current#previous"));
		assertEquals(0, cover.getScrollPosition().getFocusIndex());
		nav.handleNavToUri(Uri.parse("navto://relative/current"));
		// current with no fragment resets the article to BEGINNING.
		assertEquals(ScrollPosition.BEGINNING, cover.getScrollPosition());
		nav.handleNavToUri(Uri.parse("navto://cover#next"));
		// cover#next does not step a page, so the index stays 0.
		assertEquals(0, cover.getScrollPosition().getFocusIndex());
		nav.handleNavToUri(Uri.parse("navto://htmlpage#part2"));
		assertEquals(1, focus(folio));
		// A non-numeric fragment on the HTML article is stored as a named anchor, which this call
		// reads and clears.
		assertEquals("part2", folio.getArticles().get(1).getAndResetNamedAnchor());

		// goto: the library, and back to the last reading position.
		Activity current = Robolectric.buildActivity(Activity.class).setup().get();
		MainApplication.setCurrentActivity(current);
		nav.handleGoToUri(Uri.parse("goto://applicationviewstate/library"));
		// The lowercase form starts nothing, while the mixed-case form opens LibraryActivity.
		assertNull(shadowOf(current).getNextStartedActivity());
		nav.handleGoToUri(Uri.parse("GOTO://ApplicationViewState/library"));
		assertEquals(LibraryActivity.class.getName(), shadowOf(current).getNextStartedActivity().getComponent().getClassName());
		nav.handleGoToUri(Uri.parse("goto://FolioNavigation/lastview"));
		// lastview returns to the last reading position, here article 0.
		assertEquals(0, focus(folio));
	}

	private static int focus(Folio folio) {
		return folio.getScrollPosition().getFocusIndex();
	}
}
