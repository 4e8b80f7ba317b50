package com.syvatro.staug.library.operation;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.model.ScrollPosition;
import com.syvatro.staug.signal.ChangeSignalMessage;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * An operation that parses the articles of a folio.
 * <p/>
 * This operation leverages ArticleParse to parse each single article.
 * <p/>
 * Articles are parsed starting with the article currently in focus, then the articles near it, then the rest.
 * When the focused article changes, the remaining articles are reprioritized.
 */
public class FolioParse extends Operation<FolioParse.Progress> {
	
	@Inject OperationFactory _operationFactory;
	
	private final Object _lock = new Object();

	private final Folio _folio;

	private boolean _needToReprioritize = false;
	/**
	 * Volatile because it is also read outside _lock, in the logging in doWork.
	 */
	private volatile int _currentArticleIndex;
	PriorityBlockingQueue<Article> _articleQueue = null;
	
	private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

    public FolioParse(Folio folio, int articleIndex) {
    	super(false);
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;
        _folio = folio;
        _currentArticleIndex = articleIndex;
        
        setOwner(_folio);
    }

    public String getFolioId() {
        return _folio.getId();
    }
    
    @Override
	public void doWork() throws Throwable {
    	boolean rightBinding = _folio.isRightBinding();
    	
    	// Create an ordered queue of articles to parse
    	// Articles near the current position will take precedence over articles further away
    	
    	synchronized (_lock) {
	    	_articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, rightBinding);
		}
    	
		// Returning before the scroll handler is added means there is nothing to undo for an empty
		// folio.
		if (_articleQueue == null) {
    		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
    		return;
    	}
		
    	try {
	    	_folio.getScrollPositionChangedSignal().add(_folioChangeHandler);
	
			// Start with the article currently in visual focus, and iterate from there.
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
	        boolean forFirstPass = false;
			// The loop keeps running while articles are queued or while any article still waits on
			// a signal to put it back in the queue.
			while (!(_articleQueue.isEmpty() && _needToBeInstalled.isEmpty())) {
				checkForInterruption(true);
				
				Article nextUp;
				
				synchronized(_lock) {
					// If we got a notification that we need to change priorities
					if (_needToReprioritize) {
						_needToReprioritize = false;
						
						// Only re-prioritize if we have never had to wait for articles to become ready
						if (!forFirstPass && _articleQueue.size() > 1) {
							DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d", _articleQueue.size(), _currentArticleIndex);
			    			_articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, rightBinding);
						}
					}
				}
				
				// Only this thread replaces _articleQueue, so polling outside the lock still sees
				// the current queue. The handlers add under _lock.
				nextUp = _articleQueue.poll();
	
				if (nextUp == null) {
					// We have examined all articles we know can be parsed now and are waiting for
					// signals that any articles waiting on download are ready to be added to the _articleQueue
					// for parsing
					
					synchronized(_lock) {
						// Wait to be notified by either the state change handler or another thread calling suspend or cancel.
						
						while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE)) {
							_lock.wait();
						}
					}
					
					// We have been woken because the article queue was modified or someone called
					// suspend or cancel on us.
					// Let's loop once more with our while loop so all of our conditions can be 
					// re-evaluated
					
