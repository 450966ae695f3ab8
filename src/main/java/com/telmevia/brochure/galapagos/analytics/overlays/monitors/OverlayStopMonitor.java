/*
 * Keeps the first start event seen for each overlay name and, when that overlay stops, dispatches
 * the same cached event rewritten as an overlay-stop event to the handler. A stop can be for one
 * name or for every monitored name at once. Further starts for a name are ignored until it stops.
 * While the handler runs, the name being stopped is recorded so handler code can check it with
 * shouldSendOverlayStop. Subclasses read the cache directly.
 */
package com.telmevia.brochure.galapagos.analytics.overlays.monitors;

import com.telmevia.brochure.galapagos.analytics.AnalyticsEventHelper;
import com.telmevia.brochure.galapagos.analytics.EngagementType;
import com.telmevia.brochure.galapagos.analytics.TrackEvent;
import com.telmevia.brochure.galapagos.analytics.TrackEventType;
import com.telmevia.brochure.galapagos.signal.Signal;

import java.util.HashMap;
import java.util.Map;

public class OverlayStopMonitor
{
   protected Map<String, TrackEvent> _overlayStartEvents;
   private Signal.Handler<TrackEvent> _handler;

   private String _currentOverlayBeingStopped;

   public OverlayStopMonitor(Signal.Handler<TrackEvent> handler)
   {
      _handler = handler;
      _overlayStartEvents = new HashMap<>();
   }

   public boolean isOverlayMonitored(String name)
   {
      return _overlayStartEvents.containsKey(name);
   }

   public boolean shouldSendOverlayStop(String overlayName)
   {
      return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayName);
   }

   public void dispatchOverlayStoppedEvents(TrackEvent event)
   {
      // The keys are copied first because each dispatch removes its entry, and iterating the live
      // key set while removing would throw ConcurrentModificationException.
      String[] overlayNames = _overlayStartEvents.keySet().toArray(new String[0]);
      for(String currentOverlayName: overlayNames)
      {
         dispatchOverlayStoppedEvent(currentOverlayName, event);
      }
   }

   public void monitorOverlayStarted(TrackEvent event)
   {
      if( !isOverlayMonitored(event.overlayName) )
      {
         _overlayStartEvents.put(event.overlayName, event);
      }
   }

   public void monitorOverlayStopped(TrackEvent event)
   {
      if( isOverlayMonitored(event.overlayName) )
      {
         dispatchOverlayStoppedEvent(event.overlayName, event);
      }
   }

   private void dispatchOverlayStoppedEvent(String overlayName, TrackEvent event)
   {
      TrackEvent startEvent = _overlayStartEvents.get(overlayName);
      if( startEvent != null )
      {
         // The cached start event itself is reused, so its types are replaced by the single stop
         // type.
         startEvent.eventTypes.clear();
         startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
         AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, event);

         // Removing the entry before the handler runs means a nested stop for this name finds
         // nothing to dispatch.
         _overlayStartEvents.remove(overlayName);

         // The name is set only for the span of the handler call and cleared after.
         _currentOverlayBeingStopped = overlayName;
         _handler.onDispatch(startEvent);
         _currentOverlayBeingStopped = null;
      }
   }

   public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName)
   {
      // This is null when the name is not monitored.
      EngagementType type = null;
      TrackEvent triggeringEvent = _overlayStartEvents.get(overlayName);
      if( triggeringEvent != null )
      {
         type = triggeringEvent.engagementType;
      }
      return type;
   }
}
