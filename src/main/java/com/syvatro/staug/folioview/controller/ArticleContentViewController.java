/*
 * Runs one article's reading view. It builds a two-dimensional scroll view sized from the
 * article's tiles, then creates, places, notifies and removes tile asset views and overlay views
 * as the memory manager assigns window locations and lifecycle states around the focused tile
 * index. Scroll state flows both ways: user scrolling becomes a new ScrollPosition on the article,
 * and the article's position-changed signal drives immediate screen enter and exit calls,
 * lifecycle invalidation and, for changes from other senders, a programmatic scroll. getTileIndex
 * dereferences _windowSize, so updateWindowSize must run before addMemoryEstimate or
 * setContentLifecycle in a lifecycle pass, and onLifecycleUpdateStarting resets the per-pass
 * overlay sets that both of them consult. Content stays behind this controller's visibility
 * blocker until a ContentReadyHandler reports the tile fully ready.
 */
package com.syvatro.staug.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.analytics.AnalyticsFolioController;
import com.syvatro.staug.content.ContentFactory;
import com.syvatro.staug.content.ContentReadyHandler;
import com.syvatro.staug.content.CrossfadeView;
import com.syvatro.staug.content.HtmlAssetView;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.content.OnImmediateScreenChangeListener;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.overlays.IOverlayDataStore;
import com.syvatro.staug.content.overlays.IOverlayView;
import com.syvatro.staug.content.overlays.OverlayFactory;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.folioview.view.ScrollView2D;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.ScrollPosition;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.CollectionUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Acts as the IOverlayDataStore handed to every overlay view it creates, and as a scroll listener
 * on its own scroll view so user scrolling is reported through onScrollChanged.
 */
