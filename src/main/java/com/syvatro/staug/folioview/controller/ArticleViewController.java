/*
 * Owns the view for one folio article and decides what it shows. While the article's manifest is
 * not loaded it shows a loading info view. Once the folio has tiles for the article, it shows
 * content from an ArticleContentViewController, which may first be built from a cached descriptor.
 * A manifest-load change posts displayArticleContent to the UI thread, and that method either
 * refreshes the existing content controller or creates one and swaps out the info view. Most other
 * methods forward to the content controller when it exists.
 */
package com.syvatro.staug.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.foliomodel.LayoutType;
import com.syvatro.staug.folioview.cache.ArticleCacheUtilities;
import com.syvatro.staug.folioview.view.ArticleInfoView;
import com.syvatro.staug.folioview.view.ArticleView;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.model.ScrollPosition;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ViewFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

public class ArticleViewController 
{
	// Injected	
	@Inject ViewControllerFactory _controllerFactory;
	@Inject ViewFactory	_viewFactory;
	@Inject ArticleCacheUtilities _articleCacheUtilities; // Used only to read article manifest cache file
	@Inject FolioViewUtils _folioViewUtils;
	@Inject ThreadUtils _threadUtils;
	@Inject MemoryManager _memoryManager;
	@Inject NavigationController _navController;