					forFirstPass = true;
					continue;
				}
				
				// An article can reach the queue more than once, from both the change handler and
				// the part download handler. This check makes later polls of an already parsed
				// article do nothing.
				if (nextUp.isArticleManifestLoaded()) {
					// The article manifest is only populated by parsing, so this article has already
					// been parsed and is skipped.
				}
				else if ((nextUp.isInstalled() || nextUp.isReadyToBeParsed()) && nextUp.isNewStateChangingOperationAllowed()) {
					// The article is currently installed on disk or has its part download complete
					// and we don't have to try to wait for any other operations before we can parse it 
					// so just parse it now
					
					parseArticle(nextUp);
				}
				else if ((nextUp.isInstalled() || nextUp.isReadyToBeParsed()) && !nextUp.isNewStateChangingOperationAllowed()) {
					// Another operation is currently changing the state of this article.
					// Subscribe and let the signal handler put the article back in the queue when it is ready.
					
                    addSignalHandler(nextUp);
                    // The operation may already have finished and cleared itself, so null is
                    // possible. addOnce means the handler fires a single time for this operation.
                    Operation stateChangingOp = nextUp.getCurrentStateChangingOperation();
                    if (stateChangingOp != null) {
                        stateChangingOp.getRemovedSignal().addOnce(_partDownloadDoneHandler);
                    }

					if ((nextUp.isInstalled() || nextUp.isReadyToBeParsed()) && nextUp.isNewStateChangingOperationAllowed()) {
                        // Handle the case where the current operation finished before we added ourselves
                        removeSignalHandler(nextUp);
						parseArticle(nextUp);
					}
				} else {
					// We need to warn the state change handler that we are waiting on this installation to finish
					// so it can tell us when it is done and enable parsing of the article
					
                    addSignalHandler(nextUp);

					if ((nextUp.isInstalled() || nextUp.isReadyToBeParsed()) && nextUp.isNewStateChangingOperationAllowed()) {
                        // Handle the case where the article became ready before we added ourselves
                        removeSignalHandler(nextUp);
						parseArticle(nextUp);
					}
				}
			}
    	} 
    	catch(Throwable t) {
    		if (t instanceof CancellationException) {
    			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancaled.");
    		} else if (t instanceof Operation.SuspensionException) {
    			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
    		}
			// rethrow for handling by the caller
			throw t;
    	}
    	finally {
           _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
           
           // Remove signal handler from any elements still there so they don't sit
           // forever in the signaling list as we wind down.
           synchronized (_lock) {
	           // Every removal from other threads happens under _lock, so iterating under it keeps
	           // the set from changing mid-loop. Leftover handlers would otherwise keep firing
	           // into a finished operation.
	           for (Article next : _needToBeInstalled) {
	        	   next.getChangedSignal().remove(_changeHandler);
	           }
	           _needToBeInstalled.clear();
	       }
        }
    	
        // If we made it here, we did not throw so lets say we are good to go!
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
	}
	
	@Override
    public boolean cancel() {
		boolean internalCancel = super.cancel();
		if (internalCancel) {
			synchronized(_lock) {
				// Wakes doWork if it is blocked in _lock.wait() so it sees the new state. doWork
				// is the only waiter, so notify is enough.
				_lock.notify();
			}
			return true;
		}
		return false;
    }
	
	@Override
	public boolean suspend() {
		boolean internalSuspend = super.suspend();
		if (internalSuspend) {
			synchronized(_lock) {
				// Same wakeup as in cancel, so a suspended parse does not stay blocked waiting for
				// articles.
				_lock.notify();
			}
			return true;
		}
		return false;
	}
	
	private void parseArticle(Article nextUp) throws Throwable {
		DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", nextUp.getIndex(), nextUp.getId());
		
		ArticleParse nextParse = _operationFactory.createArticleParse(nextUp, _folio.isRightBinding());
		// The article parse runs on this thread. Any error it records is rethrown, which ends the
		// whole folio parse.
		nextParse.run();
		
		Throwable parseException = nextParse.getThrowable();
		if ( parseException != null) {
			throw parseException;
		}
		
		// Every parsed article must report the folio's orientations; one mismatch fails the whole
		// folio parse.
		if (_folio.getSupportedOrientations() != nextUp.getOrientations()) {
			throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
		}
		updateProgress(new Progress(nextUp));
	}
	
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> changedPositionMessage) {
        	ScrollPosition newPosition = changedPositionMessage.getNewValue();
        	
        	// The handler only records the new index and sets a flag. The queue is rebuilt on the
        	// parsing thread at its next loop turn.
        	int newArticleIndex = newPosition.getFocusIndex();
        	
        	synchronized(_lock) {
	        	// Has the articles index changed?
	        	if (_currentArticleIndex != newArticleIndex) {
	        		// Current position has changed, so we need to reprioritize which articles
	        		// to parse first, the ones around the current position then the ones further
	        		// away
	        		
	        		_currentArticleIndex = newArticleIndex;
	        		_needToReprioritize = true;
	        	}
        	}
        }
	};
	
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
        	for (PropertyChange<Article> next : changes) {
        		if (next.getPropertyName().equals("isInstalled")) {
        			Article modifiedArticle = next.getChangedObject();
        			
        			if (modifiedArticle.isInstalled() || modifiedArticle.isReadyToBeParsed()) {
        				// The article is not queued yet; the part download handler queues it once
        				// that operation is removed. Any other kind of state changing operation
        				// fails the cast.
        				if (modifiedArticle.getCurrentStateChangingOperation() != null) {
	   	        			// It is installed but there is another operation still active on it,
	   	        			// so wait until that operation finished before parsing
	   	        			PartDownload interestingOp = (PartDownload) modifiedArticle.getCurrentStateChangingOperation();
	   	        			interestingOp.getRemovedSignal().addOnce(_partDownloadDoneHandler);
	   	            		continue;
        				}
        				synchronized(_lock) {
        					// Held under _lock because doWork may swap _articleQueue during
        					// reprioritizing; the add then always lands in the current queue.
        					_articleQueue.add(modifiedArticle);
        					
       						removeSignalHandler(modifiedArticle);
       						
       						_lock.notify();
       					}
        			}
        		}
        	}
        }
	};
	
    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
        	// The owner of a part download is taken to be the article it belongs to.
        	Article modifiedArticle = (Article) operation.getOwner();
        	
        	if (modifiedArticle.isInstalled() || modifiedArticle.isReadyToBeParsed()) {
        		
	            synchronized(_lock) {
					_articleQueue.add(modifiedArticle);
					
					removeSignalHandler(modifiedArticle);
					
					_lock.notify();
				}
        	}
        }
    };
    
    /**
     * The article goes into _needToBeInstalled before subscribing, so the main loop keeps waiting
     * for it.
     */
    private void addSignalHandler(Article next) {
    	_needToBeInstalled.add(next);
		next.getChangedSignal().add(_changeHandler);
    }
    
    private void removeSignalHandler(Article next) {
    	_needToBeInstalled.remove(next);
		next.getChangedSignal().remove(_changeHandler);
    }
	
	/**
	 * Reports the article just parsed as the progress step.
	 */
	public static final class Progress {
        private Article _article;
        
        Progress(Article article) {
        	_article = article;
        }
    }
	
	/**
	 * Creates a priority queue of all articles of the folio, ordered around the given focused article index.
	 * An out of range index is treated as 0. Returns null if the list is empty.
	 */
	static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> _articleList, int idOfFirstArticleToParse, boolean rightToLeftFolio) {
		int size = _articleList.size();
		
		// PriorityBlockingQueue rejects a capacity below 1, so an empty folio returns null
		// instead, and doWork treats null as nothing to do.
		if (size < 1) {
			return null;
		}
		
		PriorityBlockingQueue<Article> articleQueue;

		if (idOfFirstArticleToParse < 0 || idOfFirstArticleToParse >= size) {
            // Invalid, reset to 0 to avoid uncaught exception
			idOfFirstArticleToParse = 0;
		}
		
		WindowThenRemainderOrder order = new WindowThenRemainderOrder(idOfFirstArticleToParse, rightToLeftFolio);
		articleQueue = new PriorityBlockingQueue<Article>(size, order);
		
		for (int i = 0; i < size; i++) {
				Article next = _articleList.get(i);
				articleQueue.offer(next);
		}
		return articleQueue;
	}
    
    /**
     * Moves every queued article into a new queue ordered around the new focus. The index is not
     * range checked here; one that matches no article only loses the focused-first rule. The
     * capacity is safe because the caller only calls this with more than one article queued.
     */
    static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> articleList, int focusArticleIndex, boolean rightToLeftFolio) {
    	int size = articleList.size();
    	
    	WindowThenRemainderOrder order = new WindowThenRemainderOrder(focusArticleIndex, rightToLeftFolio);
    	PriorityBlockingQueue<Article> articleQueue = new PriorityBlockingQueue<Article>(size, order);
    	articleList.drainTo(articleQueue);
    	return articleQueue;
    }
	
	/**
	 * Orders articles for parsing: the focused one first, then up to three on each side, then the
	 * rest. It never returns 0, so equal or identical articles still get an order. Example, focus
	 * 5, left to right: 5, 6, 7, 8, 4, 3, 2, 9, 10 and on to the end, then 1, 0.
	 */
	private static final class WindowThenRemainderOrder implements Comparator<Article> {
		final int _initialArticleIndex;
		final boolean _isRightToLeft;
		
		WindowThenRemainderOrder(int focusedArticleIndex, boolean isRightToLeft) {
			_initialArticleIndex = focusedArticleIndex;
			_isRightToLeft = isRightToLeft;
		}
		
		@Override
		public int compare(Article article1, Article article2) {
			boolean lessThan = false;
			int article1Index = article1.getIndex();
			
			// The focused article always comes first
			if (article1Index == _initialArticleIndex) {
				lessThan = true;
			} else {
				int article2Index = article2.getIndex();
				if (article2Index == _initialArticleIndex) {
					lessThan = false;
				} else {
					// Starting from the current position, consume articles near to the current position before
					// consuming articles that are farther away. 
					int distance1 = Math.abs(article1Index - _initialArticleIndex);
					int distance2 = Math.abs(article2Index - _initialArticleIndex);
					
					boolean article1IsAfterCurrent = article1Index > _initialArticleIndex; 
					boolean article2IsAfterCurrent = article2Index > _initialArticleIndex;
					
					// With the focus at 0 (or below) there is no window: every other article is
					// after the focus and goes by distance, left to right giving 0, 1, 2 and on.
					if (_initialArticleIndex > 0) {
						// Articles near to current position (within 3 articles) in either direction come first
						boolean sigDiff1 = distance1 <= 3 ? true : false;
						boolean sigDiff2 = distance2 <= 3 ? true : false;
						
						if (sigDiff1) {
							if (sigDiff2) {
								// Inside the window the side in reading order wins first: left to
								// right puts 6 before 4, right to left puts 4 before 6.
								if (article1IsAfterCurrent != article2IsAfterCurrent) {
									// 1 is before current and 2 is after OR vice versa:
									// order them by the reading direction
									
									if (_isRightToLeft) {
										lessThan = article1IsAfterCurrent ? false : true;
									} else { 
										lessThan = article1IsAfterCurrent ? true : false;
									}
								}
								else {
									// Both on the same side, the closer one comes first
									if (distance1 < distance2) {
										lessThan = true;
									}
									else {
										lessThan = false;
									}
								}
							}
							else {
								// article 1 is close and 2 is not, get it
								lessThan = true;
							}
							return lessThan ? -1 : 1;
						} else {
							if (sigDiff2) {
								// article 2 is close and 1 is not
								return 1;
							}
						}
					}

					// Neither article is near the current position: articles after the current position
					// come before articles before it
					if (article1IsAfterCurrent && !article2IsAfterCurrent) {
						lessThan = true;
					} else if (!article1IsAfterCurrent && article2IsAfterCurrent) {
						lessThan = false;
					} else {
						// Both on the same side, order by distance depending on the reading direction
						if (_isRightToLeft) {
							lessThan = distance1 >= distance2;
						}
						else {
							lessThan = distance1 < distance2;
						}
					}
				}
			}
			return lessThan ? -1 : 1;
		}
	}
}
