package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.model.Folio;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.GuardedBy;

/**
 * An implementation of PreviewCache that keeps the preview bitmaps in memory. It holds one
 * reference to every bitmap it keeps and releases it when the entry is replaced or dropped.
 */
class MemoryPreviewCache implements PreviewCache {

	@GuardedBy("this")
	private final Map<PreviewDescriptor, RefCountedBitmap> _previews = new HashMap<PreviewDescriptor, RefCountedBitmap>();

	MemoryPreviewCache() {
	}

	@Override
	public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
		RefCountedBitmap bitmap = _previews.get(descriptor);
		if (bitmap != null) {
			// The caller gets its own reference
			bitmap.retain();
			DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Memory Cache] [%s] Successfully loaded.", descriptor);
		}
		return bitmap;
	}

	@Override
	public synchronized boolean isCached(PreviewDescriptor descriptor) {
		return _previews.containsKey(descriptor);
	}

	@Override
	public synchronized boolean cachePreview(RefCountedBitmap image, PreviewDescriptor descriptor) {
		// Retain before put: if this same bitmap is already stored under the descriptor, releasing
		// the old entry first could drop its count to zero.
		image.retain();
		RefCountedBitmap old = _previews.put(descriptor, image);
		if (old != null) {
			old.release();
		}
		// Storing in memory cannot fail, so this always reports the preview as stored.
		return true;
	}

	@Override
	public synchronized boolean uncachePreviews(Folio folio) {
		Set<String> folioIds = new HashSet<String>();
		folioIds.add(folio.getId());
		removeEntries(folioIds, true);
		return true;
	}

	@Override
	public synchronized void trimCache(Collection<Folio> foliosToKeep) {
		Set<String> folioIds = new HashSet<String>();
		for (Folio folio : foliosToKeep) {
			folioIds.add(folio.getId());
		}
		// An empty foliosToKeep drops every entry.
		removeEntries(folioIds, false);
	}

	/**
	 * Releases and drops the entries whose folio id is in the given set (inSet true) or is not in
	 * it (inSet false).
	 */
	@GuardedBy("this")
	private void removeEntries(Set<String> folioIds, boolean inSet) {
		Iterator<Map.Entry<PreviewDescriptor, RefCountedBitmap>> iterator = _previews.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<PreviewDescriptor, RefCountedBitmap> entry = iterator.next();
			// Comparing with inSet picks either the listed folios (uncachePreviews) or all the
			// others (trimCache).
			if (folioIds.contains(entry.getKey().folio.getId()) == inSet) {
				entry.getValue().release();
				// Removed through the iterator; removing through the map while iterating would
				// throw ConcurrentModificationException.
				iterator.remove();
			}
		}
	}
}
