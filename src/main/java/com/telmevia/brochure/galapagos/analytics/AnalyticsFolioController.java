/*
 * Reports folio reading position to TrackerService, sending a content view only when the focused
 * stack or screen changes. It remembers the last reported stack and screen index and the current
 * folio id. When the folio id changes, it resets the position and hands the folio's metadata to
 * the tracker. Screen numbers come from the article's scroll offset divided by a folio page
 * dimension.
 */
package com.telmevia.brochure.galapagos.analytics;

import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsFolioController {

    @Inject TrackerService _trackerService;
    @Inject FolioViewUtils _folioViewUtils;

    /**
     * -1 means "no position reported yet", so a first focused article at index 0 still counts as a
     * change.
     */
    private int _previousStackIndex;
    private int _previousScreenIndex;
    private String _folioId;

    @Inject
    public AnalyticsFolioController() {
        clearPreviousPosition();
        _folioId = null;
    }

    private void clearPreviousPosition() {
        _previousStackIndex = -1;
        _previousScreenIndex = -1;
    }

    /**
     * Returns 0 while the article is smooth scrolling; otherwise it divides the pixel offset by
     * the page height for vertical layouts or the width for others, rounding to the nearest whole
     * page. E.g. offset 1500 and height 1024 gives 1.46, so screen 1.
     */
    private int getCurrentScreenID(Article article, ArticleDescriptor articleDescriptor, Folio folio) {
        double currentScreenIDAsDouble = 0.0;

        boolean isScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(article);
        if (!isScrolling) {
            LayoutType layoutTypeOfCurrentArticle =
                    _folioViewUtils.getCurrentArticleLayoutPolicy(article, articleDescriptor);

            if (layoutTypeOfCurrentArticle == LayoutType.VERTICAL) {
                currentScreenIDAsDouble = (double) article.getScrollPosition().getPixelOffset() / _folioViewUtils.getCurrentFolioDimensions(folio).height;
            } else {
                currentScreenIDAsDouble = (double) article.getScrollPosition().getPixelOffset() / _folioViewUtils.getCurrentFolioDimensions(folio).width;
            }
        }
        return (int) Math.round(currentScreenIDAsDouble);
    }

    private void updateFolioInformation(Folio folio) {
        // The id comparison makes repeated calls for the same folio cheap: setFolio runs only on
        // the first call or after a folio change.
        if (_folioId == null || !_folioId.equals(folio.getId())) {
            // new folio loaded, so clear previous page position
            clearPreviousPosition();
            _folioId = folio.getId();
            _trackerService.setFolio(_folioId, folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                    folio.getSubscriberId(), folio.getSubscriberType(), folio.getSupportedOrientations());
        }
    }

    public void updateAnalyticsArticleInformation(Article article, ArticleDescriptor articleDescriptor, Folio folio) {
        if(folio == null) {
            // get this from the article
            folio = article.getFolio();
        }

        // Runs before the position checks, so a new folio's reset makes its first focused article
        // count as changed.
        updateFolioInformation(folio);

        int currentStackIndex = article.getIndex();
        int focusIndex = folio.getScrollPosition().getFocusIndex();

        // Only the article at the folio's focus index is reported; calls for neighbouring articles
        // do nothing.
        if (currentStackIndex == focusIndex) {
            int currentScreenID = getCurrentScreenID(article, articleDescriptor, folio);

            // need to reset the stack information if the stack changed, even if the screen ID has not
            if (_previousStackIndex != currentStackIndex) {
                LayoutType layoutTypeOfCurrentArticle =
                        _folioViewUtils.getCurrentArticleLayoutPolicy(article, articleDescriptor);
                _trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), currentStackIndex, layoutTypeOfCurrentArticle);
            }

            // E.g. after stack 3 screen 0, a call at stack 3 screen 1 sends only
            // trackFolioContentView(1); moving to stack 4 also resends the article information.
            if (_previousStackIndex != currentStackIndex || _previousScreenIndex != currentScreenID) {
                _trackerService.trackFolioContentView(currentScreenID);
                _previousStackIndex = currentStackIndex;
                _previousScreenIndex = currentScreenID;
            }
        }
    }

    public void notifyOfRemovingFolio() {
        // When the activity is only being recreated for a configuration change, the state is kept,
        // so the same position is not reported again.
        if(!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
            clearPreviousPosition();
            _folioId = null;
        }
    }
}
