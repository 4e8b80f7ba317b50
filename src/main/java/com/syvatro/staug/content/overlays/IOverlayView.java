/*
 * Content view that shows one overlay and exposes that overlay and its article.
 */
package com.syvatro.staug.content.overlays;

import com.syvatro.staug.content.IContent;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.model.Article;

public interface IOverlayView extends IContent {
    Overlay getData();
    Article getArticle();
}
