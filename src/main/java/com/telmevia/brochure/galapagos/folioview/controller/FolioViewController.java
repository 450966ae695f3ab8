package com.telmevia.brochure.galapagos.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.folioview.toc.TocListView;
import com.telmevia.brochure.galapagos.folioview.view.FolioDrawerLayout;
import com.telmevia.brochure.galapagos.folioview.view.FolioView;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.ScrollPosition;
import com.telmevia.brochure.galapagos.signal.ChangeSignalMessage;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.collection.SignalingArrayList;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.CollectionUtils;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.DpsIterator;
import com.telmevia.brochure.galapagos.utils.concurrent.CalledFromWrongThreadException;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import dagger.ObjectGraph;

/**
 * Controls one folio's view: it lays out the scaled scroll view, keeps the folio scroll position
 * in sync with scrolling, and assigns article controllers to lifecycle windows around the focus
 * article. Most work here must run on the UI thread, and updateContentLifecycleWindows enforces
 * this.
 */
public class FolioViewController implements ScrollView2D.ScrollListener, ViewController {

    public static final float SCALE_UP_FOLIOS_MAXIMUM_DEFAULT = 1.0f;
    private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;

    @Inject FolioViewUtils _folioViewUtils;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject NavigationController _navController;

    @Inject AnalyticsFolioController _analyticsFolioController;

    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject MediaPlaybackManager _mediaManager;

    // Required Data/UI
    private Folio _folio = null;
    private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
    private Context _context = null;

    // View-Related UI
    private ScrollView2D _scrollView = null;
    private float _folioScale = 1.0f;
    private final boolean _scaleHtmlArticlesToFill;
    private boolean _needsLifecycleWindowUpdate = false;

    // Activity Lifecycle
    private boolean _activityPaused = false;
    private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

