package com.telmevia.brochure.galapagos.folioview.gesture;

import android.view.GestureDetector;

/**
 * Implemented by views that receive single and double taps from the central FolioViewGestureDetector.
 */
public interface HasOnDoubleTapListener {
    /**
     * May return null; the view then receives no taps.
     */
    GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
