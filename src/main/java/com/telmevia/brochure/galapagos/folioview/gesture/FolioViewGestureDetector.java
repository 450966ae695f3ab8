/*
 * Feeds one touch stream to both a scale detector and Android's tap/scroll GestureDetector, which
 * share one FolioViewGestureListener. Each event reaches the scale detector first. Tap and scroll
 * detection is skipped while a two-pointer scale is running. A pointer flag is set on down and
 * cleared on up or cancel, and outside code can also set it.
 */
package com.telmevia.brochure.galapagos.folioview.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureDetector extends GestureDetector {
    private FolioViewScaleGestureDetector _scaleGestureDetector;
    private FolioViewGestureListener _gestureListener;
    private boolean _dpsHandlingPointer = false;

    @Inject
    public FolioViewGestureDetector(Context context, FolioViewGestureListener listener) {
        super(context, listener);

        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        // With long press off, a held finger never fires onLongPress.
        this.setIsLongpressEnabled(false);

        _gestureListener = listener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Scale gesture detection
        _scaleGestureDetector.onTouchEvent(event);

        // Tap and scroll gesture detection

        // Prevent scroll/tap from happening in middle of a two-pointer scale.
        boolean handled = false;
        // With three pointers, events still reach the base detector even mid-scale.
        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
            handled = true;
        }
        else {
            handled |= super.onTouchEvent(event);
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            _dpsHandlingPointer = true;
        }
        else if (action == MotionEvent.ACTION_UP) {
            // The listener's onUp is called directly, and its result is ORed into the returned
            // value.
            handled |= _gestureListener.onUp(event);
            _dpsHandlingPointer = false;
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            _dpsHandlingPointer = false;
        }
        return handled;
    }

    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean value) {
        _dpsHandlingPointer = value;
    }
}