    // Lifecycle Windows
    private final WindowSize _remainingWindowSize = new WindowSize();
    /**
     * Each WindowLocation ordinal holds at most one controller per pass. A second assignment to
     * the same slot throws IllegalStateException.
     */
    private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];
    private Dimension _scaleHtmlArticlesToFillDimension;

    // Cached controllers by article index; disabled controllers are kept for reuse.
    private final SparseArray<ArticleViewController> _loadedArticleControllers;
    /**
     * An index lives in at most one of the two arrays. disableArticleController moves it from
     * loaded to unloaded, getArticleController moves it back, and both throw on a duplicate.
     */
    private final SparseArray<ArticleViewController> _unloadedArticleControllers;

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> changeSignalMessage) {
            handleScrollPositionChange(changeSignalMessage);
        }
    };

    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity activity) {
            // The _folio null check skips events that arrive after onDestroy has cleared the
            // folio.
            if (activity instanceof FolioActivity && _folio != null) {
                _activityPaused = true;
            }
        }
    };

    private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity activity) {
            if (activity instanceof FolioActivity && _folio != null) {
                // Handle any updates that came in while we were paused
                _activityPaused = false;
                // Only the last change seen while paused is kept. Its old value comes from that
                // one message, so earlier intermediate positions are dropped.
                if (_scrollChangeWhilePaused != null) {
                    handleScrollPositionChange(_scrollChangeWhilePaused);
                    _scrollChangeWhilePaused = null;
                }
            }
        }
    };

    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity activity) {
            // Only handlers registered in initializeViews are removed here. The folio scroll
            // handler is removed in onDestroy.
            if (activity instanceof FolioActivity) {
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
                _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
                _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
            }
        }
    };

    // Recomputes the lifecycle windows when the reserved memory is invalidated
    private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void nothing) {
            // This dereferences _folio without a null check. It relies on this handler being
            // removed when the activity is destroyed, before the folio can be nulled.
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    };

    // Views
    private final FolioDrawerLayout _drawerLayout;
    private final TocListView _tocView;
    private final FolioView _folioView;

    /**
     * Throws IllegalArgumentException on a null folio or context. Injection runs before any
     * injected field is used, so it must stay first.
     */
    FolioViewController(Folio folio, Context context) {
        if (folio == null) {
            throw new IllegalArgumentException("Folio must not be null.");
        }

        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Inject it up
        MainApplication application = MainApplication.getApplication();
        ObjectGraph applicationGraph = application.getApplicationGraph();
        applicationGraph.inject(this);

        // Data
        _context = context;
        _folio = folio;
        _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();

        _loadedArticleControllers = new SparseArray<ArticleViewController>();
        _unloadedArticleControllers = new SparseArray<ArticleViewController>();

        // Views
        _drawerLayout = _viewFactory.createFolioView(_context);
        _tocView = (TocListView) _drawerLayout.findViewById(R.id.toc_listview);
        _folioView = (FolioView) _drawerLayout.findViewById(R.id.folio_view);

        // When the size changes, we layout our views/initialize our views
        _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int w, int h) {
                // The scroll view is only created once a real size is known, so everything
                // scroll-related stays null until the first onSizeChanged.
                initializeViews(w, h);
            }
        });

        // Set up signals
        _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
    }

    private void initializeViews(int w, int h) {
        // A size change can arrive after the views were already initialized (e.g. on rotation),
        // so only initialize them once.
        if (_scrollView == null) {
            _scrollView = _viewFactory.createScrollView(_context);
            _scrollView.addScrollListener(this);

            // Override the scroll view defaults
            _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
            _folioView.addView(_scrollView);

            // All positions and values must be set before setting the scroll position. (e.g. scale value)
            layoutFolioScrollView(w, h);

            if (_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {

                // With right binding, the beginning of the folio is the last article in the list.
                // This assumes the article list is not empty; an empty list would throw here.
                if (_folio.isRightBinding()) {
                    Article article = _folio.getArticles().get(_folio.getArticles().size() - 1);
                    _navController.setFolioPosition(article);
                } else {
                    _navController.setFolioPosition(_folio.getArticles().get(0));
                }

            } else {
                // Scroll to where we left off
                scrollToCurrentPosition();
            }

            // Update values for the analytics folio controller
            updateAnalyticsFolioPosition();

            // Hook into the activity lifecycle signals
            _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
            // Hook into the lifecycle window update signal
            _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);

            // Initialize the lifecycle windows
            _memoryManager.onLifecycleWindowsInvalidated();
        } else {
            // The existing layout is kept, so the scale and size from the first call stay in
            // effect after a size change.
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
        }
    }

    private void updateAnalyticsFolioPosition() {
        int focusArticleIndex = _folio.getScrollPosition().getFocusIndex();
        // Throws if the focus index is outside the article list.
        Article focusArticle = _folio.getArticles().get(focusArticleIndex);
        _analyticsFolioController.updateAnalyticsArticleInformation(focusArticle, null, _folio);
    }

    private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> changeSignalMessage) {

        // While paused, only remember the latest change and handle it on resume
        if (_activityPaused) {
            _scrollChangeWhilePaused = changeSignalMessage;
        } else {
            ScrollPosition oldScrollPosition = changeSignalMessage.getOldValue();
            ScrollPosition newScrollPosition = changeSignalMessage.getNewValue();

            // If there are no visibility changes, we don't need to do any immediate view hookups.
            if (oldScrollPosition.getFirstIndex() != newScrollPosition.getFirstIndex() ||
                    oldScrollPosition.getLastIndex() != newScrollPosition.getLastIndex()) {
                handleImmediateVisibilityChange(newScrollPosition);
            }

            // If the focus index has changed, the lifecycle windows need to be updated
            if (oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex()) {
                // Update values for the analytics folio controller
                updateAnalyticsFolioPosition();
                // Notify the media manager
                _mediaManager.onFocusArticleChanged();
                // Do the run through
                _memoryManager.onLifecycleWindowsInvalidated();
            }

            // If something else other than this controller changed the scroll, we need to
            // scroll to that position, stopping any running scroll first.
            if (changeSignalMessage.getSender() != this) {
                _scrollView.finishAnimation();
                scrollToCurrentPosition();
            }
        }
    }

    private void layoutFolioScrollView(int w, int h) {

        Dimension currentFolioDimension;

        // In fill mode the folio takes the view's own size, so both scale ratios are exactly 1 and
        // the scale stays 1.
        if (_scaleHtmlArticlesToFill) {
            _scaleHtmlArticlesToFillDimension = new Dimension(w, h);
            currentFolioDimension = _scaleHtmlArticlesToFillDimension;
            _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
        } else {
            currentFolioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
        }
        int actualFolioWidth = currentFolioDimension.width;
        int actualFolioHeight = currentFolioDimension.height;

        // For scaling
        float scaleUpFoliosMax = getScaleUpFoliosMaximum();
        float widthScale = w / (float) actualFolioWidth;
        float heightScale = h / (float) actualFolioHeight;

        // Do not allow scaling if we are in HTML auto-scale to fill mode.
        _folioScale = _scaleHtmlArticlesToFill ? 1.0f : Math.min(Math.min(widthScale, heightScale), scaleUpFoliosMax);

        // Share the anchor scale with the folio view model
        _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

        // Rounded so the view size matches the scaled folio to the pixel. For example, 1024 *
        // 1.5625 = 1600.
        int scaledFolioWidth = Math.round(actualFolioWidth * _folioScale);
        int scaledFolioHeight = Math.round(actualFolioHeight * _folioScale);

        // The scroll view is the size of the scaled folio and defines the viewport.
        Rect midpointOffset = new Rect(0, 0, scaledFolioWidth, scaledFolioHeight);
        _scrollView.setScalingFactor(_folioScale, _folioScale, midpointOffset, true);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                scaledFolioWidth,
                scaledFolioHeight,
                Gravity.CENTER);

        _scrollView.setLayoutParams(layoutParams);

        final int NUM_ARTICLES = _folio.getArticles().size();
        // One horizontal chunk per article
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY,
                actualFolioWidth, NUM_ARTICLES,
                actualFolioHeight, 1.0f);
    }

    private boolean getScaleHtmlArticlesToFill() {
        Boolean scaleHtmlArticlesToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
        // Missing or null settings count as false.
        return scaleHtmlArticlesToFill != null && scaleHtmlArticlesToFill;
    }

    private float getScaleUpFoliosMaximum() {
        Float scaleUpFoliosMaximum = _settingsService.getFloat("ScaleUpFoliosMaximum");
        float value = scaleUpFoliosMaximum == null ? SCALE_UP_FOLIOS_MAXIMUM_DEFAULT : scaleUpFoliosMaximum;

        // The maximum is never below 100%
        return Math.max(value, SCALE_UP_FOLIOS_MAXIMUM_DEFAULT);
    }

    /** ##########################################################
     * Content Lifecycle on Article View Controllers
     * ########################################################## */

    /**
     * Starts a memory pass and places the articles around the focus article into the lifecycle
     * windows described by WindowLocation. Content is then given its memory estimate window by
     * window; once the estimates are exceeded, the remaining content is set to
     * IContentLifecycle.LifecycleState.FAR.
     *
     * @see com.telmevia.brochure.galapagos.folioview.controller.ArticleViewController#updateWindowSize(WindowSize)
     * @see com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle
     */
    private void updateContentLifecycleWindows(final ScrollPosition scrollPosition) {

        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
        }

        // Re-entrant or overlapping requests are deferred. The flag triggers one more pass after
        // endMemoryPass, using whatever the scroll position is then.
        if (_memoryManager.isMemoryPassActive()) {
            // We have already requested a memory pass. Wait for that to finish
            _needsLifecycleWindowUpdate = true;
            return;
        }

        _memoryManager.startMemoryPass();

        _remainingWindowSize.setLocationsToInitialValues();

        for (int i = 0; i < _controllerAtWindowLocation.length; i++) {
            _controllerAtWindowLocation[i] = null;
        }
        // Clone as we will be modifying in place
        Set<ArticleViewController> deactivatedControllers = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
        Set<ArticleViewController> activatedControllers = new HashSet<ArticleViewController>();

        final SignalingArrayList<Article> articles = _folio.getArticles();
        final int NUM_ARTICLES = articles.size();
        final int focusIndex = scrollPosition.getFocusIndex();
        // Visits the focus article first, then alternates outward, higher index first.
        DpsIterator<Article> articleIterator = new DpsIterator<Article>(articles, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);

        int lowestActivatedIndex = focusIndex;
        int highestActivatedIndex = focusIndex;

        while (articleIterator.hasNext()) {
            // The lowest and highest indices are recorded before the side checks, so skipped
            // articles still count as reached. This lets the break conditions detect the end of
            // the folio on each side.
            int articleIndex = articleIterator.getIndexOfNextItem();
            if (articleIndex > focusIndex) {
                highestActivatedIndex = articleIndex;
            } else if (articleIndex < focusIndex) {
                lowestActivatedIndex = articleIndex;
            }

            Article article = articleIterator.next();

            // Check that we can place content on the side we are trying to place content, otherwise skip.
            if (articleIndex > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
                continue;
            } else if (articleIndex < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
                continue;
            }

            // In a right bound page, the distance is completely reversed
            int distanceFromFocus;
            if (_folio.isRightBinding()) {
                // Mirrors the distance for right-bound folios. With 10 articles and focus 3,
                // article 5 gives 10 - 5 - 1 - 3 = 1.
                distanceFromFocus = articles.size() - article.getIndex() - 1 - focusIndex;
            } else {
                distanceFromFocus = article.getIndex() - focusIndex;
            }
            ArticleViewController articleViewController = getArticleController(article, articleIndex, distanceFromFocus, distanceFromFocus==0);
            deactivatedControllers.remove(articleViewController);

            WindowSize windowSize = articleViewController.getWindowSize();

            // If this is the focus article, always add it. It's of utmost importance.
            if (articleIndex == focusIndex) {
                // The focus article may claim every free location, not just the centre, so it
                // always gets IN_VIEW plus any free side windows.
                windowSize.copyEnabledWindowLocations(_remainingWindowSize);
                windowSize.setCenterLocation(WindowLocation.IN_VIEW);
            } else if (articleIndex > focusIndex) {
                windowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
            } else {
                // articleIndex < focusIndex
                windowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
            }
            articleViewController.updateWindowSize(windowSize);

            // Fill in the controller at the respective window location at same time as the windows
            _remainingWindowSize.disableFrom(windowSize);
            for (WindowLocation windowLocation : WindowLocation.values()) {
                if (windowSize.get(windowLocation)) {
                    int windowLocationIndex = windowLocation.ordinal();
                    if (_controllerAtWindowLocation[windowLocationIndex] != null) {
                        throw new IllegalStateException("Article controller was not null at location " + windowLocation);
                    }
                    _controllerAtWindowLocation[windowLocationIndex] = articleViewController;
                    activatedControllers.add(articleViewController);
                }
            }

            // Only break when there is semantically no more content to place on our side

            // First Case:  Article is the focus
            if (articleIndex == focusIndex) {
                // Keep placing until all enabled windows are filled.
                if (!_remainingWindowSize.containsEnabledWindowLocation()) {
                    break;
                }

            // Second Case:  Article is to the right
            } else if (articleIndex > focusIndex) {

                // Note:  if the other side, the left side, is full, we don't need to keep going.
                if (!_remainingWindowSize.containsEnabledRightSideWindowLocation() &&
                        (lowestActivatedIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation())) {
                    break;
                }
            // Third Case:  Article is to the left
            } else {
                // Note:  if the other side, the right side, is full, we don't need to keep going.
                if (!_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&
                        (highestActivatedIndex >= NUM_ARTICLES - 1 || !_remainingWindowSize.containsEnabledRightSideWindowLocation())) {
                    break;
                }
            }
        }

        // Disable all unused controllers
        for (ArticleViewController articleViewController : deactivatedControllers) {
            // This must happen before the activation passes, so that memory from dropped
            // controllers is released ahead of new estimates.
            disableArticleController(articleViewController);
        }

        // First inform all of the content before setting any values.
        for (ArticleViewController articleViewController : activatedControllers) {
            articleViewController.onLifecycleUpdateStarting();
        }

        // Set expected distance from focused article
        for (ArticleViewController articleViewController : activatedControllers) {
            // Unlike the mirrored distance used while placing, this uses a plain index difference.
            int distanceFromFocus = articleViewController.getIndex() - focusIndex;
            articleViewController.setDistanceFromFocusArticle(distanceFromFocus, distanceFromFocus==0);
            if (distanceFromFocus != 0) {
                articleViewController.setArticleScaleToDefault();
            }
        }

        int i;

        // Add memory estimates window by window until they no longer fit
        for (i = 0; i < WINDOW_LOCATION_LENGTH; i++) {
            ArticleViewController articleViewController = _controllerAtWindowLocation[i];
            if (articleViewController != null && articleViewController.addMemoryEstimate(WindowLocation.values()[i])==false) {
                DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[i]);
                break;
            }
        }

        // Set all the locations as requiring FAR interaction
        for (int farIndex = i; farIndex < WINDOW_LOCATION_LENGTH; farIndex++) {
            ArticleViewController articleViewController = _controllerAtWindowLocation[farIndex];
            if (articleViewController != null) {
                articleViewController.setContentLifecycle(WindowLocation.values()[farIndex], IContentLifecycle.LifecycleState.FAR);
            }
        }

        // Locations before the failure point get their own lifecycle state.
        for (int closeIndex = 0; closeIndex < i; closeIndex++) {
            ArticleViewController articleViewController = _controllerAtWindowLocation[closeIndex];
            if (articleViewController != null) {
                WindowLocation windowLocation = WindowLocation.values()[closeIndex];
                articleViewController.setContentLifecycle(windowLocation, windowLocation.getLifecycleState());
            }
        }

        _memoryManager.endMemoryPass();

        if (_needsLifecycleWindowUpdate) {
            _needsLifecycleWindowUpdate = false;
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
            updateContentLifecycleWindows(_folio.getScrollPosition());
        }
    }

    /**
     * Makes every article from first to last index immediately visible, creating controllers if
     * needed, and hides the ones no longer in view.
     */
    private void handleImmediateVisibilityChange(ScrollPosition scrollPosition) {
        Set<Integer> oldVisibleWindowSet = _lastVisibleWindowSet;
        _lastVisibleWindowSet = new HashSet<Integer>();

        // Set the new ones visible
        for (int i = scrollPosition.getFirstIndex(); i <= scrollPosition.getLastIndex(); i++) {
            ArticleViewController articleViewController = getArticleController(_folio.getArticles().get(i), i, i - scrollPosition.getFocusIndex(), true);
            articleViewController.setImmediateVisibility(true);
            oldVisibleWindowSet.remove(i);
            _lastVisibleWindowSet.add(i);
        }

        // And set the missing ones to invisible
        for (Integer controllerIndex : oldVisibleWindowSet) {
            // A controller may have been disabled since it was visible. Null means there is
            // nothing to hide.
            ArticleViewController controller = _loadedArticleControllers.get(controllerIndex);
            if (controller!=null) {
                controller.setImmediateVisibility(false);
            }
        }
    }

    /**
     * Updates the folio scroll position from the chunks at the edges of the viewport.
     */
    @Override
    public void onScrollChanged(View scrollableView, final int scrollPosition_X, final int scrollPosition_Y, int oldScrollPosition_X, int oldScrollPosition_Y) {
        final int firstViewportIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        final int lastViewportIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        int oldFocusIndex = _folio.getScrollPosition().getFocusIndex();

        // The focus only moves once the old focus article has left the viewport.
        int projectedFocusIndex = oldFocusIndex;
        // When scrolling right, the focus moves to the first visible chunk only once the old focus
        // is no longer the last in view. When scrolling left, it moves to the last visible chunk.
        // This gives hysteresis while two articles share the viewport.
        if (firstViewportIndex>=oldFocusIndex && lastViewportIndex>oldFocusIndex) {
            projectedFocusIndex = firstViewportIndex;
        } else if (firstViewportIndex<oldFocusIndex && lastViewportIndex<=oldFocusIndex) {
            projectedFocusIndex = lastViewportIndex;
        }

        // Sent with this controller as the sender, so handleScrollPositionChange does not scroll
        // back.
        _folio.setScrollPosition(new ScrollPosition(scrollPosition_X, firstViewportIndex, lastViewportIndex, projectedFocusIndex), this, false);
    }

    @Override
    public View getView() {
        return _drawerLayout;
    }

    /**
     * Since we have a signal, we need to manually clean up our signal handlers.
     */
    public void onDestroy() {
        // Afterwards _folio is null, so any lifecycle handler still registered that touches _folio
        // would fail.
        if (_folio != null) {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
            _folio = null;
        }
        if (_tocView != null) {
            _tocView.onDestroy();
        }

        // This is a clone, because disableArticleController removes entries from
        // _loadedArticleControllers during the loop.
        SparseArray<ArticleViewController> articleControllers = _loadedArticleControllers.clone();
        for (int i = 0; i < articleControllers.size(); i++) {
            ArticleViewController articleViewController = articleControllers.valueAt(i);
            disableArticleController(articleViewController);
        }
        articleControllers.clear();

        _analyticsFolioController.notifyOfRemovingFolio();
    }

    private void disableArticleController(ArticleViewController contentController) {
        contentController.removeContentAndDisableController();

        int index = contentController.getIndex();

        // There should always be an existing one to remove
        if (_loadedArticleControllers.get(index)==null) {
            // Throws IllegalStateException if the controller is not loaded or is already in the
            // unloaded cache.
            throw new IllegalStateException("Cannot remove article at index " + index + ". Controller not found.");
        }
        _loadedArticleControllers.remove(index);

        // Confirm that there isn't an existing one
        if (_unloadedArticleControllers.get(index)!=null) {
            throw new IllegalStateException("We already created a controller for article with index " + index);
        }
        _unloadedArticleControllers.put(index, contentController);

    }

    /**
     * Returns the loaded controller for an index. Otherwise it reuses a cached unloaded one, or
     * creates one and adds its view to the scroll view at leftMargin = width * index.
     */
    private ArticleViewController getArticleController(Article article, int index, int distanceFromFocusArticle, boolean enableWebViewInteraction) {
        ArticleViewController articleViewController = _loadedArticleControllers.get(index);

        if (articleViewController == null) {
            // We may have an unloaded Article Controller
            articleViewController = _unloadedArticleControllers.get(index);

            if (articleViewController == null) {
                DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", index, article.getId());
                articleViewController = _controllerFactory.createArticleController(article, index, _context, distanceFromFocusArticle, enableWebViewInteraction, _folioScale,
                        _scaleHtmlArticlesToFill? _scaleHtmlArticlesToFillDimension : null);

                // Create the layout parameters for our layout view
                Dimension currentFolioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
                RelativeLayout.LayoutParams params;
                if (_scaleHtmlArticlesToFill) {
                    params = new RelativeLayout.LayoutParams(
                            _scaleHtmlArticlesToFillDimension.width,
                            _scaleHtmlArticlesToFillDimension.height);
                    params.leftMargin = _scaleHtmlArticlesToFillDimension.width * index;
                } else {
                    params = new RelativeLayout.LayoutParams(
                            currentFolioDimension.width,
                            currentFolioDimension.height);
                    params.leftMargin = currentFolioDimension.width * index;
                }

                // The article views share the same parent, so each one gets its index as ID.
                articleViewController.getView().setId(index);

                // Update position and add it to the scroll view
                _scrollView.addView(articleViewController.getView(), params);
                updateFlattenedArticlePosition(articleViewController, distanceFromFocusArticle);

            // This is an unloaded article controller
            } else {
                _unloadedArticleControllers.remove(index);
                articleViewController.enableController();
                updateFlattenedArticlePosition(articleViewController, distanceFromFocusArticle);
                // Only reused, re-enabled controllers get their distance set here. New ones take
                // it from the factory, and loaded ones are updated later in the lifecycle pass.
                articleViewController.setDistanceFromFocusArticle(distanceFromFocusArticle, enableWebViewInteraction);
            }
            _loadedArticleControllers.put(index, articleViewController);
        } else {
            // if we are reusing an existing one
            updateFlattenedArticlePosition(articleViewController, distanceFromFocusArticle);
        }
        return articleViewController;
    }

    /**
     * Horizontal articles before the focus article are positioned at their last page,
     * those after it at their first page.
     */
    private void updateFlattenedArticlePosition(ArticleViewController articleViewController, int distanceFromFocusArticle) {
        if (distanceFromFocusArticle != 0) {
            final Article article = articleViewController.getArticle();

            // Only horizontal-layout articles are repositioned. A distance of 0 leaves the focus
            // article where it is.
            if (distanceFromFocusArticle<0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article.getId(), NavigationController.ArticleBoundary.LAST);
            } else if (distanceFromFocusArticle>0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
                _navController.setArticlePosition(article.getId(), NavigationController.ArticleBoundary.FIRST);
            }

        }

    }

    /**
     * Scrolls the view to the focus article.
     */
    private void scrollToCurrentPosition() {

        int actualFolioWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
        // The position is unscaled, at article width times focus index. For example, width 1024
        // and focus 3 give x = 3072.
        _scrollView.scrollToScaledPosition(actualFolioWidth * _folio.getScrollPosition().getFocusIndex(), 0);

    }
}
