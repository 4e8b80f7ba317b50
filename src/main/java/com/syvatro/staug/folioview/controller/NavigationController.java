package com.syvatro.staug.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.foliomodel.Tile;
import com.syvatro.staug.folioview.FolioActivity;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.ScrollPosition;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.collection.SignalingList;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A Utility class which other classes can go through to navigate articles and folios.
 */
@Singleton
public class NavigationController {

    public static enum SetFolioPositionOptions {
        // A normal seek that leaves the article position as it is.
        NONE, 
        // A seek that forces the scale of the article to 1, and updates the lifecycle accordingly.
        RESET_ARTICLE_POSITION
    }

    public static enum ArticleBoundary {
        FIRST, // First tile.
        LAST // Last tile.
    }

    @Inject FolioViewUtils _folioViewUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject ViewControllerFactory _controllerFactory;
    private volatile Folio _folio = null;
    private volatile FolioBackStackManager _backStackManager = null;

    @Inject
    public NavigationController() {}

    /**
     * Must run before any method that calls verifyInitialized. Each call replaces the back stack
     * manager along with the folio, so the previous folio's manager is dropped.
     */
    public void setCurrentFolio(Folio folio) {
        _folio = folio;
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }

    /**
     * Seek to a particular boundary tile in the given article.
     * @param article The article to navigate.
     * @param boundary Either first, which corresponds to the first tile, or last, which
     *                 corresponds to the last tile.
     * @param options The options to use when seeking.
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary, ScrollPosition.ScrollPositionOptions options) {
        verifyInitialized();
        if (boundary == null) {
            throw new IllegalArgumentException("boundary argument should not be null.");
        }
        if (article == null) {
            throw new IllegalArgumentException("article argument should not be null.");
        }

        // Tiles are looked up for the current orientation. Null means this orientation has no
        // tiles, so the seek is skipped rather than failing.
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
            return;
        }

        int targetTileIndex;
        if (boundary == ArticleBoundary.FIRST) {
            targetTileIndex = 0;
        } else {
            // For an empty tile list this is -1, which getOffsetForTileIndex rejects, so nothing
            // moves.
            targetTileIndex = tiles.size() - 1;
        }

        // A negative offset is the "no such tile" result, not a real scroll position.
        int offset = getOffsetForTileIndex(article, targetTileIndex);
        if (offset >= 0) {
            // The same tile index is passed for all three indices, so the focus lands on exactly
            // one tile.
            ScrollPosition pos = new ScrollPosition(offset, targetTileIndex, targetTileIndex, targetTileIndex);
            pos.setOptions(options);
            article.setScrollPosition(pos, this, true);
        }
    }

    public void setArticlePosition(
        Article article, ArticleBoundary boundary) {
        setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
    }

    /**
     * Seek to a particular point in the article before flattening (if any).
     *
     * If the page surpasses the upper bound of the article, the seek will be ignored.
     *
     * In the event that the view is right-bound, and the article is rendered with a flattened
     * layout, the page coordinate given will be interpreted to match up with the unflattened
     * position of the article.
     * @param articleIndex The index of the article in which we want to seek.
     * @param page From [0, tile count). The fractional part selects a point within the page.
     * @param isRightBoundPosition True if the page should be mirrored for a flattened
     *                             (horizontal) layout.
     */
    public void setArticlePosition(int articleIndex, double page, boolean isRightBoundPosition) {
        verifyInitialized();
        if (page < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", page, articleIndex);
            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex);
            return;
        }

