/*
 * Wraps OverlayTracker so a start is reported at most once until a matching stop. trackStart sets
 * a flag and skips repeats, and trackStop reports only while the flag is set, then clears it.
 */
package com.telmevia.brochure.galapagos.analytics.overlays;

import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.model.Article;

public class OverlayStartTracker extends OverlayTracker {
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay overlay, Article article, OverlayType type) {
        super(overlay, article, type);
    }

    @Override
    public void trackStart(boolean autoStarted) {
        if (_isStartAlreadyTracked) {
            return;
        }
        _isStartAlreadyTracked = true;
        super.trackStart(autoStarted);
    }

    @Override
    public void trackStop() {
        if (!_isStartAlreadyTracked) {
            return;
        } else {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    /**
     * Setting true without a start makes the next trackStart silent; setting false makes the next
     * trackStop silent.
     */
    public void setStartAlreadyTracked(boolean isStartAlreadyTracked) {
        _isStartAlreadyTracked = isStartAlreadyTracked;
    }
}
