/*
 * A view group that renders one state of a multi-state overlay by building its child overlay views
 * lazily and scaling their size and position together. The anonymous ContentLifecycleDelegate
 * receives lifecycle events, builds the children on the first positional event and forwards every
 * event to each child. Two ContentReadyHandlers watch the children: partial readiness switches
 * this view's own ready state between FULL and NONE, and full readiness lifts or restores a
 * visibility blocker keyed on the children list. Scale and viewport changes reach the children
 * through setScalingFactor, setViewportWhenScaled and addView, and onMeasure and onLayout multiply
 * the stored unscaled bounds.
 */
package com.syvatro.staug.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvatro.staug.analytics.overlays.ITrackableOverlay;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.ContentReadyHandler;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.IScalableContent;
import com.syvatro.staug.content.LoadPriority;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.MultiStateOverlay;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class StateView extends ViewGroup implements IContent, IScalableContent {
    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    /**
     * The last anchor factor, own factor and viewport are kept so that children added later
     * through addView start with the same scaling.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    private Rect _childViewport = null;

    /**
     * Becomes the parent of the tracker of every trackable child view.
     */
    private final OverlayTracker _parentTracker;

    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    /**
     * Set on the first call to initializeChildOverlays so the children are built only once per
     * instance.
     */
    private boolean _isLoaded = false;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Holds the created overlay contents in creation order; each one's view is also added as a
     * child of this group.
     */
    private final List<IContent> _children;
    ThreadUtils _threadUtils;
    /**
     * Both ready handlers stay null until initialization finds at least one child.
     */
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;


    StateView(Context context, Article article, MultiStateOverlay.State overlay, IOverlayDataStore overlayDataStore,
              Orientation orientation, OverlayFactory overlayFactory, FolioViewUtils folioViewUtils,
              ThreadUtils threadUtils, OverlayTracker parentTracker, SignalFactory signalFactory) {
        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;
        _children = new ArrayList<IContent>();

        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);

                // Children are built on any positional event so that they exist before the event
                // is forwarded. onExitFar, onFocus and onUnfocus do not build them, so before the
                // first positional event those calls loop over an empty list.
                initializeChildOverlays(overlayDataStore);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int position, WindowLocation location) {
                super.onNear(position, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", position, _article.getId(), _overlay.id);

                initializeChildOverlays(overlayDataStore);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(position, location);
                }
            }

            @Override
            public void onFar(int position, WindowLocation location) {
                super.onFar(position, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", position, _article.getId(), _overlay.id);

                initializeChildOverlays(overlayDataStore);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(position, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);

                initializeChildOverlays(overlayDataStore);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object source, int visibility) {
                // Only VISIBLE and INVISIBLE are handled; GONE or any other value throws. The
                // blocker key is StateView.this, separate from the _children key that the ready
                // handlers use, so the two kinds of blocking are added and removed independently.
                switch (visibility) {
                    case View.VISIBLE:
                        // Make sure that we unblock visibility for individual elements
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case View.INVISIBLE:
                        // Keep out individual elements from being visible
                        for (IContent child : _children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;

                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }

                // Do the actual work of setting our visibility
                super.setContentVisibility(source, visibility);
            }
        };
    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * Synchronized, with the flag set before any work, so concurrent or repeated lifecycle events
     * cannot create the children twice.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore overlayDataStore) {
        if (!_isLoaded) {
            _isLoaded = true;


            boolean isPortrait = (_orientation == Orientation.PORTRAIT);
            // Any orientation other than PORTRAIT selects the landscape children; a null list
            // leaves _children empty.
            List<Overlay> children = isPortrait ? _overlay.portraitChildren : _overlay.landscapeChildren;

            if (null != children) {
                for (Overlay child : children) {
                    // The factory may return null for an overlay; such overlays are skipped and
                    // get no view.
                    IOverlayView contentForOverlay = _overlayFactory.contentForOverlay(getContext(), _article,
                            child, overlayDataStore, _orientation);

                    if (null != contentForOverlay) {
                        _children.add(contentForOverlay);

                        View childView = contentForOverlay.getView();
                        Rect currentBounds = _folioViewUtils.getCurrentOverlayBounds(child, _orientation);
                        // The layout params record the unscaled bounds. onMeasure and onLayout
                        // multiply them by _scalingFactor, so bounds of left 10, top 20, width 100
                        // and height 50 at scale 1.5 lay out at (15, 30) to (165, 105).
                        RelativeLayout.LayoutParams childLayoutParams = new RelativeLayout.LayoutParams(currentBounds.width(), currentBounds.height());
                        childLayoutParams.leftMargin = currentBounds.left;
                        childLayoutParams.topMargin = currentBounds.top;
                        // The two-argument addView routes through the overridden three-argument
                        // addView, which applies the current scaling before the view is attached.
                        addView(childView, childLayoutParams);

                        if (childView instanceof ITrackableOverlay) {
                            ((ITrackableOverlay) childView).getTracker().setParent(_parentTracker);
                        }
                    }
                }
            }

            // With no children there is nothing to wait for, so this view reports full readiness
            // at once.
            if (_children.isEmpty()) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                // Every child starts blocked, keyed on the list itself, until the full-readiness
                // handler removes that block.
                for (IContent content : _children) {
                    content.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // This handler drives this view's own ready state, FULL when the children reach
                // partial readiness and NONE when they fall back, so the parent can show this
                // state before every child is fully loaded.
                _partialReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object handler) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(Object handler) {
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

                    }
                }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

                // This handler changes only the children's visibility: all of them are shown
                // together once they reach full readiness and hidden again if that readiness is
                // lost.
                _fullReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                    @Override
                    public void onShowContent(Object handler) {
                        // Unblock child view visibility
                        for (IContent content : _children) {
                            content.getLifecycleDelegate().removeVisibilityBlocker(_children);
                        }
                    }

                    @Override
                    public void onHideContent(Object handler) {
                        // Block child view visibility
                        for (IContent content : _children) {
                            content.getLifecycleDelegate().addVisibilityBlocker(_children);
                        }
                    }
                }, IContentLifecycle.ReadyState.FULL, _threadUtils);
            }
        }
    }

    void registerChildrenForBinding(OverlayBindingActionService bindingActionService) {
        for (IContent child : _children) {
            // The cast holds because the only entries in _children come from the factory as
            // IOverlayView. Before initialization the list is empty, so nothing is registered.
            IOverlayView overlayView = (IOverlayView) child;

            bindingActionService.registerOverlay(overlayView.getArticle(), overlayView.getData(), overlayView.getView());
        }
    }

    void unregisterChildrenForBinding(OverlayBindingActionService bindingActionService) {
        for (IContent child : _children) {
            IOverlayView overlayView = (IOverlayView) child;

            // Unregisters the same article and data pairs that registerChildrenForBinding passed
            // in.
            bindingActionService.unregisterOverlay(overlayView.getArticle(), overlayView.getData());
        }
    }

    void resetToInitialState() {
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean anyUpdated = false;
        for (IContent child : _children) {
            IOverlayView overlayView = (IOverlayView) child;

            // The child call comes before the ||, so every child's layer type is set even after
            // one has already reported a change.
            anyUpdated = overlayView.setLayerType(layerType) || anyUpdated;
        }

        return anyUpdated;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // The estimate is the sum of the children's estimates, which is zero before initialization
        // or when no child exists.
        int sum = 0;
        for (IContent child : _children) {
            sum += child.getMemoryEstimate(lifecycleState);
        }

        return sum;
    }

    // IScalableContent
    @Override
    public void setScalingFactor(float anchorScalingFactor, float ownScalingFactor, Rect viewport, boolean animate) {
        // Only a change in the own factor triggers an update; a new anchor factor or viewport with
        // the same own factor is ignored. Children receive the same factors unchanged.
        if (ownScalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = viewport;
            _scalingFactor = ownScalingFactor;

            // Iterates the attached child views rather than _children, so only views that
            // implement IScalableContent are rescaled.
            for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
                View child = getChildAt(i);

                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setScalingFactor(anchorScalingFactor, ownScalingFactor, viewport, animate);
                }
            }

            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
        // The viewport is stored even when no child is scalable, so views added later receive it
        // through addView.
        _childViewport = viewport;

        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);

            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(_childViewport, animate);
            }
        }

        requestLayout();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // New scalable children take the current factors and viewport before attachment, with
        // animation requested.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        super.addView(child, index, params);
    }
    // END IScalableContent

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make sure we propagate the scaling to the children
        for (IContent overlayView : _children) {
            View view = overlayView.getView();

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Each child is measured exactly at its unscaled size times the factor, rounded; 100
            // by 50 at 1.5 gives 150 by 75.
            int width = Math.round(params.width * _scalingFactor);
            int height = Math.round(params.height * _scalingFactor);

            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // This view's own size is the parent overlay's current bounds scaled the same way, not the
        // extent of the children.
        Rect currentBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        setMeasuredDimension(Math.round(currentBounds.width() * _scalingFactor), Math.round(currentBounds.height() * _scalingFactor));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (IContent overlayView : _children) {
            View view = overlayView.getView();

            // GONE children are not positioned, and only children with RelativeLayout params carry
            // the margins that give their position.
            if (view.getVisibility() != GONE) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

                if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    // re-layout the view
                    RelativeLayout.LayoutParams positionalParams = (RelativeLayout.LayoutParams) layoutParams;
                    // The right and bottom edges scale the sum of margin and size before rounding,
                    // so rounding errors in the left edge and width are not added together.
                    view.layout(Math.round(positionalParams.leftMargin * _scalingFactor), Math.round(positionalParams.topMargin * _scalingFactor), Math.round((positionalParams.leftMargin + positionalParams.width) * _scalingFactor), Math.round((positionalParams.topMargin + positionalParams.height) * _scalingFactor));
                }
            }
        }
    }
}
