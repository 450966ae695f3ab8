/*
 * Holds the view of one article in the folio scroll and chooses its content. The constructor shows
 * content at once if tiles are found in the loaded manifest or the cached article data, and an
 * info view otherwise. A handler on the article's changed signal reacts to the manifest-loaded
 * property by upgrading the view on the UI thread. Calls from the scroll controller about
 * distance, visibility, window size, memory and lifecycle are passed to the content controller
 * when one exists. Disabling unsubscribes the handler and enabling subscribes it again and catches
 * up.
 */
package com.telmevia.brochure.galapagos.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.folioview.cache.ArticleCacheUtilities;
import com.telmevia.brochure.galapagos.folioview.view.ArticleInfoView;
import com.telmevia.brochure.galapagos.folioview.view.ArticleView;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.PropertyChange;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

/**
 * Controls one article of the folio scroll view. The article's content is shown by an
 * ArticleContentViewController once its manifest is loaded, or earlier from the cached article
 * data. Until then an ArticleInfoView shows the article's details and download state, and the
 * lifecycle window calls do nothing. When the manifest loads, the content controller is built or
 * updated.
 */
public class ArticleViewController implements ViewController {
    @Inject ArticleCacheUtilities _articleCacheUtilities;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ViewFactory _viewFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final int _index;
    private final Context _context;
    private final float _folioScale;
    private final Dimension _scaleHtmlArticlesToFillDimension;
    /**
     * Created once and only handed out by getWindowSize; this class never writes to it.
     */
    private final WindowSize _windowSize = new WindowSize();
    private final ArticleView _articleView;

    /**
     * Exactly one of the content controller and the info view is non-null at any time: the
     * constructor sets one of them, and updateContent clears the info view before creating
     * content.
     */
    private ArticleContentViewController _contentController = null;
    private ArticleInfoView _articleInfoView = null;
    /**
     * Distance and visibility are remembered so that a content controller created later starts
     * with the current values.
     */
    private int _distanceFromFocusArticle;
    private boolean _visibleToUser;

    /**
     * The signal may fire off the UI thread, hence the post. The loop breaks at the first
     * manifest-loaded change, so one batch posts at most one update.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                if (Article.IS_ARTICLE_MANIFEST_LOADED.equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateContent();
                        }
                    });
                    break;
                }
            }
        }
    };

    ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean enableWebViewInteraction,
            float folioScale, Dimension scaleHtmlArticlesToFillDimension) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = enableWebViewInteraction;
        _folioScale = folioScale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _articleView = _viewFactory.createArticleView(context);

        ArticleDescriptor cachedArticle = null;
        // Cached data is read only while the manifest is not loaded; a loaded article passes null
        // and its tiles come from the article itself.
        if (!_article.isArticleManifestLoaded()) {
            cachedArticle = _articleCacheUtilities.readCachedArticleData(_article.getRoot());
        }
        if (_folioViewUtils.getCurrentArticleTiles(_article, cachedArticle) != null) {
            showContent(cachedArticle);
        } else {
            // The view is inflated without attaching so that it takes layout params from the
            // ArticleView, and is then added explicitly.
            _articleInfoView = (ArticleInfoView) LayoutInflater.from(context).inflate(R.layout.view_article_info, _articleView, false);
            _articleView.addView(_articleInfoView);
            _articleInfoView.setArticle(_article);
            _articleInfoView.setDistanceFromFocusArticle(_distanceFromFocusArticle);
        }

        _article.getChangedSignal().add(_articleChangedHandler);
    }

    private void showContent(ArticleDescriptor cachedArticle) {
        // The content controller is built with the current distance and visibility, not the
        // constructor's values.
        _contentController = new ArticleContentViewController(_article, cachedArticle, _context, _distanceFromFocusArticle, _visibleToUser,
                _folioScale, _scaleHtmlArticlesToFillDimension);
        _articleView.addView(_contentController.getView(),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Called on the UI thread once the manifest is loaded: the content controller swaps in the
     * loaded tiles, or replaces the info view, and the lifecycle windows are worked out again.
     */
    private void updateContent() {
        // If no tiles are available yet, neither branch runs and the info view stays.
        if (_contentController != null) {
            _contentController.updateContent();
        } else if (_folioViewUtils.getCurrentArticleTiles(_article, null) != null) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Article %s loaded, replacing its info view", _article.getId());
            _articleInfoView.removeContent();
            _articleView.removeView(_articleInfoView);
            _articleInfoView = null;
            showContent(null);
            // The memory manager is told because the article now takes window locations it did not
            // take before.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    @Override
    public View getView() {
        return _articleView;
    }

    Article getArticle() {
        return _article;
    }

    int getIndex() {
        return _index;
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    /**
     * Without content the article takes no window location, so they stay free for its neighbours.
     */
    void updateWindowSize(WindowSize windowSize) {
        if (_contentController != null) {
            _contentController.updateWindowSize(windowSize);
        } else {
            windowSize.setLocationsToDisabled();
        }
    }

    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    void setDistanceFromFocusArticle(int distance, boolean enableWebViewInteraction) {
        // The info view is updated only when the distance actually changes. The Integer.MAX_VALUE
        // set on disabling forces the next call through.
        if (_articleInfoView != null && distance != _distanceFromFocusArticle) {
            _articleInfoView.setDistanceFromFocusArticle(distance);
        }
        _distanceFromFocusArticle = distance;
        _visibleToUser = enableWebViewInteraction;
        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distance, enableWebViewInteraction);
        }
    }

    void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    boolean addMemoryEstimate(WindowLocation location) {
        // Without content the article adds no estimate and answers true; otherwise the content
        // controller's answer is returned.
        return _contentController == null || _contentController.addMemoryEstimate(location);
    }

    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(location, lifecycleState);
        }
    }

    void setImmediateVisibility(boolean visibleToUser) {
        _visibleToUser = visibleToUser;
        if (_contentController != null) {
            _contentController.setImmediateVisibility(visibleToUser);
        }
    }

    void removeContentAndDisableController() {
        // Unsubscribing first stops a manifest load from changing views while the controller is
        // disabled; enableController catches up afterwards.
        _article.getChangedSignal().remove(_articleChangedHandler);
        if (_contentController != null) {
            _contentController.removeContentAndDisableController();
        }
        if (_articleInfoView != null) {
            _articleInfoView.removeContent();
            // The next distance set on enabling is applied again.
            _distanceFromFocusArticle = Integer.MAX_VALUE;
        }
    }

    void enableController() {
        _article.getChangedSignal().add(_articleChangedHandler);
        if (_contentController != null) {
            _contentController.enableController();
        } else {
            // The manifest may have loaded while this controller was disabled.
            updateContent();
        }
    }
}
