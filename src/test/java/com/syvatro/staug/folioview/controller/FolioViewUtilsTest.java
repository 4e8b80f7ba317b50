/*
 * Builds small folios in memory through FolioFactory from hand-filled descriptors and checks what
 * FolioViewUtils reports for them: orientation, folio and article size, tiles, page count and
 * whether an article is HTML. Each folio has three articles with a 1024 by 768 target: two raster
 * tiles, no tiles, and one HTML tile. Device orientation is switched with Robolectric qualifiers
 * partway through orientationAndDimensions, so later assertions in that test depend on the order
 * of the calls.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.AppTestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.net.Uri;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HtmlAsset;
import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.model.vo.FolioDescriptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Which orientation, size, tiles and page count a folio and its articles are shown with. */
@RunWith(RobolectricTestRunner.class)
public class FolioViewUtilsTest {
	/** The folios made here stay in the app's database: the next test's app opens a new one. */
	@After
	public void newInstallNext() throws Exception {
		AppTestSupport.newInstall();
	}

	/**
	 * Taken from the application graph as each test instance is built, before the test method
	 * runs.
	 */
	private final FolioViewUtils utils = MainApplication.getApplication().getApplicationGraph().get(FolioViewUtils.class);


	@Test
	public void orientationAndDimensions() {
		assertEquals(Orientation.PORTRAIT, utils.getCurrentFolioOrientation(folio(SupportedOrientations.PORTRAIT_ONLY)));
		// A null orientation gives portrait, the same as PORTRAIT_ONLY.
		assertEquals(Orientation.PORTRAIT, utils.getCurrentFolioOrientation(folio(null)));
		Folio landscape = folio(SupportedOrientations.LANDSCAPE_ONLY);
		assertEquals(Orientation.LANDSCAPE, utils.getCurrentFolioOrientation(landscape));
		// Landscape only: the folio is 1024 wide by 768 high, in the order of the target
		// dimension.
		assertEquals(new Dimension(1024, 768), utils.getCurrentFolioDimensions(landscape));
		Folio both = folio(SupportedOrientations.BOTH);
		// With BOTH the result follows the device, so the qualifiers are set before each query. In
		// portrait the 1024 by 768 target is swapped to 768 by 1024.
		RuntimeEnvironment.setQualifiers("port");
		assertEquals(Orientation.PORTRAIT, utils.getCurrentFolioOrientation(both));
		assertEquals(new Dimension(768, 1024), utils.getCurrentFolioDimensions(both));
		RuntimeEnvironment.setQualifiers("land");
		assertEquals("follows the device", Orientation.LANDSCAPE, utils.getCurrentFolioOrientation(both));
		// With a null cached descriptor the article size comes from the article itself, 1024 by
		// 768 in landscape.
		assertEquals(new Dimension(1024, 768), utils.getCurrentArticleDimensions(both.getArticles().get(0), null));
	}

	@Test
	public void tilesAndPagesComeFromTheManifestOnceLoaded() {
		Folio folio = folio(SupportedOrientations.PORTRAIT_ONLY);
		Article loaded = folio.getArticles().get(0);
		Article unloaded = folio.getArticles().get(1);
		// The cached descriptor stands for a saved manifest: one HTML tile and 3 portrait pages.
		ArticleDescriptor cached = new ArticleDescriptor();
		cached.portraitTiles = tiles(new HtmlAsset(Uri.parse("file:///a/index.html"), null));
		cached.portraitPages = 3;

		// An article with its own tiles returns that very list and ignores the cached one.
		assertSame(loaded.getPortraitTiles(), utils.getCurrentArticleTiles(loaded, cached));
		// Here the two raster tiles give 2 and the cached 3 is not used.
		assertEquals("page count unknown: the tile count", 2, utils.getCurrentArticleNumberOfPages(loaded, cached));
		assertFalse(utils.isCurrentArticleHTML(loaded));
		// An article with null tiles takes both the cached tile list and the cached page count.
		assertSame(cached.portraitTiles, utils.getCurrentArticleTiles(unloaded, cached));
		assertEquals(3, utils.getCurrentArticleNumberOfPages(unloaded, cached));
		// The cached tile is HTML, but isCurrentArticleHTML is given only the article, so it
		// reports false.
		assertFalse("no tiles of its own", utils.isCurrentArticleHTML(unloaded));
		assertTrue(utils.isCurrentArticleHTML(folio.getArticles().get(2)));
	}

	/** Articles: two raster pages (manifest loaded), one not loaded yet, one HTML page. */
	private static Folio folio(SupportedOrientations orientations) {
		FolioDescriptor folio = new FolioDescriptor();
		// The id includes the orientation, so each folio made in one test is distinct; a null
		// orientation gives "utils-null".
		folio.id = "utils-" + orientations;
		folio.orientation = orientations;
		folio.targetDimensions = new TargetDimension(1024, 768);
		folio.articleDescriptors.add(article(0, tiles(new RasterAsset(Uri.parse("file:///a/1.png"), null), new RasterAsset(Uri.parse("file:///a/2.png"), null))));
		// Null tiles make this the article whose manifest is not yet loaded.
		folio.articleDescriptors.add(article(1, null));
		folio.articleDescriptors.add(article(2, tiles(new HtmlAsset(Uri.parse("file:///c/index.html"), null))));
		return MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(folio);
	}

	private static ArticleDescriptor article(int index, List<Tile> tiles) {
		ArticleDescriptor article = new ArticleDescriptor();
		article.id = "a" + index;
		article.index = index;
		article.targetDimensions = new TargetDimension(1024, 768);
		// The same list serves both orientations, so portrait and landscape queries see the same
		// tiles.
		article.portraitTiles = tiles;
		article.landscapeTiles = tiles;
		return article;
	}

	private static List<Tile> tiles(com.syvatro.staug.foliomodel.Asset... assets) {
		Tile[] tiles = new Tile[assets.length];
		for (int i = 0; i < assets.length; i++) {
			// Tile i is a 768 by 1024 rectangle stacked below the one before it, so tile 1 spans y
			// 1024 to 2048.
			tiles[i] = new Tile(i, assets[i], new Rect(0, 1024 * i, 768, 1024 * (i + 1)), null, null);
		}
		// Arrays.asList gives a fixed-size list backed by the array.
		return Arrays.asList(tiles);
	}
}
