/*
 * Describes one rendition of an asset by source, type and size, with two flags that default to
 * false.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

import android.net.Uri;

import com.telmevia.brochure.galapagos.foliomodel.Dimension;

class AssetRendition{
	public Uri source;
	public AssetType type;
	public Dimension size;
	public boolean includesOverlays = false;
	public boolean paginated = false;
	
}