	// Master Parent
	private final ArticleView					_articleView;
	private Article 							_article = null;
	private int 								_index = -1;
	private ArticleDescriptor					_cachedArticle = null;
	private Context 							_context = null;
	private ArticleInfoView 					_articleInfoView;
	private ArticleContentViewController						_contentController = null;
	private int 					_distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean 								_visibleToUser = false;
	private Dimension 							_scaleHtmlArticlesToFillDimension = null;
	private WindowSize						    _windowSize = new WindowSize();
	private float _scale = 1.0f;
	
	
	/**
	 * Posted to the UI thread by the change handler; after redisplaying content it tells the
	 * memory manager that its lifecycle windows are no longer valid.
	 */
	private final Runnable _updateArticleContentRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					displayArticleContent();
					_memoryManager.onLifecycleWindowsInvalidated();
				}				
			};
			
	/**
	 * Acts on the first isArticleManifestLoaded change in a batch, then stops. The cached
	 * descriptor is dropped first, so a content controller created by the posted runnable is built
	 * from the loaded manifest rather than from the cache.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = 
			new Signal.Handler<List<PropertyChange<Article>>>()
			{
                @Override public void onDispatch(List<PropertyChange<Article>> message)
                {	
                    for(PropertyChange<Article> change : message)
                    {
	                    if(!change.getPropertyName().equals("isArticleManifestLoaded"))
	                        continue;

	                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());
	                    if(ScrollPosition.BEGINNING.equals(_article.getScrollPosition())
	                    		&& _article.getFolio().isRightBinding())
	                    {
	                        resetRightBindingPositionToBeginning();
	                    }    
	                    _cachedArticle = null;
	                    _threadUtils.runOnUiThread(_updateArticleContentRunnable);
	                    break;
                    }
                }
			};
	
	ArticleViewController(Article article,
								 int index,
								 Context context,
								 int distanceFromFocusArticle,
								 boolean visibleToUser, 
								 float scale,
								 Dimension scaleHtmlArticlesToFillDimension)
	{
		if(article == null ||
		   context == null)
		  throw new IllegalArgumentException("Article and Context must not be null");
		
		// Injection must come before _viewFactory is used below, because the injected fields are
		// null until this call.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_article = article;
		_index = index;
		_context = context;
		_scale = scale;
		_scaleHtmlArticlesToFillDimension  = scaleHtmlArticlesToFillDimension;

		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
	
		_articleView = _viewFactory.createArticleView(_context);
		
		initContentViews();
		
	}
	
	/**
	 * Order matters here. A cached descriptor is read only when the manifest is not yet loaded,
	 * and content is shown if either source exists. The handler is added before the manifest state
	 * is checked a second time, so a load that finishes between the first check and the
	 * subscription is not missed.
	 */
	private void initContentViews()
	{
		_cachedArticle = null;
		boolean isArticleManifestLoaded = _article.isArticleManifestLoaded();
		if(!isArticleManifestLoaded)
		{
		    // Obtain Cached Article
		    File manifestFile = _article.getRoot();
		    // When this returns null and the manifest is still unloaded, nothing is displayed yet
		    // and the loading view is added below.
		    _cachedArticle = _articleCacheUtilities.readCachedArticleData(manifestFile);
		}

		// Display cached article if available
		if(isArticleManifestLoaded || _cachedArticle != null)
		    displayArticleContent();

        // Check if position was changed when the manifest was cached.
        if(ScrollPosition.BEGINNING.equals(_article.getScrollPosition())
        		&& _article.getFolio().isRightBinding())
        {
            resetRightBindingPositionToBeginning();
        }

    	// Add Signal Handlers now
        addSignalHandlers();
		
		// Test manifest again in case it was loaded while attaching signal handler
		if(!isArticleManifestLoaded && _article.isArticleManifestLoaded())
		{
		    _cachedArticle = null;
		    displayArticleContent();
		}
		// Never show loading view if manifest has uploaded.
		synchronized(this)
		{
			// Configure Loading View
			if(!_article.isArticleManifestLoaded() && _contentController == null)
			{
				// Synchronized with the swap in displayArticleContent, so the info view is not
				// added after content has replaced it. It is added only when the manifest is still
				// unloaded and no content controller exists.
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent so that it can be attached to the article view, which
				// removes it again when content arrives.
				_articleInfoView = (ArticleInfoView) inflater.inflate(2130903049, null);
				_articleInfoView.setArticle(_article);
				_articleView.addView(_articleInfoView);
			}
		}
	}

	private void addSignalHandlers()
	{
		_article.getChangedSignal().add(_changeHandler);
	}
	
	private void removeSignalHandlers()
	{
		_article.getChangedSignal().remove(_changeHandler);
	}

	private void resetRightBindingPositionToBeginning()
	{
		// Chooses LAST when the folio binds right and the current layout is horizontal, otherwise
		// FIRST. Callers only reach this for right-binding folios, so FIRST there means the layout
		// is not horizontal.
		_navController.setArticlePosition(_article,
        		_article.getFolio().isRightBinding() &&
        		_folioViewUtils.getCurrentArticleLayoutPolicy(_article, null) == LayoutType.HORIZONTAL?
        				NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
	}
	
	void displayArticleContent()
	{
		if(_contentController != null)
		{
			_contentController.updateContent();
			// Clear Cached article for future loads if the manifest is loaded.
			if(_article.isArticleManifestLoaded())
				_cachedArticle = null;
		}
		else
		{
			// Only create content window if the folio data is loaded
			if(_folioViewUtils.getCurrentArticleTiles(_article, null) != null)
            {
            	// Nothing is created while the tiles lookup returns null, so the loading view
            	// stays. The factory receives the cached descriptor, which is null once the
            	// manifest has loaded, along with the current distance, visibility and scale
            	// settings.
            	synchronized(this)
            	{
					// Replace Loading Info Page
					if(_articleInfoView != null)
					{
						// Clears the container before the content view is added. Nulling the info
						// view stops setDistanceFromFocusArticle from forwarding to it.
						_articleView.removeAllViews();
						_articleInfoView.removeContent();
						_articleInfoView = null;
					}

            		// Instantiate content now
					_contentController = _controllerFactory.createArticleContentController(
							_article,
							_cachedArticle,
							_context, 
							_distanceFromFocusArticle, 
							_visibleToUser, 
							_scale, 
						    _scaleHtmlArticlesToFillDimension);
					
					View contentView  = _contentController.getView();
					_articleView.addView(contentView);
            	}
            }

		}
	}
	
	public Article getArticle()
	{
		return _article;
	}
		
	/**
	 * Unsubscribes first so that no manifest-load display is posted while disabled. The content
	 * controller is kept, and enableController reuses it.
	 */
	public void removeContentAndDisableController()
	{
		removeSignalHandlers();
		
		if(_contentController != null)
			_contentController.removeContentAndDisableController();
		
		
	}
	
	public void enableController()
	{
		// Resubscribes and calls displayArticleContent, which may create the content controller if
		// tiles became available while disabled, and only then enables it.
		addSignalHandlers();
		displayArticleContent();
		if(_contentController != null)
			_contentController.enableController();
		
	}
	
	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visible)
	{
		// Stored so that a content controller created later starts from the latest distance and
		// visibility.
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visible;
		
		if(_contentController != null)
		{
			_contentController.setDistanceFromFocusArticle(distanceFromFocusArticle, visible);
		}
		else
		{
			if(_articleInfoView != null)
				_articleInfoView.setDistanceFromFocusArticle(distanceFromFocusArticle);
		}
	}
	
	void setImmediateVisibility(boolean visibility)
	{
		// Forwards only on a real change, and the stored flag is also what a controller created
		// later receives.
		if(_visibleToUser != visibility)
		{
			_visibleToUser = visibility;
			if(_contentController != null)
				_contentController.setImmediateVisibility(visibility);
		}
	}
	
	int getIndex()
	{
		return _index;
	}
	
	void onLifecycleUpdateStarting()
	{
		if(_contentController != null)
			_contentController.onLifecycleUpdateStarting();
		
	}

	void updateWindowSize(WindowSize windowSize)
	{

		if(_contentController == null)
		{
			// With no content controller, only a vertical slice of the passed size is consumed;
			// once content exists, the controller does all the sizing.
			windowSize.consumeVerticalSlice();
			// TODO: Fake estimate?
		}
		else
			_contentController.updateWindowSize(windowSize);

	}

	WindowSize getWindowSize()
	{
		return _windowSize;
	}
	
	boolean addMemoryEstimate(WindowLocation estimate)
	{
	    // Returns true without touching the estimate when there is no content; otherwise it
	    // returns the content controller's answer.
	    return (_contentController == null) || _contentController.addMemoryEstimate(estimate);
	}
	
	void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state)
	{
		if(_contentController != null)
			_contentController.setContentLifecycle(location, state);
		
	}

    public void setArticleScaleToDefault()
    {
        if(_contentController != null)
            _contentController.setContentScaleToDefault();
    }
	
	public View getView()
	{
		return _articleView;
	}
}
