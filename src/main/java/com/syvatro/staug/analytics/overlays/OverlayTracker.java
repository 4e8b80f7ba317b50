/*
 * Reports view, start and stop analytics for one overlay in a folio article to TrackerService.
 * Each event is tagged with the article's stack index and the screen index the overlay falls on.
 * Trackers chain through setParent: a user-initiated start of a nested overlay climbs the chain,
 * so each ancestor also reports a start naming that inner overlay. Turning own tracking off
 * silences this tracker's starts and stops but still passes starts up to its parent.
 */
package com.syvatro.staug.analytics.overlays;

import android.graphics.Rect;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.analytics.EngagementType;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.model.Article;

import javax.inject.Inject;

public class OverlayTracker
{
    protected @Inject TrackerService _trackerService;
    @Inject FolioViewUtils _folioViewUtils;
    protected OverlayTracker _parent;
    protected String _overlayName;
    protected OverlayType _overlayType;
    protected boolean _ownTrackingEnabled;
    protected int _screenIndex;
    protected int _stackIndex;


    public OverlayTracker(Overlay o, Article folioArticle, OverlayType overlayType)
    {
        _overlayName = o.id;
        _overlayType = overlayType;
        _ownTrackingEnabled = true;
        _stackIndex = folioArticle.getIndex();

        // Injection must precede computeScreenIndex, which reads _folioViewUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _screenIndex = computeScreenIndex(o, folioArticle);
    }

    protected int computeScreenIndex(Overlay o, Article folioArticle)
    {
        int idx = 0;
        // Smooth-scrolling articles keep index 0. Otherwise the overlay's centre is divided by one
        // screen's height or width: a horizontal layout of width 1024 with centre x 2600 gives
        // 2600/1024 = 2, the third screen.
        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(folioArticle)){
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(o, folioArticle);
            Dimension folioDim = _folioViewUtils.getCurrentFolioDimensions(folioArticle.getFolio());
            // Missing bounds yield -1 and skip the division.
            if (overlayBounds == null){
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                idx = -1;
            }else if (_folioViewUtils.getCurrentArticleLayoutPolicy(folioArticle, null) == LayoutType.VERTICAL) {
                idx = overlayBounds.centerY() / folioDim.height;
            }
            else {
                idx = overlayBounds.centerX() / folioDim.width;
            }
        }
        return idx;
    }

    public void trackView()
    {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    /**
     * Reports a user-initiated start here naming the inner overlay, then recurses to the root so
     * every ancestor names the same inner overlay.
     */
    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String innerOverlayName, OverlayType innerOverlayType){
        doOwnTrackStart(false, innerOverlayName, innerOverlayType);
        if (_parent != null)
        {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(innerOverlayName, innerOverlayType);
        }
    }

    public void trackStart(boolean autoStarted)
    {
        doOwnTrackStart(autoStarted, null, null);
        // Auto starts stay local; only user-initiated starts reach ancestors.
        if (_parent != null && !autoStarted)
        {
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    protected void doOwnTrackStart(boolean autoStarted, String innerOverlayName, OverlayType innerOverlayType){
        if (_ownTrackingEnabled)
        {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex, autoStarted ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED, innerOverlayName, innerOverlayType);
        }
    }

    public void trackStop()
    {
        if (_ownTrackingEnabled)
        {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    public void setParent(OverlayTracker parent)
    {
        _parent = parent;
    }

    public void setOwnTrackingEnabled(boolean enabled)
    {
        _ownTrackingEnabled = enabled;
    }


}
