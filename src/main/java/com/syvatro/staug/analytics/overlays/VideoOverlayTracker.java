/*
 * Adds video events to OverlayTracker: start, stop, pause and resume, each carrying the media
 * position, plus a milestone on start. A start is sent once, and later starts are dropped until a
 * stop re-arms the flag. Pause and resume are always forwarded.
 */
package com.syvatro.staug.analytics.overlays;

import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.model.Article;

public class VideoOverlayTracker extends OverlayTracker
{
    // a video start is sent only once until the video is stopped again
    private boolean _shouldSendVideoStart = true;

    public VideoOverlayTracker(Overlay o, Article folioArticle)
    {
        super(o, folioArticle, OverlayType.VIDEO);
    }

    public void trackVideoStart(int milestone, int mediaTime)
    {
        if (_shouldSendVideoStart)
        {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, milestone, mediaTime);
        }
    }

    public void trackVideoStop(int mediaTime)
    {
        // A stop is sent even without a prior start, and it re-arms the next start.
        _shouldSendVideoStart = true;
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, mediaTime);
    }

    public void trackVideoPause(int mediaTime)
    {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, mediaTime);
    }

    public void trackVideoResume(int mediaTime)
    {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, mediaTime);
    }
}
