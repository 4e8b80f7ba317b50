/*
 * Opens the sample folio through FolioReadingSupport and checks that each tile kind gives output.
 * The raster tile's drawn pixel must match page1.png as read by ImageIO, the PDF tile must end up
 * holding a RefCountedPdfBitmap, and the HTML article's web view must load its index.html. The
 * second test strips thumbnail elements from the PDF article's Folio.xml after download and
 * reopens the folio, so the PDF tile has to render without one. Tiles are found in the view tree
 * by the path of their asset, read from the _asset field.
 */
package com.syvatro.staug.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.folioview.FolioReadingSupport;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.image.RefCountedPdfBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The three tile kinds of the sample folio render: raster (real pixels), PDF (a page bitmap), HTML (its file loads). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class AssetViewTest extends FolioReadingSupport {
	@Test
	public void rasterPdfAndHtmlTilesRender() throws Exception {
		openFreeFolio();
		AssetView page1 = tile("page1.png");
		// A tile counts as loaded once either its posted bitmap or its canvas bitmap is set, so
		// both fields are checked.
		waitFor("page 1 bitmap", () -> page1._postedBitmap != null || page1._canvasBitmap != null);
		Bitmap shot = Bitmap.createBitmap(page1.getWidth(), page1.getHeight(), Bitmap.Config.ARGB_8888);
		page1.draw(new Canvas(shot));
		// The reference colour is pixel (2,2) of the PNG, read straight from the article's folder.
		int expected = ImageIO.read(new File(folio.getArticles().get(0).getRoot(), "page1.png")).getRGB(2, 2);
		int actual = shot.getPixel(2, 2);
		// Compares the packed ARGB ints one byte at a time: shifts 0, 8, 16 and 24 pick blue,
		// green, red and alpha, each allowed to differ by up to 6.
		for (int shift = 0; shift < 32; shift += 8) {
			// The decoders may round the palette colours slightly differently.
			assertEquals(Integer.toHexString(expected) + " " + Integer.toHexString(actual), expected >>> shift & 0xff, actual >>> shift & 0xff, 6);
		}

		AssetView pdf = tile("page.pdf");
		waitFor("PDF page bitmap", () -> pdf._postedBitmap != null || pdf._canvasBitmap != null);
		// Whichever field holds the bitmap is the one inspected.
		RefCountedBitmap pdfBitmap = pdf._postedBitmap != null ? pdf._postedBitmap : pdf._canvasBitmap;
		assertTrue(pdfBitmap instanceof RefCountedPdfBitmap);
		assertTrue(pdfBitmap.getBitmap().getWidth() > 0);

		navigateTo(2);
		File html = new File(folio.getArticles().get(2).getRoot(), "index.html");
		// Passes once an HtmlAssetView exists and its shadow's last loaded URL ends with the
		// file's path, so a scheme prefix on the URL does not matter.
		waitFor("HTML article loaded", () -> {
			View web = find(root(activity), v -> v instanceof HtmlAssetView);
			String url = web == null ? null : shadowOf((WebView) web).getLastLoadedUrl();
			return url != null && url.endsWith(html.getPath());
		});
	}

	@Test
	public void pdfTileWithoutBrowseThumbnailRenders() throws Exception {
		downloadFreeFolio();
		// The PDF article's manifest, as installed, loses its tile's thumbnail before the folio opens.
		File manifest = new File(folio.getArticles().get(1).getRoot(), "Folio.xml");
		String xml = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
		// The regex removes only self-closing thumbnail elements, and the file is rewritten as
		// UTF-8 before the reopen.
		Files.write(manifest.toPath(), xml.replaceAll("<thumbnail [^>]*/>", "").getBytes(StandardCharsets.UTF_8));
		reopen();
		AssetView pdf = tile("page.pdf");
		waitFor("PDF page bitmap", () -> pdf._postedBitmap != null || pdf._canvasBitmap != null);
	}

	private AssetView tile(String file) {
		// Matches on "/" plus the name, so a file whose name merely ends the same way is not
		// picked; the first match in the tree is returned.
		return (AssetView) find(root(activity), v -> v instanceof AssetView && ((Asset) field(v, "_asset")).uri.getPath().endsWith("/" + file));
	}
}
