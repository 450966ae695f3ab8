/*
 * Describes one overlay asset by id, tag, type, source and size, with a landscape flag; the type
 * defaults to RASTER.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

import com.telmevia.brochure.galapagos.foliomodel.Dimension;

class OverlayAsset {
	public String id;
	public String tag;
	public AssetType type;
	public String source;
	public Dimension size;
	public boolean isLandscape;
	
	public OverlayAsset() {
		this.type = AssetType.RASTER;
	}
}
