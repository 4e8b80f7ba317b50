/*
 * Feeds a table-of-contents ListView from a signaling list of articles, leaving out those flagged
 * hideFromToc and reversing the order for right-binding folios. The constructor subscribes to the
 * list's add, remove and reorder signals and to each article's change signal. A list change, or a
 * change to a displayed property, posts _updateArticlesRunnable to the UI thread, which rebuilds
 * _filteredArticles and then calls notifyDataSetChanged. onDestroy detaches these handlers, and
 * all position-based methods index _filteredArticles rather than the source list.
 */
package com.syvatro.staug.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.collection.SignalingList;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class TocListAdapter extends BaseAdapter
{
  /**
   * Property names whose change alters what a row shows or whether it is listed at all;
   * _articleChangeHandler ignores changes to any other property.
   */
  private static final String[] DATA_SET_CHANGE_PROPERTIES = {
    "title",
    "kicker",
    "tocThumbnail",
    "hideFromToc",
  };

  private final SignalingList<Article> _articles;
  private final LayoutInflater _layoutInflater;
  private final boolean _isRightBinding;
  /**
   * The visible rows in display order; updateFilteredArticles rebuilds it, and getCount, getItem
   * and getView read it.
   */
  private final List<Article> _filteredArticles = new ArrayList<Article>();

  @Inject ThreadUtils _threadUtils;

  public TocListAdapter(final Context context, final SignalingList<Article> articles,
      final boolean isRightBinding)
  {
    if (context == null)
    {
      throw new IllegalArgumentException("Expected a non-null context.");
    }
    if (articles == null)
    {
      throw new IllegalArgumentException("Expected a non-null list of articles.");
    }

    // Injection happens before the list signals are subscribed below, so _threadUtils is already
    // set when any handler posts with it.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _articles = articles;
    _layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    _isRightBinding = isRightBinding;

    articles.getAddSignal().add(_articleListChangeHandler);
    articles.getRemoveSignal().add(_articleListChangeHandler);
    articles.getReorderSignal().add(_articleListChangeHandler);

    // Builds the initial rows and subscribes to the change signal of every article currently in
    // the list.
    updateFilteredArticles();
  }

  public void onDestroy()
  {
    _articles.getAddSignal().remove(_articleListChangeHandler);
    _articles.getRemoveSignal().remove(_articleListChangeHandler);
    _articles.getReorderSignal().remove(_articleListChangeHandler);

    // Works on an array copy of the list, the same snapshot pattern updateFilteredArticles uses,
    // and detaches the article handler from each article still in the list.
    final Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);
    for (final Article article : articles)
    {
      article.getChangedSignal().remove(_articleChangeHandler);
    }
  }

  @Override
  public int getCount()
  {
    return _filteredArticles.size();
  }

  @Override
  public Object getItem(final int position)
  {
    // Accepts 0 through size - 1: with 3 rows, position 3 fails because 3 > 2, and with no rows
    // every position is rejected because the upper bound is -1.
    if ((position < 0) || (position > _filteredArticles.size() - 1))
    {
      throw new IllegalArgumentException("Requested item that doesn't exist!");
    }
    return _filteredArticles.get(position);
  }

  @Override
  public long getItemId(final int position)
  {
    if ((position < 0) || (position > _filteredArticles.size() - 1))
    {
      throw new IllegalArgumentException("Requested id for item that doesn't exist!");
    }
    // The id is the row position itself, so ids shift whenever the filtered list is rebuilt.
    return position;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent)
  {
    // Reuses a recycled row when the ListView supplies one; the root of the toc_list_item layout
    // must be a TocListItemView, or the cast fails.
    final TocListItemView listItemView = (convertView != null)
        ? (TocListItemView) convertView
        : (TocListItemView) _layoutInflater.inflate(R.layout.toc_list_item, parent, false);

    final Article article = _filteredArticles.get(position);
    listItemView.setArticle(article);

    return listItemView;
  }

  private void updateFilteredArticles()
  {
    // Rebuilding from scratch brings the rows in line with any add, remove, reorder or property
    // change in a single pass.
    _filteredArticles.clear();
    final Article[] articles = new Article[_articles.size()];
    _articles.toArray(articles);
    for (final Article article : articles)
    {
      // Hidden articles are subscribed too, so a later hideFromToc change can bring an article
      // back into the list.
      article.getChangedSignal().add(_articleChangeHandler);
      if (!article.hideFromToc())
      {
        _filteredArticles.add(article);
      }
    }

    // Reversal happens after filtering: source A, B (hidden), C gives A, C, and then C, A for a
    // right-binding folio.
    if (_isRightBinding)
    {
      Collections.reverse(_filteredArticles);
    }
  }

  /**
   * Treats add, remove and reorder the same way, because each one ends in a full rebuild on the UI
   * thread.
   */
  private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>()
  {
    @Override
    public void onDispatch(final List<Article> data)
    {
      // List changed means that we just need to rebuild the filtered article list.
      _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
    }
  };

  private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler =
      new Signal.Handler<List<PropertyChange<Article>>>()
      {
        @Override
        public void onDispatch(final List<PropertyChange<Article>> changes)
        {
          // Verify that the change pertains to our rendering
          for (final PropertyChange<Article> change : changes)
          {
            final String propertyName = change.getPropertyName();
            for (final String reloadProperty : DATA_SET_CHANGE_PROPERTIES)
            {
              if (reloadProperty.equals(propertyName))
              {
                // A property that we care about changed, so just rebuild the whole list.
                _threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
                // Returning here means a batch posts the rebuild at most once, even when several
                // listed properties changed; a batch holding kicker and title posts once, on
                // kicker.
                return;
              }
            }
          }
        }
      };

  private final Runnable _updateArticlesRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      TocListAdapter.this.updateFilteredArticles();
      // Runs after the rebuild, so the ListView re-queries getCount and getView against the new
      // list.
      notifyDataSetChanged();
    }
  };
}
