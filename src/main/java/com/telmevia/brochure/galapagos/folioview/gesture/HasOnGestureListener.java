package com.telmevia.brochure.galapagos.folioview.gesture;

/**
 * Implemented by views that take part in the gestures of the central FolioViewGestureDetector.
 */
public interface HasOnGestureListener {
    /**
     * May return null; the view then claims no gesture.
     */
    OnGestureListener getOnGestureListener();
}
