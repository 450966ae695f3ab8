/*
 * Resolves values that depend on orientation for folios and their articles. The orientation comes
 * from the folio's supported orientations and uses the device orientation only when both are
 * allowed. The methods then pick the portrait or landscape variant of overlay bounds, dimensions,
 * tiles, page counts and layout policies. The article methods all go through
 * getArticleOrientation, so an article always follows its folio's orientation. Where an
 * ArticleDescriptor is accepted, its values replace the article's own only while the article
 * manifest is not loaded.
 */
package com.telmevia.brochure.galapagos.folioview.controller;

import android.graphics.Rect;

import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.HtmlAsset;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.SupportedOrientations;
import com.telmevia.brochure.galapagos.foliomodel.TargetDimension;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility methods to be used for folio views.
 */
@Singleton
public class FolioViewUtils {

    /**
     * This field is static and shared by all instances, and it is set by static injection. It is
     * read only for folios that support both orientations, and it stays null until injected.
     */
    @Inject
    static DeviceUtils _deviceUtils;

    @Inject
    public FolioViewUtils() { }

    public Orientation getCurrentFolioOrientation(Folio folio) {
        // By default, put folio into portrait.
        Orientation orientation = Orientation.PORTRAIT;
        // Any other supported-orientations value, including null, falls through to the portrait
        // default.
        if (folio.getSupportedOrientations() == SupportedOrientations.BOTH) {
            orientation = _deviceUtils.getCurrentOrientation();
        }
        else if (folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY) {
            orientation = Orientation.LANDSCAPE;
        }

        return orientation;
    }
    
    /**
     * Only PORTRAIT selects the portrait bounds, and any other orientation, null included, gets
     * the landscape bounds. The Rect returned is the overlay's own field, so changing it changes
     * the overlay.
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Orientation orientation) {
        Rect result;
        if (orientation == Orientation.PORTRAIT) {
            result = overlay.portraitBounds;
        }
        else {
            result = overlay.landscapeBounds;
        }

        return result;
    }

    /**
     * The overlay bounds follow the orientation of the article's folio, not the article's own
     * settings.
     */
    public Rect getCurrentOverlayBounds(Overlay overlay, Article article) {
        Orientation orientation = getArticleOrientation(article);
        return getCurrentOverlayBounds(overlay, orientation);
    }

    public Orientation getArticleOrientation(Article article) {
        return getCurrentFolioOrientation(article.getFolio());
    }

    public boolean articleIsPortrait(Article article) {
        return (getArticleOrientation(article) == Orientation.PORTRAIT);
    }

    /**
     * The target dimensions store a narrow and a wide side, and the orientation decides their
     * order. For example, narrow 768 and wide 1024 give Dimension(768, 1024) in portrait and
     * Dimension(1024, 768) in landscape.
     */
    public Dimension getCurrentFolioDimensions(Folio folio) {
        Dimension result = null;
        TargetDimension folioTargetDimensions = folio.getTargetDimensions();
        if (getCurrentFolioOrientation(folio) == Orientation.PORTRAIT) {
            result = new Dimension(folioTargetDimensions.narrowDimension, folioTargetDimensions.wideDimension);
        }
        else {
            result = new Dimension(folioTargetDimensions.wideDimension, folioTargetDimensions.narrowDimension);
        }

        return result;
    }

    /**
     * The descriptor's tiles are used only when the manifest is not loaded and the descriptor is
     * non-null. Otherwise the article's getters are used, and the result may still be null.
     */
    public List<Tile> getCurrentArticleTiles(Article article, ArticleDescriptor articleDescriptor) {
        List<Tile> result = null;
        if (articleIsPortrait(article)) {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                result = articleDescriptor.portraitTiles;
            }
            else {
                result = article.getPortraitTiles();
            }
        }
        else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                result = articleDescriptor.landscapeTiles;
            }
            else {
                result = article.getLandscapeTiles();
            }
        }

        return result;
    }

    /**
     * A descriptor's page count is returned as is, with no check for -1.
     */
    public int getCurrentArticleNumberOfPages(Article article, ArticleDescriptor articleDescriptor) {
        int result = 0;
        if (articleIsPortrait(article)) {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                result = articleDescriptor.portraitPages;
            }
            else {
                // If the page count property was specified for the article, use it. If not, use the number of tiles.
                result = article.getPortraitPages();
                // A page count of -1 means none was set, so the number of tiles is used instead.
                // For example, -1 with 5 portrait tiles gives 5. If the tiles are null, -1 is
                // returned unchanged.
                if (result == -1) {
                    List<Tile> tiles = article.getPortraitTiles();
                    if (tiles != null) {
                        result = tiles.size();
                    }
                }
            }
        }
        else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                result = articleDescriptor.landscapePages;
            }
            else {
                // If the page count property was specified for the article, use it. If not, use the number of tiles.
                result = article.getLandscapePages();
                if (result == -1) {
                    List<Tile> tiles = article.getLandscapeTiles();
                    if (tiles != null) {
                        result = tiles.size();
                    }
                }
            }
        }

        return result;
    }

    /**
     * This uses the same manifest and descriptor choice as getCurrentArticleTiles, and the result
     * may be null.
     */
    public LayoutType getCurrentArticleLayoutPolicy(Article article, ArticleDescriptor articleDescriptor) {
        LayoutType result = null;
        if (articleIsPortrait(article)) {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                result = articleDescriptor.portraitLayoutPolicy;
            }
            else {
                result = article.getPortraitLayoutPolicy();
            }
        }
        else {
            if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
                result = articleDescriptor.landscapeLayoutPolicy;
            }
            else {
                result = article.getLandscapeLayoutPolicy();
            }
        }

        return result;
    }

    /**
     * There is no descriptor fallback here, so the value always comes from the article's own
     * flags.
     */
    public boolean isCurrentArticleSmoothscrolling(Article article) {
        return articleIsPortrait(article) ? article.isPortraitSmoothscrolling() : article.isLandscapeSmoothscrolling();
    }

    public Dimension getCurrentArticleDimensions(Article article, ArticleDescriptor articleDescriptor) {
        Dimension result = null;
        TargetDimension articleTargetDimensions;
        // The source of the target dimensions is chosen before the portrait or landscape swap.
        // Whichever source is picked must be non-null, because its fields are read directly.
        if (!article.isArticleManifestLoaded() && articleDescriptor != null) {
            articleTargetDimensions = articleDescriptor.targetDimensions;
        }
        else {
            articleTargetDimensions = article.getTargetDimensions();
        }
        
        if (articleIsPortrait(article)) {
            result = new Dimension(articleTargetDimensions.narrowDimension, articleTargetDimensions.wideDimension);
        }
        else {
            result = new Dimension(articleTargetDimensions.wideDimension, articleTargetDimensions.narrowDimension);
        }

        return result;
    }

    /**
     * A null descriptor is passed, so the tiles always come from the article. The method returns
     * true at the first tile whose content is an HtmlAsset. A null or empty tile list gives false.
     */
    public boolean isCurrentArticleHTML(Article article) {
        boolean result = false;
        List<Tile> articleTiles = getCurrentArticleTiles(article, null);
        if (articleTiles != null) {
            for (Tile tile : articleTiles) {
                if (tile.content instanceof HtmlAsset) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
