/*
 * Finds the preview image for one folio and orientation in the image loader's disk cache,
 * downloading it synchronously when it is not there yet, and records the cached file's path. It
 * runs as an Operation, so doWork executes on whatever executor starts it, and a failed download
 * ends the operation as FAILED.
 */
package com.syvatro.staug.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void> {

	@Inject
	DistributionService _distributionService;

	@Inject
	LibraryModel _libraryModel;

	@Inject
	FolioViewUtils _folioViewUtils;

	@Inject
	ImageLoader _imageloader;
	
	private Folio _folio;

	private Orientation _orientation;

	private String _previewImageURL;

	protected LoadPreview(Folio folio, Orientation orientation, int width,
			int height) {
		super(false); // non-state-changing

		_folio = folio;
		_orientation = orientation;
		_imageloader = ImageLoader.getInstance();

	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// Runs after base setup so the folio is registered as owner; triggerCompletion later calls
		// its operationComplete.
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {

		String imageURL = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		File downloadedFile = _imageloader.getDiscCache().get(imageURL);

		if (!downloadedFile.exists()) {
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, 
					"[%s] [Load Preview Operation] [%s] Starting download.", 
					Process.myTid(), _folio.getId());
			Bitmap bitmap = _imageloader.loadImageSync(imageURL);
			if (bitmap == null) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, 
						"[%s] [Load Preview Operation] [%s] download failed.", 
						Process.myTid(), _folio.getId());
				// Operation.run catches this, stores it as the throwable and sets the state to
				// FAILED.
				throw new FileNotFoundException(_folio.getId()
						+ " download failed.");
			} else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, 
						"[%s] [Load Preview Operation] [%s] download success.", 
						Process.myTid(), _folio.getId());
			}
		}
		// Reached for both a cache hit and a successful download; until then getPreviewImagePath
		// returns null.
		_previewImageURL = downloadedFile.getAbsolutePath();
	}

	public String getPreviewImagePath() {
		return _previewImageURL;
	}

}
