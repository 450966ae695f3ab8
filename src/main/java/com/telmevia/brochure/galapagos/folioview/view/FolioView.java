package com.telmevia.brochure.galapagos.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The folio area of the folio activity. It reports its size once it has a real one, since the
 * folio scroll view is built for that size.
 */
public class FolioView extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }

    private OnSizeChangedListener _onSizeChangedListener = null;

    public FolioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept; setting another replaces it.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes with a zero side, as before the first layout, are not reported. Every later change
        // to a real size is reported.
        if (_onSizeChangedListener != null && w > 0 && h > 0) {
            _onSizeChangedListener.onSizeChanged(w, h);
        }
    }
}
