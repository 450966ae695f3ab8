package com.telmevia.brochure.galapagos.content;

import android.graphics.Rect;
import android.view.View;

/**
 * Implemented together with IContent by scaled content. getView is declared in both, so one method
 * satisfies both.
 */
public interface IScalableContent {
    /**
     * A scale of 1.0 means content is shown at its unscaled size.
     */
    static final float DEFAULT_SCALING_FACTOR = 1.0f;
    /**
     * Handles scaling the content to keep it fixed within its parent context during viewport scaling, and also handle scaling
     * for acceleration.
     * @param acceleration - Scaling for acceleration which scales the content to keep it fixed during acceleration.
     * @param viewportScale - Scaling for the viewport when zooming in and out
     * @param scaledViewport - The viewport when zoomed.
     * @param forceUpdate - Force updates the scaling/viewport values to ensure they are applied in specific circumstances. Content will get overwritten otherwise.
     */
    void setScalingFactor(float acceleration, float viewportScale, Rect scaledViewport, boolean forceUpdate);
    /**
     * Sets the scaled viewport relative to the content size of the element at a 1.0f scaling factor. Handled separately from 
     * setScalingFactor as on some implementations like CrossfadeView, viewport changes from folio viewport may not always require 
     * a scaling factor update, but still need elements updated like viewport.
     * 
     * 
     * @param scaledViewport
     * @param forceUpdate
     */
    void setViewportWhenScaled(Rect scaledViewport, boolean forceUpdate);

    View getView();
}
