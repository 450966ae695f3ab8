/*
 * Lists the overlay kinds and maps each one to the text name used when parsing.
 */
package com.telmevia.brochure.galapagos.foliomodel.parser;

public enum OverlayType {

    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    /**
     * The text form is "360" rather than the constant name, and "scrollable frame" contains a
     * space, so lookups must use these exact strings.
     */
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    OverlayType(String typeName) {
        this._name = typeName;
    }

    @Override
    public String toString() {
        return _name;
    }

    public static OverlayType fromString(String param) {
        if (param != null) {
            for (OverlayType type : OverlayType.values()) {
                // equals is case-sensitive, so "Video" fails. Null and unknown names both throw
                // IllegalArgumentException.
                if (param.equals(type.toString())) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
