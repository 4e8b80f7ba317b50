/*
 * Uses cached video start events to enrich later video events. It copies the start's engagement
 * type onto an incoming event, and it returns the cached start event retyped as a milestone event.
 * The cached event is mutated and returned, not copied, so it stays cached and a later stop reuses
 * it with its types replaced.
 */
package com.syvatro.staug.analytics.overlays.monitors;

import com.syvatro.staug.analytics.AnalyticsEventHelper;
import com.syvatro.staug.analytics.TrackEvent;
import com.syvatro.staug.analytics.TrackEventType;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.signal.Signal;

public class VideoOverlayMonitor extends OverlayStopMonitor
{
    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler)
    {
        super(handler);
    }

    public TrackEvent updateEventFromStart(TrackEvent event){
        // if overlay type is video overlay AND we have a start event, then update the engagementType
        if (event.overlayType == OverlayType.VIDEO && _overlayStartEvents.containsKey(event.overlayName)){
            event.engagementType = _overlayStartEvents.get(event.overlayName).engagementType;
        }
        return event;
    }

    public TrackEvent getMilestoneVideoEvent(String overlayName, TrackEventType eventType){
        TrackEvent cachedEvent;
        if (!_overlayStartEvents.containsKey(overlayName)){
            // Without a cached start, no milestone is produced and callers get null.
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayName);
            cachedEvent = null;
        }else
        {
            cachedEvent = _overlayStartEvents.get(overlayName);
            cachedEvent.eventTypes.clear();
            cachedEvent.eventTypes.add(eventType);
            // The cached event is passed as both arguments, since there is no separate incoming
            // event here.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(cachedEvent, cachedEvent);
        }
        return cachedEvent;
    }
}
