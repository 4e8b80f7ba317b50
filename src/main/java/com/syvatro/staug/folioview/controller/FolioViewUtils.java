/*
 * Resolves orientation-dependent folio and article data. The folio's supported orientations pick
 * portrait, landscape or the device's current orientation, and every article query reuses that
 * choice to select the portrait or landscape variant of tiles, page count, layout policy, smooth
 * scrolling or dimensions. Article queries read the ArticleDescriptor only while the article's
 * manifest is not loaded and a descriptor is given; otherwise they read the Article itself. The
 * device lookup goes through a static field filled by separate static injection, which must happen
 * before a folio supporting both orientations is queried.
 */
package com.syvatro.staug.folioview.controller;

import android.graphics.Rect;

import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.HtmlAsset;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.TargetDimension;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewUtils {

	@Inject
	static DeviceUtils _deviceUtils;

	@Inject
	public FolioViewUtils(){ }	        

	public Orientation getCurrentFolioOrientation(Folio folio) {
		Orientation currentOrientation;

		// Comparisons use ==, so a null or unrecognised orientation setting falls through to
		// PORTRAIT. Only BOTH consults the device.
		if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
			currentOrientation = _deviceUtils.getCurrentOrientation();

		} else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
			currentOrientation = Orientation.LANDSCAPE;

		} else
			currentOrientation = Orientation.PORTRAIT;

		return currentOrientation;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Orientation currentOrientation) {
		return currentOrientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
	}

	public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
		return getCurrentOverlayBounds(overlay, getArticleOrientation(article));
	}

	/**
	 * An article has no orientation of its own here; it follows its folio's setting.
	 */
	public Orientation getArticleOrientation(Article article) {
		return getCurrentFolioOrientation(article.getFolio());
	}

	public boolean articleIsPortrait(Article article) {
		return getArticleOrientation(article) == Orientation.PORTRAIT;
	}

	public Dimension getCurrentFolioDimensions(Folio folio) {
		TargetDimension dimensions = folio.getTargetDimensions();
		// Portrait puts the narrow side first and landscape puts the wide side first. For a target
		// of 768 and 1024, portrait gives (768, 1024) and landscape gives (1024, 768).
		return getCurrentFolioOrientation(folio) == Orientation.PORTRAIT ? 
				new Dimension(dimensions.narrowDimension, dimensions.wideDimension) : 
					new Dimension(dimensions.wideDimension, dimensions.narrowDimension);
	}

	public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor articleDescriptor) {
	
		if(articleIsPortrait(article)) {
			// The descriptor stands in until the manifest loads. Once the manifest is loaded, or
			// when no descriptor is given, the article's own tiles are returned.
			if(!article.isArticleManifestLoaded() && articleDescriptor != null) 
				return articleDescriptor.portraitTiles;
			else 
				return article.getPortraitTiles();
		}
		else {
			if(!article.isArticleManifestLoaded() && articleDescriptor != null)
				return articleDescriptor.landscapeTiles;
			else 
				return article.getLandscapeTiles();
		}		
	}

	public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor articleDescriptor) {
		int numPages = 0;
	
		if(articleIsPortrait(article)) {
			if(!article.isArticleManifestLoaded() && articleDescriptor != null) 
				numPages = articleDescriptor.portraitPages;
			else {
				numPages = article.getPortraitPages();
			
				// page count unknown: fall back to the number of tiles
				if(numPages == -1) {
					List<Tile> tiles = article.getPortraitTiles();
					// If the tile list is also null, the result stays -1; an unknown count with
					// five portrait tiles yields 5. Descriptor counts are returned unchanged, even
					// when they are -1.
					if(tiles != null)
						numPages = tiles.size();
				}
			}
		}
		else {
			if(!article.isArticleManifestLoaded() && articleDescriptor != null)
				numPages = articleDescriptor.landscapePages;
			else {
				numPages = article.getLandscapePages();

				if(numPages == -1) {
					List<Tile> tiles = article.getLandscapeTiles();
					if(tiles != null)
						numPages = tiles.size();
				}
			}
		}

		return numPages;
	}
	
	public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor articleDescriptor) {
		
		if(articleIsPortrait(article)) {
			if(!article.isArticleManifestLoaded() && articleDescriptor != null) 
				return articleDescriptor.portraitLayoutPolicy;
			else 
				return article.getPortraitLayoutPolicy();
		}
		else {
			if(!article.isArticleManifestLoaded() && articleDescriptor != null)
				return articleDescriptor.landscapeLayoutPolicy;
			else 
				return article.getLandscapeLayoutPolicy();
		}		
	}

	public boolean isCurrentArticleSmoothscrolling(Article article)
	{
		return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling(); 
	}
	
	public Dimension getCurrentArticleDimensions(Article article, ArticleDescriptor articleDescriptor) {

		// The descriptor's target dimensions are chosen under the same rule as the tiles, and the
		// narrow/wide swap matches getCurrentFolioDimensions.
		TargetDimension dimensions = (!article.isArticleManifestLoaded() && articleDescriptor != null) ?
			articleDescriptor.targetDimensions : article.getTargetDimensions();

		return articleIsPortrait(article) ? 
			new Dimension(dimensions.narrowDimension, dimensions.wideDimension) : 
			new Dimension(dimensions.wideDimension, dimensions.narrowDimension);
	}

	public boolean isCurrentArticleHTML(Article article) {
		// Passing a null descriptor forces the article's own tiles, so this reflects the loaded
		// manifest only. A null or empty list, or one with no HtmlAsset content, gives false.
		List<Tile> currentTiles = getCurrentArticleTiles(article, null);
		
		if(currentTiles == null) 
			return false;

		for(Tile tile : currentTiles) {
			if(tile.content instanceof HtmlAsset) 
				return true;
		}

		return false;		
	}
}
