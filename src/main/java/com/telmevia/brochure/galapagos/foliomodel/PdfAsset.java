/*
 * PDF page asset; pageIndex selects the page, and isStatic always returns true.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

public class PdfAsset extends Asset {
    public int pageIndex = 0;

    public PdfAsset(Uri uri, int pageIndex, Dimension size) {
        super(uri, size);
        this.pageIndex = pageIndex;
    }

    @Override
    public boolean isStatic() {
        return true;
    }
}
