/*
 * Holds a web view overlay's changeable display settings and its content Uri.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
    public boolean hasSoftBottom;
    public boolean autoStart;
    public int autoStartDelay;
    public boolean useTransparentBackground;
    public boolean userInteractionEnabled;
    public boolean scaleContentToFit;
    public Uri uri;
    public boolean isTrustedContent;

    /**
     * User interaction starts on, and every other flag starts off with the delay at zero. uri
     * stays null until the caller sets it, and isTrustedContent must be set to true explicitly.
     */
    public WebviewOverlay(String name) {
        super(name);
        this.hasSoftBottom = false;
        this.autoStart = false;
        this.autoStartDelay = 0;
        this.useTransparentBackground = false;
        this.userInteractionEnabled = true;
        this.scaleContentToFit = false;
        this.isTrustedContent = false;

    }
}
