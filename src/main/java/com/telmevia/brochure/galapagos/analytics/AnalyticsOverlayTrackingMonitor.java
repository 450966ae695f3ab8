/*
 * Routes overlay start and stop tracking events by overlay type to per-type stop monitors.
 * Hyperlink start events are kept in a list of their own. It also remembers the reader's folio,
 * stack and screen so that pending stops can be flushed when that position changes.
 * initWithHandler must run before any other call, because every monitor field and the hyperlink
 * list stay null until then. monitorContentView, monitorAppClose and
 * monitorFolioActivityIsFinishing all funnel into dispatchOverlayStoppedEvents. That method sends
 * hyperlink stops itself through the shared handler and asks the non-video monitors to send
 * theirs.
 */
package com.telmevia.brochure.galapagos.analytics;

import com.telmevia.brochure.galapagos.analytics.overlays.monitors.OverlayStopMonitor;
import com.telmevia.brochure.galapagos.analytics.overlays.monitors.VideoOverlayMonitor;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.signal.Signal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class monitors and tracks user engagement with overlays within the
 * Galapagos viewer. The type of overlay(s) to monitor and the subject specific
 * requirements for each overlay are delegated to various overlay specific
 * monitor classes.
 *
 * When the reader leaves the current stack (or screen, for horizontal layouts),
 * the app closes or the folio activity finishes, overlay stop events are sent
 * for the overlays still being monitored. Hyperlink overlays are tracked via
 * overlay start events only.
 *
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {
    /**
     * Holds null ids until the first overlay start or content-view change seeds it. App close and
     * activity finish replace it with an empty instance.
     */
    private FolioPosition           _currentPosition = new FolioPosition();
    /**
     * Receives every stop event this class dispatches itself. It stays null until initWithHandler
     * runs.
     */
    private Signal.Handler<TrackEvent>  _handler = null;

    /**
     * Pending hyperlink start events. Each one is rewritten into its stop event on the next flush
     * and then removed.
     */
    private List<TrackEvent>        _startOnlyOverlayEvents;
    private OverlayStopMonitor      _slideshowMonitor;
    private OverlayStopMonitor      _scrollableFrameMonitor;
    private OverlayStopMonitor      _webMonitor;
    private OverlayStopMonitor      _imageSequenceMonitor;
    /**
     * Kept with its concrete type so callers can reach it through getVideoOverlayMonitor. Its
     * stops are not sent by dispatchOverlayStoppedEvents.
     */
    private VideoOverlayMonitor     _videoMonitor;

    @Inject
    public AnalyticsOverlayTrackingMonitor() {
    }

    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        // Initialization happens only once. A later call with a different handler is ignored, and
        // the first handler keeps receiving all events.
        if (_handler == null) {
            _handler = handler;

            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();
            // The same handler goes to every monitor, so stops from any monitor reach one
            // destination.
            _slideshowMonitor = new OverlayStopMonitor(handler);
            _videoMonitor = new VideoOverlayMonitor(handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(handler);
            _webMonitor = new OverlayStopMonitor(handler);
            _imageSequenceMonitor = new OverlayStopMonitor(handler);
        }
    }

    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    public void monitorOverlayStarted(TrackEvent event) {
        // Seeds the position only when none is set. The first overlay start after construction or
        // a reset therefore fixes the stack that later content views are compared against.
        _currentPosition.setPositionIfNeeded(event);
        // Types without a case are ignored. A null overlayType makes the enum switch throw
        // NullPointerException.
        switch (event.overlayType) {
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(event);
                break;

            case VIDEO:
                _videoMonitor.monitorOverlayStarted(event);
                break;

            // Hyperlinks have no stop monitor. The start event object itself is kept and later
            // reused as the stop event.
            case HYPERLINK:
                _startOnlyOverlayEvents.add(event);
                break;

            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(event);
                break;

            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(event);
                break;

            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(event);
                break;
        }
    }

    public void monitorOverlayStopped(TrackEvent event) {
        // HYPERLINK has no case here, because its stop is only produced during a flush.
        switch (event.overlayType) {
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(event);
                break;

            case VIDEO:
                _videoMonitor.monitorOverlayStopped(event);
                break;

            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(event);
                break;

            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(event);
                break;

            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(event);
                break;
        }
    }

    public void monitorContentView(TrackEvent event) {
        // Vertical layouts flush only when the stack changes, while horizontal layouts also flush
        // when the screen changes. Example: horizontal, same folio and stack, screen s1 to s2:
        // isSameStackAs is true, isSameScreenAs is false, so a flush happens. While the position
        // is unset and the event ids are non-null, the stack check fails, so the event flushes and
        // seeds the position.
        if ( !_currentPosition.isSameStackAs(event) ||
             (event.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(event)) ) {
            // The flush runs before the position moves, and it hands this event along so that
            // hyperlink stops take their network and orientation from it.
            dispatchOverlayStoppedEvents(event);
            _currentPosition.setPositionFrom(event);
        }
    }

    public void monitorAppClose(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        // After the reset, the next overlay start or content view seeds the position again.
        _currentPosition = new FolioPosition();
    }

    public void monitorFolioActivityIsFinishing(TrackEvent event) {
        dispatchOverlayStoppedEvents(event);
        _currentPosition = new FolioPosition();
    }

    /**
     * Each pending hyperlink event is reused in place. Its types are replaced by
     * FOLIO_OVERLAY_STOP alone, it is passed with curEvent to
     * AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent, and then it is dispatched.
     * This yields one stop per hyperlink per flush.
     */
    private void dispatchOverlayStoppedEvents(TrackEvent curEvent) {
        // hyperlink overlays are always cleared when the stack or workspace screen changes
        for (TrackEvent untriggeredEvent : _startOnlyOverlayEvents) {
            untriggeredEvent.eventTypes.clear();
            untriggeredEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(untriggeredEvent, curEvent);
            _handler.onDispatch(untriggeredEvent);
        }
        // Clearing after the loop, rather than removing inside the for-each, avoids
        // ConcurrentModificationException on the LinkedList.
        _startOnlyOverlayEvents.clear();

        _slideshowMonitor.dispatchOverlayStoppedEvents(curEvent);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(curEvent);
        _webMonitor.dispatchOverlayStoppedEvents(curEvent);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(curEvent);
        // Do not dispatch stop events for video overlays here
    }

    public boolean isOverlayMonitored(TrackEvent event) {
        // Let the monitors decide how they will track and monitor a specific overlay
        boolean isMonitored = false;
        // HYPERLINK and any other type without a case report false.
        switch (event.overlayType) {
            case IMAGE_SEQUENCE:
                isMonitored = _imageSequenceMonitor.isOverlayMonitored(event.overlayName);
                break;

            case VIDEO:
                isMonitored = _videoMonitor.isOverlayMonitored(event.overlayName);
                break;

            case SCROLLABLE_FRAME:
                isMonitored = _scrollableFrameMonitor.isOverlayMonitored(event.overlayName);
                break;

            case SLIDESHOW:
                isMonitored = _slideshowMonitor.isOverlayMonitored(event.overlayName);
                break;

            case WEBVIEW:
                isMonitored = _webMonitor.isOverlayMonitored(event.overlayName);
                break;
        }
        return isMonitored;
    }

    public boolean shouldSendOverlayStop(TrackEvent event) {
        // Let the monitors decide if an overlay stop should be sent for a specific overlay
        boolean shouldSend = true;
        // Defaults to true, so HYPERLINK and types without a case are always told to send a stop.
        switch (event.overlayType) {
            case IMAGE_SEQUENCE:
                shouldSend = _imageSequenceMonitor.shouldSendOverlayStop(event.overlayName);
                break;

            case VIDEO:
                shouldSend = _videoMonitor.shouldSendOverlayStop(event.overlayName);
                break;

            case SCROLLABLE_FRAME:
                shouldSend = _scrollableFrameMonitor.shouldSendOverlayStop(event.overlayName);
                break;

            case SLIDESHOW:
                shouldSend = _slideshowMonitor.shouldSendOverlayStop(event.overlayName);
                break;

            case WEBVIEW:
                shouldSend = _webMonitor.shouldSendOverlayStop(event.overlayName);
                break;
        }
        return shouldSend;
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent event) {
        // the engagement type of the overlay causing the navigation trigger
        switch (event.triggeringOverlayType) {
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);

            case VIDEO:
                return _videoMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);

            case HYPERLINK:
                // A pending hyperlink counts as user initiated only while it sits in the list,
                // that is, before the next flush clears it.
                for (TrackEvent startEvent : _startOnlyOverlayEvents) {
                    if (startEvent.overlayName != null &&
                        startEvent.overlayName.equals(event.triggeringOverlayId))
                        return EngagementType.USER_INITIATED;
                }
                break;

            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);

            case SLIDESHOW:
                return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);

            case WEBVIEW:
                return _webMonitor.getEngagementTypeOfTriggeringOverlay(event.triggeringOverlayId);
        }
        return null;
    }

    /**
     * Snapshot of the reader's location. The comparisons call equals on the event's fields, so an
     * event with a null folio, stack or screen id throws NullPointerException.
     */
    private class FolioPosition {
        private String folioFulfillmentId;
        private String screenId;
        private String stackId;

        public boolean isSameStackAs(TrackEvent event) {
            return  event.folioFulfillmentId.equals(folioFulfillmentId) &&
                    event.stackId.equals(stackId);
        }

        public boolean isSameScreenAs(TrackEvent event) {
            // Matching screen ids alone is not enough. The stack and folio must also match, so the
            // same screen id in another stack counts as different.
            return  event.screenId.equals(screenId) &&
                    isSameStackAs(event);
        }

        public  void setPositionFrom(TrackEvent event) {
            folioFulfillmentId = event.folioFulfillmentId;
            stackId = event.stackId;
            screenId = event.screenId;
        }

        public void setPositionIfNeeded(TrackEvent event) {
            // Only the folio id is checked to decide whether a position has been set.
            if ( folioFulfillmentId == null ) {
                setPositionFrom(event);
            }
        }
    }
}
