/*
 * Creates the folio view's controllers on demand. One shared instance holds the injected signal
 * factory, view utilities and settings service, and hands them only to the controllers that use
 * them: the back stack manager gets the first two and the HUD controller gets the settings. The
 * article, article content and folio controllers are built from caller arguments alone. Each call
 * returns a new object, and nothing is cached here.
 */
package com.syvatro.staug.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.foliomodel.Dimension;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.vo.ArticleDescriptor;
import com.syvatro.staug.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to create the FolioViewControllers; these controllers manage the LayoutViews.
 *
 */
@Singleton
public class ViewControllerFactory {

    /**
     * These fields are package-visible so the injection adapter in this package can assign them
     * directly; they stay null until injection has run.
     */
    @Inject
    SignalFactory _signalFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    public ViewControllerFactory() {
    }

    public ArticleViewController createArticleController(final Article article, final int articleIndex, final Context context, final int folioIndex, final boolean isVertical, final float heightAdjustmentRatio, final Dimension nominalArticleDimension) {
        return new ArticleViewController(article, articleIndex, context, folioIndex, isVertical, heightAdjustmentRatio, nominalArticleDimension);
    }

    public ArticleContentViewController createArticleContentController(final Article article, final ArticleDescriptor articleDescriptor, final Context context, final int articleViewIndex, final boolean isVertical, final float heightAdjustmentRatio, final Dimension nominalArticleDimension) {
        return new ArticleContentViewController(article, articleDescriptor, context, articleViewIndex, isVertical, heightAdjustmentRatio, nominalArticleDimension);
    }

    public FolioViewController createFolioController(final Folio folio, final Context context) {
        return new FolioViewController(folio, context);
    }

    public FolioBackStackManager createBackStackManager(final Folio folio) {
        return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(final Activity context, final Folio folio) {

        HudViewController hudViewController = new HudViewController(context, _settingsService);
        // initWithFolio runs before the controller is returned, so callers get it already bound to
        // the given folio.
        hudViewController.initWithFolio(folio);

        return hudViewController;
    }
}
