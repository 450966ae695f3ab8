/*
 * Reports one overlay's view, start and stop analytics to TrackerService, tagging each with the
 * overlay id, its type, the article index as stack index, and a screen index. The constructor
 * injects dependencies through the application graph before computing the screen index, since that
 * step uses FolioViewUtils. Trackers chain through a parent: a user-initiated start is reported by
 * the overlay and then by each ancestor, each naming the innermost overlay as the trigger. Turning
 * own tracking off silences a tracker's own start and stop reports but still passes user starts up
 * the chain.
 */
package com.telmevia.brochure.galapagos.analytics.overlays;

import android.graphics.Rect;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.analytics.EngagementType;
import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.model.Article;

import javax.inject.Inject;

public class OverlayTracker {

    @Inject
    protected TrackerService _trackerService;
    @Inject
    FolioViewUtils _folioViewUtils;
    protected String _overlayName;
    protected OverlayType _overlayType;
    protected int _stackIndex;
    protected int _screenIndex;
    protected boolean _ownTrackingEnabled;
    /**
     * The enclosing overlay's tracker; null at the top of the chain.
     */
    protected OverlayTracker _parent;

    public OverlayTracker(Overlay overlay, Article article, OverlayType type) {
        _overlayName = overlay.id;
        _overlayType = type;
        _ownTrackingEnabled = true;
        _stackIndex = article.getIndex();
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _screenIndex = computeScreenIndex(overlay, article);
    }

    protected int computeScreenIndex(Overlay overlay, Article article) {

        // Screen index is the overlay centre divided by the folio size along the layout axis;
        // smoothscrolling articles and missing bounds yield 0 and -1 respectively
        int screenIndex = 0;
        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());

            if (overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                screenIndex = -1;
            } else if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.VERTICAL) {
                // Example: a centre y of 2500 on a folio 1024 high gives screen 2, because integer
                // division drops the remainder.
                screenIndex = overlayBounds.centerY()
                        / folioDimensions.height;
            } else {
                screenIndex = overlayBounds.centerX()
                        / folioDimensions.width;
            }

        }
        return screenIndex;
    }

    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Reports this tracker's start as user-initiated with the inner overlay as trigger, then
     * recurses upward, so each ancestor reports once per inner start.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String triggeringOverlayName,
                                                                  OverlayType triggeringOverlayType) {
        doOwnTrackStart(false, triggeringOverlayName, triggeringOverlayType);
        // propagate to parent
        if (_parent != null) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(triggeringOverlayName,
                                                                   triggeringOverlayType);
        }
    }

    public void trackStart(boolean autoStarted) {
        doOwnTrackStart(autoStarted, null, null);

        // if user initiated, we should notify all parents this has been initiated by the user
        if (_parent != null && !autoStarted) {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }

    }

    /**
     * Null trigger arguments mean the start came from this overlay itself rather than from an
     * inner one.
     */
    protected void doOwnTrackStart(boolean autoStarted, String triggeringOverlayName,
                                   OverlayType triggeringOverlayType) {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType,
                                                     _stackIndex, _screenIndex,
                                                     (autoStarted ? EngagementType.AUTO_STARTED
                                                             : EngagementType.USER_INITIATED),
                                                     triggeringOverlayName, triggeringOverlayType);
        }
    }

    /**
     * Stops are never passed to the parent, unlike user-initiated starts.
     */
    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    public TrackerService getTrackerService() {
        return _trackerService;
    }

    public OverlayTracker getParent() {
        return _parent;
    }

    public void setParent(OverlayTracker parent) {
        this._parent = parent;
    }

    /**
     * Applies to starts and stops alike; trackView ignores it and always reports.
     */
    public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
        _ownTrackingEnabled = ownTrackingEnabled;
    }

}
