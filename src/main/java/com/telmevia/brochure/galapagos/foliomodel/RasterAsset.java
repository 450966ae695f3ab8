/*
 * Bitmap image asset, always static.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

public class RasterAsset extends Asset {

    public RasterAsset(Uri uri, Dimension size) {
        super(uri, size);
    }

    @Override
    public boolean isStatic() {
        return true;
    }
}
