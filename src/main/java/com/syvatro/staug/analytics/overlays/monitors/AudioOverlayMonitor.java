/*
 * Extends the stop monitor so audio overlays also emit paired AUDIO_STARTED and AUDIO_STOPPED
 * events through the same handler, built as copies of the cached start event.
 */
package com.syvatro.staug.analytics.overlays.monitors;

import com.syvatro.staug.analytics.TrackEvent;
import com.syvatro.staug.analytics.TrackEventType;
import com.syvatro.staug.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor
{
    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler)
    {
        super(handler);
    }

    @Override
    public void monitorOverlayStarted(TrackEvent event)
    {
        // This is checked before the super call caches the event, so only the first start of a
        // name adds AUDIO_STARTED.
        boolean firstAudioOverlay = !isOverlayMonitored(event.overlayName);
        super.monitorOverlayStarted(event);
        if (firstAudioOverlay){
            TrackEvent relatedEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(relatedEvent);
        }
    }


    @Override
    public void dispatchOverlayStoppedEvent(String overlayName, TrackEvent event)
    {
        // Read before super removes the entry; the copy is made only after the stop itself was
        // dispatched.
        TrackEvent cachedEvent = _overlayStartEvents.get(overlayName);
        super.dispatchOverlayStoppedEvent(overlayName, event);
        if (cachedEvent != null){
            TrackEvent relatedEvent = TrackEvent.duplicateEventWithAllProperties(cachedEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(relatedEvent);
        }
    }


}