public class ArticleContentViewController
        implements IOverlayDataStore, ScrollView2D.ScrollListener {

    /** Nested Types **/

    private static final class OverlayContentRef {
        /**
         * Starts at 1 because a ref is only built when an overlay is first placed. Each later
         * createAndPlaceOverlay for the same overlay adds one and each removeAndUnloadOverlay
         * takes one away, and the view is torn down once the count drops below 1. For example, an
         * overlay listed on tiles 2 and 3 reaches 2 once both tiles are placed, and unloading tile
         * 2 leaves 1, so the view stays.
         */
        public int refCount = 1;
        public final IOverlayView content;

        OverlayContentRef(IOverlayView content) {
            this.content = content;
        }
    }

    /** Injected Fields **/

    @Inject
    AnalyticsFolioController _analyticsFolioController;

    @Inject
    ContentFactory _contentFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    OverlayFactory _overlayFactory;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ViewFactory _viewFactory;

    /** Private Fields **/

    private ScrollView2D _scrollView = null;

    /**
     * Descriptor used for tile, dimension and layout lookups until the article manifest loads.
     * updateContent nulls it, and from then on tiles are placed with overlays, because callers
     * pass _cachedArticle == null as the withOverlays flag.
     */
    private ArticleDescriptor _cachedArticle = null;
    /**
     * Filled lazily by getArticleTiles. Setting it to null makes the next call fetch the list
     * again.
     */
    private List<Tile> _articleTiles = null;
    /**
     * Keyed by tile.index and marks tiles whose asset has been created. createAndPlaceTile skips
     * any index already present, and setTileExitFar removes the entry.
     */
    private final SparseArray<Tile> _loadedTiles = new SparseArray<>();
    /**
     * A tile can map to null when the content factory returns no view, so presence is tested with
     * containsKey rather than with a null check.
     */
    private final Map<Tile, IContent> _assetViews = new HashMap<>();
    /**
     * Overlays can belong to several tiles, so a single view per Overlay is shared and reference
     * counted here.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<>();

    /**
     * At most one ready handler per tile, created on its first in-view, near or far call and
     * disabled and dropped when the tile exits far.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<>();
    /**
     * Tiles whose ready handler has reported them ready. It makes showContent and hideContent act
     * only on a real transition, so a blocker is added or removed once per change.
     */
    private final Set<Tile> _visibleTiles = new HashSet<>();

    /**
     * Tile indexes that were visible at the last position change. handleImmediateVisibilityChange
     * compares it with the new range to find the tiles that left the screen.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();
    /**
     * 0 marks the focus article, and Integer.MAX_VALUE is used when the controller is disabled.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;

    private WindowSize _windowSize = null;
    /**
     * Inclusive first and last tile index kept by the current window size, starting at -1 and -1.
     * updateWindowSize exits every loaded tile outside it.
     */
    private final int[] _windowTileRange = new int[] { -1, -1 };

    /** Overlay Support Fields **/

    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();

    /** Signals **/

    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler =
            new Signal.Handler<ChangeSignalMessage<String>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<String> message) {
                    // Only an Article sender carries an anchor. getAndResetNamedAnchor consumes
                    // it, and the same anchor then goes to every loaded HtmlAssetView, while other
                    // content types are skipped.
                    Object sender = message.getSender();
                    if (!(sender instanceof Article)) return;
                    final String anchor = ((Article) sender).getAndResetNamedAnchor();
                    for (final Tile tile : _assetViews.keySet()) {
                        IContent content = _assetViews.get(tile);
                        if (content instanceof HtmlAssetView) {
                            ((HtmlAssetView)content).navToNamedAnchor(anchor);
                        }
                    }
                }
            };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
                @Override
                public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
                    boolean invalidateScale = false;
                    final ScrollPosition oldPosition = message.getOldValue();
                    final ScrollPosition newPosition = message.getNewValue();


                    // Immediate enter and exit calls are needed only when the first-to-last
                    // visible window changed, not when only the pixel offset moved.
                    if (!oldPosition.equalsIntervalIndexWindow(newPosition)) {
                        handleImmediateVisibilityChange(oldPosition, newPosition);
                    }

                    switch (newPosition.getOptions()) {
                        case NONE:
                            // NONE falls through to the invalidation case only when the change
                            // matters for this scroll mode. Smooth scrolling articles react to a
                            // shifted visible window, and paged articles react only to a new focus
                            // index. For example, a paged article moving from focus 2 to 3
                            // invalidates the windows, while scrolling inside page 2 does not.
                            boolean intervalChanged = (_articleIsSmoothscrolling && !oldPosition.equalsIntervalIndexWindow(newPosition));
                            boolean focusChanged = (!_articleIsSmoothscrolling && oldPosition.getFocusIndex() != newPosition.getFocusIndex());
                            if (!(intervalChanged || focusChanged)) {
                                break;
                            }
                        case FORCE_LIFECYCLE_UPDATE:
                            _memoryManager.onLifecycleWindowsInvalidated();
                            break;
                        // Scale is only flagged here; the reset runs at the end, after any
                        // programmatic scroll below.
                        case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
                            _memoryManager.onLifecycleWindowsInvalidated();
                            invalidateScale = true;
                            break;
                        default:
                            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s",
                                    newPosition.getOptions().toString());
                            break;
                    }

                    // If this was changed from an outside source we should update the controller's scroll position
                    if (message.getSender() != ArticleContentViewController.this) {
                        // This controller passes itself as sender from onScrollChanged and
                        // updateArticlePosition, so only outside changes scroll the view.
                        // Scrolling on its own updates would fight the user's gesture.
                        // finishAnimation runs first so an ongoing fling cannot overwrite the new
                        // position.
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    // Applied last so the scale reset follows the scroll to the new position.
                    if (invalidateScale)
                        setContentScaleToDefault();
                }

            };


    /** Unmanaged Fields **/

    private final Article _article;
    /**
     * Worked out once in the constructor from the layout policy. updateContent does not recompute
     * it.
     */
    private boolean _articleIsHorizontal;
    private final Context _context;
    /**
     * Overlays that already got an in-view, near or far call in this lifecycle pass. An overlay
     * shared by two tiles is notified once, by whichever tile comes first.
     */
    private final Set<Overlay> _previouslyLoadedOverlays;
    /**
     * Overlays already counted by the memory manager in this pass, so shared overlays are not
     * estimated twice.
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;
    /**
     * When set and the article is HTML, each tile is laid out at this size. When set and the
     * article is not HTML, createAndPlaceTile creates nothing.
     */
    private final Dimension _scaleHtmlArticlesToFillDimension;
    private final boolean _isHtmlArticle;
    /**
     * Chooses between smooth scrolling and paged behaviour for snapping, focus rounding and
     * lifecycle promotion. updateContent recomputes it.
     */
    private boolean _articleIsSmoothscrolling;

    /** Constructors **/

    public ArticleContentViewController(
        Article article,
        ArticleDescriptor cachedArticle,
        Context context,
        int distanceFromActiveArticle,
        boolean visibleToUser,
        float defaultScale,
        Dimension scaleHtmlArticlesToFillDimension) {
        // Both are dereferenced right away, during setup and signal registration.
        if (article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        }
        // Resolve mandatory injection dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Keep track of the article and context
        _article = article;
        _cachedArticle = cachedArticle;
        // The injection above must come first, because _folioViewUtils is used from this line on.
        _articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
        _articleIsHorizontal = (_folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle) == LayoutType.HORIZONTAL);
        _context = context;

        // Stored before initContentViews, which forces a refresh using exactly these values.
        _distanceFromFocusArticle = distanceFromActiveArticle;
        _visibleToUser = visibleToUser;

        _previouslyLoadedOverlays = new HashSet();
        _previouslyEstimatedOverlays = new HashSet();
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _isHtmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);

        // Needs every field above assigned, since it sizes the scroll view and may create tiles.
        initContentViews(defaultScale);

        // Registered last, so no position or anchor signal arrives before the scroll view exists.
        addSignalHandlers();
    }


    /** Content View Initialization **/

    private void initContentViews(float defaultScale) {
        /* Scrollview initialization */
        _scrollView = _viewFactory.createScrollView(_context);
        // Links user scrolling back to onScrollChanged, which turns it into article scroll
        // positions.
        _scrollView.addScrollListener(this);

        // HTML assets get neither pinch scaling nor double-tap zoom from the scroll view.
        if (_isHtmlArticle) {
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
        }

        // Sizing has to come before scrollToCurrentPosition so the target offset lies inside the
        // scrollable area.
        setScrollDimensionsAndScrollBehavior(defaultScale);

        // Scroll to our current position
        scrollToCurrentPosition();

        // Forced so that focus and immediate visibility callbacks run for the initial state, even
        // though the values equal the fields set in the constructor.
        setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
    }

    /**
     * Does work only once the manifest is loaded while the cached descriptor is still in use. It
     * then tries to keep loaded tiles by moving them onto the new tile objects, and discards
     * everything when that fails. In both cases the lifecycle windows are invalidated if any
     * window location is enabled.
     */
    void updateContent() {
        if (_article.isArticleManifestLoaded() && _cachedArticle != null) {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "CachedArticles: updateContent for %s",
                    _article.getId());

            _cachedArticle = null;

            _articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);

            List<Tile> newTiles = _folioViewUtils.getCurrentArticleTiles(_article, null);

            // Migration is tried only when the tile count is unchanged. For example, 5 old and 5
            // new tiles are compared one by one, while 5 and 6 skip straight to unloading. With no
            // loaded tiles the flag stays true and the new list is adopted.
            boolean keepLoadedTiles = (_articleTiles != null && newTiles != null && (_articleTiles.size() == newTiles.size()));
            if (keepLoadedTiles) {
                // Stops at the first incompatible tile. Tiles migrated before that point are still
                // unloaded below, because the flag ends up false.
                int count = _loadedTiles.size();
                for (int i = 0; i < count; i++) {
                    Tile oldTile = _loadedTiles.valueAt(i);
                    // The position in the old list gives the matching tile in the new list, found
                    // with Tile.equals.
                    int index = _articleTiles.indexOf(oldTile);
                    keepLoadedTiles = (index >= 0 && index < newTiles.size());

                    Tile newTile = null;
                    if (keepLoadedTiles) {
                        newTile = newTiles.get(index);
                        keepLoadedTiles = tilesAreCompatible(newTile, oldTile);
                        if (keepLoadedTiles) {
                            // Migrate this tile
                            _loadedTiles.setValueAt(i, newTile);
                        }
                    }

                    if (!keepLoadedTiles) {
                        break;
                    }

                    // Only a CrossfadeView is moved to the new tile's key. Any other content gets
                    // onExitFar and loses its map entry.
                    IContent content = _assetViews.get(oldTile);
                    _assetViews.remove(oldTile); // remove old tile references
                    if (content != null) {
                        if (newTile != null && content instanceof CrossfadeView) {
                            // We saw from above that the tiles are still compatible, so migrate this CrossfadeView
                            // to the new tile
                            _assetViews.put(newTile, (CrossfadeView) content);
                        } else {
                            content.getLifecycleDelegate().onExitFar();
                        }
                    }
                }
            }

            if (keepLoadedTiles) {
                // Loaded tiles now point at these objects, so the list must be the one they came
                // from.
                _articleTiles = newTiles;
            } else {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Disposing cached article model because of incompatible tiles");
                // Null makes getArticleTiles fetch again, this time without the cached descriptor,
                // since it was just cleared.
                _articleTiles = null;

                // Remove all currently loaded tiles
                unloadAndRemoveAllTiles();
            }
        }

        // Nothing is invalidated before a window size exists or while every location is disabled.
        if (_windowSize != null && _windowSize.containsEnabledWindowLocation()) {
            // Update the window boundaries for Lifecycle callbacks
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /**
     * Must be paired with removeSignalHandlers, which removeContentAndDisableController calls;
     * enableController adds them again.
     */
    private void addSignalHandlers() {
        _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
        _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
    }

    private void removeSignalHandlers() {
        _article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
        _article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
    }

    /**
     * Package callers never force a refresh, so nothing happens when both the distance and the
     * visibility are unchanged.
     */
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
    }

    /**
     * Leaving focus (0 to any other value) sends onUnfocus to every loaded asset and overlay and
     * clears the overlay data store. Gaining focus sends onFocus. A move from 2 to 1 sends
     * neither, but the distance is still stored.
     */
    private void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser,
                                             boolean forceRefresh) {
        if (distanceFromFocusArticle != _distanceFromFocusArticle || forceRefresh) {
            if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
                for (Tile tile : getArticleTiles()) {
                    IContent assetView = _assetViews.get(tile);
                    if (assetView != null) {
                        assetView.getLifecycleDelegate().onUnfocus();
                    }
                    for (Overlay overlay : tile.overlays) {
                        OverlayContentRef contentRef = _overlayViews.get(overlay);
                        if (contentRef != null && contentRef.content != null) {
                            contentRef.content.getLifecycleDelegate().onUnfocus();
                        }
                    }
                }
                // clear all data for our own overlays
                _overlayDataStore.clear();
            }
            _distanceFromFocusArticle = distanceFromFocusArticle;
            if (distanceFromFocusArticle == 0) {
                for (Tile tile : getArticleTiles()) {
                    IContent assetView = _assetViews.get(tile);
                    if (assetView != null) {
                        assetView.getLifecycleDelegate().onFocus();
                    }
                    for (Overlay overlay : tile.overlays) {
                        OverlayContentRef contentRef = _overlayViews.get(overlay);
                        if (contentRef != null && contentRef.content != null) {
                            contentRef.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }
        }
        // Runs even when the distance is unchanged, since visibility can change on its own.
        setImmediateVisibility(visibleToUser, forceRefresh);
    }

    /**
     * Starts a fresh lifecycle pass, so each overlay can be notified and estimated once again.
     */
    void onLifecycleUpdateStarting() {
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    /**
     * Asks the window size to fill _windowTileRange around the focus tile along the layout axis,
     * with 0 and the last tile index as bounds. It then exits every loaded tile that fell outside
     * that range.
     */
    void updateWindowSize(WindowSize windowSize) {
        int activeTileIndex = _article.getScrollPosition().getFocusIndex();
        // An empty tile list gives -1 here.
        int maxTileIndex = getArticleTiles().size() - 1;
        if (_articleIsHorizontal) {
            windowSize.unconsumeAroundHorizontalSlice(_windowTileRange, activeTileIndex, 0, maxTileIndex);
        } else {
            windowSize.unconsumeAroundVerticalSlice(_windowTileRange, activeTileIndex, 0, maxTileIndex);
        }

        _windowSize = windowSize;

        // kick off all tiles that are no longer needed
        for (Tile tile : CollectionUtils.sparseArrayToSet(_loadedTiles)) {
            // For example, with range [1, 3] and loaded tiles 0, 2 and 5, tiles 0 and 5 are exited
            // and tile 2 stays.
            if (tile.index < _windowTileRange[0] || tile.index > _windowTileRange[1]) {
                setTileExitFar(tile);
            }
        }
    }

    /**
     * Places the tile for this location with its overlays, then asks the memory manager to accept
     * the asset and every overlay not yet estimated in this pass. On the first refusal it removes
     * what this call added and returns false. An index outside the tile list adds nothing and
     * returns true.
     */
    boolean addMemoryEstimate(WindowLocation location) {
        List<Tile> tiles = getArticleTiles();
        int tileIndex = getTileIndex(location);
        if (tileIndex >= 0 && tileIndex < tiles.size()) {
            Tile tile = tiles.get(tileIndex);

            IContentLifecycle.LifecycleState state = location.getLifecycleState();

            // Created before estimating, since the memory manager is given the content objects
            // themselves.
            createAndPlaceTile(tile, true);

            // Process content estimates
            IContent content = _assetViews.get(tile);
            // removeContent is still called for the asset whose addContent returned false.
            if (content != null && !_memoryManager.addContent(content, location, state)) {
                // We failed to add a content item, backout everything
                _memoryManager.removeContent(content, location, state);
                return false;
            }

            // If the tile asset was added successfully, we are going to see if we can add all of the overlays.
            boolean memoryEstimateSuccess = true;
            List<Overlay> addedOverlays = new ArrayList<Overlay>();
            for (Overlay overlay : tile.overlays) {
                // An overlay shared with a tile estimated earlier in this pass is counted once.
                if (_previouslyEstimatedOverlays.contains(overlay)) {
                    continue;
                }
                // Recorded before the view check, so overlays without a view are also marked
                // estimated on success; the backout loop skips them.
                addedOverlays.add(overlay);
                OverlayContentRef overlayContent = _overlayViews.get(overlay);
                if (overlayContent != null && overlayContent.content != null) {
                    if (_memoryManager.addContent(overlayContent.content, location, state)) {
                        continue;
                    }
                    memoryEstimateSuccess = false;
                    break;
                }
            }

            // On failure nothing is marked estimated, so a later call counts these overlays again
            // from scratch.
            if (!memoryEstimateSuccess) {
                // backout our changes and return
                if (content != null) {
                    _memoryManager.removeContent(content, location, state);
                }
                for (Overlay overlay : addedOverlays) {
                    OverlayContentRef overlayContent = _overlayViews.get(overlay);
                    if (overlayContent != null && overlayContent.content != null) {
                        _memoryManager.removeContent(overlayContent.content, location, state);
                    }
                }
                return false;
            }

            for (Overlay overlay : addedOverlays) {
                _previouslyEstimatedOverlays.add(overlay);
            }
        }

        return true;
    }

    /**
     * Maps the location to a tile relative to the focus index and applies the lifecycle state. A
     * missing or out-of-range tile is only logged. It depends on updateWindowSize having set
     * _windowSize.
     */
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
        List<Tile> tiles = getArticleTiles();
        ScrollPosition scrollPosition = _article.getScrollPosition();
        int focusIndex = scrollPosition.getFocusIndex();

        int tileIndex = getTileIndex(location);
        WindowLocation centerLocation = _windowSize.getCenterLocation();
        if (tileIndex == -1) {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE,
                    "Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    _article.getIndex(),
                    focusIndex,
                    location,
                    lifecycleState,
                    centerLocation);
        } else if (tileIndex >= 0 && tileIndex < tiles.size()) {
            // Since we are in a smooth scroll state, we can consider any visible index to be IN_VIEW.
            if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 &&
                    tileIndex >= scrollPosition.getFirstIndex() && tileIndex <= scrollPosition.getLastIndex()) {
                // For the focus article in smooth scrolling mode, any tile between the first and
                // last visible index is promoted to IN_VIEW. For example, with tiles 3 and 4 on
                // screen and focus 3, a near location that maps to tile 4 is set IN_VIEW instead
                // of NEAR.
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE,
                        "Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling",
                        _article.getIndex(),
                        tileIndex);
                lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
            } else if (location == WindowLocation.IN_VIEW) {
                // The in-view location always gets the IN_VIEW state, whatever state was passed
                // in.
                lifecycleState = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            Tile tile = tiles.get(tileIndex);

            setTileLifecycleState(tile, lifecycleState, location);
        } else {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE,
                    "Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s",
                    _article.getIndex(),
                    tileIndex,
                    focusIndex,
                    location,
                    lifecycleState,
                    centerLocation);
        }
    }

    /**
     * Offsets the focus index by the location's distance from in-view minus the window centre's
     * distance. If a location reports 1 more than the centre, the result is focus + 1. Horizontal
     * articles return -1 for up and down locations. Vertical articles map left and right locations
     * only when the location is the centre itself, which gives the focus index, and otherwise
     * return -1.
     */
    private int getTileIndex(WindowLocation location) {
        int focusIndex = _article.getScrollPosition().getFocusIndex();
        WindowLocation centerLocation = _windowSize.getCenterLocation();
        switch (location) {
            case IN_VIEW:
                return focusIndex;
            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                if (_articleIsHorizontal) {
                    return focusIndex + (location.getDistanceFromInView() - centerLocation.getDistanceFromInView());
                } else if (_windowSize.getCenterLocation() == location) {
                    return focusIndex;
                }
                return -1;
            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                if (_articleIsHorizontal) {
                    return -1;
                } else {
                    return focusIndex + (location.getDistanceFromInView() - centerLocation.getDistanceFromInView());
                }
        }
        // Reached only for a location outside both groups and other than IN_VIEW.
        throw new IllegalArgumentException("Unhandled window location " + location);
    }

    private void setTileLifecycleState(Tile tile, IContentLifecycle.LifecycleState lifecycleState,
                                       WindowLocation location) {
        // In-view, near and far states create the tile with overlays before notifying it. OUTSIDE
        // and EXIT_FAR unload it, and any other state does nothing.
        switch (lifecycleState) {
            case IN_VIEW:
                createAndPlaceTile(tile, true);
                setTileInView(tile);
                break;
            case NEAR:
                createAndPlaceTile(tile, true);
                setTileNear(tile, location);
                break;
            case FAR:
                createAndPlaceTile(tile, true);
                setTileFar(tile, location);
                break;
            case OUTSIDE:
            case EXIT_FAR:
                setTileExitFar(tile);
                break;
        }
    }

    void setImmediateVisibility(boolean visibleToUser) {
        setImmediateVisibility(visibleToUser, false);
    }

    /**
     * When becoming visible, each tile from the first to the last visible index, stopping at the
     * tile count, is created if needed and gets an immediate enter. When becoming hidden, only
     * loaded tiles in that range get an immediate exit. For example, first 2 and last 5 with 4
     * tiles touches indexes 2 and 3.
     */
    private void setImmediateVisibility(boolean visibleToUser, boolean forceRefresh) {
        if (_visibleToUser != visibleToUser || forceRefresh) {
            // record our current visibility
            _visibleToUser = visibleToUser;

            ScrollPosition scrollPosition = _article.getScrollPosition();
            int firstIndex = scrollPosition.getFirstIndex();
            int lastIndex = scrollPosition.getLastIndex();

            List<Tile> tiles = getArticleTiles();
            // iterate on the tile / content set in range first and last index range
            if (_visibleToUser) {
                for (int i = firstIndex; i <= lastIndex && i < tiles.size(); i++) {
                    Tile tile = tiles.get(i);
                    if (_loadedTiles.get(i) == null) {
                        // Overlays are added only once the cached descriptor is gone.
                        createAndPlaceTile(tile, _cachedArticle == null);
                    }
                    tileImmediateScreenEnter(tile);
                }
            } else {
                for (int i = firstIndex; i <= lastIndex && i < tiles.size(); i++) {
                    Tile tile = tiles.get(i);
                    if (_loadedTiles.get(i) != null) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    /**
     * Removes the signal handlers first so the position changes during teardown do not re-enter
     * this controller. Then it disables the window locations, drops out of focus and visibility,
     * unloads every tile, and resets the scale.
     */
    void removeContentAndDisableController() {
        // Remove signal handlers
        removeSignalHandlers();

        if (_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }
        // Integer.MAX_VALUE sends onUnfocus when this was the focus article, and false sends
        // immediate exits to loaded visible tiles.
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);

        // kickoff / release all assets & overlays
        unloadAndRemoveAllTiles();

        // set article to default scale
        setContentScaleToDefault();
    }

    /**
     * Tiles are not recreated here; a later lifecycle pass loads them again.
     */
    void enableController() {
        addSignalHandlers();
        scrollToCurrentPosition();
    }

    public void setContentScaleToDefault() {
        if (_scrollView != null) {
            _scrollView.setScaleToDefault();
        }
    }

    /**
     * Keeps using the cached descriptor until updateContent clears it, and caches the result.
     */
    List<Tile> getArticleTiles() {
        if (_articleTiles == null) {
            _articleTiles = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle);
        }
        return _articleTiles;
    }

    /** General View Support **/

    private void setScrollDimensionsAndScrollBehavior(float defaultScale) {
        // A fill dimension takes over the page bounds only for HTML articles.
        Dimension boundsDimension;
        if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
            boundsDimension = _scaleHtmlArticlesToFillDimension;
        } else {
            boundsDimension = _folioViewUtils.getCurrentArticleDimensions(_article, _cachedArticle);
        }

        LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
        List<Tile> tiles = getArticleTiles();

        // Set the child number of chunks
        int herf = 1, verf = 1;
        int contentWidth = 0, contentHeight = 0;
        if (layoutType == LayoutType.HORIZONTAL) {
            contentHeight = boundsDimension.height;
            if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
                contentWidth = boundsDimension.width * tiles.size();
            } else {
                for (Tile tile : tiles) {
                    contentWidth += tile.bounds.width();
                }
            }
            herf = tiles.size();
        } else {
            contentWidth = boundsDimension.width;
            if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
                contentHeight = boundsDimension.height;
            } else {
                for (Tile tile : tiles) {
                    contentHeight += tile.bounds.height();
                }
            }
            verf = tiles.size();
            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }

        // For example, horizontal with 3 tiles 1024 wide and bounds 1024 by 768 gives a content
        // width of 3072, so numberOfRules is min(3, 3) = 3 and numberOfColumns is min(1, 1) = 1.
        float numberOfRules = Math.min((float) contentWidth / boundsDimension.width, herf);
        float numberOfColumns = Math.min((float) contentHeight / boundsDimension.height, verf);

        ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
        // Paged articles snap along their layout axis, and smooth scrolling ones never snap.
        if (!_articleIsSmoothscrolling) {
            if (layoutType == LayoutType.HORIZONTAL) {
                snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            } else {
                snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }

        // Set our scroll axis size
        _scrollView.setDimensionsOfScrollableContent(
                snappingType, boundsDimension.width,
                numberOfRules, boundsDimension.height, numberOfColumns);
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The scaling rectangle is the page bounds times the default scale. For example, 1024 by
        // 768 at 0.5 gives 512 by 384.
        int width = Math.round(boundsDimension.width * defaultScale);
        int height = Math.round(boundsDimension.height * defaultScale);
        _scrollView.setScalingFactor(defaultScale, defaultScale, new Rect(0, 0, width, height), true);
    }

    private void scrollToCurrentPosition() {
        // Normalizes the article's position first, so the scroll below uses the corrected offset.
        updateArticlePosition();

        int targetOffset = _article.getScrollPosition().getPixelOffset();
        int targetX = _articleIsHorizontal ? targetOffset : 0;
        int targetY = !_articleIsHorizontal ? targetOffset : 0;
        // Only the layout axis gets the offset; the cross axis stays at 0.
        _scrollView.scrollToScaledPosition(targetX, targetY);
    }

    /*
     * This method is only used to scroll an article from an outside source
     * (e.g. it does not get called when manually scrolling an article)
     */
    private void updateArticlePosition() {
        // Derives a focus index from the pixel offset and page length along the layout axis. It
        // writes a new position only if the focus changes or a paged offset had to be recomputed.
        ScrollPosition scrollPosition = _article.getScrollPosition();
        int targetOffset = scrollPosition.getPixelOffset();
        Dimension volumeDimensions = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());

        boolean shouldResetScrollPosition = false;
        int sizeLength = (_articleIsHorizontal) ? volumeDimensions.width
                : volumeDimensions.height;
        int overflowIndex = 0;
        // A paged offset whose integer page number disagrees with the focus is rescaled through
        // the cross length. For example, horizontal pages of 1024 by 768 with offset 1536 and
        // focus 2: 1536 / 1024 = 1 differs from 2, so the offset becomes 1536 / 768 * 1024 = 2048
        // and the focus is 2.
        if (!_articleIsSmoothscrolling && targetOffset / sizeLength != scrollPosition.getFocusIndex()) {
            int crossLength = (!_articleIsHorizontal) ? volumeDimensions.width
                    : volumeDimensions.height;
            targetOffset = targetOffset / crossLength * sizeLength;
            shouldResetScrollPosition = true;
        }
        // Smooth scrolling rounds to the next tile when more than half of it has been passed. With
        // a page height of 1000 and an offset of 2600, 2600 % 1000 = 600 > 500, so the focus
        // becomes 3, capped at the last tile index.
        if (_articleIsSmoothscrolling && targetOffset % sizeLength > sizeLength / 2) {
            overflowIndex = 1;
        }
        int newFocusIndex = Math.min((targetOffset / sizeLength) + overflowIndex,
                _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle).size() - 1);

        if (scrollPosition.getFocusIndex() != newFocusIndex || shouldResetScrollPosition) {
            // First and last widen to include the new focus. Passing this as sender keeps the
            // position handler from scrolling the view again.
            ScrollPosition newScrollPosition = new ScrollPosition(targetOffset,
                    Math.min(scrollPosition.getFirstIndex(), newFocusIndex),
                    Math.max(scrollPosition.getLastIndex(), newFocusIndex),
                    newFocusIndex);
            _article.setScrollPosition(newScrollPosition, this, false);
        }
    }

    /*
     * This Method is only called when manually scrolling the article.
     */
    @Override
    public void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldX, int oldY) {
        // The position is scrollX for horizontal articles and scrollY for vertical ones, and the
        // visible chunk range comes from the matching viewport edges.
        int position = scrollX;
        int first = _articleIsHorizontal ?
                ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT) :
                ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);

        int last = _articleIsHorizontal ?
                ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT) :
                ((ScrollView2D) scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        if (!_articleIsHorizontal) {
            position = scrollY;
        }

        // Keeps first no greater than last.
        first = (first > last) ? last : first;

        int focusIndex = _article.getScrollPosition().getFocusIndex();
        // Focus moves only when the visible range lies wholly to one side of it. With focus 2,
        // range 3 to 4 gives 3, range 1 to 1 gives 1, range 1 to 2 gives 2, and range 1 to 3 keeps
        // 2.
        focusIndex = (first >= focusIndex && last > focusIndex) ? first : ((first < focusIndex && last <= focusIndex) ? last : focusIndex);

        ScrollPosition updatedScrollPosition = new ScrollPosition(position, first, last, focusIndex);
        // Sent as this, so the handler skips the programmatic scroll but still runs the visibility
        // and lifecycle logic.
        _article.setScrollPosition(updatedScrollPosition, this, false);
    }

    private void handleImmediateVisibilityChange(ScrollPosition oldScrollPos,
                                                 ScrollPosition newScrollPos) {
        // Cloned so the tracking set can be rebuilt while this copy collects the indexes that are
        // no longer visible.
        Set<Integer> beforeVisible = (Set<Integer>) _lastVisibleWindowSet.clone();
        Range<Integer> oldRange = Range.closed(oldScrollPos.getFirstIndex(), oldScrollPos.getLastIndex());
        _lastVisibleWindowSet.clear();
        List<Tile> tiles = getArticleTiles();

        for (int i = newScrollPos.getFirstIndex(); i <= newScrollPos.getLastIndex(); i++) {
            beforeVisible.remove(i);
            _lastVisibleWindowSet.add(i);
            // Tiles already in the old range got their enter earlier. For example, going from 1 to
            // 2 to the range 2 to 3, tile 3 enters, tile 1 exits and tile 2 gets nothing.
            if (oldRange.contains(i)) {
                continue;
            }
            Tile tile = tiles.get(i);
            if (_loadedTiles.get(i) == null) {
                createAndPlaceTile(tile, _cachedArticle == null);
            }
            // call our immediate screen enter method
            tileImmediateScreenEnter(tile);
        }
        // now process content exits
        for (int index : beforeVisible) {
            Tile tile = tiles.get(index);
            if (_loadedTiles.get(index) != null) {
                tileImmediateScreenExit(tile);
            }
        }
    }

    /* This method is necessary for now in order to ensure that overlays are always on top of
     * their correct relative position on top of the tile
     */
    private void createAndPlaceTileOverlays(Tile tile) {
        // Walks overlays from last to first, placing each at the index returned for the one above
        // it. The last overlay is appended on top, and each earlier one is inserted beneath it, so
        // list order runs from bottom to top. An overlay that is already placed returns its
        // current index, and a skipped one (-1) leaves the position unchanged.
        int position = -1;
        for (int i = tile.overlays.size() - 1; i >= 0; i--) {
            Overlay overlay = tile.overlays.get(i);
            int place = createAndPlaceOverlay(_article, overlay, position);
            position = (place != -1) ? place : position;
        }
    }

    private void createAndPlaceTile(Tile tile, boolean withOverlays) {
        // Skip non-HTML articles when a fill dimension is set, and tiles that are already loaded
        if ((_scaleHtmlArticlesToFillDimension == null || _isHtmlArticle) &&
                (_loadedTiles.get(tile.index) == null)) {
            // The index is recorded even when overlays were skipped, so a later call with overlays
            // does not add them. They come only after the tile is exited and recreated.
            createAndPlaceTileAsset(_article, tile);
            if (withOverlays) {
                createAndPlaceTileOverlays(tile);
            }
            _loadedTiles.put(tile.index, tile);
        }
    }

    private void setTileInView(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s",
                _article.getId(),
                _article.getIndex(),
                tile.index,
                tile.content.uri);

        // Analytics are updated even when the tile has no asset view.
        IContent assetView = _assetViews.get(tile);
        if (assetView != null) {
            assetView.getLifecycleDelegate().onInView();
        }

        _analyticsFolioController.updateAnalyticsContentInformation(
                _article, _cachedArticle, _isHtmlArticle, assetView);

        for (Overlay overlay : tile.overlays) {
            // An overlay already notified in this pass, possibly through another tile, is skipped.
            if (_previouslyLoadedOverlays.contains(overlay)) {
                continue;
            }
            OverlayContentRef overlayView = _overlayViews.get(overlay);
            if (overlayView != null && overlayView.content != null) {
                overlayView.content.getLifecycleDelegate().onInView();
            }
            _previouslyLoadedOverlays.add(overlay);
        }

        // Has no effect if a handler for this tile already exists.
        registerReadyListeners(tile, WindowLocation.IN_VIEW);
    }

    private void setTileNear(Tile tile, WindowLocation windowLocation) {
        // The sub-priority within the window is passed to onNear.
        int ordinalValue = windowLocation.getSubPriorityWithinWindow();

        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
                _article.getId(),
                _article.getIndex(),
                tile.index,
                windowLocation,
                tile.content.uri,
                ordinalValue);

        IContent assetView = _assetViews.get(tile);
        if (assetView != null) {
            assetView.getLifecycleDelegate().onNear(ordinalValue, windowLocation);
        }

        for (Overlay overlay : tile.overlays) {
            if (_previouslyLoadedOverlays.contains(overlay)) {
                continue;
            }
            OverlayContentRef overlayView = _overlayViews.get(overlay);
            if (overlayView != null) {
                overlayView.content.getLifecycleDelegate().onNear(ordinalValue, windowLocation);
            }
            _previouslyLoadedOverlays.add(overlay);
        }

        registerReadyListeners(tile, windowLocation);
    }

    private void setTileFar(Tile tile, WindowLocation windowLocation) {
        // Same flow as setTileNear, using onFar.
        int ordinalValue = windowLocation.getSubPriorityWithinWindow();

        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
                _article.getId(),
                _article.getIndex(),
                tile.index,
                windowLocation,
                tile.content.uri,
                ordinalValue);


        IContent assetView = _assetViews.get(tile);
        if (assetView != null) {
            assetView.getLifecycleDelegate().onFar(ordinalValue, windowLocation);
        }

        for (Overlay overlay : tile.overlays) {
            if (_previouslyLoadedOverlays.contains(overlay)) {
                continue;
            }
            OverlayContentRef overlayView = _overlayViews.get(overlay);
            if (overlayView != null) {
                overlayView.content.getLifecycleDelegate().onFar(ordinalValue, windowLocation);
            }
            _previouslyLoadedOverlays.add(overlay);
        }

        registerReadyListeners(tile, windowLocation);
    }

    private void setTileExitFar(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s",
                _article.getId(),
                _article.getIndex(),
                tile.index,
                tile.content.uri);

        // Acts only for tiles that have an asset entry, even a null one, so a tile that was never
        // created is a no-op.
        if (_assetViews.containsKey(tile)) {
            // The ready handler is disabled before the views are removed.
            unregisterReadyListeners(tile);
            removeAndUnloadTileAsset(tile);
            for (Overlay overlay : tile.overlays) {
                removeAndUnloadOverlay(overlay);
            }
            _loadedTiles.remove(tile.index);
        }
    }

    private void tileImmediateScreenEnter(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s",
                _article.getId(),
                _article.getIndex(),
                tile.index,
                tile.content.uri);

        // call tile screen enter / exit method
        IContent content = _assetViews.get(tile);
        // Only content implementing OnImmediateScreenChangeListener is told. A shared overlay is
        // told once for each of its tiles that enters.
        if (content != null && content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
        }
        // call overlay screen enter / exit method
        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayContainer = _overlayViews.get(overlay);
            if (overlayContainer != null && overlayContainer.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) overlayContainer.content).onImmediateScreenEnter();
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile) {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s",
                _article.getId(),
                _article.getIndex(),
                tile.index,
                tile.content.uri);

        // call tile screen enter / exit method
        IContent content = _assetViews.get(tile);
        // Mirrors tileImmediateScreenEnter with exit calls, including per-tile calls for shared
        // overlays.
        if (content != null && content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
        }
        // call overlay screen enter / exit method
        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayContainer = _overlayViews.get(overlay);
            if (overlayContainer != null && overlayContainer.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener)overlayContainer.content).onImmediateScreenExit();
            }
        }
    }

    void unloadAndRemoveAllTiles() {
        // Force clears these numbers to allow a clean set of lifecycle calls to happen
        _previouslyLoadedOverlays.clear();

        // Iterates over a copy of the keys, because setTileExitFar removes entries from
        // _assetViews during the loop.
        for (Tile tile : _assetViews.keySet().toArray(new Tile[_assetViews.size()])) {
            setTileExitFar(tile);
        }

        // After every exit, all tracking collections should be empty. If not, this logs their
        // sizes and clears them, disabling any leftover ready handlers first.
        if (!_assetViews.isEmpty() ||
                !_overlayViews.isEmpty() ||
                _loadedTiles.size() != 0 ||
                !_contentReadyHandlers.isEmpty() ||
                !_visibleTiles.isEmpty()) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER,
                    "Article controller failed to cleanup and remove all content. %d / %s - "
                            + "%d/%d/%d/%d/%d",
                    _article.getIndex(),
                    _article.getId(),
                    _assetViews.size(),
                    _overlayViews.size(),
                    _loadedTiles.size(),
                    _contentReadyHandlers.size(),
                    _visibleTiles.size()
            );

            // ensure all maps are empty
            _assetViews.clear();
            _overlayViews.clear();
            _loadedTiles.clear();
            for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }


    /* Asset Lifecycle Support */

    private void createAndPlaceTileAsset(Article article, Tile tile) {
        // Null content is still stored, so containsKey treats the tile as handled.
        if (!_assetViews.containsKey(tile)) {
            IContent assetView = _contentFactory.contentForTile(article, tile, _context);
            _assetViews.put(tile, assetView);
            if (assetView != null) {
                // Non-HTML assets start hidden behind this controller's blocker, which showContent
                // lifts once the tile is ready.
                if (!_isHtmlArticle) {
                    // skip this for html articles, they handle it special
                    assetView.getLifecycleDelegate().addVisibilityBlocker(this);
                }
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s",
                        _article.getId(), tile.content.uri);
                View view = assetView.getView();
                // Pages are numbered from 1. With the title Intro and tile index 0, the
                // description is "Intro, " followed by the page string and 1, and without a title
                // it is only the page string and number.
                final int accessibilityNumber = tile.index + 1;
                final String accessibilityTag = _context.getString(R.string.reader_page_string);
                final String articleTitle = _article.getTitle();
                final String accessibilityString;
                // Add a ',' between article and page string to induce a pause between them
                if (articleTitle == null || articleTitle.isEmpty()) {
                    accessibilityString = accessibilityTag + " " + accessibilityNumber;
                } else {
                    accessibilityString = articleTitle + ", " + accessibilityTag + " " + accessibilityNumber;
                }
                view.setContentDescription(accessibilityString);
                RelativeLayout.LayoutParams layoutParams;
                // Fill sizing changes only the width and height; the position still comes from the
                // tile bounds.
                if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
                    layoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width,
                            _scaleHtmlArticlesToFillDimension.height);
                    layoutParams.leftMargin = tile.bounds.left;
                    layoutParams.topMargin = tile.bounds.top;
                } else {
                    layoutParams = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
                    layoutParams.leftMargin = tile.bounds.left;
                    layoutParams.topMargin = tile.bounds.top;
                }
                // Inserted at child index 0 so the asset sits beneath every overlay.
                _scrollView.addView(view, 0, layoutParams);
                // An asset created while this is the focus article is focused at once, since the
                // earlier focus broadcast could not reach it.
                if (_distanceFromFocusArticle == 0 && !assetView.getLifecycleDelegate().isFocused()) {
                    assetView.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    private void removeAndUnloadTileAsset(Tile tile) {
        if (_assetViews.containsKey(tile)) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s",
                    _article.getId(), tile.content.uri);
            IContent assetView = _assetViews.get(tile);
            if (assetView != null) {
                // The view is detached before exit far and unfocus are sent, and the map entry
                // goes even when it is null.
                _scrollView.removeView(assetView.getView());
                assetView.getLifecycleDelegate().onExitFar();
                assetView.getLifecycleDelegate().onUnfocus();
            }
            _assetViews.remove(tile);
        }
    }

    /* Overlay Support */

    private int createAndPlaceOverlay(Article article, Overlay overlay, int zIndex) {
        // Note: the above is the z "level" where we want it in relation to other overlays. These
        // are automatically placed above the base tile content.
        if (zIndex < -1) {
            // -1 means "append on top". Any other value is a child index in the scroll view
            // content.
            throw new IllegalArgumentException("Unsupported z level " + zIndex);
        }
        int newZ = zIndex;
        // For an overlay that is already placed, the count goes up and its current child index is
        // returned, so the caller stacks the next overlay beneath it.
        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef overlayContainer = _overlayViews.get(overlay);
            overlayContainer.refCount++;

            // pull/override our position to match the overlay
            newZ = _scrollView.getContentView().indexOfChild(overlayContainer.content.getView());
        } else {
            Orientation currentOrientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
            IOverlayView overlayView = _overlayFactory.contentForOverlay(_context, _article,
                    overlay,
                    this,
                    currentOrientation);
            // Returning -1 stores nothing, so later tiles try to create this overlay again.
            if (overlayView == null) {
                return -1;
            }
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);
            // skip this overlay if we do not currently have a supported orientation
            if (overlayBounds == null) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s",
                        overlay.id, currentOrientation.toString());
                return -1;
            }
            View view = overlayView.getView();
            // Unlike assets, overlays get the blocker even in HTML articles, and showContent lifts
            // it.
            overlayView.getLifecycleDelegate().addVisibilityBlocker(this);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(overlayBounds.width(), overlayBounds.height());

            layoutParams.leftMargin = overlayBounds.left;
            layoutParams.topMargin = overlayBounds.top;
            view.setLayoutParams(layoutParams);
            // without a specific index, append on top of all children
            if (newZ == -1) {
                // Appending at the child count places the overlay above every current child.
                newZ = _scrollView.getContentView().getChildCount();
            }
            _scrollView.addView(view, newZ);

            // Focused at once if created while this is the focus article.
            if (_distanceFromFocusArticle == 0 && !overlayView.getLifecycleDelegate().isFocused()) {
                overlayView.getLifecycleDelegate().onFocus();
            }
            // The new ref starts with a count of 1, which counts this placement.
            OverlayContentRef newOverlay = new OverlayContentRef(overlayView);
            _overlayViews.put(overlay, newOverlay);
        }
        return newZ;
    }

    private void removeAndUnloadOverlay(Overlay overlay) {
        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef overlayContainer = _overlayViews.get(overlay);
            // Only the last reference detaches the view and sends exit far and unfocus.
            overlayContainer.refCount--;

            if (overlayContainer.refCount < 1) {
                IOverlayView overlayView = overlayContainer.content;
                _scrollView.removeView(overlayView.getView());
                _overlayViews.remove(overlay);
                overlayView.getLifecycleDelegate().onExitFar();
                overlayView.getLifecycleDelegate().onUnfocus();
            }
        }

    }

    /**
     * Tiles must have equal bounds. If either lacks a browse thumbnail they count as compatible;
     * otherwise the thumbnail size, class and uri must all match.
     */
    static boolean tilesAreCompatible(Tile tileA, Tile tileB) {
        if (!tileA.bounds.equals(tileB.bounds)) {
            return false;
        }
        if (tileA.browseThumbnail == null || tileB.browseThumbnail == null) {
            // There isn't an easy way to compare
            return true;
        }
        if (!tileA.browseThumbnail.size.equals(tileB.browseThumbnail.size) ||
                !tileA.browseThumbnail.getClass().equals(tileB.browseThumbnail.getClass())) {
            return false;
        }
        return tileA.browseThumbnail.uri.equals(tileB.browseThumbnail.uri);
    }

    /** Lifecycle Content Ready **/

    private void registerReadyListeners(Tile tile, WindowLocation windowLocation) {
        // The handler watches the tile's asset and every placed overlay as they are when it is
        // built; overlays placed later are not added.
        if (!_contentReadyHandlers.containsKey(tile)) {
            // Set up a new content ready handler
            IContent content = _assetViews.get(tile);
            List<IContent> contentToCheck = new ArrayList<>();
            if (content != null) {
                contentToCheck.add(content);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
                if (overlayContentRef != null) {
                    contentToCheck.add(overlayContentRef.content);
                }
            }
            ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object data) {
                    // The tile comes back as callback data, and its content is looked up at call
                    // time rather than captured, so the current map entry is used.
                    Tile tile = (Tile) data;
                    IContent content = _assetViews.get(tile);
                    showContent(tile, content);
                }

                @Override
                public void onHideContent(Object data) {
                    Tile tile = (Tile) data;
                    IContent content = _assetViews.get(tile);
                    hideContent(tile, content);
                }
            };
            // FULL asks for completely ready content before the show callback.
            ContentReadyHandler handler =
                    new ContentReadyHandler(tile, contentToCheck, listener, IContentLifecycle.ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    private void unregisterReadyListeners(Tile tile) {
        ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
        if (handler != null) {
            handler.setEnabled(false);
        }
        // Dropping the visible mark means a re-registered tile starts hidden and has to become
        // ready again.
        _visibleTiles.remove(tile);
    }

    private void showContent(Tile tile, IContent content) {
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "showContent: tile=%d, article=%d",
                    tile.index,
                    _article.getIndex());
            _visibleTiles.add(tile);
            // HTML assets never received the blocker, so none is removed for them.
            if (content != null && !_isHtmlArticle) {
                content.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
                if (overlayContentRef != null && overlayContentRef.content != null) {
                    overlayContentRef.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }
        }
    }

    private void hideContent(Tile tile, IContent content) {
        if (_visibleTiles.contains(tile)) {
            DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "hideContent: tile=%d, article=%d",
                    tile.index,
                    _article.getIndex());
            _visibleTiles.remove(tile);
            if (content != null && !_isHtmlArticle) {
                content.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
                // block the visibility only if no other tile references this overlay
                if (overlayContentRef != null && overlayContentRef.content != null &&
                        (overlayContentRef.refCount == 1)) {
                    overlayContentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }
        }
    }

    /** Getters **/

    public View getView() {
        // Returns the scroll view, which holds every asset and overlay view of this article.
        return _scrollView;
    }

    /* IOverlayDataStore implementation */

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // Storing null removes the entry, so retrieval gives null either way. The whole store is
        // cleared when this article loses focus.
        if (data != null) {
            _overlayDataStore.put(overlay, data);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }
}
