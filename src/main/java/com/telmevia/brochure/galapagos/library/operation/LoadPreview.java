/*
 * Resolves a folio's library preview URL for an orientation, downloads the image synchronously
 * through the image loader when its disk-cache file is absent, and records that cache file's
 * absolute path for callers. It runs as an Operation, so run calls doWork on an executor thread,
 * and any exception doWork throws marks the operation FAILED.
 */
package com.telmevia.brochure.galapagos.library.operation;

import android.graphics.Bitmap;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Running this operation makes sure that the library preview image of a folio
 * is in the image loader's disk cache, downloading it if needed.
 */
public class LoadPreview extends Operation<Void> {

	@Inject
	ImageLoader _imageloader;
	@Inject
	DistributionService _distributionService;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	FolioViewUtils _folioViewUtils;

	/**
	 * Holds a local absolute file path, not a URL; stays null until doWork returns normally.
	 */
	private String _previewImageURL;
	private Folio _folio;
	
	private Orientation _orientation;
	
	protected LoadPreview(Folio folio, Orientation orientation, int xImageSize, int yImageSize) {
		// false is stored as _isStateChanging.
		super(false);
		_folio = folio;
		_orientation = orientation;
		// Member injection runs after construction and replaces this with the bound ImageLoader.
		_imageloader = ImageLoader.getInstance();
	}

	@Override
	public void postConstruct() {
		// The superclass call creates the signals and registers with the operation manager before
		// the folio is made owner; a null folio leaves the owner unset.
		super.postConstruct();
		this.setOwner(this._folio);
	}

	protected void doWork() throws Throwable {
		String previewURL = this._distributionService.getLibraryPreviewURL(_folio, _orientation);
		
		File file = _imageloader.getDiscCache().get(previewURL);
		
		// A missing cache file triggers a blocking download on this worker thread; an existing one
		// skips the network.
		if (file.exists() == false) {
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", android.os.Process.myTid(), _folio.getId());
			
			Bitmap bitmap = _imageloader.loadImageSync(previewURL);
			
			if (bitmap == null) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", android.os.Process.myTid(), _folio.getId());
				
				// The exception reaches run's catch-all, which stores it and sets the state to
				// FAILED.
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			}
			else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", android.os.Process.myTid(), _folio.getId());
			}
		}
		
		this._previewImageURL = file.getAbsolutePath();
	}

	public String getPreviewImagePath()
	{
		return this._previewImageURL;
	}
	
}
