package com.telmevia.brochure.galapagos.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.ScrollPosition;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.collection.SignalingList;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NavigationController {
    /**
     * Path values compared exactly against goto URI paths.
     */
    private static final String PATH_TO_LIBRARY = "/library";
    private static final String PATH_TO_LASTVIEW = "/lastview";

    private static final String AUTHORITY_APPLICATION_VIEW_STATE = "ApplicationViewState";
    private static final String AUTHORITY_FOLIO_NAVIGATION = "FolioNavigation";

    // PUBLIC DATA MEMBERS //

    public static enum ArticleBoundary {
        FIRST, LAST
    }

    public static enum SetFolioPositionOptions {
        NONE,
        RESET_ARTICLE_POSITION_IF_FLATTENED
    }

    // INJECTED DATA MEMBERS //

    @Inject FolioViewUtils _folioViewUtils;
    @Inject ViewControllerFactory _controllerFactory;


    // PRIVATE DATA MEMBERS //

    private volatile Folio _folio = null;
    /**
     * Volatile so a folio or back stack set on one thread is seen by readers on another.
     */
    private volatile FolioBackStackManager _backStackManager = null;



    // PUBLIC MEMBERS //
    @Inject
    public NavigationController() {}

    /**
     * This is an immediate call. It does not publish any signals and instead requires the caller to press on.
     * @param folio
     */
    public void setCurrentFolio(Folio folio) {
        _folio = folio;
        // A new back stack is created per folio, dropping the previous history.
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }


    /**
     * Sets the article position to boundary (first or last page) of the article.
     * The safest way to set position to an article not currently displayed
     * is to set the folio position to the article and then set the article
     * position.
     *
     * @param article
     * @param boundary
     * @param scrollPositionOptions 
     */
    public void setArticlePosition(Article article, ArticleBoundary boundary, ScrollPosition.ScrollPositionOptions scrollPositionOptions) {
        this.verifyInitialized();
        if (boundary == null) {
            throw new IllegalArgumentException("boundary argument should not be null.");
        }
        if (article == null) {
            throw new IllegalArgumentException("article argument should not be null.");
        }

        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);

        if (tiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
        } else {
            // An empty tile list gives index -1 for LAST, which the offset lookup rejects.
            int tileIndex = boundary == ArticleBoundary.FIRST ? 0 : (tiles.size() - 1);
            int tileOffset = getOffsetForTileIndex(article, tileIndex);
            
            // A negative offset means no valid tile, so the position is left unchanged.
            if (tileOffset >= 0) {
                ScrollPosition scrollPosition = new ScrollPosition(tileOffset, tileIndex, tileIndex, tileIndex);
                scrollPosition.setOptions(scrollPositionOptions);
                article.setScrollPosition(scrollPosition, this, true);
            }
        }
    }

    /**
     * Sets the article position to boundary (first or last page) of the article.
     * The safest way to set position to an article not currently displayed
     * is to set the folio position to the article and then set the article
     * position.
     *
     * @param articleID
     * @param boundary
     */
    public void setArticlePosition(String articleID, ArticleBoundary boundary) {
        this.verifyInitialized();

        Article article = getArticleById(_folio, articleID);
        if (article == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to %s page of unknown article %s.", boundary.toString(), articleID);
        } else {
            setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
        }
    }

    /**
     * Sets the article position to page offset of the article.
     * The safest way to set position to an article not currently displayed
     * is to set the folio position to the article and then set the article
     * position.
     *
     * @param articleID
     * @param pageOffset
     * @param isRightBound
     */
    public void setArticlePosition(String articleID, double pageOffset, boolean isRightBound) {
        this.verifyInitialized();

        // Negative offsets are rejected; fractional ones select a point inside a page.
        if (pageOffset < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article %s.", pageOffset, articleID);
            return;
        }
        
        Article article = getArticleById(_folio, articleID);
        if (article == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to unknown article %s.", articleID);
        } else {
            List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);

            if (tiles == null) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", articleID);
            } else if (pageOffset >= tiles.size()) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article %s.", pageOffset, articleID);
            } else {
                if (isRightBound && this._folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                    // Right-bound horizontal articles count pages from the far end; offset 0.25 of
                    // 5 tiles becomes 3.75.
                    pageOffset = Math.max(0, tiles.size() - pageOffset - 1);
                }

                // Splits the offset into page index and fraction; 2.5 gives tile 2 and half its
                // width or height.
                double fracOffset = Math.floor(pageOffset);
                double pageFrac = pageOffset - fracOffset;
                int fracOffsetInt = (int)fracOffset;
                List<Tile> pageTiles = tiles;

                Rect bounds = pageTiles.get(fracOffsetInt).bounds;
                int tileOffset = 0;

                if (this._folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                    tileOffset = bounds.left + (int)Math.round(pageFrac * bounds.width());
                } else {
                    tileOffset = bounds.top + (int)Math.round(pageFrac * bounds.height());
                }

                // Truncation matches the floor here because the offset is non-negative.
                ScrollPosition scrollPosition = new ScrollPosition(tileOffset, (int)pageOffset, (int)pageOffset, (int)pageOffset);
                article.setScrollPosition(scrollPosition, this, true);
            }
        }
    }

    /**
     * Assumes the folio is already displayed and only scrolls.
     * For example, we are currently displaying:
     *
     * Article 1
     * Article 2
     * Article 3
     * Article 4
     *
     * Passing in Article 2 will scroll horizontally to display Article 2. Similarly for vertical layouts.
     *
     * @param article Article to show one of the pages of
     */
    public void setFolioPosition(Article article) {
        this.setFolioPosition(article.getId(), SetFolioPositionOptions.NONE);
    }


    /**
     * Assumes the folio is already displayed and only scrolls.
     * For example, we are currently displaying:
     *
     * Article 1
     * Article 2
     * Article 3
     * Article 4
     *
     * Passing in Article 2 will scroll horizontally to display Article 2. Similarly for vertical layouts.
     *
     * @param articleID Article ID to show one of the pages of
     * @param options Set of options to include when setting the folio position.
     */
    public void setFolioPosition(String articleID, SetFolioPositionOptions options) {
        this.verifyInitialized();
        int indexToNavigateTo = getArticleIndexById(_folio, articleID);

        if (indexToNavigateTo >= 0) {
            Article article = _folio.getArticles().get(indexToNavigateTo);
            // A horizontal layout policy is what the flattened option refers to.
            boolean isFlattened = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;

            if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION_IF_FLATTENED && isFlattened) {
                ArticleBoundary boundary;

                // If the Folio is left-to-right, go to the beginning of the article. Otherwise, go to the end.
                boundary = _folio.isRightBinding() ? ArticleBoundary.LAST : ArticleBoundary.FIRST;

                setArticlePosition(
                        article,
                        boundary,
                        ScrollPosition.ScrollPositionOptions.PROHIBIT_LIFECYCLE_UPDATE);
            }

            Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

            // Each article occupies one folio width; index 3 at width 1024 scrolls to 3072.
            ScrollPosition position = new ScrollPosition(folioDimensions.width * indexToNavigateTo, indexToNavigateTo, indexToNavigateTo, indexToNavigateTo);
            _folio.setScrollPosition(position, this, true);
        }
    }

    /**
     * Handles navto:// URIs.
     * <ul>
     * <li>navto://articleid#forcedboundary</li>
     * <li>navto://articleid#pageoffset</li>
     * </ul>
     *
     * @param navToUri
     */
    public void handleNavToUri(Uri navToUri) {
        this.verifyInitialized();

        // Scheme match ignores case; the authority is taken as the article id.
        if (!"navto".equalsIgnoreCase(navToUri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", navToUri);
        } else {
            String id = navToUri.getAuthority();

            // If the URI contains a fragment, it can contain an absolute page within an article (an offset) or the first/last
            // page.
            String fragment = navToUri.getFragment();

            if (fragment != null) {
                ArticleBoundary boundaryFromFragment = parseBoundary(fragment);

                if (boundaryFromFragment != null) {
                    setArticlePosition(id, boundaryFromFragment);
                }
                else {
                    // Now parse the offset.
                    double fracOffset;
                    try {
                        fracOffset = Double.valueOf(fragment);
                        // The offset is mirrored for right-bound folios inside the called method.
                        setArticlePosition(id, fracOffset, this._folio.isRightBinding());
                    } catch (NumberFormatException e) {
                        DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
                    }
                }
            }

            // Scroll to the desired folio position. Without a fragment, a flattened article's position is reset to its boundary.
            setFolioPosition(id,
                    (fragment == null)
                ? SetFolioPositionOptions.RESET_ARTICLE_POSITION_IF_FLATTENED
                : SetFolioPositionOptions.NONE);
        }
    }

    /**
     * Only two authority and path pairs act; anything else is ignored without a log.
     */
    public void handleGoToUri(Uri navToUri) {
        this.verifyInitialized();
        if (!"goto".equalsIgnoreCase(navToUri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", navToUri);
        } else {
            String id = navToUri.getAuthority();
            String path = navToUri.getPath();
            // Throws if the URI has no authority or no path.
            if (id.compareTo(AUTHORITY_APPLICATION_VIEW_STATE) == 0) {
                if (path.compareTo(PATH_TO_LIBRARY) == 0) {
                    gotoLibrary();
                }
            }
            else if (id.compareTo(AUTHORITY_FOLIO_NAVIGATION) == 0) {
                if (path.compareTo(PATH_TO_LASTVIEW) == 0) {
                    goToLastSavedPosition();
                }
            }
        }
    }

    public void gotoLibrary() {

        Activity currentActivity = MainApplication.getCurrentActivity();
        if (null != currentActivity) {
            Intent libraryIntent = new Intent(currentActivity, LibraryActivity.class);
            // Reuses an existing library activity instead of stacking a new one.
            libraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentActivity.startActivity(libraryIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }

    public void goToLastSavedPosition() {
        this.verifyInitialized();

        // Assumes a back stack manager exists, which setting the folio guarantees.
        this._backStackManager.goBackToLastSavedLocation();
    }
    
    public boolean canGoToPreviousReadingPosition() {
        this.verifyInitialized();

        return this._backStackManager.canGoToPreviousReadingPosition();
    }

    public Signal<Void> getNewPositionSavedSignal() {
        this.verifyInitialized();

        return this._backStackManager.getNewPositionSavedSignal();
    }

    public Signal<Void> getNavigatedBackSignal() {
        this.verifyInitialized();

        return this._backStackManager.getNavigatedBackSignal();
    }
    
    /**
     * Horizontal layouts use the tile's left edge, others its top edge; -1 when the index is out
     * of range.
     */
    private int getOffsetForTileIndex(Article article, int tileIndex) {
        List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
        int result = -1;
        if (tiles != null && tileIndex >= 0 && tileIndex < tiles.size())
        {
            boolean isFlattenedLayout = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL;
            result = isFlattenedLayout ? tiles.get(tileIndex).bounds.left : tiles.get(tileIndex).bounds.top;
        }

        return result;
    }
    
    // PRIVATE MEMBERS //

    /**
     * Returns the index of the article in the folio, or -1 if no match can be found. Does NOT verify that the article belongs to the folio.
     *
     * @param folio
     * @param articleID
     * @return article index in folio, or -1 if no match can be found.
     */
    private int getArticleIndexById(Folio folio, String articleID) {
        SignalingList<Article> articles = folio.getArticles();

        int index = -1;

        for (int artIndex = 0; artIndex < articles.size(); ++artIndex) {
            Article article = articles.get(artIndex);

            // Ids match ignoring case; the first match wins if duplicates exist.
            if (article.getId().equalsIgnoreCase(articleID)) {
                index = artIndex;
                break;
            }
        }

        return index;
    }

    private Article getArticleById(Folio folio, String articleID) {
        int index = getArticleIndexById(folio, articleID);

        Article article = null;

        if (index >= 0) {
            article = folio.getArticles().get(index);
        }

        return article;
    }

    /**
     * Only the folio is checked; the back stack manager is assumed set with it.
     */
    private void verifyInitialized() {
        // verify that we have already been initialized
        if (_folio == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    /**
     * Case-insensitive; returns null for anything other than first or last, so callers try a
     * number next.
     */
    private static ArticleBoundary parseBoundary(String boundaryString) {
        ArticleBoundary boundary = null;
        
        if (boundaryString.equalsIgnoreCase("first")) {
            boundary = ArticleBoundary.FIRST;
        } else if (boundaryString.equalsIgnoreCase("last")) {
            boundary = ArticleBoundary.LAST;
        }
        
        return boundary;
    }

    // PACKAGE MEMBERS //
    void setBackStackManager(FolioBackStackManager backStackManager) {
        // Replaces the manager created by setCurrentFolio, until the next folio is set.
        _backStackManager = backStackManager;
    }

}
