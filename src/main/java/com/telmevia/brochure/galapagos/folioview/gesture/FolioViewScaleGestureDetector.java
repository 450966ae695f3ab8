package com.telmevia.brochure.galapagos.folioview.gesture;

import android.content.Context;
import android.os.Build;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection for the central gesture detector. Double taps are handled by the tap detection,
 * so quick scale (double tap and drag) is turned off.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector {

    public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener) {
        super(context, listener);
        // setQuickScaleEnabled exists only from API 19 (KITKAT). It must not be called on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setQuickScaleEnabled(false);
        }
    }
}
