/*
 * Renders one table-of-contents row: a thumbnail decoded from the article's tocThumbnail file,
 * plus its kicker and title, with a highlighted background when the row is checked. setArticle
 * moves the property-change subscription to the new article and calls syncWithArticle, which fills
 * the child views and swaps the held RefCountedBitmap. Article changes reach the row through
 * UpdateRunnable, posted to the view's own queue. The thumbnail is released on detach and decoded
 * again on reattach.
 */
package com.syvatro.staug.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.RefCountedBitmap;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

public class TocListItemView extends LinearLayout implements Checkable
{
  /**
   * Read from application resources when the class loads, so the application must be available
   * before any row class is used.
   */
  private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources()
      .getColor(R.color.STAugustineBlue);

  private Article _article = null;
  // The decoded thumbnail on show, held until the next one replaces it or the row leaves the window.
  private RefCountedBitmap _thumbnail = null;

  @Inject BitmapFactory _bitmapFactory;

  /* package */static class UpdateRunnable implements Runnable
  {
    /**
     * Held weakly, so a queued update does not by itself keep a discarded row reachable; run does
     * nothing once the row has been collected.
     */
    final WeakReference<TocListItemView> _view;

    public UpdateRunnable(final TocListItemView view)
    {
      _view = new WeakReference<TocListItemView>(view);
    }

    @Override
    public void run()
    {
      final TocListItemView view = _view.get();
      if (view != null)
      {
        view.syncWithArticle();
      }
    }
  }

  private boolean _isChecked = false;

  public TocListItemView(final Context context, final AttributeSet attr)
  {
    super(context, attr);
    ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
  }

  public void setArticle(final Article article)
  {
    if (article == null)
    {
      throw new IllegalArgumentException("Expected non-null article!");
    }
    // Unsubscribes from the previous article, so a recycled row stops refreshing for an article it
    // no longer shows.
    if (_article != null)
    {
      _article.getChangedSignal().remove(_propertyChangedHandler);
    }
    _article = article;
    _article.getChangedSignal().add(_propertyChangedHandler);

    syncWithArticle();
  }

  public Article getArticle()
  {
    return _article;
  }

  private void syncWithArticle()
  {
    // These defaults leave the image empty and both labels blank when there is no article or no
    // thumbnail URI, or when the decode returns null.
    Bitmap bitmap = null;
    RefCountedBitmap refBitmap = null;
    String kicker = "";
    String title = "";
    if (_article != null)
    {
      final Uri tocThumb = _article.getTocThumbnail();
      if (tocThumb != null)
      {
        refBitmap = _bitmapFactory.decodeFile(tocThumb.getPath());
        if (refBitmap != null)
        {
          bitmap = refBitmap.getBitmap();
        }
      }
      kicker = _article.getKicker();
      title = _article.getTitle();
    }

    ((ImageView) findViewById(R.id.toc_cover_art)).setImageBitmap(bitmap);
    // The ImageView already shows the new bitmap when the previous one is released here; the new
    // reference is kept so that the next sync or a detach releases it.
    releaseThumbnail();
    _thumbnail = refBitmap;
    final TextView kickerView = (TextView) findViewById(R.id.toc_kicker);
    kickerView.setText(kicker);
    kickerView.setContentDescription(kicker);
    final TextView labelView = (TextView) findViewById(R.id.toc_label);
    labelView.setText(title);
    labelView.setContentDescription(title);
  }

  /**
   * Releases the held reference once and clears the field; onAttachedToWindow treats a null field
   * as the cue to decode again.
   */
  private void releaseThumbnail()
  {
    if (_thumbnail != null)
    {
      _thumbnail.release();
      _thumbnail = null;
    }
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // A row back in the window decodes its thumbnail again.
    if (_thumbnail == null && _article != null)
    {
      syncWithArticle();
    }
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Frees the decoded thumbnail of a row that leaves the window, before the superclass detach
    // runs.
    releaseThumbnail();
    super.onDetachedFromWindow();
  }

  /*
   * Implements {@code Checkable}.
   */

  @Override
  public void setChecked(final boolean checked)
  {
    // The ListView in single-choice mode drives this through Checkable, and the background color
    // is the only visual sign of the checked row.
    setBackgroundColor((checked) ? CHECKED_ITEM_COLOR : Color.TRANSPARENT);
    _isChecked = checked;
  }

  @Override
  public boolean isChecked()
  {
    return _isChecked;
  }

  @Override
  public void toggle()
  {
    setChecked(!_isChecked);
  }

  private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler =
      new Signal.Handler<List<PropertyChange<Article>>>()
      {
        @Override
        public void onDispatch(final List<PropertyChange<Article>> data)
        {
          // View.post defers the refresh to the UI thread, whichever thread dispatched the change.
          TocListItemView.this.post(new UpdateRunnable(TocListItemView.this));
        }
      };
}
