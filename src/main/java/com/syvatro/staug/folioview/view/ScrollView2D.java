package com.syvatro.staug.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.IScalableContent;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;
import com.syvatro.staug.folioview.gesture.HasOnDoubleTapListener;
import com.syvatro.staug.folioview.gesture.HasOnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.syvatro.staug.folioview.gesture.OnGestureListener.Vector2D;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A view that pans and zooms a content area of chunkWidth x horizontalChunks by chunkHeight x
 * verticalChunks content pixels. Its children go into the content view, where they are placed by
 * their margins and sizes (content pixels) times the current scale. It takes no touches itself:
 * the central FolioViewGestureListener hands it scrolls, flings, taps and scale events. Positions
 * given to and reported by it are unscaled content pixels.
 */
public class ScrollView2D extends ViewGroup implements HasOnGestureListener, HasOnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Told of every scroll (and of scale changes), with offsets in unscaled content pixels.
     */
    public interface ScrollListener {
        void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldX, int oldY);
    }

    /**
     * The axis along which a released or flung gesture settles on a chunk boundary.
     */
    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    /**
     * Whether a fling may run past the content edge and spring back.
     */
    public enum OverscrollType {
        NONE,
        ELASTIC
    }

    /**
     * An edge of the viewport, for getChunkIndex.
     */
    public enum ViewportRegion {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM
    }

    /**
     * Taps on this view. Returning true claims the tap; a double tap that is not claimed zooms
     * when double-tap zoom is enabled.
     */
    public static class ScrollView2DGestureListener {
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }
    }

    /**
     * One animation step every 16 ms, about 60 frames a second.
     */
    private static final long FRAME_DELAY_MS = 16;
    private static final int SNAP_DURATION_MS = 250;
    /**
     * Without explicit limits, zoom goes from the default scale up to this many times it.
     */
    private static final float DEFAULT_MAX_ZOOM = 4.0f;
    /**
     * A double tap zooms in by this factor (within the limits).
     */
    private static final float DOUBLE_TAP_ZOOM = 2.0f;
    /**
     * A scaled chunk at most this many pixels larger than the viewport still snaps.
     */
    private static final int SNAP_TOLERANCE_PX = 2;

    /**
     * Filled by the inject call in the constructor; null before it.
     */
    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewGestureDetector _gestureDetector;

    @Inject
    ScrollerFactory _scrollerFactory;

    private final ContentView _contentView;
    private final OverScroller _scroller;
    private final int _overflingDistance;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private ScrollView2DGestureListener _gestureListener = null;

    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;

    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    /**
     * May be fractional, leaving the last chunk partly shown. For example, 2.5 chunks give indices
     * 0 to 2.
     */
    private float _horizontalChunks = 1f;
    private float _verticalChunks = 1f;

    /**
     * _anchorScale is the scale the content renders at without zoom; _defaultScale is where
     * setScaleToDefault returns to. Limits follow the default scale until setScalingLimits.
     */
    private float _scale = 1f;
    private float _anchorScale = 1f;
    private float _defaultScale = 1f;
    private float _minScale = 1f;
    private float _maxScale = DEFAULT_MAX_ZOOM;
    private boolean _hasScalingLimits = false;
    private final Rect _initialViewport = new Rect();

    /**
     * Set when the first movement of a gesture runs across the snapping axis; this view then
     * takes no movement along that axis until the next down.
     */
    private boolean _snapAxisLockedOut = false;
    private boolean _isFirstScroll = true;

    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                // Reposts itself until the scroller is done. finishAnimation removes the pending
                // post.
                _threadUtils.postOnUiThread(this, FRAME_DELAY_MS, true);
            } else {
                // A free fling may have left the snapping axis between chunks.
                settle();
            }
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _onGestureListener = new OnGestureListener.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling or snap where it is.
            finishAnimation();
            // A new gesture decides the axis lock-out again on its first movement.
            _isFirstScroll = true;
            _snapAxisLockedOut = false;
            return true;
        }

        @Override
        public Vector2D allowScroll(Vector2D distance) {
            // The first movement of a gesture that runs across the snapping axis keeps this view
            // from moving along that axis until the next down.
            if (_isFirstScroll) {
                _isFirstScroll = false;
                // Example: with HORIZONTAL_ONLY, a first move of (2, 9) is mostly vertical, so
                // this view takes no horizontal movement until the next down.
                _snapAxisLockedOut = (_snappingType == SnappingType.HORIZONTAL_ONLY && Math.abs(distance.y) > Math.abs(distance.x))
                        || (_snappingType == SnappingType.VERTICAL_ONLY && Math.abs(distance.x) > Math.abs(distance.y));
            }
            // While this view sits between two chunks, the movement along its snapping axis is
            // kept for it, so it first goes back onto a chunk before inner views move again.
            Vector2D allowed = new Vector2D(distance);
            // isBetweenChunks can only be true along an active snapping axis, so a free axis is
            // never held back.
            if (isBetweenChunks(true)) {
                allowed.x = 0;
            }
            if (isBetweenChunks(false)) {
                allowed.y = 0;
            }
            return allowed;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D distance) {
            // No panning during a pinch; the movement passes to outer views.
            if (!_scrollingEnabled || _gestureDetector.isScaling()) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.consumed.x = scrollAmount(distance.x, true);
            descriptor.consumed.y = scrollAmount(distance.y, false);
            if (descriptor.consumed.x == 0 && descriptor.consumed.y == 0) {
                return null;
            }
            // The part not taken, stopped by the content edge or a chunk boundary, is handed back
            // for outer views.
            descriptor.delta.x = distance.x - descriptor.consumed.x;
            descriptor.delta.y = distance.y - descriptor.consumed.y;
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D worldScroll, Vector2D worldMousePosition, ScrollDescriptor descriptor) {
            // Only the consumed part moves this view; worldScroll and the offered delta are not
            // used.
            scrollTo(getScrollX() + descriptor.consumed.x, getScrollY() + descriptor.consumed.y);
            return descriptor.consumed;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_scrollingEnabled || _gestureDetector.isScaling()) {
                return false;
            }
            // When both speeds are equal, the fling counts as horizontal.
            return fling(Math.abs(velocityX) >= Math.abs(velocityY), velocityX, velocityY);
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // A running fling or snap settles itself when it ends, in _animationStep. Settling
            // here would cut it short.
            if (_scroller.isFinished()) {
                settle();
            }
            // Does not claim the up, so the other targets' results decide.
            return false;
        }

        @Override
        public void onCancel() {
            if (_scroller.isFinished()) {
                settle();
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                return true;
            }
            // No zoom when it is disabled, or when min and max leave no range.
            if (!_doubletapEnabled || !_scalingEnabled || getMaxScale() <= getMinScale()) {
                return false;
            }
            // Zoomed in goes back to the default scale; otherwise zoom in around the tap.
            int[] location = new int[2];
            // Event coordinates are screen coordinates. Subtracting the view's screen position
            // gives the focus in view pixels.
            getLocationOnScreen(location);
            // Example: with default 1 and max 4 the tap zooms to 2; with max 1.5 it stops at 1.5.
            // Any scale above the default goes back to the default.
            float target = (_scale > _defaultScale) ? _defaultScale : Math.min(getMaxScale(), _defaultScale * DOUBLE_TAP_ZOOM);
            finishAnimation();
            applyScale(target, e.getX() - location[0], e.getY() - location[1], true);
            // The new offset may sit between chunks or outside the content; settle brings it onto
            // a chunk.
            settle();
            return true;
        }
    };


    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // Uses the injected _scrollerFactory, so it must follow the inject call above.
        _scroller = _scrollerFactory.createOverScroller(context);
        _overflingDistance = ViewConfiguration.get(context).getScaledOverflingDistance();
        _contentView = new ContentView(context);
        // Calls super.addView, because this class's addView sends children into the content view
        // instead.
        super.addView(_contentView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


    /** Listeners and switches **/

    public void addScrollListener(ScrollListener listener) {
        // Adding the same listener twice has no effect.
        if (!_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public void setVerticalOverscrollType(OverscrollType type) {
        _verticalOverscrollType = type;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _onGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _onGestureListener;
    }


    /** Content and scale **/

    /**
     * Sets the content area (in content pixels) and the snapping axis. Chunk counts may be
     * fractional, e.g. 2.5 pages.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunks,
                                                 int chunkHeight, float verticalChunks) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _horizontalChunks = horizontalChunks;
        _chunkHeight = chunkHeight;
        _verticalChunks = verticalChunks;
        requestLayout();
        _contentView.requestLayout();
    }

    /**
     * Sets the scale the content renders at (which also becomes the default scale) and the
     * current scale, and passes both with the viewport to the IScalableContent children.
     */
    public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean ignoreCheck) {
        _anchorScale = anchorScale;
        _defaultScale = anchorScale;
        if (viewport != null) {
            _initialViewport.set(viewport);
        }
        // An unchanged scale is skipped unless ignoreCheck forces the children to be told again.
        if (ignoreCheck || scale != _scale) {
            // Focus (0, 0) keeps the content at the viewport's left and top edges in place.
            applyScale(scale, 0, 0, true);
        }
    }

    /**
     * Sets the zoom range and the default scale; with applyInitialScale the view goes to it now.
     */
    public void setScalingLimits(float minScale, float maxScale, float initialScale, boolean applyInitialScale) {
        _minScale = minScale;
        _maxScale = maxScale;
        // The anchor scale stays as it is; only the zoom range and the default scale change.
        _defaultScale = initialScale;
        _hasScalingLimits = true;
        if (applyInitialScale) {
            applyScale(initialScale, 0, 0, true);
        }
    }

    /**
     * Returns to the default scale, keeping the content at the viewport's top left corner, and
     * settles at once on the nearest chunk.
     */
    public void setScaleToDefault() {
        if (_scale != _defaultScale) {
            applyScale(_defaultScale, 0, 0, true);
            // Snaps at once with scrollTo, without the animated settle.
            scrollTo(snapPosition(getScrollX(), true, 0), snapPosition(getScrollY(), false, 0));
        }
    }

    public ViewGroup getContentView() {
        return _contentView;
    }

    /**
     * Children go into the content view. Their (RelativeLayout or other margin) layout params are
     * in content pixels; IScalableContent children get the current scale first.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The child gets the current scale before it is added, so its first layout already uses
        // it.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScale, _scale, getViewport(), true);
        }
        _contentView.addView(child, index, params);
    }

    @Override
    public void removeView(View child) {
        _contentView.removeView(child);
    }


    /** Position **/

    /**
     * Scrolls to the given unscaled content position, which is multiplied by the current scale.
     */
    public void scrollToScaledPosition(int x, int y) {
        // Example: at scale 2, (100, 50) scrolls to (200, 100), clamped to the content.
        scrollTo(clamp(Math.round(x * _scale), 0, getMaxScrollX()), clamp(Math.round(y * _scale), 0, getMaxScrollY()));
    }

    /**
     * Stops a running fling or snap where it is, so that a scroll that follows is not overridden.
     */
    public void finishAnimation() {
        // The pending step is removed first, so it cannot move the view again after the scroller
        // stops.
        _threadUtils.removeUiThreadRunnable(_animationStep);
        _scroller.forceFinished(true);
    }

    /**
     * The index of the chunk under the given edge of the viewport.
     */
    public int getChunkIndex(ViewportRegion region) {
        switch (region) {
            case LEFT:
                return chunkAt(getScrollX(), _chunkWidth, _horizontalChunks);
            case RIGHT:
                // The last visible pixel. Before layout the width is 0, and the viewport is taken
                // as one pixel wide.
                return chunkAt(getScrollX() + Math.max(getWidth(), 1) - 1, _chunkWidth, _horizontalChunks);
            case TOP:
                return chunkAt(getScrollY(), _chunkHeight, _verticalChunks);
            default:
                return chunkAt(getScrollY() + Math.max(getHeight(), 1) - 1, _chunkHeight, _verticalChunks);
        }
    }

    private int chunkAt(int scaledPosition, int chunkSize, float chunks) {
        // An unset chunk size gives index 0 instead of dividing by zero.
        if (chunkSize <= 0) {
            return 0;
        }
        // Example: chunk 768 at scale 0.5 is 384 pixels, so offset 800 is chunk 2. With 2.5 chunks
        // the index is at most 2.
        int index = (int) Math.floor(scaledPosition / (chunkSize * _scale));
        return clamp(index, 0, Math.max((int) Math.ceil(chunks) - 1, 0));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        notifyScrollListeners(l, t, oldl, oldt);
    }

    /**
     * Listeners get unscaled offsets inside the content, also while a fling runs past an edge.
     */
    private void notifyScrollListeners(int l, int t, int oldl, int oldt) {
        // Offsets are clamped first, so an overscroll past an edge reports the edge. Example:
        // scale 2 and offset 301 report 151.
        int x = Math.round(clamp(l, 0, getMaxScrollX()) / _scale);
        int y = Math.round(clamp(t, 0, getMaxScrollY()) / _scale);
        int oldX = Math.round(clamp(oldl, 0, getMaxScrollX()) / _scale);
        int oldY = Math.round(clamp(oldt, 0, getMaxScrollY()) / _scale);
        // Iterates over a copy, so a listener may add listeners while it is being notified.
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }

    private int getContentWidth() {
        // Example: chunk width 768, 2.5 chunks and scale 0.5 give 960 pixels.
        return Math.round(_chunkWidth * _horizontalChunks * _scale);
    }

    private int getContentHeight() {
        return Math.round(_chunkHeight * _verticalChunks * _scale);
    }

    private int getMaxScrollX() {
        // Content narrower than the view cannot scroll, so the maximum is 0.
        return Math.max(getContentWidth() - getWidth(), 0);
    }

    private int getMaxScrollY() {
        return Math.max(getContentHeight() - getHeight(), 0);
    }

    private float getMinScale() {
        // Without explicit limits the view never zooms out below the default scale.
        return _hasScalingLimits ? _minScale : _defaultScale;
    }

    private float getMaxScale() {
        return _hasScalingLimits ? _maxScale : _defaultScale * DEFAULT_MAX_ZOOM;
    }

    /**
     * The visible part of the content view, in its (scaled) pixels. Before the first layout it is
     * the viewport last given to setScalingFactor.
     */
    private Rect getViewport() {
        if (getWidth() == 0 || getHeight() == 0) {
            return new Rect(_initialViewport);
        }
        return new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }


    /** Snapping, flinging and settling **/

    /**
     * How much of a movement this view takes along one axis: up to the content edge and, along a
     * snapping axis, up to the next chunk boundary; the rest goes on to outer views.
     */
    private int scrollAmount(int distance, boolean horizontal) {
        boolean snapAxis = (horizontal ? SnappingType.HORIZONTAL_ONLY : SnappingType.VERTICAL_ONLY) == _snappingType;
        // While locked out, all movement along the snapping axis passes on to outer views.
        if (distance == 0 || (_snapAxisLockedOut && snapAxis)) {
            return 0;
        }
        int position = horizontal ? getScrollX() : getScrollY();
        int target = clamp(position + distance, 0, horizontal ? getMaxScrollX() : getMaxScrollY());
        if (isSnapActive(horizontal)) {
            // Example: chunk 1000, offset 1500, distance +800. The target 2300 is capped at
            // boundary 2000, so 500 is taken and 300 passed on.
            int boundary = snapPosition(position, horizontal, distance > 0 ? 1 : -1);
            target = (distance > 0) ? Math.min(target, boundary) : Math.max(target, boundary);
        }
        return target - position;
    }

    /**
     * Snapping applies along the snapping axis while a scaled chunk fits the viewport; zoomed in
     * further, the content pans freely.
     */
    private boolean isSnapActive(boolean horizontal) {
        if (horizontal) {
            return _snappingType == SnappingType.HORIZONTAL_ONLY && _chunkWidth > 0
                    && _chunkWidth * _scale <= getWidth() + SNAP_TOLERANCE_PX;
        }
        return _snappingType == SnappingType.VERTICAL_ONLY && _chunkHeight > 0
                && _chunkHeight * _scale <= getHeight() + SNAP_TOLERANCE_PX;
    }

    private boolean isBetweenChunks(boolean horizontal) {
        if (!isSnapActive(horizontal)) {
            return false;
        }
        int position = horizontal ? getScrollX() : getScrollY();
        // A position up to one pixel off a boundary still counts as on it, allowing for rounded
        // scaled boundaries.
        return Math.abs(position - snapPosition(position, horizontal, 0)) > 1;
    }

    /**
     * The chunk boundary to settle on: the nearest one (direction 0), or the next one in the
     * given direction. Off the snapping axis the position is only brought back inside the content.
     */
    private int snapPosition(int position, boolean horizontal, int direction) {
        int max = horizontal ? getMaxScrollX() : getMaxScrollY();
        if (!isSnapActive(horizontal)) {
            return clamp(position, 0, max);
        }
        float chunk = (horizontal ? _chunkWidth : _chunkHeight) * _scale;
        float page = position / chunk;
        // The small margin keeps a position rounded to a boundary on that boundary.
        int index = (direction > 0) ? (int) Math.floor(page + 0.01f) + 1
                : (direction < 0) ? (int) Math.ceil(page - 0.01f) - 1
                : Math.round(page);
        // Example: chunk 1000, offset 1999, direction +1: floor(2.009) + 1 = 3, giving 3000, since
        // 1999 counts as boundary 2000. Offset 2001 with direction -1: ceil(1.991) - 1 = 1, giving
        // 1000.
        return clamp(Math.round(index * chunk), 0, max);
    }

    /**
     * Flings along the dominant axis: a snapping axis goes to the next chunk, a free one glides
     * with the OverScroller. Returns false when this view cannot move that way, so an outer view
     * may take the fling.
     */
    private boolean fling(boolean horizontal, float velocityX, float velocityY) {
        int x = getScrollX();
        int y = getScrollY();
        float velocity = horizontal ? velocityX : velocityY;
        // Fling velocity follows the finger, so a leftward or upward (negative) fling moves the
        // offset forward.
        int direction = (velocity < 0) ? 1 : -1;
        if (isSnapActive(horizontal)) {
            int target = snapPosition(horizontal ? x : y, horizontal, direction);
            // Already at the last boundary in that direction, so the fling is left to outer views.
            if (target == (horizontal ? x : y)) {
                return false;
            }
            // The fling axis goes to the next chunk. The other axis goes to its nearest position
            // in the same animation.
            _scroller.startScroll(x, y, horizontal ? target - x : snapPosition(x, true, 0) - x,
                    horizontal ? snapPosition(y, false, 0) - y : target - y, SNAP_DURATION_MS);
        } else {
            int position = horizontal ? x : y;
            int max = horizontal ? getMaxScrollX() : getMaxScrollY();
            // At the content edge in the fling direction there is nothing to glide over.
            if ((direction > 0 && position >= max) || (direction < 0 && position <= 0)) {
                return false;
            }
            // Overfling only on axes that can scroll, and vertically only with elastic overscroll.
            int overX = (getMaxScrollX() > 0) ? _overflingDistance : 0;
            int overY = (getMaxScrollY() > 0 && _verticalOverscrollType != OverscrollType.NONE) ? _overflingDistance : 0;
            // Velocities are negated because the offset moves against the finger. Only the
            // dominant axis gets a velocity.
            _scroller.fling(x, y, horizontal ? -Math.round(velocityX) : 0, horizontal ? 0 : -Math.round(velocityY),
                    0, getMaxScrollX(), 0, getMaxScrollY(), overX, overY);
        }
        DpsLog.v(DpsLogCategory.GESTURE, "ScrollView2D fling from [%d, %d] to [%d, %d]", x, y,
                _scroller.getFinalX(), _scroller.getFinalY());
        // The first step runs on the next pass of the UI loop, then every FRAME_DELAY_MS.
        _threadUtils.postOnUiThread(_animationStep, 0, true);
        return true;
    }

    /**
     * After a gesture: glides onto the nearest chunk (or back inside the content), or, when
     * already there, tells the children of the new viewport.
     */
    private void settle() {
        int x = getScrollX();
        int y = getScrollY();
        int targetX = snapPosition(x, true, 0);
        int targetY = snapPosition(y, false, 0);
        // When off target, glide there. The last animation step calls settle again, which then
        // reports the viewport.
        if (targetX != x || targetY != y) {
            _scroller.startScroll(x, y, targetX - x, targetY - y, SNAP_DURATION_MS);
            _threadUtils.postOnUiThread(_animationStep, 0, true);
        } else {
            onScrollSettled();
        }
    }

    /**
     * Zoomed content renders only what is visible, so children learn the viewport once the
     * movement stops.
     */
    private void onScrollSettled() {
        // At the anchor scale the children get no viewport update.
        if (_scale != _anchorScale) {
            Rect viewport = getViewport();
            for (int i = 0; i < _contentView.getChildCount(); i++) {
                View child = _contentView.getChildAt(i);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setViewportWhenScaled(viewport, false);
                }
            }
        }
    }


    /** Zoom **/

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Declining lets the dispatcher offer the pinch to an outer view.
        if (!_scalingEnabled || getMaxScale() <= getMinScale()) {
            return false;
        }
        // A running fling or snap would otherwise keep moving the view during the zoom.
        finishAnimation();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // The detector's factor is relative to its previous event, so it multiplies the current
        // scale.
        applyScale(_scale * detector.getScaleFactor(), detector.getFocusX() - location[0],
                detector.getFocusY() - location[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Reapplies the current scale with isScaleEnding true, so children get a final call for
        // the finished scale.
        applyScale(_scale, 0, 0, true);
        settle();
    }

    /**
     * Sets the scale (within the limits) keeping the content under the focus point (view pixels)
     * in place, and passes it to the IScalableContent children.
     */
    private void applyScale(float scale, float focusX, float focusY, boolean isScaleEnding) {
        float newScale = Math.max(getMinScale(), Math.min(scale, getMaxScale()));
        float ratio = newScale / _scale;
        int oldX = getScrollX();
        int oldY = getScrollY();
        // Set before the clamps below, since the maximum offsets depend on the scale.
        _scale = newScale;
        // Keeps the content point under the focus fixed. Example: offset 100, focus 200, ratio 2:
        // content point 300 moves to 600, and the offset becomes 400, so the point is still 200
        // from the edge.
        int x = clamp(Math.round((oldX + focusX) * ratio - focusX), 0, getMaxScrollX());
        int y = clamp(Math.round((oldY + focusY) * ratio - focusY), 0, getMaxScrollY());

        // The viewport uses the new offset, before scrollTo applies it.
        Rect viewport = (getWidth() == 0 || getHeight() == 0) ? new Rect(_initialViewport)
                : new Rect(x, y, x + getWidth(), y + getHeight());
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(_anchorScale, _scale, viewport, isScaleEnding);
            }
        }
        // The content size depends on the scale, so both views need a new measure and layout.
        requestLayout();
        _contentView.requestLayout();
        // scrollTo reports through onScrollChanged. Only when the offset stays the same are
        // listeners told directly.
        if (x != oldX || y != oldY) {
            scrollTo(x, y);
        } else if (ratio != 1f && getHeight() > 0) {
            // The visible chunks change with the scale even when the offset stays (once laid out:
            // before that the offset is not yet the content's own position).
            notifyScrollListeners(x, y, oldX, oldY);
        }
    }


    /** Layout **/

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // The content view is always exactly the scaled content size, whatever this view's own
        // size.
        _contentView.measure(MeasureSpec.makeMeasureSpec(getContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getContentHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
        // A new size may leave the offset outside the content.
        if (_scroller.isFinished()) {
            int x = clamp(getScrollX(), 0, getMaxScrollX());
            int y = clamp(getScrollY(), 0, getMaxScrollY());
            if (x != getScrollX() || y != getScrollY()) {
                scrollTo(x, y);
            }
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return getContentWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return getContentHeight();
    }

    /**
     * Holds the scrolled children and places each by its margins and size times the scale.
     */
    private class ContentView extends ViewGroup {

        ContentView(Context context) {
            super(context);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            // Children added without params fill the whole content with zero margins.
            return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // GONE children are neither measured nor placed.
                if (child.getVisibility() != GONE) {
                    Rect frame = childFrame(child);
                    child.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
                }
            }
            // Takes the exact size that ScrollView2D passes in.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    Rect frame = childFrame(child);
                    child.layout(frame.left, frame.top, frame.right, frame.bottom);
                }
            }
        }

        /**
         * The child's place in scaled pixels; a MATCH_PARENT size is the whole content.
         */
        private Rect childFrame(View child) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int left = 0;
            int top = 0;
            if (params instanceof MarginLayoutParams) {
                left = ((MarginLayoutParams) params).leftMargin;
                top = ((MarginLayoutParams) params).topMargin;
            }
            // Any negative size, MATCH_PARENT or WRAP_CONTENT, means the whole unscaled content.
            float width = (params.width < 0) ? _chunkWidth * _horizontalChunks : params.width;
            float height = (params.height < 0) ? _chunkHeight * _verticalChunks : params.height;
            // Example: left margin 100 and width 200 at scale 1.5 give 150 to 450.
            return new Rect(Math.round(left * _scale), Math.round(top * _scale),
                    Math.round((left + width) * _scale), Math.round((top + height) * _scale));
        }
    }
}
