/*
 * Pairs a content rendition with its thumbnail and scrubber renditions; all three start null.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

class ContentStackAsset {
	public AssetRendition thumbnail;
	public AssetRendition scrubber;
	public AssetRendition content;
	
}
