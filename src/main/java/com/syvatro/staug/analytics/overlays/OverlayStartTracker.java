/*
 * Wraps OverlayTracker so a start is reported only once until a stop, and a stop only after a
 * tracked start. The flag can also be read or set from outside to keep it in step with other
 * state.
 */
package com.syvatro.staug.analytics.overlays;

import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.model.Article;

public class OverlayStartTracker extends OverlayTracker
{
    private boolean _isStartAlreadyTracked;

    public OverlayStartTracker(Overlay o, Article folioArticle, OverlayType overlayType)
    {
        super(o, folioArticle, overlayType);
    }

    @Override
    public void trackStart(boolean autoStarted)
    {
        // A repeated start sends nothing and does not notify the parent, whether or not it was
        // auto-started.
        if (!_isStartAlreadyTracked)
        {
            _isStartAlreadyTracked = true;
            super.trackStart(autoStarted);
        }
    }

    @Override
    public void trackStop()
    {
        if (_isStartAlreadyTracked)
        {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }

    public boolean isStartAlreadyTracked()
    {
        return _isStartAlreadyTracked;
    }

    public void setStartAlreadyTracked(boolean startAlreadyTracked)
    {
        _isStartAlreadyTracked = startAlreadyTracked;
    }
}
