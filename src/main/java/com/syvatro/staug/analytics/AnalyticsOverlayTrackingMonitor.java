/*
 * Tracks which interactive overlays are active in a folio and emits stop events for them when the
 * reader leaves the current position or the app closes. Start and stop events are routed by
 * overlay type to per-type monitors that share the handler given to initWithHandler, which must
 * run before any other call. Hyperlinks get no monitor: their start events are cached and later
 * replayed as FOLIO_OVERLAY_STOP events. A FolioPosition records the folio, stack and screen of
 * the current view; monitorContentView compares each view against it to decide when to flush
 * pending stops, and app close or activity finish flush and reset it.
 */
package com.syvatro.staug.analytics;

import com.syvatro.staug.analytics.overlays.monitors.AudioOverlayMonitor;
import com.syvatro.staug.analytics.overlays.monitors.OverlayStopMonitor;
import com.syvatro.staug.analytics.overlays.monitors.VideoOverlayMonitor;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.signal.Signal;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsOverlayTrackingMonitor {

    /**
     * The monitor fields and the hyperlink list stay null until initWithHandler runs, so routing
     * calls made before it fail.
     */
    private OverlayStopMonitor _slideshowMonitor;
    private VideoOverlayMonitor _videoMonitor;
    private OverlayStopMonitor _scrollableFrameMonitor;
    private OverlayStopMonitor _webMonitor;
    private OverlayStopMonitor _imageSequenceMonitor;
    private OverlayStopMonitor _audioMonitor;
    /**
     * Hyperlink start events waiting for a stop to be sent; emptied on each flush.
     */
    private List<TrackEvent> _startOnlyOverlayEvents;
    private Signal.Handler<TrackEvent> _handler = null;
    /**
     * A fresh instance with null ids means no position has been recorded yet.
     */
    private FolioPosition _currentPosition = new FolioPosition();

    @Inject
    public AnalyticsOverlayTrackingMonitor() {
    }

    /**
     * Only the first call takes effect: later calls keep the original handler and monitors and
     * leave pending hyperlink events alone.
     */
    public void initWithHandler(Signal.Handler<TrackEvent> handler) {
        if (_handler == null) {
            _handler = handler;
            _startOnlyOverlayEvents = new LinkedList<TrackEvent>();
            _slideshowMonitor = new OverlayStopMonitor(handler);
            _videoMonitor = new VideoOverlayMonitor(handler);
            _scrollableFrameMonitor = new OverlayStopMonitor(handler);
            _webMonitor = new OverlayStopMonitor(handler);
            _imageSequenceMonitor = new OverlayStopMonitor(handler);
            _audioMonitor = new AudioOverlayMonitor(handler);
        }
    }

    public VideoOverlayMonitor getVideoOverlayMonitor() {
        return _videoMonitor;
    }

    public void monitorOverlayStarted(TrackEvent trackEvent) {
        // Records the position only when none is set, such as the first overlay after creation or
        // after app close; later starts leave it unchanged.
        _currentPosition.setPositionIfNeeded(trackEvent);
        switch(trackEvent.overlayType) {
            // Hyperlinks have no stop of their own, so the start event is kept and turned into a
            // stop at the next flush.
            case HYPERLINK:
                _startOnlyOverlayEvents.add(trackEvent);
                break;
            case VIDEO:
                _videoMonitor.monitorOverlayStarted(trackEvent);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStarted(trackEvent);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStarted(trackEvent);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStarted(trackEvent);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStarted(trackEvent);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStarted(trackEvent);
                break;
        }
    }

    /**
     * There is no HYPERLINK case, because hyperlink stops come only from
     * dispatchOverlayStoppedEvents; types not listed are ignored.
     */
    public void monitorOverlayStopped(TrackEvent trackEvent) {
        switch(trackEvent.overlayType) {
            case VIDEO:
                _videoMonitor.monitorOverlayStopped(trackEvent);
                break;
            case SLIDESHOW:
                _slideshowMonitor.monitorOverlayStopped(trackEvent);
                break;
            case SCROLLABLE_FRAME:
                _scrollableFrameMonitor.monitorOverlayStopped(trackEvent);
                break;
            case WEBVIEW:
                _webMonitor.monitorOverlayStopped(trackEvent);
                break;
            case IMAGE_SEQUENCE:
                _imageSequenceMonitor.monitorOverlayStopped(trackEvent);
                break;
            case AUDIO:
                _audioMonitor.monitorOverlayStopped(trackEvent);
                break;
        }
    }

    /**
     * Flushes pending stops when the view leaves the recorded stack or, in a horizontal layout,
     * the recorded screen. Example: horizontal folio, same folio and stack, screen s1 to s2: stops
     * are sent and s2 is recorded; the same move in a vertical layout sends nothing. After a reset
     * the stored ids are null, so equals fails and the first view flushes and records its
     * position.
     */
    public void monitorContentView(TrackEvent trackEvent) {
        if (!_currentPosition.isSameStackAs(trackEvent) ||
                (trackEvent.folioLayoutType == LayoutType.HORIZONTAL && !_currentPosition.isSameScreenAs(trackEvent))) {
            dispatchOverlayStoppedEvents(trackEvent);
            _currentPosition.setPositionFrom(trackEvent);
        }
    }

    /**
     * Flushes, then resets, so the next started overlay or content view records a new position.
     */
    public void monitorAppClose(TrackEvent trackEvent) {
        dispatchOverlayStoppedEvents(trackEvent);
        _currentPosition = new FolioPosition();
    }

    /**
     * Same flush and reset as monitorAppClose.
     */
    public void monitorFolioActivityIsFinishing(TrackEvent trackEvent) {
        dispatchOverlayStoppedEvents(trackEvent);
        _currentPosition = new FolioPosition();
    }

    private void dispatchOverlayStoppedEvents(TrackEvent currentEvent) {
        // Each cached hyperlink start event is reused as its own stop: its types are replaced by
        // FOLIO_OVERLAY_STOP alone, and network and orientation are refreshed from the current
        // event before dispatch.
        for(TrackEvent te : _startOnlyOverlayEvents) {
            te.eventTypes.clear();
            te.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(te, currentEvent);
            _handler.onDispatch(te);
        }
        // Clearing keeps each hyperlink stop from being sent more than once.
        _startOnlyOverlayEvents.clear();

        // The video monitor is not part of this sweep.
        _slideshowMonitor.dispatchOverlayStoppedEvents(currentEvent);
        _scrollableFrameMonitor.dispatchOverlayStoppedEvents(currentEvent);
        _webMonitor.dispatchOverlayStoppedEvents(currentEvent);
        _imageSequenceMonitor.dispatchOverlayStoppedEvents(currentEvent);
        _audioMonitor.dispatchOverlayStoppedEvents(currentEvent);
    }

    /**
     * Hyperlinks and types not listed report false, since no monitor tracks them by name.
     */
    public boolean isOverlayMonitored(TrackEvent trackEvent) {
        switch (trackEvent.overlayType) {
            case VIDEO:
                return _videoMonitor.isOverlayMonitored(trackEvent.overlayName);
            case SLIDESHOW:
                return _slideshowMonitor.isOverlayMonitored(trackEvent.overlayName);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.isOverlayMonitored(trackEvent.overlayName);
            case WEBVIEW:
                return _webMonitor.isOverlayMonitored(trackEvent.overlayName);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.isOverlayMonitored(trackEvent.overlayName);
            case AUDIO:
                return _audioMonitor.isOverlayMonitored(trackEvent.overlayName);
        }
        return false;
    }

    /**
     * Defaults to true for types without a monitor, so hyperlink stops are not suppressed.
     */
    public boolean shouldSendOverlayStop(TrackEvent trackEvent) {
        switch (trackEvent.overlayType) {
            case VIDEO:
                return _videoMonitor.shouldSendOverlayStop(trackEvent.overlayName);
            case SLIDESHOW:
                return _slideshowMonitor.shouldSendOverlayStop(trackEvent.overlayName);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.shouldSendOverlayStop(trackEvent.overlayName);
            case WEBVIEW:
                return _webMonitor.shouldSendOverlayStop(trackEvent.overlayName);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.shouldSendOverlayStop(trackEvent.overlayName);
            case AUDIO:
                return _audioMonitor.shouldSendOverlayStop(trackEvent.overlayName);
        }
        return true;
    }

    /**
     * Looks up the overlay that triggered this event by triggeringOverlayId rather than by
     * overlayName.
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent trackEvent) {
        switch (trackEvent.triggeringOverlayType) {
            case HYPERLINK:
                // A hyperlink counts as user initiated when a cached start event has the same
                // name; cached events with null names are skipped.
                for (TrackEvent te : _startOnlyOverlayEvents) {
                    if (te.overlayName != null && te.overlayName.equals(trackEvent.triggeringOverlayId)) {
                        return EngagementType.USER_INITIATED;
                    }
                }
                break;
            case VIDEO:
                return _videoMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
            case SLIDESHOW:
                return _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
            case SCROLLABLE_FRAME:
                return _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
            case WEBVIEW:
                return _webMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
            case IMAGE_SEQUENCE:
                return _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
            case AUDIO:
                return _audioMonitor.getEngagementTypeOfTriggeringOverlay(trackEvent.triggeringOverlayId);
        }
        // Null when a hyperlink is not found among cached events or the type is not listed.
        return null;
    }

    /**
     * Inner class holding the folio, stack and screen ids of the last recorded view; null ids mean
     * unset.
     */
    private class FolioPosition {
        private String folioFulfillmentId;
        private String stackId;
        private String screenId;

        public boolean isSameStackAs(TrackEvent other) {
            // equals is called on the event's ids, so null stored ids compare unequal instead of
            // throwing.
            return other.folioFulfillmentId.equals(folioFulfillmentId) && other.stackId.equals(stackId);
        }

        public boolean isSameScreenAs(TrackEvent other) {
            // A screen match also needs the same stack, so an equal screen id under another stack
            // does not count.
            return other.screenId.equals(screenId) && isSameStackAs(other);
        }

        public void setPositionFrom(TrackEvent position) {
            folioFulfillmentId = position.folioFulfillmentId;
            stackId = position.stackId;
            screenId = position.screenId;
        }

        public void setPositionIfNeeded(TrackEvent position) {
            // The folio id alone marks whether a position has been set.
            if (folioFulfillmentId == null) {
                setPositionFrom(position);
            }
        }
    }

}
