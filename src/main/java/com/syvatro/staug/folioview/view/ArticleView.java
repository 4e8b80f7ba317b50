package com.syvatro.staug.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The per-article container inside the folio pager. It is one folio page in size and holds either
 * the article's loading view (ArticleInfoView) or the scroll view of its content.
 */
public class ArticleView extends FrameLayout {

    /**
     * This is the only constructor. Without a (Context, AttributeSet) constructor the view cannot
     * be inflated from layout XML.
     */
    public ArticleView(Context context) {
        super(context);
    }
}
