package com.syvatro.staug.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class for creating android scrollers.
 */

@Singleton
public class ScrollerFactory {

    /**
     * No dependencies are needed. Callers get a fresh scroller from every call rather than a
     * shared one.
     */
    @Inject
    public ScrollerFactory() {
    }
    
    
    /**
     * Create an OverScroller with the given context.
     */
    public OverScroller createOverScroller(Context context) {
        return new OverScroller(context);
    }
}
