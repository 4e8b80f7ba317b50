package com.syvatro.staug.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.folioview.view.FolioDrawerLayout;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;

import javax.inject.Inject;

/**
 * ToC list for the current folio. It selects the article in focus and navigates to the tapped
 * article.
 */
public class TocListView extends ListView
{
  private final TocListAdapter _adapter;

  private Folio _folio = null;

  private FolioDrawerLayout _drawerLayout = null;

  @Inject FolioViewModel _viewModel;
  @Inject NavigationController _navController;
  @Inject FolioViewUtils _folioViewUtils;

  public TocListView(final Context context, final AttributeSet attr)
  {
    super(context, attr);

    final MainApplication app = MainApplication.getApplication();
    app.getApplicationGraph().inject(this);

    // The folio is captured once at construction; later changes to the current folio are not
    // followed.
    _folio = _viewModel.getCurrentFolio();
    if (_folio == null)
    {
      throw new IllegalStateException("Folio must be set before creating the ToC");
    }

    _adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());

    this.setAdapter(_adapter);
    this.setOnItemClickListener(new OnItemClickListener()
    {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position,
          final long id)
      {
        // The article comes from the tapped row, so ordering and filtering in the adapter need no
        // index translation here.
        final Article article = ((TocListItemView) view).getArticle();
        _navController.setFolioPosition(article,
            NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
        if (_drawerLayout != null)
        {
          _drawerLayout.closeDrawers();
        }
      }
    });
    this.setContentDescription(getResources().getString(R.string.toc_list_description));

    // Single choice mode is needed for setItemChecked to mark exactly one row.
    this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    // When ToC is first created is an ideal place to update its selected position.
    updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
  }

  /**
   * Associates this {@link TocListView} with the drawer layout hosting it and hooks up the drawer
   * events.
   * 
   * @param drawerLayout the drawer layout used to host this TocListView
   */
  public void setDrawerLayout(final FolioDrawerLayout drawerLayout)
  {
    _drawerLayout = drawerLayout;

    // Hook up drawer events.
    _drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener()
    {
      @Override
      public void onDrawerStateChanged(final int newState)
      {
        switch (newState)
        {
          case DrawerLayout.STATE_DRAGGING:
            // Mess with the ToC when the drawer is being dragged, but don't do this
            // if the user is dragging a different drawer open. We only care if this
            // drawer is opening, and if they're dragging another drawer open then they
            // wouldn't see the ToC moving.
            if (!_drawerLayout.isDrawerVisible(Gravity.LEFT))
            {
              // Update the selected article upon any state change to keep this list synced with
              // what's currently on screen.
              updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
              break;
            }
            break;
          case DrawerLayout.STATE_IDLE:
            // When the drawer is idle, don't do anything.
            break;
          case DrawerLayout.STATE_SETTLING:
            break;
        }
      }

      @Override
      public void onDrawerOpening(final int openedDrawerDirection)
      {
        updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
      }
    });
  }

  /**
   * Forces the ToC selection to the article associated with the specified index into the current
   * article set. This will modify the checked state of all of the elements in the ToC to ensure
   * that the specified article is selected.
   * 
   * @param articleIndex the index of the article to select
   */
  private void updateSelectedArticle(final int articleIndex)
  {
    // Index into the folio's full, unfiltered article order, not the adapter's filtered order.
    final Article[] articles = new Article[_folio.getArticles().size()];
    _folio.getArticles().toArray(articles);

    // Clamped into range: with 5 articles, -3 gives 0 and 9 gives 4. With no articles, articles[0]
    // throws.
    final int effectiveIndex = Math.max(0, Math.min(articles.length - 1, articleIndex));
    final int numItems = _adapter.getCount();

    // Item to select.
    Article article = articles[effectiveIndex];

    // Before selecting that item, however, keep in mind that advertisements and
    // hidden items are not selectable. So, if you initially selected such an item,
    // we should actually select the item immediately "before" it.
    int listIndex = effectiveIndex;
    // Walk back to the nearest selectable article. Index 0 is taken even if it is an ad or hidden,
    // and then the lookup below may fall back to row 0.
    while (((article.isAdvertisement()) || (article.hideFromToc())) && (listIndex > 0))
    {
      --listIndex;
      article = articles[listIndex];
    }
    final String desiredId = article.getId();
    int selectedListIndex = 0;
    // Ids are compared by reference, so a lookup succeeds only when both articles hold the same
    // String instance.
    while ((selectedListIndex < numItems)
        && (((Article) _adapter.getItem(selectedListIndex)).getId() != desiredId))
    {
      ++selectedListIndex;
    }
    if (selectedListIndex == numItems)
    {
      // We failed to locate an item in the ToC (maybe it wasn't there). So just
      // leave the first element checked.
      selectedListIndex = 0;
    }

    setItemChecked(selectedListIndex, true);
    setSelection(selectedListIndex);
  }

  /*
   * Pass lifecycle events on to all other components so that they can clean up before the Activity
   * goes away.
   */

  public void onDestroy()
  {
    // Unhooks the adapter's signal handlers; call this before the activity is torn down.
    _adapter.onDestroy();
  }
}
