package com.telmevia.brochure.galapagos.analytics.overlays.monitors;

import com.telmevia.brochure.galapagos.analytics.AnalyticsEventHelper;
import com.telmevia.brochure.galapagos.analytics.TrackEvent;
import com.telmevia.brochure.galapagos.analytics.TrackEventType;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.signal.Signal;

/**
 * Extends the stop monitor for video overlays, reusing the cached start event for engagement type
 * and milestone events.
 */
public class VideoOverlayMonitor extends OverlayStopMonitor{

    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }


    /**
     * Check if the event should use the engagement type of a video overlay still being tracked
     * @param event - event being passed to be mutated, if needed
     * @return same event, mutated to use the engagement type of a tracked video overlay, as needed
     */
    public TrackEvent updateEventFromStart(TrackEvent event) {
        // Only VIDEO events with a cached start are changed; all others come back untouched.
        if (event.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(event.overlayName)) {
            TrackEvent startEvent = _overlayStartEvents.get(event.overlayName);
            // The engagement type recorded at start replaces whatever the incoming event carries.
            event.engagementType = startEvent.engagementType;
        }
        return event;
    }
    /**
     * Update the tracking of the current video overlay and retrieve previous overlays start event (track event)
     * @param id - the id/name of the video overlay
     * @param  eventType - the video event to be tracked
     * @return existing overlay/track event, now updated for this milestone event
     */
    public TrackEvent getMilestoneVideoEvent(String id, TrackEventType eventType) {
        // Returns null, after logging, when no start was cached for the id; callers must handle
        // that.
        TrackEvent event;
        if ( ! _overlayStartEvents.containsKey(id)) {
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", id);
            event = null;
        } else {
            event = _overlayStartEvents.get(id);
            // Mutates the cached start event in place, so later milestones and the final stop
            // reuse this same object.
            event.eventTypes.clear();
            event.eventTypes.add(eventType);
            // The event is passed as both target and source, which refreshes its own network and
            // orientation fields.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, event);
        }
        return event;
    }
}
