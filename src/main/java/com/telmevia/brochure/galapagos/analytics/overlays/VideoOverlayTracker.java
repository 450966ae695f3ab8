/*
 * Adds video reporting to OverlayTracker for overlays of type VIDEO. A flag, set at construction
 * and after every stop, lets only the first trackVideoStart after a stop reach TrackerService.
 * Pause and resume report every time and leave the flag alone. Each report carries the stack and
 * screen indexes and the playback position.
 */
package com.telmevia.brochure.galapagos.analytics.overlays;

import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.model.Article;

public class VideoOverlayTracker extends OverlayTracker {
    private boolean _shouldSendVideoStart = true; // the first start is always tracked

    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
    }

    public void trackVideoStart(int duration, int currentPosition) {
        // Example: start, pause, resume, then start again sends one start; after trackVideoStop,
        // the next start is sent.
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName,
                                                          _stackIndex, _screenIndex, duration,
                                                          currentPosition);
        }
    }

    public void trackVideoStop(int currentPosition) {

        // after a stop, the next start is tracked again
        _shouldSendVideoStart = true;

        _trackerService.trackFolioVideoOverlayStopped(_overlayName,
                                                      _stackIndex, _screenIndex, currentPosition);
    }

    public void trackVideoPause(int currentPosition) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName,
                                                     _stackIndex, _screenIndex,
                                                     currentPosition);
    }

    public void trackVideoResume(int currentPosition) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName,
                                                      _stackIndex, _screenIndex, currentPosition);
    }

}
