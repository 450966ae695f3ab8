/*
 * Static image overlay with per-orientation assets and PDF thumbnails, plus layout defaults.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.graphics.Color;

public class ImageOverlay extends Overlay {
    public Asset landscapeAsset;
    public Asset portraitAsset;
    /**
     * A transparent background, no scaling and centred alignment on both axes are the defaults
     * until parsing sets other values.
     */
    public int backgroundColor = Color.TRANSPARENT;
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;

    public Asset landscapePdfThumbnail;
    public Asset portraitPdfThumbnail;
    /**
     * Defaults to white, separate from backgroundColor.
     */
    public int pdfBackgroundColor = Color.WHITE;

    public ImageOverlay(String id) {
        super(id);
    }
}
