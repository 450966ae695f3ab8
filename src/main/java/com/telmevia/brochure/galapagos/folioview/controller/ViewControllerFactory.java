/*
 * Builds the folio view's controllers and back stack managers, passing each the injected service
 * it needs: the settings service to HUD controllers and the signal factory to back stack managers.
 * The services arrive by field injection after the injected constructor runs, so the create
 * methods work only on an instance the injector produced.
 */
package com.telmevia.brochure.galapagos.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the folio view's controllers, whose constructors are package-private.
 */
@Singleton
public class ViewControllerFactory {
    /**
     * Set by the injector after construction; on an instance made with new, this and the signal
     * factory stay null.
     */
    @Inject SettingsService _settingsService;
    @Inject SignalFactory _signalFactory;

    @Inject
    public ViewControllerFactory() {
    }

    public FolioViewController createFolioViewController(Folio folio, Context context) {
        return new FolioViewController(folio, context);
    }

    public HudViewController createHudViewController(Activity activity) {
        return new HudViewController(activity, _settingsService);
    }

    /**
     * @param scaleHtmlArticlesToFillDimension null unless HTML articles are scaled to fill the view
     */
    public ArticleViewController createArticleController(Article article, int index, Context context, int distanceFromFocusArticle,
            boolean enableWebViewInteraction, float folioScale, Dimension scaleHtmlArticlesToFillDimension) {
        return new ArticleViewController(article, index, context, distanceFromFocusArticle, enableWebViewInteraction, folioScale,
                scaleHtmlArticlesToFillDimension);
    }

    public FolioBackStackManager createBackStackManager(Folio folio) {
        // Each call makes a new manager that subscribes to the folio's scroll position signal in
        // its constructor, so two managers for one folio would both save every jump.
        return new FolioBackStackManager(folio, _signalFactory);
    }
}
