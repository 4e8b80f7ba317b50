package com.syvatro.staug.analytics;

import com.syvatro.staug.content.HtmlAssetView;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.ScrollPosition;
import com.syvatro.staug.model.vo.ArticleDescriptor;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Perform any processing necessary on folios to be sent to the analytics
 * service. The current position in the folio needs to be stored, so this class
 * encapsulates that state and performs the processing here.
 */
@Singleton
public class AnalyticsFolioController
{
	@Inject FolioViewUtils _folioViewUtils;
	@Inject TrackerService _trackerService;

	/**
	 * -1 means nothing is tracked yet, so the first article is always treated as new.
	 */
	private int			_currentStackIndex = -1;
	private int			_currentScreenIndex = -1;
	private Article	_currentArticle = null;
	private BitSet	_pagesViewedForCurrentArticle = null;
	/**
	 * MAX_VALUE means the page count is unknown; nextClearBit never reaches it, so end of article
	 * is not tracked meanwhile.
	 */
	private int 	_currentArticleNumberOfPages = Integer.MAX_VALUE;
	private HtmlAssetView _htmlView = null;

	private int _htmlViewHeight = 0;
	private String _folioId = null;

	/**
	 * Detaches the old HTML view so it stops reporting scroll positions to this controller.
	 */
	private void clearCurrentPosition()
	{
		_folioId = null;
		_currentStackIndex = -1;
		_currentScreenIndex = -1;
		_currentArticle = null;
		_pagesViewedForCurrentArticle = null;
		_currentArticleNumberOfPages = Integer.MAX_VALUE;
		_htmlViewHeight = 0;

		if (_htmlView != null) {
			_htmlView.detachAnalyticsContentTracker();
		}

		_htmlView = null;
	}

	private void updateFolioInformation(Folio folio) {
		// New folio: reset the current position and pass the folio to the tracker.
		// Otherwise, the folio is same as before, no need to do anything
		if (_folioId == null || !_folioId.equals(folio.getId())) {
			// Must run before _folioId is set, because clearing also resets _folioId.
			clearCurrentPosition();

			_folioId = folio.getId();
			_trackerService.setFolio(_folioId, folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
					folio.getSubscriberId(), folio.getSubscriberType(), folio.getSupportedOrientations());
		}
	}

	public void updateAnalyticsContentInformation(Article article, ArticleDescriptor articleDescriptor, boolean isHtmlArticle, IContent hostingView) {
		Folio folio = article.getFolio();

		updateFolioInformation(folio);

		int articleNumber = article.getIndex();
		int currentFolioArticleNumber = folio.getScrollPosition().getFocusIndex();

		// If not on the article focused in the storyline, then do nothing.
		// Only track the article which has the storyline focus index.
		if (articleNumber == currentFolioArticleNumber) {
			// Articles are compared by index; a new folio still counts as new only because
			// clearing reset the index to -1.
			boolean isNewArticle = _currentStackIndex != articleNumber;
			if (isNewArticle) {
				updateArticleInformation(articleNumber, isHtmlArticle, hostingView, article, articleDescriptor, folio);
			}
			updatePageInformation(isNewArticle, isHtmlArticle, articleDescriptor, folio);
		}
	}

