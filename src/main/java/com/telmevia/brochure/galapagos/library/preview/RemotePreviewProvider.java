/*
 * Downloads a folio's library preview for one orientation and scales it to the descriptor's pixel
 * size. It returns null when the download yields nothing. Once a separate scaled copy exists, the
 * reference to the downloaded bitmap is released, so the caller ends up owning exactly one
 * reference, to whichever bitmap is returned.
 */
package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;

/**
 * A PreviewProvider that downloads the folio's library preview from the distribution server and
 * scales it to the requested size.
 */
class RemotePreviewProvider implements PreviewProvider {

	private final DistributionService _distributionService;
	private final BitmapFactory _bitmapFactory;

	RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
		_distributionService = distributionService;
		_bitmapFactory = bitmapFactory;
	}

	@Override
	public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
		// A null source ends the load with null and skips scaling; RequestFulfiller then finishes
		// with no preview, since this is its last source.
		RefCountedBitmap source = _distributionService.getLibraryPreview(descriptor.folio, descriptor.orientation);
		if (source == null) {
			DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, "[Remote Provider] [%s] failed to download.", descriptor);
			return null;
		}

		RefCountedBitmap scaled = _bitmapFactory.createScaledBitmap(source, descriptor.dimensions.width,
		                                                            descriptor.dimensions.height);
		// createScaledBitmap returns the source itself when it already has the size
		if (scaled != source) {
			// Released only when the two differ. If they are the same bitmap, releasing here would
			// drop the very reference handed to the caller.
			source.release();
		}
		DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Remote Provider] [%s] Successfully loaded.", descriptor);
		return scaled;
	}
}
