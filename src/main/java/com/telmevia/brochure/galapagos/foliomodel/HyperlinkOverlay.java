/*
 * Hyperlink overlay: target URI, up and down button images, and confirmation and in-app flags.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
    public String uriDescription;
    public Uri uri;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;

    public HyperlinkOverlay(String id) {
        super(id);
    }
}
