/*
 * Creates custom views: the 2D scroll view and the drawer layout are inflated from layout
 * resources, and the article view is constructed directly. The drawer is linked to its contents
 * list before it is returned.
 */
package com.syvatro.staug.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.syvatro.staug.R;
import com.syvatro.staug.folioview.toc.TocListView;
import com.syvatro.staug.folioview.view.ArticleView;
import com.syvatro.staug.folioview.view.FolioDrawerLayout;
import com.syvatro.staug.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory class for creating android ui elements.
 */

@Singleton
public class ViewFactory {

    @Inject
    public ViewFactory() {
    }

    public ScrollView2D createScrollView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null parent, the root's layout params are not applied; the cast throws if the
        // layout's root is not a ScrollView2D.
        return (ScrollView2D) inflater.inflate(R.layout.article_view_layout, null);
    }

    public ArticleView createArticleView(Context context) {
        return new ArticleView(context);
    }

    public FolioDrawerLayout createFolioView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FolioDrawerLayout retval = (FolioDrawerLayout) inflater.inflate(R.layout.folio_view_layout, null);
        // toc_list must exist in the layout and be a TocListView, or this line yields null or the
        // cast throws.
        TocListView toc = (TocListView) retval.findViewById(R.id.toc_list);
        toc.setDrawerLayout(retval);
        return retval;
    }
}
