/*
 * Names the three asset formats and resolves their text forms; HTML is written as "web".
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");
	
	private String _name;
	
	AssetType(String name) {
		this._name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	static AssetType fromString(String name) {
		for(AssetType type : AssetType.values()) {
			// The match ignores case, so "PDF" works. A null name throws NullPointerException, and
			// an unknown one throws IllegalArgumentException.
			if (name.equalsIgnoreCase(type.toString())) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}
