/*
 * Contract for a content view that shows one overlay of an article, with hooks to finish setup and
 * to restore its starting state.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.model.Article;

public interface IOverlayView extends IContent {
    Overlay getData();
    Article getArticle();
    void postInitialize();
    void resetToInitialState();
}
