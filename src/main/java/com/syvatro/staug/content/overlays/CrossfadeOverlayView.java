/*
 * Wraps CrossfadeView as an overlay view. It passes the contents, signal factory and tween
 * duration straight to CrossfadeView, then keeps the article and overlay model, returning them
 * through getData and getArticle.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;

import com.syvatro.staug.content.CrossfadeView;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Article _article;

    private final Overlay _overlay;

    /**
     * The landscape pressed content is the only pressed content accepted and is passed on in the
     * same argument position.
     */
    public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, IContent landscapeNormal, IContent portraitNormal, IContent landscapePressed, SignalFactory signalFactory,
            Article article, Overlay overlay, int tweenDuration) {
        super(context, contentType, landscapeNormal, portraitNormal, landscapePressed, signalFactory, tweenDuration);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
