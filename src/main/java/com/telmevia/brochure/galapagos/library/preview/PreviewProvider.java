package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.image.RefCountedBitmap;

/**
 * A source of preview images.
 */
public interface PreviewProvider {

	/**
	 * @return the preview, or null if there is none. The caller owns one reference to the
	 *         returned bitmap and must release it.
	 * @throws InterruptedException if the thread was interrupted while loading.
	 */
	RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
