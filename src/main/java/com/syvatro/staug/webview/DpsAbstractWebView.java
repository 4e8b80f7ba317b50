/*
 * A WebView that decides, one touch gesture at a time, whether its events go to the web page or to
 * a shared, injected central gesture detector used for viewer navigation, and that loads and
 * unloads its page for a content lifecycle delegate. onTouchEvent stores copies of down and up
 * events, resets per-gesture state on each down, and hands each event to routeEvent. routeEvent
 * sends events either to the WebView or, for the central target, to the detector in screen
 * coordinates, switching back to the WebView mid-gesture if the view is dragged back past its
 * start and the page can still scroll that way. On API 15, events arriving before
 * setDownReturned(true) are cached and replayed to the detector when no answer comes. loadContent
 * and unloadContent set the delegate's ready state and visibility blocker, so _lifecycleDelegate
 * must be set before they run.
 */
package com.syvatro.staug.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.IScalableContent;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;
import com.syvatro.staug.folioview.gesture.FolioViewGestureListener;
import com.syvatro.staug.folioview.gesture.HasOnDoubleTapListener;
import com.syvatro.staug.folioview.gesture.HasOnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.folioview.gesture.VisibilityOverrider;
import com.syvatro.staug.jsapi.JsApiMediator;
import com.syvatro.staug.jsapi.ReadingApiMediator;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.UriUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.web.DpsWebChromeClient;
import com.syvatro.staug.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    /**
     * volatile so that a write from another thread is seen by the reads in onTouchEvent and
     * _replayToCentral on the UI thread.
     */
    private volatile boolean _downReturned;
    /**
     * Raw screen coordinates of the last event that got past the early returns in onTouchEvent,
     * exposed through getLatestX and getLatestY.
     */
    private float _latestY;
    private float _latestX;

    private enum Direction {
        NONE,
        LEFT,
        RIGHT
    }

    /**
     * Tracks the view's own horizontal position on screen while a gesture goes to the central
     * target: offsetXPos is its x at the down, prevXPos its x at the previous move, and direction
     * the last direction of travel.
     */
    private class GestureMotionState {
        public int offsetXPos;
        public int prevXPos;
        public Direction direction;

        public GestureMotionState() {
            this.offsetXPos = 0;
            this.prevXPos = 0;
            this.direction = Direction.NONE;
        }

        public void reset() {
            // Writes through the outer _gestureMotionState and the shared _viewLocation buffer
            // instead of this object; that is the outer class's only instance, so both refer to
            // the same state.
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            direction = Direction.NONE;
        }
    }

    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    protected FolioViewGestureDetector _centralGestureDetector;

    @Inject
    protected FolioViewGestureListener _centralGestureListener;

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected NetworkUtils _networkUtils;


    @Inject
    WebViewUtils _webViewUtils;
    /**
     * Returned for both the gesture and the double-tap listener; it is built in the constructor
     * after injection and initViews.
     */
    protected DpsWebViewGestureListener _localGestureListener = null;
    /**
     * Left null here; loadContent, unloadContent, makeVisible and, on API 19 and above,
     * onCreateInputConnection dereference it without a check.
     */
    protected IContentLifecycle _lifecycleDelegate = null;
    protected boolean _scaleContentToFit = true;
    protected boolean _useTransparentBackground = false;
    protected boolean _userInteractionEnabled = true;
    protected Uri _uri = null;
    /**
     * Fragment for the next load; loadContent takes it with getAndSet(null), so it is used by one
     * load only.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
    /**
     * True once loadUrl has been issued for _uri; unloadContent and forceNextReload clear it so
     * the next loadContent loads again.
     */
    protected boolean _hasLoaded = false;
    /**
     * Posted 100 ms after an up on API 15 while the target is still unknown. If setDownReturned
     * has not been called by then, every cached event is replayed to the central detector;
     * setDownReturned removes the pending post.
     */
    private Runnable _replayToCentral = new Runnable() {

        @Override
        public void run() {
            if(!_downReturned) {
                for (MotionEvent ev : _motionEventCache) {
                    // The warning is logged once per cached event, not once per replay.
                    DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
                    _centralGestureDetector.onTouchEvent(ev);
                }
            }
        }

    };

    protected boolean _hasSentDownToWebView = false;
    /**
     * Receiver of the current gesture: UNKNOWN after each down, WEBVIEW after a second pointer or
     * a scroll decision, CENTRAL when handed to the viewer's detector.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    /**
     * These hold copies from MotionEvent.obtain, because the framework may reuse the event it
     * passes in; resetGestureState recycles whatever is still stored.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;
    /**
     * API 15 only: copies of the events received before the down was answered, kept for replay to
     * the central detector.
     */
    private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();
    private int _numUnansweredEvents = 0;
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    private final int[] _viewLocation = new int[2];

    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The version check comes first, so the delegate is only read on API 19 and above, and
        // only while the content is in view.
        if (Build.VERSION.SDK_INT >= 19 && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            // if this web view uses an HTML input element, stop using hardware acceleration
            // of this web view when its keyboard opens.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // isAcceptingText is true while an editor is connected to the keyboard; the layer
            // change stays in effect after this call.
            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now turning off hardware acceleration in webview with URI: %s.", _uri);
                this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Injection must come before initViews, which calls _webViewUtils.applyViewerConfig; otherwise
     * that field would still be null.
     */
    public DpsAbstractWebView(Context context, String articleName) {
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        initViews(articleName);
        this._localGestureListener = new DpsWebViewGestureListener(this);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Above API 15, each touch first reports the current scroll position as unchanged to
        // onScrollChanged, even when interaction is disabled.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
        }

        // Returning false leaves the event unconsumed, so the parent may handle it.
        if (!_userInteractionEnabled) {
            return false;
        }

        final int actionMasked = event.getActionMasked();
        // If the shared detector already holds a pointer from a gesture that has not ended, this
        // new down is refused; declining a down also means no further events of that gesture
        // arrive here.
        if (_centralGestureDetector.isDpsHandlingPointer() && actionMasked == MotionEvent.ACTION_DOWN) {
            return false;
        }

        // A second pointer hands the rest of the gesture to the WebView, whatever target was
        // chosen before.
        if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            this.setGestureTarget(GestureTarget.WEBVIEW);

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                /* Cancel the first pointer's gesture in the webview, then replay its down event. */
                MotionEvent faux = MotionEvent.obtain(_latestDownEvent);
                faux.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(faux);

                super.onTouchEvent(_latestDownEvent);
            }
        }

        int loc[] = new int[2];
        this.getLocationOnScreen(loc);

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Claiming the pointer here is what makes other views sharing this detector refuse
            // their own downs (see the check above) until an up or cancel releases it.
            _centralGestureDetector.setDpsHandlingPointer(true);
            this.resetGestureState(event, loc);
        } else if (actionMasked == MotionEvent.ACTION_UP) {
            _centralGestureDetector.setDpsHandlingPointer(false);
            // A copy is kept; resetGestureState recycles it at the next down unless
            // retrieveLatestUpEventForConsumption has taken it first.
            this.setLatestUpEvent(MotionEvent.obtain(event));
        } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
            _centralGestureDetector.setDpsHandlingPointer(false);
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (this.getGestureTarget() == GestureTarget.UNKNOWN) {
                // The counter is raised after this check, so the decision falls on the fifth
                // unanswered event: the down and three moves bring it to 4, and the next event
                // sees 4 > 3.
                if (_numUnansweredEvents > 3) {
                    DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");
                    // dx and dy are first cached position minus last, so they are positive when
                    // the finger moved left or up; for example, first x 300 and last x 240 give dx
                    // 60, a leftward drag, which canWebViewScroll treats as scrolling right.
                    int dx = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());
                    int dy = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());
                    if (this.canWebViewScroll(dx, dy)) {
                        this.setGestureTarget(GestureTarget.WEBVIEW);
                    } else {
                        this.setGestureTarget(GestureTarget.CENTRAL);
                        // The detector receives the whole cached sequence, starting with the down,
                        // so it sees a complete gesture; the WebView, which already received those
                        // events, then gets a cancel built from the stored down.
                        for (MotionEvent ev : _motionEventCache) {
                            DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", actionMasked, ev.getRawX(), ev.getRawY());
                            _centralGestureDetector.onTouchEvent(ev);
                        }
                        if (_latestDownEvent != null) {
                            MotionEvent faux = MotionEvent.obtain(_latestDownEvent);
                            faux.setAction(MotionEvent.ACTION_CANCEL);
                            this.consumeTouchEvent(faux);
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    postDelayed(_replayToCentral, 100);
                }

                // The counter and cache keep growing only until setDownReturned(true); the event
                // that triggered the decision above is cached as well.
                if (!_downReturned) {
                    _numUnansweredEvents++;
                    _motionEventCache.add(MotionEvent.obtain(event));
                }
            }
        }

        _latestX = event.getRawX();
        _latestY = event.getRawY();
        DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", actionMasked, event.getRawX(), event.getRawY(), _gestureTarget);
        // Every event that gets this far is consumed, whichever target routeEvent picks.
        this.routeEvent(event);
        return true;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean result = false;
        if (layerType == WebView.LAYER_TYPE_SOFTWARE || layerType == WebView.LAYER_TYPE_HARDWARE) {
            super.setLayerType(layerType, null);
            result = true;
        }
        return result;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        return 0;
    }

    @Override
    public boolean actingVisible() {
        return true;
    }

    @Override
    public void setScalingFactor(float from, float to, Rect r, boolean p3) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (Float.compare(from, to) != 0 && this.getLayerType() != WebView.LAYER_TYPE_SOFTWARE) {
                DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
                this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }

    /**
     * Hands the stored down to the caller and clears the field, so the caller takes ownership and
     * resetGestureState will not recycle it.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent ev = getLatestDownEvent();
        setLatestDownEvent(null);
        return ev;
    }

    /**
     * Same hand-over for the stored up event.
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        MotionEvent ev = getLatestUpEvent();
        setLatestUpEvent(null);
        return ev;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Marks the current down as answered, which stops caching and counting and cancels a pending
     * replay; the next down clears the flag again.
     */
    public void setDownReturned(boolean b) {
        _downReturned = b;
        this.removeCallbacks(_replayToCentral);
    }

    /**
     * Passes the event straight to WebView's own handling, bypassing the routing in onTouchEvent.
     */
    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True once the page is scrolled away from its left edge; isOffsetY does the same for the top
     * edge.
     */
    public boolean isOffsetX() {
        return this.getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return this.getScrollY() > 0;
    }

    /**
     * Whether this WebView accepts user touch input
     */
    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget g) {
        _gestureTarget = g;
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    private void setLatestDownEvent(MotionEvent event) {
        _latestDownEvent = event;
    }

    private MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    private void setLatestUpEvent(MotionEvent event) {
        _latestUpEvent = event;
    }

    /**
     * For the CENTRAL target, events go to the detector, and move events are also used to watch
     * the view's x on screen; any other target, including UNKNOWN, goes straight to the WebView.
     */
    private void routeEvent(MotionEvent event) {
        if (_gestureTarget == GestureTarget.CENTRAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                this.getLocationOnScreen(_viewLocation);
                // When x has not changed, direction keeps its previous value.
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.direction = Direction.RIGHT;
                }
                // Hands over only on the move where the view crosses back onto or past its start
                // x. For example, with start 0, the previous x at 40 and the current x at -10
                // moving LEFT, the WebView takes the gesture if its page can still scroll right.
                if (_gestureMotionState.direction == Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos && _viewLocation[0] <= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        this.setGestureTarget(GestureTarget.WEBVIEW);
                    }
                } else if (_gestureMotionState.direction == Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos && _viewLocation[0] >= _gestureMotionState.offsetXPos) {
                    if (willWebViewScroll(_gestureMotionState)) {
                        this.setGestureTarget(GestureTarget.WEBVIEW);
                    }
                }
                // Updated after the checks, so the crossing test compares this move with the one
                // before it.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }
            if (_gestureTarget == GestureTarget.CENTRAL) {
                this.sendToCentral(event);
                // The WebView also gets the closing up or cancel, so it sees the end of the
                // gesture even though the detector handled it.
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(event);
                }
            } else {
                super.onTouchEvent(event);
            }
        } else {
            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        // Rewrites the event's location to raw screen coordinates so the detector gets positions
        // independent of this view's placement; this changes the caller's event object as well.
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
    }

    /**
     * Decides from a drag vector whether the page has room to scroll that way. The slope is
     * |dY/dX|: above 1 checks vertically, otherwise horizontally. For example, dX 10 and dY 30
     * give slope 3, and because dY > 0 (finger moved up) it checks for room below. When both dX
     * and dY are 0, the slope is 1, the horizontal branch logs an error, and false is returned.
     */
    private boolean canWebViewScroll(int dX, int dY) {
        float slope;

        if (dX != 0) {
            slope = Math.abs((float) dY / dX);
        } else {
            if (dY != 0) {
                slope = Float.MAX_VALUE;
            } else {
                slope = 1.0F;
            }
        }

        int vScrollOffset;
        int vScrollExtent;
        int vScrollRange;

        if (slope > 1.0F) { /* Vertical Scrolling */
            vScrollOffset = this.getVerticalScrollOffset();
            if (dY < 0) { /* Finger down / scrolling up */
                if (vScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
                    return true;
                }
            } else if (dY > 0) { /* finger Up / scrolling down */
                vScrollExtent = this.getVerticalScrollExtent();
                vScrollRange = this.getVerticalScrollRange();
                // Example: range 2000, extent 800 and offset 1100 sum to 1900 < 2000, leaving
                // availableY 100, so the result is true.
                if ((vScrollExtent + vScrollOffset) < vScrollRange) { /* There must be more scrolling space below */
                    int availableY = vScrollRange - (vScrollExtent + vScrollOffset);
                    if (availableY > 0) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
                        return true;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
            }
        } else { /* Horizontal Scrolling */
            int hScrollOffset = this.getHorizontalScrollOffset();

            if (dX < 0) { /* finger right / scrolling left */
                if (hScrollOffset > 0) {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
                    return true;
                }
            } else if (dX > 0) { /* finger left / scrolling right */
                // The vertical-named locals are reused here to hold horizontal values.
                vScrollExtent = this.getHorizontalScrollExtent();
                vScrollRange = this.getHorizontalScrollRange();
                if ((vScrollExtent + hScrollOffset) < vScrollRange) { /* There must be more scrolling space to the right */
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", (vScrollRange - (vScrollExtent + hScrollOffset)));
                    return true;
                }
            } else {
                DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
            }
        }

        return false;
    }

    /**
     * Runs on every down: recycles the previous stored up and down, stores a copy of the new down,
     * reports the scroll position, and resets the target, the answered flag, the counter, the
     * cache and the motion state for the new gesture.
     */
    private void resetGestureState(MotionEvent event, int loc[]) {
        MotionEvent upEv = this.getLatestUpEvent();
        this.setLatestUpEvent(null);
        if (upEv != null) {
            upEv.recycle();
        }
        MotionEvent downEv = this.getLatestDownEvent();
        this.setLatestDownEvent(MotionEvent.obtain(event));
        if (downEv != null) {
            downEv.recycle();
        }
        this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
        _hasSentDownToWebView = false;
        this.setGestureTarget(GestureTarget.UNKNOWN);
        _downReturned = false;

        _numUnansweredEvents = 0;
        _motionEventCache.clear();
        // Records the view's current screen x as both the start and the previous position for this
        // gesture.
        _gestureMotionState.reset();
    }

    public int getVerticalScrollExtent() {
        return this.computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return this.computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return this.computeVerticalScrollRange();
    }

    public int getHorizontalScrollExtent() {
        return this.computeHorizontalScrollExtent();
    }

    public int getHorizontalScrollOffset() {
        return this.computeHorizontalScrollOffset();
    }

    public int getHorizontalScrollRange() {
        return this.computeHorizontalScrollRange();
    }

    /**
     * The zoom settings are applied on every call, but the page settings and the load only when
     * not loaded. Returns true whenever a load was needed, even if the URI was not resolvable and
     * nothing was loaded; either way the view is made visible and marked FULL.
     */
    public boolean loadContent() {

        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);

        this.getSettings().setSupportZoom(true);
        this.getSettings().setBuiltInZoomControls(true);
        this.getSettings().setDisplayZoomControls(false);

        boolean wasUnloaded = false;
        if (!_hasLoaded) {
            if (_scaleContentToFit) {
                this.getSettings().setLoadWithOverviewMode(true);
                this.getSettings().setUseWideViewPort(true);
            }

            if (_useTransparentBackground) {
                this.setBackgroundColor(Color.TRANSPARENT);
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }
            }

            if (UriUtils.isResolvableUri(_uri, _networkUtils)) {
                Uri.Builder builder = _uri.buildUpon();
                // The stored anchor becomes the URL fragment and is consumed, so a later reload
                // uses no anchor unless one is set again.
                builder.encodedFragment(_namedAnchor.getAndSet(null));
                String loadedUrl = builder.build().toString();
                DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", loadedUrl);
                this.loadUrl(loadedUrl);
                // Set only when a load was actually issued, so an unresolvable URI leaves it false
                // and the next call tries again.
                _hasLoaded = true;
            }

            wasUnloaded = true;
        }

        makeVisible();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        return wasUnloaded;
    }

    public void forceNextReload() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        _hasLoaded = false;
    }

    public void unloadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
        // The blocker is added before the page is blanked, so the view stays hidden while it shows
        // the empty page; makeVisible, called from loadContent, removes it.
        _lifecycleDelegate.addVisibilityBlocker(this);
        this.loadUrl("about:blank");
        _hasLoaded = false;
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    void makeVisible() {
        _lifecycleDelegate.removeVisibilityBlocker(this);
        this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
    }

    @SuppressLint("NewApi")
    void initViews(String articleName) {
        // The viewer config is applied first; on API 16 and above, universal access from file URLs
        // is then turned off.
        _webViewUtils.applyViewerConfig(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // Page scripts reach this view through this registered object, which is built from this
        // view and the article name.
        this.addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), articleName), "_adobedps_native_overlay");
        this.setWebViewClient(new DpsWebViewClient());
        this.setWebChromeClient(new DpsWebChromeClient());
    }

    /**
     * Both choices register under the same name, so a later call replaces whichever mediator was
     * registered before.
     */
    protected void setReadingApiEnabled(boolean val) {
        if (val) {
            this.addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
        } else {
            this.addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
        }
    }

    /**
     * Returns whether the page can still scroll in the direction opposite to the view's motion.
     * LEFT is true unless the right edge is reached; for example, range 1200, width 400 and
     * scrollX 800 are at the edge, so the result is false. RIGHT is true unless scrollX is 0, and
     * NONE is always false.
     */
    private boolean willWebViewScroll(GestureMotionState stateObj) {
        boolean willWebViewScroll = false;
        int max = this.computeHorizontalScrollRange();
        int width = this.getWidth();
        int scrollX = this.getScrollX();

        if (stateObj.direction == Direction.LEFT) {
            if (width + scrollX != max) {
                willWebViewScroll = true;
            }
        } else if (stateObj.direction == Direction.RIGHT) {
            if (scrollX != 0) {
                willWebViewScroll = true;
            }
        }

        return willWebViewScroll;
    }
}
