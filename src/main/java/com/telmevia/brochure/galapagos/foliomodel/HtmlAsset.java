/*
 * HTML resource whose staticness depends on whether a size was supplied.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

public class HtmlAsset extends Asset {

    public HtmlAsset(Uri uri) {
        super(uri, null);
    }

    public HtmlAsset(Uri uri, Dimension size) {
        super(uri, size);
    }

    @Override
    public boolean isStatic() {
        // The one-argument constructor leaves size null, so isStatic returns false.
        return size != null;
    }
}
