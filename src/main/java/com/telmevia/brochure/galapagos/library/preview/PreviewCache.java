package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.model.Folio;

import java.util.Collection;

/**
 * A PreviewProvider that keeps the previews it is given.
 */
public interface PreviewCache extends PreviewProvider {

	/**
	 * Reports presence only and hands out no reference, so there is nothing to release afterwards.
	 */
	boolean isCached(PreviewDescriptor descriptor);

	/**
	 * Stores the preview. The cache takes its own reference if it keeps the bitmap; the caller's
	 * reference is left alone.
	 *
	 * @return true if the preview was stored.
	 */
	boolean cachePreview(RefCountedBitmap image, PreviewDescriptor descriptor);

	/**
	 * Drops every preview of the folio.
	 *
	 * @return true if all of them were dropped.
	 */
	boolean uncachePreviews(Folio folio) throws InterruptedException;

	/**
	 * Drops every preview of the folios that are not in the given collection.
	 */
	void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException;
}
