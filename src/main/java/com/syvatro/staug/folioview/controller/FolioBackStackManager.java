/*
 * Keeps a back stack of reading positions for a folio and restores them on request. Each entry
 * pairs a folio scroll position with an article scroll position, which is only set for
 * horizontally laid-out articles. Folio scroll changes, scroll changes of horizontal articles and
 * manifest-load changes all lead to saveCurrentReadingPosition. That method pushes an entry only
 * when the focus article or a horizontal article's page range has moved. goBackToLastSavedLocation
 * applies the entry below the top with this manager as sender, so its own handlers skip the
 * resulting signals.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.model.ScrollPosition;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

public class FolioBackStackManager
{
	/**
	 * Sentinel meaning no article position. goBackToLastSavedLocation compares it by reference,
	 * and its first index of -1 lets any visible page range count as moved.
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1,-1,-1,-1);
	
	private class ReadingPosition
	{
		public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
		public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
	}
	
	private Folio _folio = null;
	private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = 
			new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
			{
                @Override public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
                {
                    // Changes sent by this manager come from goBackToLastSavedLocation and are
                    // skipped, so the restored position is not pushed again.
                    if(message.getSender() == FolioBackStackManager.this)
                        return;
                    saveCurrentReadingPosition();
                }
			};
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = 
			new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
			{
                @Override public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
                {
                    if(message.getSender() == FolioBackStackManager.this)
                        return;
                    saveCurrentReadingPosition();
                }
			};
			

	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = 
			new Signal.Handler<List<PropertyChange<Article>>>()
			{
                @Override public void onDispatch(List<PropertyChange<Article>> changes)
                {
                	for(PropertyChange<Article> change : changes)
                	{
	                    if(!change.getPropertyName().equals("isArticleManifestLoaded"))
	                        continue;
	                    
	                    parsedArticle(change.getChangedObject());
	                    break;
                	}
                }
			};
	
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;
	FolioViewUtils _folioViewUtils;
	
	FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils)
	{
		if(folio == null)
			throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		_folioViewUtils = folioViewUtils;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
		_folio = folio;
		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		for(Article article : _folio.getArticles())
		{
			// Every article is watched for its manifest load, but the horizontal-scroll handler is
			// attached here only to articles that are already loaded; parsedArticle does the same
			// for the rest when they load.
			article.getChangedSignal().add(_changeHandler);
			if(article.isArticleManifestLoaded())
			{
				if(_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL)
					article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
				
				// Save the current index if this is the focus article
				if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex())
					saveCurrentReadingPosition();
			}
		}
		
	}
		

    private void parsedArticle(Article article)
    {
        if(_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL)
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);

        // Save the current index if this is the focus article
        if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex())
            saveCurrentReadingPosition();
    }

	private void saveReadingPosition(ReadingPosition position)
	{
		_readingPositions.push(position);
		// A push that makes 27 entries drops the bottom one, keeping at most 26. The saved signal
		// fires only at two or more entries, which is what going back needs.
		if(_readingPositions.size() > 26)
			_readingPositions.remove(0);
		
		if(canGoToPreviousReadingPosition())
			_newPositionSavedSignal.dispatch(null);
		
	}
	
	private void saveCurrentReadingPosition()
	{
		boolean shouldSave = false;
		ReadingPosition lastPosition;
		// An empty stack is seeded with the current folio position as the comparison base, and
		// that entry is saved unless a later check cancels it.
		if(_readingPositions.isEmpty())
		{
			shouldSave = true;
			lastPosition = new ReadingPosition();
			lastPosition.folioPosition = _folio.getScrollPosition();
		}
		else
		{
			lastPosition = _readingPositions.peek();
		}
		
		ScrollPosition lastScrollPosition = lastPosition.folioPosition;
		int lastIndex = lastScrollPosition.getFocusIndex();
		int newIndex = _folio.getScrollPosition().getFocusIndex();
		ReadingPosition newPosition = new ReadingPosition();
		// By default the entry keeps the last folio position, so an unchanged focus index repeats
		// it.
		newPosition.folioPosition = lastScrollPosition;
		Dimension screenSize = _folioViewUtils.getCurrentFolioDimensions(_folio);
		// A right-binding folio still at BEGINNING is not saved here, though the
		// horizontal-article check below can still turn the save back on.
		if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(lastScrollPosition))
		{
			// Keep the initial BEGINNING position of a right binding folio unchanged.
			shouldSave = false;
		}
		else if(newIndex != lastIndex) // check for index change ie: when flipping portraite <-> Landscape
		{
			// New position will be an estimate
			newPosition.folioPosition = new ScrollPosition(
							screenSize.width * newIndex, newIndex, newIndex, newIndex);
			// Example: a screen 768 wide and a new focus index of 3 give the estimate
			// ScrollPosition(2304, 3, 3, 3).
			shouldSave = true;
		}
				
				
		Article focusArticle = _folio.getArticles().get(newIndex);
		LayoutType hiariachy = focusArticle.getPortraitLayoutPolicy();
		// A focus article without a portrait layout policy cancels any save, and the portrait
		// policy is used whatever the orientation.
		if(hiariachy == null)
		{
			shouldSave = false;
		}
		else if(hiariachy == LayoutType.HORIZONTAL)
		{
			// Example with a last saved first page of 4: a visible range of 1..2 saves page 2, a
			// range of 6..7 saves page 6, and an overlapping range of 3..5 keeps the article's own
			// position without forcing a save.
			int lastArticleFirstIndex = lastPosition.articlePosition.getFirstIndex();
			ScrollPosition articleScrollPosition = focusArticle.getScrollPosition();
			int firstIndex = articleScrollPosition.getFirstIndex();
			int lastIndex2 = articleScrollPosition.getLastIndex();
			if(!_folio.isRightBinding() || !ScrollPosition.BEGINNING.equals(articleScrollPosition))
			{
				// Save a new article position only when the whole visible range
				// moved past the last saved one.
				if(firstIndex < lastArticleFirstIndex && lastIndex2 < lastArticleFirstIndex)
				{
					int position = lastIndex2 * screenSize.width;
					newPosition.articlePosition = new ScrollPosition(position,lastIndex2, lastIndex2, lastIndex2);
					shouldSave = true;
				}
				else if(firstIndex > lastArticleFirstIndex && lastIndex2 > lastArticleFirstIndex)
				{
					int position = firstIndex * screenSize.width;
					newPosition.articlePosition = new ScrollPosition(position,firstIndex, firstIndex, firstIndex);
					shouldSave = true;
				}
				else
				{
					newPosition.articlePosition = articleScrollPosition;
				}
			}
			else
			{
				// Nothing is saved while the horizontal article of a right-binding folio is still
				// at BEGINNING.
				shouldSave = false;
			}
			
		}
		
		if(shouldSave)
			saveReadingPosition(newPosition);

		
	}
	
	public void goBackToLastSavedLocation()
	{
		if(canGoToPreviousReadingPosition())
		{
			// The top entry is the current position and is discarded, while the one below becomes
			// the target and stays on the stack.
			_readingPositions.pop();
			ReadingPosition savePosition = _readingPositions.peek();
			
			// The article position is applied before the folio position, and the article is found
			// by the saved focus index.
			if(savePosition.articlePosition != DEFAULT_ARTICLE_POSITION)
			{
				Article article = _folio.getArticles().get(savePosition.folioPosition.getFocusIndex());
				article.setScrollPosition(savePosition.articlePosition, this, true);
			}
			
			_folio.setScrollPosition(savePosition.folioPosition, this, true);
			
			_navigatedBackSignal.dispatch(null);
		}
		

	}
	
	/**
	 * Two entries are needed: the current position and one to return to.
	 */
	public boolean canGoToPreviousReadingPosition()
	{
		return _readingPositions.size() >= 2;
	}
	
	public Signal<Void> getNewPositionSavedSignal()
	{
		return _newPositionSavedSignal;
	}
	
	/**
	 * Unlike getNewPositionSavedSignal, this returns the SignalImpl type rather than Signal.
	 */
	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal()
	{
		return _navigatedBackSignal;
	}
}
