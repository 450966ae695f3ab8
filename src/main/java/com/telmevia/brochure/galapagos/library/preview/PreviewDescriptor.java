package com.telmevia.brochure.galapagos.library.preview;

import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;

/**
 * Describes one preview image: the folio, the orientation and the size in pixels. Descriptors of
 * the same folio id, orientation and size are equal.
 */
public class PreviewDescriptor {

	/** Long to short side ratio used when the folio has no target dimensions **/
	private static final double DEFAULT_ASPECT_RATIO = 16.0 / 9.0;

	public final Folio folio;
	public final Orientation orientation;
	public final Dimension dimensions;

	/**
	 * The height follows from the width and the folio's target dimensions in the given
	 * orientation, the same way the library covers size themselves.
	 */
	public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
		this.folio = folio;
		this.orientation = orientation;
		this.dimensions = new Dimension(width, calculateHeight(folio.getTargetDimensions(), orientation, width));
	}

	/**
	 * Height keeps the target aspect ratio; the result is truncated to int. Example: target
	 * 768x1024, portrait width 384 gives height 512; landscape width 512 gives 384. With no
	 * target, portrait width 900 gives 1600.
	 */
	private static int calculateHeight(TargetDimension targetDimension, Orientation orientation, int width) {
		if (targetDimension == null) {
			return (int) (orientation == Orientation.PORTRAIT ? width * DEFAULT_ASPECT_RATIO : width / DEFAULT_ASPECT_RATIO);
		}
		if (orientation == Orientation.PORTRAIT) {
			double ratio = (double) targetDimension.narrowDimension / (double) width;
			return (int) (targetDimension.wideDimension / ratio);
		}
		double ratio = (double) targetDimension.wideDimension / (double) width;
		return (int) (targetDimension.narrowDimension / ratio);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PreviewDescriptor)) {
			return false;
		}
		PreviewDescriptor other = (PreviewDescriptor) obj;
		// Compares folio ids, not Folio objects, so another Folio instance with the same id still
		// matches the same cache entry.
		return folio.getId().equals(other.folio.getId()) && orientation == other.orientation &&
		       dimensions.equals(other.dimensions);
	}

	@Override
	public int hashCode() {
		// Uses exactly the fields equals uses, so equal descriptors share a hash.
		return (folio.getId().hashCode() * 31 + orientation.hashCode()) * 31 + dimensions.hashCode();
	}

	@Override
	public String toString() {
		return "Preview[" + folio.getId() + ", " + orientation + ", " + dimensions + "]";
	}
}
