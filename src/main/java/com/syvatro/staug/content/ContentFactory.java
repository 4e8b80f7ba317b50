/*
 * Builds the display view for one folio tile, choosing by the runtime type of the tile's content
 * asset. Raster and PDF content become a CrossfadeView that layers an optional thumbnail
 * background under a foreground AssetView, with PDF adding a third view rendered over the same
 * asset; HTML content becomes an HtmlAssetView. Renderers come from the injected RendererFactory,
 * and every view built here shares the injected SignalFactory.
 */
package com.syvatro.staug.content;

import android.content.Context;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.HtmlAsset;
import com.syvatro.staug.foliomodel.PdfAsset;
import com.syvatro.staug.foliomodel.RasterAsset;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    /**
     * Filled by the injection adapter after the empty constructor runs, so the contentFor methods
     * depend on instances obtained through injection; an instance made with plain new would have
     * null collaborators.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject SignalFactory _signalFactory;

    @Inject
    public ContentFactory() {
    }

    /**
     * Returns null when the tile is null or its content is none of the three handled asset types,
     * so callers must handle a null result.
     */
    public IContent contentForTile(Article article, Tile tile, Context context) {
        IContent content = null;
        if (tile != null) {
            // Only a raster thumbnail can serve as background; any other thumbnail type counts as
            // absent, giving a null background in the raster and PDF paths.
            RasterAsset badge = (tile.browseThumbnail instanceof RasterAsset) ? (RasterAsset) tile.browseThumbnail : null;
            if (tile.content instanceof RasterAsset) {
                content = contentForRasterAsset(article, (RasterAsset) tile.content, badge, context);
            } else if (tile.content instanceof PdfAsset) {
                content = contentForPdfAsset(article, (PdfAsset) tile.content, badge, context);
            } else if (tile.content instanceof HtmlAsset) {
                content = contentForHtmlAsset(article, (HtmlAsset) tile.content, badge, context);
            }
        }
        return content;
    }

    private CrossfadeView contentForRasterAsset(
            Article article, RasterAsset content, RasterAsset browseThumbnail, Context context) {
        // Without a thumbnail no background view is built, and the crossfade receives null in its
        // place.
        AssetView backgroundView = (browseThumbnail == null)
                ? null
                : new AssetView(
                        context,
                        browseThumbnail,
                        _rendererFactory.rendererForAsset(article, browseThumbnail),
                        LoadPriority.ContentType.TILE_BACKGROUND,
                        _signalFactory);

        AssetView foregroundView = new AssetView(
                context,
                content,
                _rendererFactory.rendererForAsset(article, content),
                LoadPriority.ContentType.TILE_FOREGROUND,
                _signalFactory);

        // Raster content has no viewport view, so null is passed where the PDF path passes its
        // third view.
        return new CrossfadeView(
                context,
                LoadPriority.ContentType.TILE_BACKGROUND,
                backgroundView,
                foregroundView,
                null,
                _signalFactory,
                -1);

    }

    private CrossfadeView contentForPdfAsset(
            Article article, PdfAsset content, RasterAsset browseThumbnail, Context context) {

        // Without a raster browse thumbnail the crossfade gets a null background and the log
        // shows no thumbnail uri.
        DpsLog.d(
                DpsLogCategory.FOLIO_VIEW,
                "%s -- %s",
                content.uri.toString(),
                (browseThumbnail == null) ? "null" : browseThumbnail.uri.toString());

        AssetView backgroundView = (browseThumbnail == null)
                ? null
                : new AssetView(
                        context,
                        browseThumbnail,
                        _rendererFactory.rendererForAsset(article, browseThumbnail),
                        LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);

		/*
         * Create a viewport-bounded view over the foreground to give maximum fidelity when
		 * zooming, with and without a transform matrix applied
		 */
        AssetView foregroundView = new AssetView(
                context,
                content,
                _rendererFactory.rendererForPdfAsset(article, content,
                        false,
                        false
                ),
                LoadPriority.ContentType.TILE_FOREGROUND,
                _signalFactory);

        // Built over the same PDF asset as the foreground, but with a renderer requested with the
        // last flag set to true instead of false, and loaded under the viewport priority rather
        // than the foreground one.
        AssetView backgroundViewportView =
                new AssetView(
                        context,
                        content,
                        _rendererFactory.rendererForPdfAsset(article, content,
                                false,
                                true
                        ),
                        LoadPriority.ContentType.TILE_VIEWPORT,
                        _signalFactory);

        return new CrossfadeView(
                context,
                LoadPriority.ContentType.TILE_BACKGROUND,
                backgroundView,
                foregroundView,
                backgroundViewportView,
                _signalFactory,
                -1);

    }

    /**
     * The browse thumbnail is not used here, so HTML tiles get no background view.
     */
    private IContent contentForHtmlAsset(Article article, HtmlAsset content, RasterAsset browseThumbnail, Context context) {

        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");

        // The named anchor is read through getAndResetNamedAnchor when this view is built and
        // passed straight to the new view.
        String namedAnchor = article.getAndResetNamedAnchor();
        // HTML debugging is enabled exactly when the article reports trusted content.
        boolean useHtmlDebugging = article.isTrustedContent();

        return new HtmlAssetView(context,
                content,
                LoadPriority.ContentType.TILE_FOREGROUND, namedAnchor, useHtmlDebugging, _signalFactory);

    }

}