        Article article = _folio.getArticles().get(articleIndex);
        List<Tile> currentArticleTiles = _folioViewUtils.getCurrentArticleTiles(article, null);
        if (currentArticleTiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex);
            return;
        }

        // This upper bound is exclusive: with 5 tiles, 4.99 is accepted and 5.0 is ignored. It is
        // checked before mirroring, and the mirrored value is kept at or above 0.
        if (page >= currentArticleTiles.size()) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", page, articleIndex);
            return;
        }

        if (isRightBoundPosition && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
            // The flattened layout runs in reverse order, so mirror the page index.
            // NOTE: A fractional page of X here, where X is the distance between the desired page
            // and the max page, ends up being 1 minus X in the resulting flattened page.
            page = Math.max(0, currentArticleTiles.size() - page - 1);
        }

        // floor gives the tile index and the remainder gives the position inside it. Page is never
        // negative here, so floor and an int cast agree.
        double whole = Math.floor(page);
        double fractional = page - whole;

        Rect pageBounds = currentArticleTiles.get((int)whole).bounds;

        int newOffset;
        // Horizontal layouts scroll along x and all others along y. Example: left 2048, width
        // 1024, fractional 0.75 gives an offset of 2816.
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
            newOffset = (int)Math.round(pageBounds.left + fractional * pageBounds.width());
        } else {
            newOffset = (int)Math.round(pageBounds.top + fractional * pageBounds.height());
        }

        // The int cast truncates, so 2.75 focuses tile 2, matching the tile the offset was taken
        // from.
        ScrollPosition pos = new ScrollPosition(newOffset, (int)page, (int)page, (int)page);
        // Force the reset of scale and update of lifecycle.
        pos.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        article.setScrollPosition(pos, this, true);
    }

    /**
     * Seek the folio to the given article without resetting the article position.
     * @param article The article to focus.
     */
    public void setFolioPosition(Article article) {
        setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * Seek the folio to the given article, optionally resetting the article position.
     * @param article The article to focus.
     * @param options Options for this component of the seek.
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions options) {
        verifyInitialized();

        // An unknown id gives -1, which the int overload ignores silently.
        setFolioPosition(getArticleIndexById(_folio, article.getId()), options);
    }

    public void setFolioPosition(int targetArticleIndex, SetFolioPositionOptions options) {
        verifyInitialized();

        // Out-of-range indices, including -1 from an id lookup, make the whole call a no-op.
        if (targetArticleIndex >= 0 && targetArticleIndex < _folio.getArticles().size()) {
            Article article = _folio.getArticles().get(targetArticleIndex);
            // Optionally reset the article before seeking the folio to it.
            if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
                // The article is reset before the folio scrolls to it, so it is at its start when
                // shown. In flattened right-binding layouts the start is the last tile.
                setArticlePosition(
                    article,
                    isFlattenedAndRightBinding(article) ? ArticleBoundary.LAST : ArticleBoundary.FIRST,
                    ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
            }
            Dimension currentFolioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

            // Articles sit side by side one folio width apart. Example: width 768 and index 3 give
            // an offset of 2304.
            ScrollPosition scrollPosition =
                new ScrollPosition(currentFolioDimensions.width * targetArticleIndex, targetArticleIndex, targetArticleIndex, targetArticleIndex);
            _folio.setScrollPosition(scrollPosition, this, true);
        }
    }

    public void handleNavToUri(Uri uri) {
        verifyInitialized();
        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
            return;
        }

        // Parse the article ID. Then look for it.
        String articleId = uri.getAuthority();
        // For "relative" URIs the authority is not an article id, so this lookup gives -1 and is
        // unused on that branch.
        int articleIndexFromUri = getArticleIndexById(_folio, articleId);

        // Check for a path.
        List<String> qualifierSeqments = uri.getPathSegments();
        String fragment = uri.getFragment();

        // navto relative
        if (articleId.equalsIgnoreCase("relative")
           && qualifierSeqments != null && !qualifierSeqments.isEmpty()) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);
            if (qualifierSeqments.size() != 1) {
                // only support one qualifier
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri,qualifierSeqments.size());
                return;
            }
            String qualifier = qualifierSeqments.get(0);
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifier);
            int currentFolioPos = _folio.getScrollPosition().getFocusIndex();
            int gotoFolioIndex = currentFolioPos;
            if (qualifier.equalsIgnoreCase("first")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);
                // In right-binding folios the reading start is the last article index, so "first"
                // and "last" are mirrored.
                gotoFolioIndex = _folio.isRightBinding() ?  _folio.getArticles().size() - 1 : 0;
                // Navigating to the article already in focus does nothing, including its fragment.
                if (gotoFolioIndex != currentFolioPos) {
                    handleFragments(fragment, gotoFolioIndex);
                    setFolioPosition(gotoFolioIndex, fragment != null ? SetFolioPositionOptions.NONE : SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (qualifier.equalsIgnoreCase("last")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]",uri,qualifier);
                gotoFolioIndex = _folio.isRightBinding() ? 0 :  _folio.getArticles().size() - 1;
                if (gotoFolioIndex != currentFolioPos) {
                    handleFragments(fragment, gotoFolioIndex);
                    setFolioPosition(gotoFolioIndex, fragment != null ? SetFolioPositionOptions.NONE : SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }

            } else if (qualifier.equalsIgnoreCase("next")) {
                // this is moving to next folio spread on spine-bound.
                // this is moving to previous folio spread on right-bound.

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]",uri,qualifier, _folio.getScrollPosition().getFocusIndex());
                // Next and previous step against the index order when the folio is right-binding.
                gotoFolioIndex = _folio.isRightBinding() ? currentFolioPos - 1 : currentFolioPos + 1;
                if (isArticleIndexValid(gotoFolioIndex) && gotoFolioIndex != currentFolioPos) {
                    handleFragments(fragment, gotoFolioIndex);
                    setFolioPosition(gotoFolioIndex, fragment != null ? SetFolioPositionOptions.NONE : SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (qualifier.equalsIgnoreCase("previous")) {
                // this is moving to previous folio spread on spine-bound.
                // this is moving to next folio spread on right-bound.

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]",uri,qualifier);
                gotoFolioIndex = _folio.isRightBinding() ? currentFolioPos + 1 : currentFolioPos - 1;
                if (isArticleIndexValid(gotoFolioIndex) && gotoFolioIndex != currentFolioPos) {
                    handleFragments(fragment, gotoFolioIndex);
                    setFolioPosition(gotoFolioIndex, fragment != null ? SetFolioPositionOptions.NONE : SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (isInteger(qualifier)) {
                // this is a number
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifier);
                // Counts from the reading start. Example: 10 articles, right-binding, qualifier 2
                // gives 10 - 2 - 1 = 7. Negative numbers parse but fail the validity check.
                gotoFolioIndex = _folio.isRightBinding() ? _folio.getArticles().size() - Integer.parseInt(qualifier) - 1 :  Integer.parseInt(qualifier);
                if (isArticleIndexValid(gotoFolioIndex) && gotoFolioIndex != currentFolioPos) {
                    handleFragments(fragment, gotoFolioIndex);
                    setFolioPosition(gotoFolioIndex, fragment != null ? SetFolioPositionOptions.NONE : SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            } else if (qualifier.equalsIgnoreCase("current")) {
                //stay at the current position
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
                gotoFolioIndex = currentFolioPos;
                // Unlike the other qualifiers, this runs even though the index is unchanged, and
                // it allows next/previous page steps within the article.
                handleFragments(fragment, gotoFolioIndex, true);
                // With a fragment the article keeps the position the fragment just set. Without
                // one it is reset to its start.
                setFolioPosition(gotoFolioIndex, fragment != null ? SetFolioPositionOptions.NONE : SetFolioPositionOptions.RESET_ARTICLE_POSITION);
            } else if (qualifier.equalsIgnoreCase("reset")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifier);
                resetToBeginningOfFolio();
            } else {
                //other things, only log
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier",uri,qualifier);
            }

        } else {
            // An unknown article id yields -1, which both this call and the next ignore.
            handleFragments(fragment, articleIndexFromUri);
            // The caller has requested an absolute path.
            setFolioPosition(articleIndexFromUri, fragment != null ? SetFolioPositionOptions.NONE : SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }
    }

    public void handleGoToUri(Uri uri) {
        verifyInitialized();
        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
            return;
        }

        // The scheme match ignores case, but the authority and path must match exactly. Any other
        // goto target is ignored.
        String authority = uri.getAuthority();
        String path = uri.getPath();

        // goto://ApplicationViewState/library
        if (authority.compareTo("ApplicationViewState") == 0 &&
            path.compareTo("/library") == 0) {
            gotoLibrary();
        } else if (authority.compareTo("FolioNavigation") == 0 &&
                path.compareTo("/lastview") == 0) {
            goToLastSavedPosition();
        }
    }

    /**
     * Needs no folio, so it skips verifyInitialized. CLEAR_TOP with SINGLE_TOP returns to an
     * existing library instance and finishes the activities above it instead of stacking a new
     * one.
     */
    public void gotoLibrary() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, LibraryActivity.class);
            // All flags to bring back the library activity
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }

    public void goToLastSavedPosition() {
        verifyInitialized();
        _backStackManager.goBackToLastSavedLocation();
    }

    public boolean canGoToPreviousReadingPosition() {
        verifyInitialized();
        return _backStackManager.canGoToPreviousReadingPosition();
    }
    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return _backStackManager.getNewPositionSavedSignal();
    }

    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();
        return _backStackManager.getNavigatedBackSignal();
    }

    private void handleFragments(String fragment, int articleIndex) {
        handleFragments(fragment, articleIndex, false);
    }

    /**
     * allowPageSteps enables the relative "next"/"previous" fragments. Only the "current"
     * qualifier passes true.
     */
    private void handleFragments(String fragment, int articleIndex, boolean allowPageSteps) {
        if (fragment == null) {
            return;
        }

        if (!isArticleIndexValid(articleIndex)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.", fragment, articleIndex);
            return;
        }

        Article article = _folio.getArticles().get(articleIndex);
        // HTML articles treat the whole fragment as a named anchor. No page parsing applies to
        // them.
        if (_folioViewUtils.isCurrentArticleHTML(article)) {
            article.setNamedAnchor(fragment);
        } else {
            ArticleBoundary boundary = parseBoundary(fragment);
            if (boundary != null) {
                ArticleBoundary newBoundary = boundary;
                if (isFlattenedAndRightBinding(article)) {
                    // Invert the tile jump.
                    newBoundary =
                        (boundary == ArticleBoundary.FIRST) ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
                }
                setArticlePosition(article, newBoundary, ScrollPosition.ScrollPositionOptions.NONE);
            } else if (allowPageSteps && fragment.equalsIgnoreCase("next")) {
                // This page number is in reading order. setArticlePosition mirrors it back when
                // right-bound, so the step follows reading direction.
                int currentPageIndex = getCurrentFocusedPageNumber(article);
                currentPageIndex++;
                // Steps that reach the page count get through here, but setArticlePosition then
                // ignores them because they are at or past the tile count.
                if (currentPageIndex >=0 && currentPageIndex <= _folioViewUtils.getCurrentArticleNumberOfPages(article, null)) {
                    setArticlePosition(articleIndex, currentPageIndex, _folio.isRightBinding());
                }
            } else if (allowPageSteps && fragment.equalsIgnoreCase("previous")) {
                int currentPageIndex = getCurrentFocusedPageNumber(article);
                currentPageIndex--;
                if (currentPageIndex >=0 && currentPageIndex <= _folioViewUtils.getCurrentArticleNumberOfPages(article, null)) {
                    setArticlePosition(articleIndex, currentPageIndex, _folio.isRightBinding());
                }
            } else {
                try {
                    // Accepts fractional pages such as "2.5", meaning halfway through the third
                    // page.
                    double page = Double.valueOf(fragment);
                    setArticlePosition(articleIndex, page, _folio.isRightBinding());
                } catch (NumberFormatException e) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
                }
            }
        }
    }

    /**
     * Returns -1 when there are no tiles or the index is out of range. Callers treat a negative
     * value as "do not seek".
     */
    private int getOffsetForTileIndex(Article article, int targetTileIndex) {
        List<Tile> tiles =
            _folioViewUtils.getCurrentArticleTiles(article, null);
        if (tiles == null || targetTileIndex < 0 || targetTileIndex >= tiles.size()) {
            return -1;
        }

        LayoutType reflowType = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null);

        return (reflowType == LayoutType.HORIZONTAL) ? tiles.get(targetTileIndex).bounds.left : tiles.get(targetTileIndex).bounds.top;
    }

    /**
     * Ids are compared ignoring case, and the first match wins.
     */
    private int getArticleIndexById(Folio folio, String articleId) {
        SignalingList<Article> articles = folio.getArticles();
        for (int articleIndex = 0; articleIndex < articles.size(); articleIndex++) {
            if (articles.get(articleIndex).getId().equalsIgnoreCase(articleId)) {
                return articleIndex;
            }
        }

        return -1;
    }

    /**
     * Only the folio is checked; the back stack manager is always set in the same call.
     */
    private void verifyInitialized() {
        if (_folio == null) {
            throw new IllegalStateException("Attempted to use NavigationController " +
                        "before setting the folio!");
        }
    }

    /**
     * Matches ignoring case. Any other fragment gives null, so the caller tries page steps or a
     * numeric page instead.
     */
    private static ArticleBoundary parseBoundary(String fragment) {
        return fragment.equalsIgnoreCase("first") ? ArticleBoundary.FIRST : fragment.equalsIgnoreCase("last") ? ArticleBoundary.LAST : null;
    }
    /**
     * Accepts signed values such as "-1" or "+2". The range is checked later.
     */
    private boolean isInteger(String path) {
        try {
            Integer.parseInt(path);
        } catch( NumberFormatException e ) {
            return false;
        }
        return true;
    }
    /**
     * Also guards against no folio being set, so it is safe to call before verifyInitialized.
     */
    private boolean isArticleIndexValid(int articleIndex) {
        return _folio != null && articleIndex >= 0 && articleIndex < _folio.getArticles().size();
    }

    private void resetToBeginningOfFolio() {
        // Seek to the normal starting point on the Folio and reset all articles.
        if (_folio.isRightBinding()) {
            setFolioPosition(_folio.getArticles().size() - 1, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        } else {
            setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        }

        // Resets every article, not just the focused one, so each opens at its reading start
        // later.
        for (Article article : _folio.getArticles()) {
            setArticlePosition(
                article,
                isFlattenedAndRightBinding(article) ? ArticleBoundary.LAST : ArticleBoundary.FIRST,
                ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        // Recreates the folio screen with the isResetActivity extra. CLEAR_TOP finishes anything
        // stacked above an existing folio activity.
        reopenFolioActivity();
    }

    private void reopenFolioActivity() {
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, FolioActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("folioId", _folio.getId());
            intent.putExtra("isResetActivity", true);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the currentActivity is null");
        }
    }

    private int getCurrentFocusedPageNumber(Article article) {
        ScrollPosition scrollPosition = article.getScrollPosition();

        // Converts the scroll focus to reading order. Example: 6 pages and focus index 1 in a
        // flattened right-binding article give 6 - 1 - 1 = 4.
        return isFlattenedAndRightBinding(article) ?
            _folioViewUtils.getCurrentArticleNumberOfPages(article, null) - scrollPosition.getFocusIndex() - 1 : scrollPosition.getFocusIndex();
    }

    private boolean isFlattenedAndRightBinding(Article article) {
        return _folio.isRightBinding() &&
            _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;
    }
}
