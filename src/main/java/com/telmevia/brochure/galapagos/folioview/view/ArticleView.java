package com.telmevia.brochure.galapagos.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The container of one article in the folio scroll view. It holds the article's scroll view, or
 * its info view while the article has no content to show.
 */
public class ArticleView extends FrameLayout {

    /**
     * ArticleView adds nothing to FrameLayout; only its type sets it apart.
     */
    public ArticleView(Context context) {
        super(context);
    }
}
