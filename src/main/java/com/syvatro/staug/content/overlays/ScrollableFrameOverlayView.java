/*
 * Builds a scroll view as the frame's view and fills it with child overlay views that the overlay
 * factory creates for the current orientation. The constructor must run in order: inject, create
 * the lifecycle delegate, size the scroll content, add and place the children, set the start
 * position, then attach the scroll listener and the ready handler. The lifecycle delegate and the
 * ready handler both read the same children list. Layer type and memory estimate are answered by
 * asking each child in turn.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.analytics.overlays.ITrackableOverlay;
import com.syvatro.staug.analytics.overlays.OverlayStartTracker;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.ContentReadyHandler;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.ScrollableFrameOverlay;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.folioview.view.ScrollView2D;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Overlay view that shows a window (the overlay's bounds) onto a larger scrollable area holding
 * child overlays. The children are built by the overlay factory, placed by their bounds (relative
 * to the scrollable area) and get every lifecycle call of the frame; the frame is ready once all of
 * them are. Along an axis whose scrolling is not allowed the area is cut to the window.
 */
public class ScrollableFrameOverlayView implements ITrackableOverlay, IOverlayView {

    @Inject
    ViewFactory _viewFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final ScrollView2D _scrollView;
    /**
     * Filled only in the constructor, in the order of the orientation's child list, and only with
     * the views the factory returned.
     */
    private final List<IContent> _children = new ArrayList<IContent>();
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ContentReadyHandler _readyHandler;
    private final OverlayStartTracker _tracker;

    /**
     * The children's own state (e.g. a button's selection, a slideshow's state) lives as long as
     * this frame.
     */
    private final IOverlayDataStore _dataStore = new IOverlayDataStore() {
        // Keyed by the child's Overlay model; both accessors lock the store object, so puts and
        // gets on the map never overlap.
        private final Map<Overlay, Object> _data = new HashMap<Overlay, Object>();

        @Override
        public synchronized void storeDataForOverlay(Overlay overlay, Object data) {
            _data.put(overlay, data);
        }

        @Override
        public synchronized Object retrieveDataForOverlay(Overlay overlay) {
            return _data.get(overlay);
        }
    };

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay,
                                      Orientation orientation, SignalFactory signalFactory) {
        // This must come first, because the injected view factory, overlay factory and bounds
        // utilities are used further down in this constructor.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);

        // Each override runs the frame's own handling through super first and then passes the same
        // call to every child in list order.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int distance, WindowLocation location) {
                super.onNear(distance, location);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(distance, location);
                }
            }

            @Override
            public void onFar(int distance, WindowLocation location) {
                super.onFar(distance, location);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(distance, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Ends the frame's start tracking before the children are unfocused.
                _tracker.trackStop();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // The orientation picks the window bounds, the scrollable rectangle and the child list, so
        // all three stay consistent.
        boolean isPortrait = orientation == Orientation.PORTRAIT;
        Rect bounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        Rect scrollable = isPortrait ? _overlay.portraitScrollableBounds : _overlay.landscapeScrollableBounds;
        // Page coordinates of the content's top left corner: the scrollable area's along an axis
        // that scrolls, the window's along one that does not.
        int originX = _overlay.allowHorizontalScroll ? scrollable.left : bounds.left;
        int originY = _overlay.allowVerticalScroll ? scrollable.top : bounds.top;
        // Example: a 300x200 window with a 900x200 scrollable area, where only horizontal
        // scrolling is allowed, gives content of 900x200.
        int contentWidth = _overlay.allowHorizontalScroll ? scrollable.width() : bounds.width();
        int contentHeight = _overlay.allowVerticalScroll ? scrollable.height() : bounds.height();

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        // The float cast keeps the per-axis ratio exact. For the example above this is 900/300 =
        // 3.0 and 200/200 = 1.0, and 450/300 gives 1.5 rather than 1.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, bounds.width(), (float) contentWidth / bounds.width(),
                bounds.height(), (float) contentHeight / bounds.height());
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _overlay.allowVerticalScroll);

        for (Overlay child : isPortrait ? _overlay.portraitChildren : _overlay.landscapeChildren) {
            // Each child gets this frame's data store and the same orientation. A null result
            // means the factory has no view for that overlay, and the child is left out of every
            // later loop.
            IOverlayView childView = _overlayFactory.contentForOverlay(context, article, child, _dataStore, orientation);
            if (childView != null) {
                _children.add(childView);
                Rect childBounds = _folioViewUtils.getCurrentOverlayBounds(child, orientation);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(childBounds.width(), childBounds.height());
                // Child bounds are relative to the scrollable area, so adding scrollable.left
                // turns them into page coordinates and subtracting originX turns them into content
                // coordinates. Example: with no horizontal scroll, scrollable.left 100,
                // bounds.left 150 and a child left of 60, the margin is 60 + 100 - 150 = 10. With
                // horizontal scroll allowed, the margin is just 60.
                params.leftMargin = childBounds.left + scrollable.left - originX;
                params.topMargin = childBounds.top + scrollable.top - originY;
                // Index -1 appends the child, so later children are drawn above earlier ones.
                _scrollView.addView(childView.getView(), -1, params);
                // Linking the child's tracker to this frame's tracker ties the child's start
                // tracking to the frame's.
                if (childView instanceof ITrackableOverlay) {
                    ((ITrackableOverlay) childView).getTracker().setParent(_tracker);
                }
            }
        }

        // The window starts where the overlay's bounds lie within the scrollable area; only
        // scrolls after this count as the reader starting the overlay.
        _scrollView.scrollToScaledPosition(bounds.left - originX, bounds.top - originY);
        _scrollView.addScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldX, int oldY) {
                // Runs on every scroll change after the start position is set, not only on the
                // first one.
                _tracker.trackStart(false);
            }
        });

        // The handler watches the children list with FULL as its goal. The frame reports FULL when
        // the handler shows content and NONE when it hides it.
        _readyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, _overlayFactory._threadUtils);
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // A single child that reports an update makes the result true.
        boolean anyUpdated = false;
        for (IContent child : _children) {
            // The child call sits left of the || so every child is updated. With anyUpdated first,
            // the call would be skipped once any child had returned true.
            anyUpdated = child.setLayerType(layerType) || anyUpdated;
        }
        return anyUpdated;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Only the children are summed, so a frame without children estimates 0 in every lifecycle
        // state.
        int sum = 0;
        for (IContent child : _children) {
            sum += child.getMemoryEstimate(lifecycleState);
        }
        return sum;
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
