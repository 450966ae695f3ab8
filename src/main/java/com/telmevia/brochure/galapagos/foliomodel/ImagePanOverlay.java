/*
 * Pannable image overlay: per-orientation assets and initial viewports around an anchor point.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay {
    public Asset landscapeAsset;
    public Asset portraitAsset;
    public Rect landscapeInitialViewport;
    public Rect portraitInitialViewport;
    /**
     * Defaults to 0.5 on both axes; the viewports stay null until set.
     */
    public PointF anchorPoint = new PointF(0.5f, 0.5f);

    public ImagePanOverlay(String id) {
        super(id);
    }
}
