/*
 * Holds shared display state for the folio being shown: the folio itself, an anchor scale, the
 * orientation, the fullscreen video model, and a cache of per-overlay view models. Changing to a
 * different folio removes its scroll listeners, empties the cache, resets the scale and dispatches
 * a change signal carrying the old and new folio. Plain accessors lock on the instance, while the
 * overlay cache is guarded by locking the map itself; setCurrentFolio takes the instance lock
 * first and then the map lock.
 */
package com.syvatro.staug.folioview.model;

import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.SupportedOrientations;
import com.syvatro.staug.foliomodel.VideoOverlay;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewModel
{
    private volatile Folio _currentFolio = null;
    private volatile float _currentFolioAnchorScale = 1.0f;
    private volatile Orientation _currentOrientation = null;
    /**
     * Keyed by Overlay; every read and write locks this map, and it is emptied whenever the folio
     * is replaced.
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
    private OverlayBindingActionService _bindingService;
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;


    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory)
    {
        _bindingService = bindingService;
        // One signal per instance; subscribers get it through getCurrentFolioChangedSignal.
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    /**
     * Sets the current folio to display.
     * @param folio the folio to display
     */
    public synchronized void setCurrentFolio(Folio folio)
    {
        // Tell the binding service that we're changing folios.
        _bindingService.setCurrentFolio(folio);

        // Holding the map lock here keeps getOverlay, which locks the same map, from running
        // between the listener removal and the cache clear.
        synchronized (_currentOverlays) {
            // Teardown runs only when a non-null folio is replaced by a different one; setting the
            // same folio again keeps listeners and cache, and the first assignment from null has
            // nothing to clear.
            if ((_currentFolio != null) && (_currentFolio != folio)) {
                // If the current folio has changed, we need to tear down all listeners on the current folio and
                // rebuild.
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (Article article : _currentFolio.getArticles()) {
                    article.getScrollPositionChangedSignal().removeAll();
                }
                // Once emptied, later getOverlay calls build fresh models for the new folio.
                _currentOverlays.clear();
            }
        }

        ChangeSignalMessage<Folio> changeSignal = null;

        // The message is built before the field is overwritten so it can carry the old value:
        // going from A to B sends (A, B, this), going from A to null sends (A, null, this), and
        // setting A again sends nothing.
        if (_currentFolio != folio)
            changeSignal = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);

        _currentFolio = folio;
        // The scale is reset on every call, even when the folio does not change.
        _currentFolioAnchorScale = 1.0f;

        // Listeners are dispatched after the field update, while this method still holds the
        // instance lock.
        if (changeSignal != null)
            _currentFolioChangedSignal.dispatch(changeSignal);

    }

    public synchronized Folio getCurrentFolio()
    {
        return _currentFolio;
    }

    public synchronized void setCurrentFolioAnchorScale(float scale)
    {
        _currentFolioAnchorScale = scale;
    }

    public synchronized float getCurrentFolioAnchorScale()
    {
        return _currentFolioAnchorScale;
    }

    public synchronized void setCurrentOrientation(Orientation orientation)
    {
        _currentOrientation = orientation;
    }

    public synchronized Orientation getCurrentOrientation()
    {
        return _currentOrientation;
    }


    /**
     * Returns the Overlay model object wrapped around the overlay we're looking for
     */
    public ContentViewModel<?> getOverlay(Overlay overlay, Article article)
    {
        synchronized (_currentOverlays) {
            // Models are created lazily and only for video overlays; any other overlay type gets
            // null and nothing is cached, so each lookup for it returns null again.
            ContentViewModel<?> result = _currentOverlays.get(overlay);
            if (result == null) {
                if (overlay instanceof VideoOverlay) {
                    // The article is used only when a model is first created; later calls return
                    // the cached model even if a different article is passed.
                    result = new VideoOverlayViewModel((VideoOverlay)overlay, article);
                    _currentOverlays.put(overlay, result);
                } else {
                    result = null;
                }
            }

            return result;
        }
    }

    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel overlayModel)
    {
        _fullscreenVideoOverlay = overlayModel;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay()
    {
        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest()
    {
        return _currentFolio.getSupportedOrientations();
    }

    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal()
    {
        return _currentFolioChangedSignal;
    }



}
