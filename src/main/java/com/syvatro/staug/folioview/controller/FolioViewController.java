package com.syvatro.staug.folioview.controller;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.analytics.AnalyticsFolioController;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.folioview.view.FolioDrawerLayout;
import com.syvatro.staug.folioview.view.ScrollView2D;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.model.ScrollPosition;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Owns the reading view of one folio: the TOC drawer and, as its content, a horizontal pager with
 * one display-sized page per article, article i at x = page width * i. Articles near the focus
 * article have an enabled ArticleViewController. The folio's ScrollPosition follows the pager, and
 * the pager follows positions set by others. Each memory pass hands the lifecycle window locations
 * out among those articles.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {

    /**
     * Articles at most this far from the focus article have an enabled controller; FAR window
     * locations reach two articles away.
     */
    private static final int ARTICLE_WINDOW = 2;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    NavigationController _navController;

    @Inject
    AnalyticsFolioController _analyticsFolioController;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    MemoryManager _memoryManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    MediaPlaybackManager _mediaManager;

    private final Folio _folio;
    private final Context _context;
    private final FolioDrawerLayout _folioView;
    private final ScrollView2D _pager;
    private final Dimension _pageSize;
    private final float _scale;

    /**
     * Controllers are kept once created; the ones outside [_windowStart, _windowEnd] are disabled
     * and enabled again when their article comes back near the focus.
     */
    private final SparseArray<ArticleViewController> _articleControllers = new SparseArray<>();
    private int _focusIndex = -1;
    private int _windowStart = 0;
    private int _windowEnd = -1;

    /**
     * Positions may be set from any thread (links, JS bridge), so the views are updated on the UI
     * thread.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
                @Override
                public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Positions set by others (TOC, links, back stack) move the pager to
                            // their focus article.
                            if (message.getSender() != FolioViewController.this) {
                                _pager.finishAnimation();
                                _pager.scrollToScaledPosition(_pageSize.width * message.getNewValue().getFocusIndex(), 0);
                            }
                            // Every position, including this controller's own, updates the article
                            // window.
                            updateArticleWindow(message.getNewValue());
                        }
                    });
                }
            };

    private final Signal.Handler<Void> _invalidateReservedMemoryHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void message) {
            updateLifecycleWindows();
        }
    };

    FolioViewController(Folio folio, Context context) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _folio = folio;
        _context = context;

        Orientation orientation = _folioViewUtils.getCurrentFolioOrientation(_folio);
        _folioViewModel.setCurrentOrientation(orientation);
        _pageSize = (orientation == Orientation.PORTRAIT) ?
                _deviceUtils.getPortraitDisplaySpace() : _deviceUtils.getLandscapeDisplaySpace();
        // Each article is scaled to fit one page; PDF tiles are rendered for this scale.
        Dimension folioSize = _folioViewUtils.getCurrentFolioDimensions(_folio);
        // The smaller ratio keeps the whole article on the page. A 2048x1536 folio on a 1024x768
        // page gives 0.5; a 1024x1024 folio on the same page gives min(1.0, 0.75) = 0.75.
        _scale = Math.min((float) _pageSize.width / folioSize.width, (float) _pageSize.height / folioSize.height);
        _folioViewModel.setCurrentFolioAnchorScale(_scale);

        _folioView = _viewFactory.createFolioView(_context);
        _pager = _viewFactory.createScrollView(_context);
        _pager.setScalingEnabled(false);
        _pager.setDoubletapEnabled(false);
        // One row of chunks, each one page wide, one per article.
        _pager.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                _pageSize.width, _folio.getArticles().size(), _pageSize.height, 1);
        _pager.addScrollListener(this);
        // The drawer layout takes a child without gravity as its content.
        _folioView.addView(_pager, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A right-binding folio is read from its last article.
        if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(_folio.getScrollPosition())) {
            // This is set before the position handler is added, so the position read below already
            // holds it.
            _navController.setFolioPosition(_folio.getArticles().size() - 1,
                    NavigationController.SetFolioPositionOptions.NONE);
        }

        // The handlers are added only after the initial position is settled; that position is
        // applied directly below.
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
        _memoryManager.getInvalidateReservedMemorySignal().add(_invalidateReservedMemoryHandler);

        ScrollPosition position = _folio.getScrollPosition();
        _pager.scrollToScaledPosition(_pageSize.width * position.getFocusIndex(), 0);
        updateArticleWindow(position);
    }

    public View getView() {
        return _folioView;
    }

    /**
     * Unloads every article and stops following the folio and the memory manager.
     */
    public void onDestroy() {
        // The handlers are removed first, so that no position change or memory pass reaches the
        // controllers while they are unloaded.
        _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
        _memoryManager.getInvalidateReservedMemorySignal().remove(_invalidateReservedMemoryHandler);
        for (int i = 0; i < _articleControllers.size(); i++) {
            _articleControllers.valueAt(i).removeContentAndDisableController();
        }
        _articleControllers.clear();
        _analyticsFolioController.notifyOfRemovingFolio();
    }

    /*
     * Called on every scroll of the pager, with offsets in pixels.
     */
    @Override
    public void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldX, int oldY) {
        int first = _pager.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int last = _pager.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        // Guards against LEFT reporting a later chunk than RIGHT.
        first = Math.min(first, last);

        // As for tiles in ArticleContentViewController, focus moves only once the visible range lies
        // wholly on one side of it.
        int focusIndex = _folio.getScrollPosition().getFocusIndex();
        // With focus 3, visible 3..4 or 2..3 keeps 3, and visible 2..4 keeps 3. Visible 4..5 moves
        // the focus to 4, visible 2..2 to 2, and a jump to 5..5 to 5.
        focusIndex = (first >= focusIndex && last > focusIndex) ? first : ((first < focusIndex && last <= focusIndex) ? last : focusIndex);

        // Passing this as sender stops the position handler from scrolling the pager back.
        _folio.setScrollPosition(new ScrollPosition(scrollX, first, last, focusIndex), this, false);
    }

    /**
     * Creates or enables the controllers near the focus article, disables the ones that left that
     * window, and passes each its distance and visibility. The lifecycle windows follow in the next
     * memory pass.
     */
    private void updateArticleWindow(ScrollPosition position) {
        int focusIndex = position.getFocusIndex();
        if (focusIndex != _focusIndex) {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Focus article changed from %d to %d", _focusIndex, focusIndex);
            // The article left behind is at its default scale when it is shown again.
            ArticleViewController previous = _articleControllers.get(_focusIndex);
            if (previous != null) {
                previous.setArticleScaleToDefault();
            }
            _focusIndex = focusIndex;
            _mediaManager.onFocusArticleChanged();
        }

        // The window is clamped to the articles. Of ten articles, focus 0 gives 0..2 and focus 9
        // gives 7..9.
        int windowStart = Math.max(0, focusIndex - ARTICLE_WINDOW);
        int windowEnd = Math.min(_folio.getArticles().size() - 1, focusIndex + ARTICLE_WINDOW);
        // This walks the old bounds, which are overwritten only after both loops. With the initial
        // 0..-1, it does nothing. Disabled controllers stay in the array.
        for (int i = _windowStart; i <= _windowEnd; i++) {
            if (i < windowStart || i > windowEnd) {
                _articleControllers.get(i).removeContentAndDisableController();
            }
        }

        for (int i = windowStart; i <= windowEnd; i++) {
            int distance = Math.abs(i - focusIndex);
            boolean visible = (i >= position.getFirstIndex() && i <= position.getLastIndex());
            ArticleViewController controller = _articleControllers.get(i);
            if (controller == null) {
                controller = _controllerFactory.createArticleController(_folio.getArticles().get(i), i,
                        _context, distance, visible, _scale, null);
                _articleControllers.put(i, controller);
                RelativeLayout.LayoutParams layoutParams =
                        new RelativeLayout.LayoutParams(_pageSize.width, _pageSize.height);
                // Article 3 on a 1024-wide page starts at x = 3072.
                layoutParams.leftMargin = _pageSize.width * i;
                _pager.addView(controller.getView(), 0, layoutParams);
            } else {
                // Only controllers that fell outside the old window were disabled, so only they
                // are enabled again.
                if (i < _windowStart || i > _windowEnd) {
                    controller.enableController();
                }
                controller.setDistanceFromFocusArticle(distance, visible);
            }
        }
        _windowStart = windowStart;
        _windowEnd = windowEnd;

        _memoryManager.onLifecycleWindowsInvalidated();
    }

    /**
     * One memory pass. The focus article takes the window centred on IN_VIEW; the locations it
     * leaves go to its right neighbours, then its left ones, each taking what it can use. The
     * locations are then estimated in priority order (declaration order); from the first one that
     * does not fit, content is set OUTSIDE.
     */
    private void updateLifecycleWindows() {
        _memoryManager.startMemoryPass();
        try {
            // Every controller in the window is told before any of them is given a window size.
            for (int i = _windowStart; i <= _windowEnd; i++) {
                _articleControllers.get(i).onLifecycleUpdateStarting();
            }

            List<ArticleViewController> window = new ArrayList<>();
            WindowSize remaining = new WindowSize();
            // Each location can be taken by one article only; remaining tracks those still free.
            remaining.setLocationsToInitialValues();

            WindowSize focusWindow = _articleControllers.get(_focusIndex).getWindowSize();
            focusWindow.setLocationsToInitialValues();
            focusWindow.setCenterLocation(WindowLocation.IN_VIEW);
            takeWindow(_focusIndex, focusWindow, remaining, window);
            // Right neighbours take their locations before left ones, so they get priority.
            for (int i = _focusIndex + 1; i <= _windowEnd; i++) {
                WindowSize windowSize = _articleControllers.get(i).getWindowSize();
                windowSize.copyEnabledRightWindowLocations(remaining);
                if (!takeWindow(i, windowSize, remaining, window)) {
                    // Once an article gets no location, the articles farther out are left out of
                    // this pass. They get no estimate and no setContentLifecycle call.
                    break;
                }
            }
            for (int i = _focusIndex - 1; i >= _windowStart; i--) {
                WindowSize windowSize = _articleControllers.get(i).getWindowSize();
                windowSize.copyEnabledLeftWindowLocations(remaining);
                if (!takeWindow(i, windowSize, remaining, window)) {
                    break;
                }
            }

            boolean fits = true;
            for (WindowLocation location : WindowLocation.values()) {
                // Each location is estimated for all articles before the next location is reached.
                for (ArticleViewController controller : window) {
                    if (controller.getWindowSize().get(location)) {
                        // Once fits is false, the short-circuit skips addMemoryEstimate. Every
                        // later location, of any article, is set OUTSIDE without being counted.
                        fits = fits && controller.addMemoryEstimate(location);
                        controller.setContentLifecycle(location,
                                fits ? location.getLifecycleState() : IContentLifecycle.LifecycleState.OUTSIDE);
                    }
                }
            }
        } finally {
            // The pass is ended even when an update throws.
            _memoryManager.endMemoryPass();
        }
    }

    /**
     * Gives the article the window size, which it narrows to the locations it uses; those are no
     * longer available to the articles after it. Returns false if the window size was empty.
     */
    private boolean takeWindow(int index, WindowSize windowSize, WindowSize remaining,
                               List<ArticleViewController> window) {
        // An empty window size ends the walk in that direction.
        if (!windowSize.containsEnabledWindowLocation()) {
            return false;
        }
        ArticleViewController controller = _articleControllers.get(index);
        // First, since the content controller keeps this window size for the calls that follow.
        controller.updateWindowSize(windowSize);
        // This comes after updateWindowSize, so only the locations the article kept are taken from
        // remaining.
        remaining.disableFrom(windowSize);
        window.add(controller);
        return true;
    }
}