	private void updateArticleInformation(int articleNumber, boolean isHtmlArticle, IContent hostingView, Article article, ArticleDescriptor articleDescriptor, Folio folio) {
		// Detaching first keeps the old view from marking pages in the new article.
		if (_htmlView != null) {
			_htmlView.detachAnalyticsContentTracker();
		}
		_trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), articleNumber, _folioViewUtils.getCurrentArticleLayoutPolicy(article, articleDescriptor));
		_currentStackIndex = articleNumber;
		_currentArticle = article;
		if (isHtmlArticle) {
			processHtmlArticle(hostingView);
		} else {
			_htmlView = null;
			_currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle, articleDescriptor);
		}
		// Set before updatePageInformation runs, since markPageViewed reads it.
		_pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
	}

	private void processHtmlArticle(IContent hostingView) {
		if (hostingView instanceof HtmlAssetView) {
			_htmlView = (HtmlAssetView)hostingView;
			int contentHeight = _htmlView.getContentHeight();
			_htmlViewHeight = _htmlView.getHeight();

			if (contentHeight > 0 && _htmlViewHeight > 0) {
				// Example: 2500 px of content in a 1000 px view gives 3 pages.
				_currentArticleNumberOfPages = (int)Math.ceil((double)contentHeight/_htmlViewHeight);
			} else {
				_currentArticleNumberOfPages = Integer.MAX_VALUE;
				_htmlViewHeight = 0; // Either the content height or view height is unknown, so reset the latter because it's specifically checked in markPageViewedForHtmlContent
			}
			// The second argument is true only while the content height is not yet positive.
			_htmlView.setAnalyticsContentTracker(this, contentHeight > 0 ? false: true);
		} else {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
			_htmlView = null;
		}
	}

	public void htmlContentHeightUpdated(int contentHeight, int viewHeight) {
		_htmlViewHeight = viewHeight;
		// A zero viewHeight makes the count Integer.MAX_VALUE; marking is then skipped because the
		// height is zero.
		_currentArticleNumberOfPages = (int)Math.ceil((double)contentHeight/_htmlViewHeight);

		markPageViewedForHtmlContent(_htmlView.getScrollY()); // Call this now that the article's page count is available in case it's already scrolled to the end.
	}

	public void markPageViewedForHtmlContent(int scrollYPosition) { // Pages are 0-indexed
		if (_htmlViewHeight != 0) { // Protect against the case where the HTML article size is unknown
			float pageValue = scrollYPosition/(float)_htmlViewHeight;
			// Rounds to the nearest page: with 1000 px pages, scrollY 1400 gives page 1 and 1600
			// gives page 2.
			int pageNumber = Math.round(pageValue);
			if (pageNumber <= _currentArticleNumberOfPages - 1) { // Guards against the last page is being measured as a fraction greater than the last page number
				markPageViewed(pageNumber);

				if (pageValue > pageNumber) {
					// Scrolled partly into the last page, so mark it as viewed too
					if (Math.ceil(pageValue) == _currentArticleNumberOfPages - 1) {
						markPageViewed(_currentArticleNumberOfPages - 1);
					}
				}
			}
		}
	}

	private void updatePageInformation(boolean isNewArticle, boolean isHtmlArticle, ArticleDescriptor articleDescriptor, Folio folio) {
		boolean isCurrentArticleSmoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
		ScrollPosition currentArticleScrollPosition = _currentArticle.getScrollPosition();
		// A smooth-scrolling article counts as the single screen 0.
		int newScreenIndex = isCurrentArticleSmoothScrolling ? 0 : currentArticleScrollPosition.getFocusIndex();

		// A content view is tracked only when the article or screen changes, not on every call.
		if (isNewArticle || (_currentScreenIndex != newScreenIndex)) {
			_trackerService.trackFolioContentView(newScreenIndex);
			_currentScreenIndex = newScreenIndex;
		}

		if (!isHtmlArticle) {
			markPageViewed(currentArticleScrollPosition.getFocusIndex());

			//  ScrollPosition can return the same focus index (0 in the smoothscroll case) even when on non-first pages
			//  so mark the last page as viewed separately.
			if (isCurrentArticleSmoothScrolling && (currentArticleScrollPosition.getLastIndex() == _currentArticleNumberOfPages - 1)) {
				markPageViewed(_currentArticleNumberOfPages - 1);
			}
		} else {
			if (_htmlView != null) {
				markPageViewedForHtmlContent(_htmlView.getScrollY());
			}
		}
	}
	
	private void markPageViewed(int pageNumber) {
		// Only a newly set bit notifies the article and checks for the end, so viewing a page
		// again sends nothing.
		if (!_pagesViewedForCurrentArticle.get(pageNumber)) {
			_pagesViewedForCurrentArticle.set(pageNumber);
			_currentArticle.pagesViewedWasModified();
			trackEndOfArticleIfNecessary();
		}
	}

	private void trackEndOfArticleIfNecessary() {
		// The end is reached once pages 0 to count-1 are all set, so the first clear bit is at or
		// past the count.
		int articleEndNotReachedPageIndex = _pagesViewedForCurrentArticle.nextClearBit(0);

		if (articleEndNotReachedPageIndex >= _currentArticleNumberOfPages) {
			_trackerService.trackFolioEndOfArticleReached();
		}
	}

	public void notifyOfRemovingFolio() {
		// Position survives a configuration change so the recreated activity does not track the
		// same article as new.
		if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
			clearCurrentPosition();
		}
	}
}
