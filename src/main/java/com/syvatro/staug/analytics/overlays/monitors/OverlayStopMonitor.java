/*
 * Caches the first start event for each overlay name. When that overlay stops, the cached event is
 * reused as the stop event, so it keeps the start's properties. Stops for names never started are
 * ignored, and dispatchOverlayStoppedEvents closes every open overlay. During dispatch,
 * shouldSendOverlayStop exposes the name being stopped so code reached from the handler can
 * recognise that stop.
 */
package com.syvatro.staug.analytics.overlays.monitors;

import com.syvatro.staug.analytics.AnalyticsEventHelper;
import com.syvatro.staug.analytics.EngagementType;
import com.syvatro.staug.analytics.TrackEvent;
import com.syvatro.staug.analytics.TrackEventType;
import com.syvatro.staug.signal.Signal;

import java.util.HashMap;
import java.util.Map;

public class OverlayStopMonitor
{
    protected Map<String, TrackEvent> _overlayStartEvents;
    protected Signal.Handler<TrackEvent> _handler;
    private String _currentOverlayBeingStopped;

    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler)
    {
        _handler = handler;
        _overlayStartEvents = new HashMap<>();
    }

    public boolean isOverlayMonitored(String overlayName){
        return _overlayStartEvents.containsKey(overlayName);
    }

    public boolean shouldSendOverlayStop(String overlayId){
       return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayId);
    }

    public void dispatchOverlayStoppedEvents(TrackEvent event)
    {
        // Keys are copied to an array because each dispatch removes its map entry, which would
        // break iteration over the live key set.
        String[] names = _overlayStartEvents.keySet().toArray(new String[0]);
        for (String overlayName : names){
            dispatchOverlayStoppedEvent(overlayName, event);
        }
    }

    public void monitorOverlayStarted(TrackEvent event){
        // A later start for the same name leaves the original event and engagement type in place.
        if (!isOverlayMonitored(event.overlayName)){
            _overlayStartEvents.put(event.overlayName, event);
        }
    }

    public void monitorOverlayStopped(TrackEvent event){
        if (isOverlayMonitored(event.overlayName))
        {
            dispatchOverlayStoppedEvent(event.overlayName, event);
        }
    }

    protected void dispatchOverlayStoppedEvent(String overlayName, TrackEvent event){
        TrackEvent cachedEvent = _overlayStartEvents.get(overlayName);
        if (cachedEvent != null)
        {
            cachedEvent.eventTypes.clear();
            cachedEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(cachedEvent, event);
            _overlayStartEvents.remove(overlayName);
            // The entry is removed before dispatch, and the name is set only around the handler
            // call, so a stop re-entering from the handler finds nothing cached.
            _currentOverlayBeingStopped = overlayName;
            _handler.onDispatch(cachedEvent);
            _currentOverlayBeingStopped = null;
        }
    }

    public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayName){
        TrackEvent cachedEvent = _overlayStartEvents.get(overlayName);
        return cachedEvent != null ? cachedEvent.engagementType : null;
    }
}
