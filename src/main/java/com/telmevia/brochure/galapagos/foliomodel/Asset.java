/*
 * Base for overlay resources: a URI plus an optional size, with subclasses deciding isStatic.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

public abstract class Asset {
    public Uri uri;
    public Dimension size;

    public Asset(Uri uri, Dimension size) {
        // Checked only when assertions are enabled; otherwise a null uri is stored as given.
        assert uri != null;
        this.uri = uri;
        this.size = size;
    }

    public abstract boolean isStatic();
}
