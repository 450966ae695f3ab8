/*
 * Action that opens a URI, with an optional confirmation step.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

public final class OpenLinkAction extends OverlayAction {
    /**
     * Scheme names that link URIs can use.
     */
    public static final String GOTO_SCHEME = "goto";
    public static final String NAVTO_SCHEME = "navto";

    public Uri uri = null;
    public boolean requestConfirmation = false;

    public OpenLinkAction(Uri uri, boolean requestConfirmation) {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
    }
}
