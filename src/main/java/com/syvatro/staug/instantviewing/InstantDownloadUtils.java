/*
 * Walks a folio's overlay tree, dispatching on overlay type, and has InstantViewingUtils download
 * every asset whose URI uses the file scheme. Each downloaded byte count is added to a shared
 * progress counter that resetProgress and initBackgroundDownload seed. Results are combined with
 * non-short-circuit "&" or with a ternary that keeps false, so every asset is attempted even after
 * one fails. Container overlays (multi-state and scrollable frame) recurse back through
 * handleOverlays for their child overlays.
 */
package com.syvatro.staug.instantviewing;

import android.net.Uri;

import com.syvatro.staug.foliomodel.Asset;
import com.syvatro.staug.foliomodel.AudioOverlay;
import com.syvatro.staug.foliomodel.ButtonOverlay;
import com.syvatro.staug.foliomodel.HyperlinkOverlay;
import com.syvatro.staug.foliomodel.ImageOverlay;
import com.syvatro.staug.foliomodel.ImagePanOverlay;
import com.syvatro.staug.foliomodel.ImageSequenceOverlay;
import com.syvatro.staug.foliomodel.MultiStateOverlay;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.ScrollableFrameOverlay;
import com.syvatro.staug.foliomodel.VideoOverlay;
import com.syvatro.staug.foliomodel.WebviewOverlay;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.factories.StreamFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InstantDownloadUtils {

	/**
	 * Used only by initBackgroundDownload as the starting count once progress has reached the
	 * total.
	 */
	public final long BLOCKSIZE = 30000;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	FolioXmlReader _folioXmlReader;

	@Inject
	InstantViewingUtils _instantViewingUtils;

	@Inject
	StreamFactory _streamFactory;

	@Inject
	FileUtils _fileUtils;

	/**
	 * Increased both by incBytesDownloaded and directly by handleOverlayAssetUri, and reset by
	 * resetProgress.
	 */
	private long _bytesDownloaded = 0;
	private long _previousBlock = 0;

	public InstantDownloadUtils () {
	}

	/**
	 * With progress 500 of 1000 the counter starts at 500. With 1000 of 1000, or any progress past
	 * the total, it starts at BLOCKSIZE (30000). The previous block is always reset to 0.
	 */
	public void initBackgroundDownload(long currentProgress,long totalItems){
		long bytesRead = currentProgress;

		if (totalItems <= currentProgress) {
			bytesRead = BLOCKSIZE;
		}
		resetProgress(bytesRead);
	}
	
	public void resetProgress(long startAt) {
		_bytesDownloaded = startAt;
		_previousBlock = 0;
	}

	public void incBytesDownloaded (long bytes) {
		_bytesDownloaded += bytes;
	}

	public long getBytesDownloaded () {
		return _bytesDownloaded;
	}

	public void setPreviousBlock(long previousBlock) {
		_previousBlock = previousBlock;
	}

	public long getPreviousBlock () {
		return _previousBlock;
	}


	/**
	 * The first instanceof that matches picks the handler. Any overlay type not listed here
	 * returns true without downloading anything.
	 */
	public boolean handleOverlays(Folio folio, Overlay overlay) {
		boolean result = true;

		if (overlay instanceof ImageOverlay)
			result = handleImageOverlay (folio, (ImageOverlay)overlay);
		else if (overlay instanceof AudioOverlay)
			result = handleAudioOverlay (folio, (AudioOverlay)overlay);
		else if (overlay instanceof VideoOverlay)
			result = handleVideoOverlay (folio, (VideoOverlay)overlay);
		else if (overlay instanceof ButtonOverlay)
			result = handleButtonOverlay (folio, (ButtonOverlay)overlay);
		else if (overlay instanceof HyperlinkOverlay) 
			result = handleHyperlinkOverlay (folio, (HyperlinkOverlay)overlay);
		else if (overlay instanceof WebviewOverlay) 
			result = handleWebviewOverlay (folio, (WebviewOverlay)overlay);
		else if (overlay instanceof MultiStateOverlay)
			result = handleMultiStateOverlay (folio, (MultiStateOverlay)overlay);
		else if (overlay instanceof ScrollableFrameOverlay)
			result = handleScrollableFrameOverlay (folio, (ScrollableFrameOverlay)overlay);
		else if (overlay instanceof ImagePanOverlay)
			result = handleImagePanOverlay (folio, (ImagePanOverlay)overlay);
		else if (overlay instanceof ImageSequenceOverlay)
			result = handleImageSequenceOverlay (folio, (ImageSequenceOverlay)overlay);

		return result;
	}

	private boolean handleImageOverlay (Folio folio, ImageOverlay overlay) {
		return handleAssets (folio, overlay.portraitAsset, overlay.portraitPdfThumbnail,
				overlay.landscapeAsset, overlay.landscapePdfThumbnail);
	}

	private boolean handleAudioOverlay (Folio folio, AudioOverlay overlay) {
		// The single "&" evaluates every operand, so all asset groups are attempted even if the
		// URI download fails.
		return handleOverlayAssetUri(folio, overlay.uri) &
				handleAssets(folio, overlay.portraitPlayAssets) &
				handleAssets (folio, overlay.portraitPauseAssets) &
				handleAssets (folio, overlay.landscapePlayAssets) &
				handleAssets (folio, overlay.landscapePauseAssets) ;
	}

	private boolean handleVideoOverlay (Folio folio, VideoOverlay overlay) {
		return handleOverlayAssetUri (folio, overlay.uri);
	}

	private boolean handleButtonOverlay (Folio folio, ButtonOverlay overlay) {
		return handleAssets (folio, overlay.portraitDisabledAsset, overlay.portraitDownAsset,
				 overlay.portraitNormalAsset, overlay.portraitSelectedAsset, 
				 overlay.landscapeDisabledAsset, overlay.landscapeDownAsset, 
				 overlay.landscapeNormalAsset, overlay.landscapeSelectedAsset);
	}

	private boolean handleHyperlinkOverlay (Folio folio, HyperlinkOverlay overlay) {
		boolean result = true;
		// Putting the call before "& result" means each URI is still attempted after an earlier
		// failure.
		result = handleOverlayAssetUri(folio, overlay.uri) & result;
		result = handleOverlayAssetUri(folio, overlay.downStateAssetUri) & result;
		result = handleOverlayAssetUri(folio, overlay.upStateAssetUri) & result;
		return result;
	}

	private boolean handleWebviewOverlay (Folio folio, WebviewOverlay overlay) {
		return handleOverlayAssetUri (folio, overlay.uri);
	}

	private boolean handleMultiStateOverlay (Folio folio, MultiStateOverlay overlay) {
		boolean result = true;

		// The state map's values are copied into a list before iteration, and each state's
		// portrait and landscape children are handled recursively.
		List<MultiStateOverlay.State> values = new ArrayList<MultiStateOverlay.State>();		
		if (!overlay.states.isEmpty()) {
			values.addAll(overlay.states.values());

			for (MultiStateOverlay.State stateOverlay : values) {

				if (!stateOverlay.portraitChildren.isEmpty()) {
					for (Overlay childOverlay : stateOverlay.portraitChildren) {
						// handleOverlays is always called; a false result sticks and a later true
						// cannot undo it.
						result = (!handleOverlays(folio, childOverlay)) ? false : result;
					}
				}

				if (!stateOverlay.landscapeChildren.isEmpty()) {
					for (Overlay childOverlay : stateOverlay.landscapeChildren) {
						result = (!handleOverlays(folio, childOverlay)) ? false : result;								
					}
				}
			}
		}
		return result;
	}

	private boolean handleScrollableFrameOverlay (Folio folio, ScrollableFrameOverlay overlay) {
		boolean result = true;

		if (!overlay.portraitChildren.isEmpty()) {
			for (Overlay childOverlay : overlay.portraitChildren) {
				// Same sticky-false rule as for multi-state children: every child is visited, and
				// one failure makes the frame fail.
				result = (!handleOverlays(folio, childOverlay)) ? false : result; 
			}
		}		

		if (!overlay.landscapeChildren.isEmpty()) {
			for (Overlay childOverlay : overlay.landscapeChildren) {
				result = (!handleOverlays(folio, childOverlay)) ? false : result; 
			}
		}
		return result;
	}

	private boolean handleImagePanOverlay (Folio folio, ImagePanOverlay overlay) {
		return handleAssets (folio, overlay.portraitAsset, overlay.landscapeAsset);
	}

	private boolean handleImageSequenceOverlay (Folio folio, ImageSequenceOverlay overlay) {
		return 
				handleAssets (folio, overlay.portraitAssets) &
				handleAssets (folio, overlay.landscapeAssets);
	}

	/**
	 * Every non-null asset is downloaded; any failure makes the whole result fail.
	 */
	private boolean handleAssets (Folio folio, Asset ... assets) {
		boolean result = true;
		// A null array, an empty array or all-null entries yields true.
		if (assets != null) {
			for (Asset asset : assets) {
				if (asset != null)
					result = handleOverlayAssetUri (folio, asset.uri) & result;
			}
		}
		return result;
	}
	
	/**
	 * Same rules as the varargs form, for overlays that keep their assets in a list; a null or
	 * empty list yields true.
	 */
	private boolean handleAssets (Folio folio, List<Asset> assets) {
		boolean result = true;
		if (assets != null) {
			for (Asset asset : assets) {
				if (asset != null)
					result = handleOverlayAssetUri (folio, asset.uri) & result;
			}
		}
		return result;
	}
	
	private boolean handleOverlayAssetUri (Folio folio, Uri assetUri) {
		boolean result = true;

		// A null URI, a URI with no scheme or any scheme other than "file" (compared
		// case-insensitively) counts as success with nothing downloaded.
		if (assetUri != null && assetUri.getScheme() != null) {
			if (assetUri.getScheme().toLowerCase().contentEquals("file")) {
				long bytesDownloaded = _instantViewingUtils.backgroundDownloadAsset(folio, assetUri.getPath());

				// A negative count means failure and is not added to the counter. A count of 0 or
				// more is added, so a return of 4096 raises the counter by 4096.
				if (bytesDownloaded < 0) {
					result = false;
				} else
					_bytesDownloaded += bytesDownloaded;
			}
		}
		return result;
	}

}
