package com.syvatro.staug.folioview.toc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.staug.R;
import com.syvatro.staug.folioview.FolioReadingSupport;
import com.syvatro.staug.folioview.view.FolioDrawerLayout;
import com.syvatro.staug.image.BitmapPool;
import com.syvatro.staug.model.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A swipe from the left edge opens the TOC drawer; it lists the articles not hidden from it; a tap jumps to one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class TocListViewTest extends FolioReadingSupport {
	@Test
	public void edgeSwipeOpensTheTocWhichListsShownArticlesAndJumpsToATappedOne() throws Exception {
		downloadFreeFolio();
		// The publisher hides the PDF article from the TOC; the folio is parsed when opened.
		File xml = new File(folio.getArticles().get(1).getRoot(), "Folio.xml");
		Files.write(xml.toPath(), new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
				.replace("toc=\"toc.png\"", "toc=\"toc.png\" hideFromToc=\"true\"").getBytes(StandardCharsets.UTF_8));
		reopen();
		waitFor("PDF article hidden", () -> folio.getArticles().get(1).hideFromToc());

		FolioDrawerLayout drawer = (FolioDrawerLayout) find(root(activity), v -> v instanceof FolioDrawerLayout);
		swipe(5, 600, 500, 600, 10);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

		TocListView toc = activity.findViewById(R.id.toc_list);
		waitFor("two rows", () -> toc.getAdapter().getCount() == 2);
		assertEquals("cover", ((Article) toc.getAdapter().getItem(0)).getId());
		assertEquals("htmlpage", ((Article) toc.getAdapter().getItem(1)).getId());

		View row = toc.getChildAt(1);
		tap(row.getWidth() / 2, row.getTop() + row.getHeight() / 2);
		waitFor("HTML article in focus", () -> folio.getScrollPosition().getFocusIndex() == 2);
		frames(1000);
		assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
	}

	/** A row bound again lets go of the thumbnail it showed, so the pool hands that bitmap out again. */
	@Test
	public void aRowReleasesTheThumbnailItReplaces() throws Exception {
		openFreeFolio();
		TocListView toc = activity.findViewById(R.id.toc_list);
		waitFor("a row", () -> toc.getChildCount() > 0);
		TocListItemView row = (TocListItemView) toc.getChildAt(0);
		ImageView art = row.findViewById(R.id.toc_cover_art);
		Bitmap shown = ((BitmapDrawable) art.getDrawable()).getBitmap();
		get(BitmapPool.class).drain();
		row.setArticle(row.getArticle());
		row.setArticle(row.getArticle());
		assertSame(shown, ((BitmapDrawable) art.getDrawable()).getBitmap());
	}
}
