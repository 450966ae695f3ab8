/*
 * Base overlay: an id plus separate bounds for landscape and portrait, both null until set.
 */
package com.telmevia.brochure.galapagos.foliomodel;

import android.graphics.Rect;

public abstract class Overlay {
    public String id;
    public String contentDescriptionForAutomation;
    public Rect landscapeBounds;
    public Rect portraitBounds;

    protected Overlay(String id) {
        this.id = id;
    }
}
