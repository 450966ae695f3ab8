/*
 * Keeps one article's scrollable view in step with the article's ScrollPosition and with lifecycle
 * windows measured around the focus tile. The constructor injects dependencies, builds and sizes a
 * ScrollView2D from the article's tiles and scrolls it to the stored offset. Scroll events are
 * written back into the ScrollPosition, and the change signal that follows drives immediate
 * visibility, lifecycle invalidation and re-scrolling. onLifecycleUpdateStarting resets per-pass
 * overlay sets that addMemoryEstimate and the tile lifecycle calls consult, so a shared overlay is
 * handled once per pass. Tile content is tracked both by tile in _assetViews and by index in
 * _loadedTiles, and overlays shared between tiles are reference counted in _overlayViews.
 */
package com.telmevia.brochure.galapagos.folioview.controller;

import static com.telmevia.brochure.galapagos.debug.log.DpsLogCategory.FOLIO_VIEW;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController;
import com.telmevia.brochure.galapagos.content.ContentFactory;
import com.telmevia.brochure.galapagos.content.CrossfadeView;
import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.IPlayableContent;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.content.OnImmediateScreenChangeListener;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle.LifecycleState;
import com.telmevia.brochure.galapagos.content.overlays.IOverlayDataStore;
import com.telmevia.brochure.galapagos.content.overlays.OverlayFactory;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.LayoutType;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D.OverscrollType;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D.SnappingType;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D.ViewportRegion;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.model.ScrollPosition;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.signal.ChangeSignalMessage;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.CollectionUtils;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Acts as the scroll listener of its own ScrollView2D and as the overlay data store passed to the
 * overlay factory, so overlay content can keep state here until the article leaves focus distance
 * 0.
 */
public class ArticleContentViewController implements ScrollView2D.ScrollListener, ViewController, IOverlayDataStore {
	/**
	 * These fields are filled by the application graph inside the constructor, so none of them may
	 * be used before that inject call.
	 */
	@Inject ViewFactory _viewFactory;
	@Inject ContentFactory _contentFactory;
	@Inject OverlayFactory _overlayFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject AnalyticsFolioController _analyticsFolioController;
	@Inject SignalFactory _signalFactory;
	@Inject MemoryManager _memoryManager;
	
 	private Context _context = null;
	private ScrollView2D _scrollView = null;
	private List<Tile> _articleTiles;
	
	/**
	 * Optional descriptor used to read tiles and layout while the manifest is not loaded;
	 * updateContent drops it once the manifest is ready, and while it is set, tiles made visible
	 * are created without their overlays.
	 */
	private ArticleDescriptor _cachedArticle = null;
	
	/** Window focus index tile views currently visible on the screen by user. */
	private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
	
	/**
	 * 0 means this is the focused article: content created while it is 0 is focused at once, and
	 * leaving 0 unfocuses all loaded content.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	
	/**
	 * Set by updateWindowSize; getTileIndex and setContentLifecycle read its centre location and
	 * so assume that call has already happened.
	 */
	private WindowSize _windowSize = null;
	/**
	 * Inclusive [min, max] tile index range of the current window, passed to WindowSize in place;
	 * loaded tiles outside it are unloaded. It starts at -1, -1.
	 */
	private final int[] _windowTileRange = new int[]{-1, -1};

	//main article being held for view to display
	private final Article _article;
	/**
	 * Smooth scrolling articles do not snap, and while focused they keep every tile of the visible
	 * slice IN_VIEW.
	 */
	private boolean _articleIsSmoothscrolling;
	private boolean _articleIsHorizontal;

	//active tiles that have been loaded by the controller.
	private final SparseArray<Tile> _loadedTiles;
	//map of instantiated content that is being used for the tiles (tile, CrossfadeView)
	private final Map<Tile, IContent> _assetViews;
	/**
	 * An overlay placed by several tiles holds one view; each placement raises the count, each
	 * removal lowers it, and the view goes away when the count drops below 1.
	 */
	private final Map<Overlay, ContentRef> _overlayViews; // ref counted IContent;
	
	//set of overlays who's lifecycle has been updated for the current window.
	private final Set<Overlay> _previouslyLoadedOverlays;
	/**
	 * Overlays already counted in the memory estimate during the current lifecycle pass, so a
	 * shared overlay is added only once; onLifecycleUpdateStarting clears this set.
	 */
	private final Set<Overlay> _previouslyEstimatedOverlays;

	/**
	 * When this is non-null and the article is HTML, every tile is laid out at this size; when it
	 * is non-null and the article is not HTML, no tiles are placed at all.
	 */
	private final Dimension _scaleHtmlArticlesToFillDimension;
	private final boolean _htmlArticle;
	
	/**
	 * The count starts at 1 for the placement that created the view.
	 */
	private static final class ContentRef {
		public final IContent content;
		public int refCount;
		ContentRef(IContent content) {
			this.content = content;
			this.refCount = 1;
		}
	}
	
	/**
	 * Controller that manages an asset view size large enough to hold all tile bounds
	 * and for creating and removing tile assets as needed.
	 *
	 * Interacts with the MemoryManager to set and invalidate the
	 * values within the (IN_VIEW, NEAR, FAR, OUTSIDE, EXIT_FAR) windows.
	 *
	 * Also allows for setting the immediate visibility of the controller.
	 *
	 * @param distanceFromCenterArticle Optional distance from center article, to set the
	 * initial Article focus of the view.  Use Integer.MAX_VALUE in absence of a value.
	 *
	 * @param visibleToUser Sets the immediate visibility of the controller to start.
	 *
	 * @param initialScale Amount to scale the asset view content by.
	 */
	public ArticleContentViewController(Article article,
			ArticleDescriptor cachedArticle,
			Context context,
			int distanceFromCenterArticle,
			boolean visibleToUser,
			float initialScale,
			Dimension scaleHtmlArticlesToFillDimension) {
		
		// Both are needed at once: the article for tile and layout queries, the context for
		// building the scroll view.
		if(article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}
		// Injection has to precede the _folioViewUtils calls below, because those fields are null
		// until it runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_article = article;
		_cachedArticle = cachedArticle;
		_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
		_articleIsHorizontal = (_folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle) == LayoutType.HORIZONTAL);
		
		_context = context;
		_distanceFromFocusArticle = distanceFromCenterArticle;
		_visibleToUser = visibleToUser;
		
		_loadedTiles = new SparseArray<Tile>();
		_assetViews = new HashMap<Tile, IContent>();
		_overlayViews = new HashMap<Overlay, ContentRef>();
		
		_previouslyLoadedOverlays = new HashSet<Overlay>();
		_previouslyEstimatedOverlays = new HashSet<Overlay>();

		_scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
		// This must be set before initContentViews, which reads it to disable scaling and to
		// choose the scroll dimensions.
		_htmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);

		// The scroll view must exist before the position handler is registered, because that
		// handler scrolls _scrollView.
		initContentViews(initialScale);
		addSignalHandlers();
	}

	private void initContentViews(float initialScale) {
		_scrollView = _viewFactory.createScrollView(_context);
		_scrollView.addScrollListener(this);

		if(_htmlArticle) {
			// Scaling and double tap are disabled for HTML content
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
		}

		// Content is sized before scrolling to the stored offset. Focus and visibility are then
		// forced, because the constructor already stored equal values and the equality checks
		// would otherwise skip the first pass.
		setScrollDimensionsAndScrollBehavior(initialScale);
		scrollToCurrentPosition();
		setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
	}
	
	/**
	 * Replaces the descriptor-based model with the loaded manifest. Loaded views are kept when the
	 * new tile list matches the old one tile by tile; otherwise everything is unloaded. Lifecycle
	 * windows are invalidated afterwards. Example: three old tiles whose bounds and thumbnails
	 * equal those of the new ones keep their CrossfadeView content under the new Tile keys.
	 */
	void updateContent() {
		if (_article.isArticleManifestLoaded() && _cachedArticle != null) {
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "CachedArticles: updateContent for %s", _article.getId());
	
			_cachedArticle = null;
			
			_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
			// A null descriptor makes the tiles come from the loaded manifest.
			List<Tile> props = _folioViewUtils.getCurrentArticleTiles(_article, null);
			// A null list on either side, or any difference in size, rules out reuse.
			boolean typeMatch = (_articleTiles != null) && (props != null) && (_articleTiles.size() == props.size());
			
			// Optimize the case where we can use what we got.  This is only valid if all loaded
			// tiles are compatible with the new tiles.  If that is the case then we need to replace
			// the old loaded tiles with the new tiles and copy across any loaded views.  If not, then
			// we need to throw it all away.
			Tile newTile = null;
			if (typeMatch) {
				Tile oldTile = null;
				int nLoadedTiles = _loadedTiles.size();
				for (int i = 0; i < nLoadedTiles; i ++) {
					// Get the old tile, check the new tile is in range and compatible, then move
					// its content across
					oldTile = _loadedTiles.valueAt(i);
					// An old tile's position in the old list maps it to the same position in the
					// new list.
					int ix = _articleTiles.indexOf(oldTile);
	
					typeMatch = (ix >= 0) && (ix < props.size());
					if (typeMatch) {
						newTile = props.get(ix);
						typeMatch = tilesAreCompatible(newTile, oldTile);
						if (typeMatch) {
							// Replace the old tile with the new tile
							_loadedTiles.setValueAt(i, newTile);
						}
					}
	
					// The loop stops at the first incompatible tile. Tiles handled before it were
					// already re-keyed, but the fallback branch below unloads them all.
					if (!typeMatch)
						break;
	
					// The entry is always removed under the old key, and only CrossfadeView
					// content is put back under the new tile.
					IContent v = _assetViews.get(oldTile);
					_assetViews.remove(oldTile);
					if (v != null) {
						if ((newTile != null) && (v instanceof CrossfadeView)) {
							_assetViews.put(newTile, (CrossfadeView)v);
						}
						else {
							// Content that can't be carried over to the new tile is released.
							v.getLifecycleDelegate().onExitFar();
						}
					}
				}
			}
			
			if (typeMatch) {
				_articleTiles = props;
			}
			else {
				// Throw everything away where replacement is not possible.
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Disposing cached article model because of incompatible tiles");
				// Nulling the list makes getArticleTiles rebuild it on next use; with
				// _cachedArticle now null, it comes from the manifest.
				_articleTiles = null;
				unloadAndRemoveAllTiles();
				_assetViews.clear();
				_overlayViews.clear();
			}
		}
		// Invalidation is requested only once updateWindowSize has stored a window that still has
		// an enabled location.
		if (_windowSize != null && _windowSize.containsEnabledWindowLocation()) {
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	}
	
	private void addSignalHandlers() {
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
	}
	
	private void removeSignalHandlers() {
		_article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
	}
	
	/**
	 * Non-forced form: focus work runs only if the distance changes, but visibility is still
	 * checked.
	 */
	void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
		setDistanceFromFocusArticle(distance, visibleToUser, false);
	}
	
	/**
	 * Sends onUnfocus to every loaded asset and overlay when the distance leaves 0 and onFocus
	 * when it becomes 0, then applies visibility. Example: going from 0 to 2 unfocuses everything
	 * and clears the overlay data store, while going from 2 to 1 only updates the stored distance.
	 */
	private void setDistanceFromFocusArticle(int distance, boolean visibleToUser, boolean force) {
		// If we are moving from an in view position, then clean up
		// references held to views.
		if ((distance != _distanceFromFocusArticle) || force) {
			// Move from 0 to something
			if ((_distanceFromFocusArticle == 0) && (distance != 0)) {
				// Just for safety, wrap an array of references.
				Tile[] tileRefs = getArticleTiles().toArray(new Tile[]{});
				for (Tile tile : tileRefs) {
					IContent assetView = _assetViews.get(tile);
					if (assetView != null) {
						assetView.getLifecycleDelegate().onUnfocus();
					}
					Overlay[] overlayRefs = tile.overlays.toArray(new Overlay[]{});
					for (Overlay overlay : overlayRefs) {
						ContentRef overlayViewContent = _overlayViews.get(overlay);
						if ((overlayViewContent != null) && (overlayViewContent.content != null)) {
							overlayViewContent.content.getLifecycleDelegate().onUnfocus();
						}
					}
					
				}
				// Overlay data stored through storeDataForOverlay lasts only while this article is
				// focused.
				_overlayDataStore.clear();
			}
			
			// The new distance is stored before the focus branch, so content created later in this
			// call sees it.
			_distanceFromFocusArticle = distance;
			
			// Move from something to 0
			if (distance == 0) {
				Tile[] tileRefs = getArticleTiles().toArray(new Tile[]{});
				for (Tile tile : tileRefs) {
					IContent assetView = _assetViews.get(tile);
					if (assetView != null) {
						assetView.getLifecycleDelegate().onFocus();
					}
					
					Overlay[] overlayRefs = tile.overlays.toArray(new Overlay[]{});
					for (Overlay overlay : overlayRefs) {
						ContentRef overlayViewContent = _overlayViews.get(overlay);
						if ((overlayViewContent != null) && (overlayViewContent.content != null)) {
							overlayViewContent.content.getLifecycleDelegate().onFocus();
						}
					}
				}
			}
		}
		
		// force is passed on, so a forced focus update also forces the visibility pass.
		setImmediateVisibility(visibleToUser, force);
	}
	
	/**
	 * Resets both per-pass overlay sets. Without this reset, overlays handled in one pass would be
	 * skipped in every later lifecycle and estimate pass.
	 */
	void onLifecycleUpdateStarting() {
		_previouslyLoadedOverlays.clear();
		_previouslyEstimatedOverlays.clear();
	}
	
	/**
	 * Passes _windowTileRange to the window size with the stored focus index and the first and
	 * last tile indexes as bounds, stores the window, then sends EXIT_FAR to every loaded tile
	 * outside the resulting range. Example: with a range of 3..5, loaded tiles at indexes 2 and 6
	 * are unloaded.
	 */
	void updateWindowSize(WindowSize ws) {
		int storedFocusIndex = _article.getScrollPosition().getFocusIndex();
		
		// Get the range of tiles that was previously loaded and unload those that
		// will not be loaded under the new WindowSize.
		int minFocusIndex = 0;
		int maxFocusIndex = getArticleTiles().size() - 1;
		
		if (_articleIsHorizontal) {
			ws.unconsumeAroundHorizontalSlice(_windowTileRange, storedFocusIndex, minFocusIndex, maxFocusIndex);
		}
		else {
			ws.unconsumeAroundVerticalSlice(_windowTileRange, storedFocusIndex, minFocusIndex, maxFocusIndex);
		}
		
		_windowSize = ws;
		
		// Unload any tiles that are outside the new WindowSize.
		Set<Tile> activeTiles = CollectionUtils.sparseArrayToSet(_loadedTiles);
		for (Tile tile : activeTiles) {
			// Set far tiles' lifecycle to EXIT_FAR and remove
			if ((tile.index < _windowTileRange[0]) || (tile.index > _windowTileRange[1])) {
				setTileExitFar(tile);
			}
		}
	}

	/**
	 * Adds the tile at this location and its not-yet-counted overlays to the memory estimate,
	 * creating the tile first if needed. It returns false when the manager refuses, after removing
	 * what it added for the failing item. Locations that map to no tile return true.
	 */
	boolean addMemoryEstimate(WindowLocation location) {
		List<Tile> tiles = getArticleTiles();

		int index = getTileIndex(location);
		if ((index >= 0) && (index < tiles.size())) {
			Tile tile = tiles.get(index);
			LifecycleState state = location.getLifecycleState();
			// A tile must exist before its memory can be measured, so estimating also loads the
			// tile with its overlays.
			createAndPlaceTile(tile, true);
			IContent v = _assetViews.get(tile);
			if (v != null) {
				// On refusal, the tile's content is removed from the estimate again before false
				// is returned.
				if (!_memoryManager.addContent(v, location, state)) {
					_memoryManager.removeContent(v, location, state);
					return false;
				}
			}
			List<Overlay> estimatedOverlays = new ArrayList<Overlay>();
			boolean ok = true;
			for (Overlay overlay : tile.overlays) {
				// Overlays shared with a tile already estimated in this pass are not counted
				// twice.
				if (!_previouslyEstimatedOverlays.contains(overlay)) {
					estimatedOverlays.add(overlay);
					ContentRef cf = _overlayViews.get(overlay);
					if (cf != null) {
						IContent content = cf.content;
						if (content != null) {
							if (!_memoryManager.addContent(content, location, state)) {
								ok = false;
								break;
							}
						}
					}
				}
			}
			// Overlays added for this tile are removed again before the failure is reported.
			if (!ok) {
				// Back out the overlays of the current tile
				for (Overlay overlay : estimatedOverlays) {
					ContentRef cf = _overlayViews.get(overlay);
					if (cf != null) {
						IContent content = cf.content;
						if (content != null) {
							_memoryManager.removeContent(content, location, state);
						}
					}
				}
				return false;
			}
			// Overlays are marked as estimated for this pass only after all of them fitted.
			for (Overlay overlay : estimatedOverlays) {
				_previouslyEstimatedOverlays.add(overlay);
			}
		}
		return true;
	}

	/**
	 * Maps a window location to a tile and applies the lifecycle state. The state becomes IN_VIEW
	 * for the IN_VIEW location, and also for any tile inside the visible first..last slice of a
	 * focused smooth scrolling article. Example: smooth scrolling, distance 0, slice 2..4, and a
	 * NEAR location mapping to tile 3 gives IN_VIEW instead of NEAR.
	 */
	void setContentLifecycle(WindowLocation location, LifecycleState lifecycleState) {
		List<Tile> tiles = getArticleTiles();
		ScrollPosition sp = _article.getScrollPosition();
		int focusIndex = sp.getFocusIndex();
		int index = getTileIndex(location);
		WindowLocation centreLocation = _windowSize.getCenterLocation();
		// getTileIndex returns -1 for locations off this article's axis, so this case is only
		// logged.
		if (index == -1) {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s", _article.getIndex(), focusIndex, location, lifecycleState, centreLocation);
		}
		else if ((index >= 0) && (index < tiles.size())) {
			// Smooth scrolling content stays IN_VIEW while its tile is within the visible range
			if (_articleIsSmoothscrolling && (_distanceFromFocusArticle == 0) && (index >= sp.getFirstIndex()) && (index <= sp.getLastIndex())) {
				DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", _article.getIndex(), index);
				lifecycleState = LifecycleState.IN_VIEW;
			}
			else {
				if (location == WindowLocation.IN_VIEW) {
					lifecycleState = LifecycleState.IN_VIEW;
				}
			}
			 
			Tile tile = tiles.get(index);
			setTileLifecycleState(tile, lifecycleState, location.getSubPriorityWithinWindow());
		}
		else {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s", _article.getIndex(), index, focusIndex, location, lifecycleState, centreLocation);
		}
	}
	
	/**
	 * Converts a window location into a tile index relative to the focus index. Locations on the
	 * scroll axis are offset by their distance from IN_VIEW minus the centre location's distance;
	 * off-axis locations give -1, except that in a vertical article the centre location maps to
	 * the focus tile. Example: focus 5 and a location whose distance is 2 more than the centre's
	 * gives 7. Callers range-check the result.
	 */
	private int getTileIndex(WindowLocation location) {
		ScrollPosition sp = _article.getScrollPosition();
		int focusIndex = sp.getFocusIndex();
		WindowLocation centreLocation = _windowSize.getCenterLocation();
		int index = -1;
		
		switch (location) {
			case IN_VIEW:
				index = focusIndex;
				break;
			
			case FAR_DOWN:
			case FAR_UP:
			case NEAR_DOWN:
			case NEAR_UP:
				if (_articleIsHorizontal) {
					index = -1;
				}
				else {
					index = focusIndex + (location.getDistanceFromInView() - centreLocation.getDistanceFromInView());
				}
				break;
				
			case FAR_LEFT:
			case FAR_RIGHT:
			case NEAR_LEFT:
			case NEAR_RIGHT:
				if (_articleIsHorizontal) {
					index = focusIndex + (location.getDistanceFromInView() - centreLocation.getDistanceFromInView());
				}
				else {
					// In a vertical article the centre may be a left or right location, and it
					// then stands for the focus tile.
					if (_windowSize.getCenterLocation() == location) {
						index = focusIndex;
					}
					else {
						index = -1;
					}
				}
				break;
		
			default:
				throw new IllegalArgumentException("Unhandled window location " + location);
		}
		
		return index;
	}

	/**
	 * IN_VIEW, NEAR and FAR create the tile with its overlays before notifying it; OUTSIDE and
	 * EXIT_FAR unload it; any other state is ignored. priority is the sub-priority within the
	 * window, and it is passed on to near and far content.
	 */
	private void setTileLifecycleState(Tile tile, LifecycleState lifecycleState, int priority) {
		switch (lifecycleState) {
		case IN_VIEW:
			createAndPlaceTile(tile, true);
			setTileInView(tile);
			break;
			
		case NEAR:
			createAndPlaceTile(tile, true);
			setTileNear(tile, priority);
			break;
			
		case FAR:
			createAndPlaceTile(tile, true);
			setTileFar(tile, priority);
			break;
			
		case OUTSIDE:
		case EXIT_FAR: 
			setTileExitFar(tile);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Non-forced form: it does nothing when the visibility already matches.
	 */
	void setImmediateVisibility(boolean visibleToUser) {
		setImmediateVisibility(visibleToUser, false);
	}
	
	/**
	 * Sends an immediate screen enter or exit to each tile in the first..last slice, stopping at
	 * the tile count. Becoming visible also creates any slice tile that is not loaded, with
	 * overlays only when no cached descriptor is in use. Becoming hidden only touches loaded
	 * tiles. Example: slice 3..5 with 4 tiles visits tile 3 only.
	 */
	private void setImmediateVisibility(boolean visibleToUser, boolean force) {
		if (_visibleToUser != visibleToUser || force) {
			_visibleToUser = visibleToUser;
			ScrollPosition scrollModel = _article.getScrollPosition();
			
			int scrollMin = scrollModel.getFirstIndex();
			int scrollMax = scrollModel.getLastIndex();
			List<Tile> tiles = getArticleTiles();
			
			if (_visibleToUser) {
				for (int i = scrollMin; (i <= scrollMax) && (i < tiles.size()); i++) {
					Tile tile = tiles.get(i);
					if (_loadedTiles.get(i) == null) {
						createAndPlaceTile(tile, (_cachedArticle == null));
					}
					tileImmediateScreenEnter(tile);
				}
			}
			else {
				for (int i = scrollMin; (i <= scrollMax) && (i < tiles.size()); i++) {
					Tile tile = tiles.get(i);
					if (_loadedTiles.get(i) != null) {
						tileImmediateScreenExit(tile);
					}
				}
			}
		}
	}
	
	/**
	 * Window locations are disabled first, so updateContent no longer finds an enabled location to
	 * invalidate. Then all content is unloaded and the zoom is reset.
	 */
	void removeContentAndDisableController() {
		removeSignalHandlers();
		if (_windowSize != null) {
			_windowSize.setLocationsToDisabled();
		}
		
		unloadAndRemoveAllTiles();
		setContentScaleToDefault();
	}
	
	/**
	 * No tiles are recreated here; they return through later visibility or lifecycle calls once
	 * the position is reapplied.
	 */
	void enableController() {
		addSignalHandlers();
		scrollToCurrentPosition();
	}
	
	// ** Public **

	public void setContentScaleToDefault() {
		if(_scrollView != null) {
			_scrollView.setScaleToDefault();
		}
	}
	
	// ** Utility Functions **////////////////////////

	List<Tile> getArticleTiles() {
		// Loads the list lazily, reading from the cached descriptor while one is set. The same
		// list object is returned until updateContent replaces or clears it.
		if (_articleTiles == null) {
			_articleTiles = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle);
		}
		return _articleTiles;
	}

	/**
	 * Sizes the scrollable content as a multiple of the article dimension along the layout axis,
	 * then sets snapping, scroll bars and the initial scale. Example: a horizontal article 768
	 * wide with three tiles each 768 wide gives frontViewWidth 2304 and widthScale min(3.0, 3) =
	 * 3.0.
	 */
	private void setScrollDimensionsAndScrollBehavior(float initialScale) {
		Dimension dim;
		
		if((_scaleHtmlArticlesToFillDimension != null) && _htmlArticle)
		{
			dim = _scaleHtmlArticlesToFillDimension;
		}
		else
		{
			dim = _folioViewUtils.getCurrentArticleDimensions(_article, _cachedArticle);
		}

		LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
		
		List<Tile> properties = getArticleTiles();
		
		int frontViewWidth = 0;
		int frontViewHeight = 0;
		
		int maxH = 0;
		int maxV = 0;
		
		if (layoutPolicy == LayoutType.HORIZONTAL) {
			frontViewWidth = 0;
			frontViewHeight = dim.height;
			
			if((_scaleHtmlArticlesToFillDimension != null) && _htmlArticle)
			{
				// Each HTML tile is laid out at the fill dimension, so the width is the tile count
				// times that width.
				frontViewWidth = (properties.size() * dim.width);
			}
			else
			{
				for (Tile prop : properties) {
					frontViewWidth += prop.bounds.width();
				}
			}
			
			maxH = properties.size();
			maxV = 1;
		} else {
			frontViewWidth = dim.width;
			frontViewHeight = 0;
			
			if((_scaleHtmlArticlesToFillDimension != null) && _htmlArticle)
			{
				// Vertical HTML at a fill dimension spans a single dimension, so heightScale comes
				// out as 1.
				frontViewHeight = dim.height;
			}
			else
			{
				for (Tile prop : properties) {
					frontViewHeight += prop.bounds.height();
				}
			}
			
			maxH = 1;
			maxV = properties.size();
			
			// Vertical articles get no vertical overscroll.
			_scrollView.setVerticalOverscrollType(OverscrollType.NONE);

		}
			
		// Each scale is capped at the tile count along its axis, and the other axis is capped at
		// 1.
		float widthScale = Math.min((float)frontViewWidth / (float)dim.width, (float)maxH);
		float heightScale = Math.min((float)frontViewHeight / (float)dim.height, (float)maxV);
		
		SnappingType snappingType = SnappingType.NONE;
		// Paged articles snap along their layout axis; smooth scrolling ones do not snap.
		if (!_articleIsSmoothscrolling) {
			snappingType = (layoutPolicy == LayoutType.HORIZONTAL) ? 
					SnappingType.HORIZONTAL_ONLY : SnappingType.VERTICAL_ONLY;
		}
		
		_scrollView.setDimensionsOfScrollableContent(snappingType, dim.width, widthScale, dim.height, heightScale);
		
		// Only the vertical scroll bar is shown
		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);
		
		// Minimum bounds are the article dimension at the initial scale; for example, 768 by 1024
		// at 0.5 gives 384 by 512.
		int w = Math.round((float)dim.width * initialScale);
		int h = Math.round((float)dim.height * initialScale);
		Rect minBoundsRect = new Rect(0, 0, w, h);
		_scrollView.setScalingFactor(initialScale, initialScale, minBoundsRect, true);
		}
	
	private void scrollToCurrentPosition() {
		// The stored position is normalised first because it may be rewritten there; the view then
		// scrolls along the layout axis only.
		updateArticlePosition();
		ScrollPosition sp = _article.getScrollPosition();
		int pos = sp.getPixelOffset();
		
		int scrollX = (_articleIsHorizontal) ? pos : 0;
		int scrollY = (!_articleIsHorizontal) ? pos : 0;
		
		_scrollView.scrollToScaledPosition(scrollX, scrollY);
	}


	/**
	 * Derives the focus tile from the pixel offset and stores a new ScrollPosition only if the
	 * focus or the offset changed. Paged articles use whole-page division; smooth scrolling ones
	 * round to the nearest page. Example: smooth, page length 1024, offset 1600 gives page 1 with
	 * 576 left over, which is more than 512, so the focus is 2, capped at the last tile index.
	 */
	private void updateArticlePosition() {
		ScrollPosition trackingPosition = _article.getScrollPosition();
		int pixelOffset = trackingPosition.getPixelOffset();
		int firstIndex = trackingPosition.getFirstIndex();
		int focusIndex = trackingPosition.getFocusIndex();
		int lastIndex = trackingPosition.getLastIndex();

		boolean fixedPixelOffset = false;
		final boolean isSmooth = _articleIsSmoothscrolling;
		// The page length comes from the folio dimensions, not from the article's own.
		Dimension articleDim = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
		int arraySize = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle).size();
		
		int pos;
		int length;
		if(_articleIsHorizontal) {
			length = articleDim.width;
		}
		else {
			length = articleDim.height;
		}
		
		// A paged offset whose page disagrees with the stored focus is snapped and flagged, so the
		// corrected offset gets saved.
		if (!isSmooth && ((pixelOffset / length) != focusIndex)) {
			// snap to close value
			pixelOffset = (pixelOffset / (_articleIsHorizontal ? articleDim.height : articleDim.width)) * length;
			fixedPixelOffset = true;
		}
		
		int offset = ((!isSmooth || ((pixelOffset % length) <= (length / 2))) ? 0 : 1);
		pos = (pixelOffset / length) + offset;
		focusIndex = Math.min(pos, arraySize - 1);

		// The visible slice is widened if needed so that it still contains the new focus.
		firstIndex = Math.min(firstIndex, focusIndex);
		lastIndex = Math.max(lastIndex, focusIndex);

		if ((trackingPosition.getFocusIndex() != focusIndex) || fixedPixelOffset) {
			// Passing this controller as sender stops the change handler from scrolling the view a
			// second time.
			_article.setScrollPosition(new ScrollPosition(pixelOffset, firstIndex, lastIndex, focusIndex), this, false);
		}
	}

	// ** Scroll Listener events from Scroll View **////////////////////////

	@Override
	public void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		// Turns a scroll event into a ScrollPosition from the first and last visible chunks along
		// the axis and the raw offset. Focus moves only when the slice lies to one side of it.
		// Example: old focus 2 with chunks 3..4 moves the focus to 3, chunks 0..1 move it to 1,
		// and chunks 1..3 keep it at 2.
		int startChunk;
		int endChunk;
		int scrollOffset;
		if (_articleIsHorizontal) {
			startChunk = ((ScrollView2D)scrollView).getChunkIndex(ViewportRegion.LEFT);
			endChunk = ((ScrollView2D)scrollView).getChunkIndex(ViewportRegion.RIGHT);
			scrollOffset = scrollX;
		} else {
			startChunk = ((ScrollView2D)scrollView).getChunkIndex(ViewportRegion.TOP);
			endChunk = ((ScrollView2D)scrollView).getChunkIndex(ViewportRegion.BOTTOM);
			scrollOffset = scrollY;
		}
		// Using the minimum keeps first from exceeding last if the end chunk reports a lower
		// index.
		int first = Math.min(startChunk, endChunk);
		int last = endChunk;

		int oldFocus = _article.getScrollPosition().getFocusIndex();
		int focus = oldFocus;
		if ((first >= focus) && (last > focus)) {
			focus = first;
		}
		else if ((first < focus) && (last <= focus)) {
			focus = last;
		}
		
		ScrollPosition sp = new ScrollPosition(scrollOffset, first, last, focus);
		// Sent with this controller as sender, so the handler updates visibility and lifecycle
		// without scrolling the view back.
		_article.setScrollPosition(sp, this, false);
	}
	
	/**
	 * Tiles newly inside the visible slice get an immediate screen enter, and are created first if
	 * missing. Tiles from the last recorded visible set that are no longer in the slice get an
	 * exit. The recorded set is rebuilt to the new slice. Example: old 2..3 and new 3..4 enter
	 * tile 4 and exit tile 2, if 2 was recorded.
	 */
	private void handleImmediateVisibilityChange(ScrollPosition oldScrollPos, ScrollPosition scrollModel) {
		// The set is cloned before being cleared, so the previous visible tiles can still be
		// walked for exits.
		final HashSet<Integer> oldVis = (HashSet<Integer>)_lastVisibleWindowSet.clone();
		final Range<Integer> oldWindow = Range.closed(oldScrollPos.getFirstIndex(), oldScrollPos.getLastIndex());
		
		_lastVisibleWindowSet.clear();

		final List<Tile> tiles = getArticleTiles();
		
		int screenMin = scrollModel.getFirstIndex();
		int screenMax = scrollModel.getLastIndex();
		
		// Need to notify all the tiles that came into view
		for (int i = screenMin; i <= screenMax; i++) {
			oldVis.remove(i);
			_lastVisibleWindowSet.add(i);
			
			// Tiles inside the old slice are already on screen and are not entered again.
			if (!oldWindow.contains(i)) {
				Tile tile = tiles.get(i);
				if (_loadedTiles.get(i) == null) {
					createAndPlaceTile(tile, (_cachedArticle == null));
				}
 				tileImmediateScreenEnter(tile);
			}
		}
		
		// And the tiles that left view
		for (Integer i : oldVis) {
			Tile tile = tiles.get(i);
			if (_loadedTiles.get(i) != null) {
				tileImmediateScreenExit(tile);
			}
		}
	}

	/**
	 * Places overlays from last to first, each inserted at the child index returned for the one
	 * placed before it, so overlays earlier in the list end up beneath later ones. The first
	 * placement uses -1, which means the top of the child list.
	 */
	private void createAndPlaceTileOverlays(Tile tile) {
		int z = -1;
		for (int i = tile.overlays.size() - 1; i >= 0; i--) {
			Overlay overlay = tile.overlays.get(i);
			int r = createAndPlaceOverlay(_article, overlay, z);
			// A skipped overlay returns -1 and keeps the previous index, so the next overlay still
			// goes beneath the last one placed.
			if (r != -1) {
				z = r;
			}
		}
	}

	private void createAndPlaceTile(Tile tile, boolean processOverlays) {
		// Both the asset and the overlays are skipped for non-HTML articles when a fill dimension
		// is set.
		if((_scaleHtmlArticlesToFillDimension != null) && !_htmlArticle)
		{
			// With a fill dimension set, only HTML articles get their tiles placed.
		} else {
			if (_loadedTiles.get(tile.index) == null) {
				createAndPlaceTileAsset(_article, tile);
				if (processOverlays) {
					createAndPlaceTileOverlays(tile);
				}
				// The index is recorded even if the factory gave no asset, so such a tile is not
				// retried until it is unloaded.
				_loadedTiles.put(tile.index, tile);
			}
		}
	}
	
	/**
	 * Moves the asset, and each overlay not yet handled in this pass, to IN_VIEW. A shared overlay
	 * therefore keeps the state set by the first tile that reached it in the pass.
	 */
	private void setTileInView(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);
		
		IContent view = _assetViews.get(tile);
		if (view != null) {
			view.getLifecycleDelegate().onInView();
		}
		
		for (Overlay overlay : tile.overlays) {
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				ContentRef cf = _overlayViews.get(overlay);
				if (cf != null) {
					IContent content = cf.content;
					if (content != null) {
						content.getLifecycleDelegate().onInView();
					}
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
	}

	/**
	 * Follows the same per-pass rule as setTileInView, with the window sub-priority handed to
	 * onNear.
	 */
	private void setTileNear(Tile tile, int measuredInfo) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) Near: %s (%d)", _article.getId(), _article.getIndex(), tile.index, tile.content.uri, measuredInfo);

		IContent view = _assetViews.get(tile);
		if (view != null) {
			view.getLifecycleDelegate().onNear(measuredInfo);
		}
		
		for (Overlay overlay : tile.overlays) {
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				ContentRef cf = _overlayViews.get(overlay);
				if (cf != null) {
					IContent content = cf.content;
					content.getLifecycleDelegate().onNear(measuredInfo);;
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
	}
	
	/**
	 * Same as setTileNear, but for the FAR state.
	 */
	private void setTileFar(Tile tile, int measuredInfo) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) Far: %s (%d)", _article.getId(), _article.getIndex(), tile.index, tile.content.uri, measuredInfo);

		IContent view = _assetViews.get(tile);
		if (view != null) {
			view.getLifecycleDelegate().onFar(measuredInfo);;
		}
		
		for (Overlay overlay : tile.overlays) {
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				ContentRef cf = _overlayViews.get(overlay);
				if (cf != null) {
					IContent content = cf.content;
					content.getLifecycleDelegate().onFar(measuredInfo);;
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
	}
	
	/**
	 * Sends onExitFar to overlays not yet handled in this pass, unloads the asset, and drops one
	 * reference per overlay, so an overlay still used by another tile keeps its view. Finally the
	 * index is freed, so the tile can be created again.
	 */
	private void setTileExitFar(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		for (Overlay overlay : tile.overlays) {
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				ContentRef cf = _overlayViews.get(overlay);
				if (cf != null) {
					IContent content = cf.content;
					content.getLifecycleDelegate().onExitFar();
				}
				_previouslyLoadedOverlays.add(overlay);
			}
		}
		
		removeAndUnloadTileAsset(tile);
		
		for (Overlay overlay : tile.overlays) {
			removeAndUnloadOverlay(overlay);
		}
		
		_loadedTiles.remove(tile.index);
	}
	
	/**
	 * Only content implementing OnImmediateScreenChangeListener is notified, and overlays are
	 * notified without regard to the per-pass set.
	 */
	private void tileImmediateScreenEnter(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		IContent view = _assetViews.get(tile);
		if (view != null && view instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener)view).onImmediateScreenEnter();
		}
		
		for (Overlay overlay : tile.overlays) {
			ContentRef cf = _overlayViews.get(overlay);
			if (cf != null) {
				IContent content = cf.content;
				if (content instanceof OnImmediateScreenChangeListener) {
					((OnImmediateScreenChangeListener)content).onImmediateScreenEnter();
				}
			}
		}
	}

	/**
	 * Mirrors tileImmediateScreenEnter for content leaving the screen.
	 */
	private void tileImmediateScreenExit(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		IContent view = _assetViews.get(tile);
		if (view != null && view instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener)view).onImmediateScreenExit();
		}
		
		for (Overlay overlay : tile.overlays) {
			ContentRef cf = _overlayViews.get(overlay);
			if (cf != null) {
				IContent content = cf.content;
				if (content instanceof OnImmediateScreenChangeListener) {
					((OnImmediateScreenChangeListener)content).onImmediateScreenExit();
				}
			}
		}
	}
	
	/**
	 * Unloads every tile that has an asset view and drops one reference for each of its overlays,
	 * then clears both tile maps.
	 */
	void unloadAndRemoveAllTiles() {
		// Nothing is removed from the key set during the loop; the maps are cleared only
		// afterwards.
		Iterator<Tile> i = _assetViews.keySet().iterator();
		while (i.hasNext()) {
			Tile tile = i.next();
			IContent view = _assetViews.get(tile);
			if (view != null) {
				view.getLifecycleDelegate().onExitFar();
				_scrollView.removeView(view.getView());
			}
			
			for (Overlay overlay : tile.overlays) {
				removeAndUnloadOverlay(overlay);
			}
		}
		_assetViews.clear();
		_loadedTiles.clear();
	}

	/**
	 * Creates content for a tile and labels it for accessibility as the title, the page label and
	 * index plus 1; for example, title Intro and index 2 give Intro, the label, then 3. The view
	 * is inserted at child index 0, so tile assets sit beneath overlays.
	 */
	private void createAndPlaceTileAsset(Article article, Tile tile) {
		if (!_assetViews.containsKey(tile)) {
			IContent content = _contentFactory.contentForTile(article, tile, _context);
			// A null result leaves the tile without an asset, and nothing is recorded in
			// _assetViews.
			if (content != null) {
				DpsLog.d(FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
				View view = content.getView();
				int tileNumber = tile.index + 1;
				String page = _context.getString(R.string.accessibilityPage);
				String title = _article.getTitle();
				if((title != null) && (!title.isEmpty())) {
					title = title + ", " + page + " " + tileNumber;
				} else {
					title = page + " " + tileNumber;
				}
				view.setContentDescription(title);

				RelativeLayout.LayoutParams layoutParams;
				if((_scaleHtmlArticlesToFillDimension != null) &&  _htmlArticle)
				{
					// If this article is HTML and we've been given a dimension to layout to then create a
					// view with the requested size.
					layoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
					layoutParams.leftMargin = tile.bounds.left;
					layoutParams.topMargin = tile.bounds.top;
				}
				else
				{
					// Otherwise the view is sized to the tile bounds.
				    layoutParams = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
				    layoutParams.leftMargin = tile.bounds.left;
				    layoutParams.topMargin = tile.bounds.top;
				}
				_scrollView.addView(view, 0, layoutParams);
				
				// Content created while the article is focused is focused here, because the focus
				// pass only reached content that already existed.
				if ((_distanceFromFocusArticle == 0) && (!content.getLifecycleDelegate().isFocused())) {
					content.getLifecycleDelegate().onFocus();
				}
				
				_assetViews.put(tile, content);
			}
		}
	}

	private void removeAndUnloadTileAsset(Tile tile) {
		// Sends onExitFar before removing the view from the scroll view, then drops the entry.
		if (_assetViews.containsKey(tile)) {
			DpsLog.d(FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
			
			IContent view = _assetViews.get(tile);
			if (view != null) {
				view.getLifecycleDelegate().onExitFar();
				_scrollView.removeView(view.getView());
			}
			_assetViews.remove(tile);
		}
	}
	
	/**
	 * Adds an overlay's view at the given child index, or at the top when the index is -1, and
	 * returns the index used. It returns -1 when there is no content or no bounds for the current
	 * orientation. An overlay already placed only gains a reference and reports its current child
	 * index.
	 */
	private int createAndPlaceOverlay(Article article, Overlay overlay, int previousContentIndex) {
		// Any value below -1 is rejected as a z level.
		if (previousContentIndex < -1) {
			throw new IllegalArgumentException("Unsupported z level " + previousContentIndex);
		}
		
		int result = previousContentIndex;
		
		if (!_overlayViews.containsKey(overlay)) {
			Orientation orientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());

			IContent content = _overlayFactory.contentForOverlay(_context, article, overlay, this, orientation);
			if (content == null) {
				result = -1;
			}
			else {
				// Bounds are looked up for the current orientation; null means the overlay has no
				// placement in it.
				Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);
				if (bounds == null) {
					DpsLog.d(FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, orientation.toString());
					result = -1;
				}
				else {	
					View view = content.getView();
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
				    layoutParams.leftMargin = bounds.left;
				    layoutParams.topMargin = bounds.top;
					view.setLayoutParams(layoutParams);
					
					if (previousContentIndex == -1) {
						// -1 becomes the current child count, which appends the view on top.
						previousContentIndex = _scrollView.getContentView().getChildCount();
					}
					_scrollView.addView(view, previousContentIndex);
					
					if ((_distanceFromFocusArticle == 0) && (!content.getLifecycleDelegate().isFocused())) {
						content.getLifecycleDelegate().onFocus();
					}
					
					_overlayViews.put(overlay, new ContentRef(content));
					
					result = previousContentIndex;
				}
			}
		}
		else {
			ContentRef cf = _overlayViews.get(overlay);
			cf.refCount ++;
			
			// Reporting the existing index lets the tile's next overlay be placed beneath this
			// one.
			result = _scrollView.getContentView().indexOfChild(cf.content.getView());
		}
		
		return result;
	}
	
	/**
	 * Drops one reference. At zero it removes the view and the entry, sends onExitFar, and resets
	 * playable content. Overlays not in the map are ignored.
	 */
	private void removeAndUnloadOverlay(Overlay overlay) {
		if (_overlayViews.containsKey(overlay)) {
			ContentRef cf = _overlayViews.get(overlay);
			cf.refCount --;
			if (cf.refCount < 1) {
				IContent content = cf.content;
				_scrollView.removeView(content.getView());
				_overlayViews.remove(overlay);
				content.getLifecycleDelegate().onExitFar();
		
				if (content instanceof IPlayableContent) {
					IPlayableContent pc = (IPlayableContent)content;
					pc.getPlayDelegate().reset();
				}
			}
		}
	}

	// Check if a new tile is compatible with an old tile.
	static boolean tilesAreCompatible(Tile tileA, Tile tileB) {
		// Bounds must be equal. If either tile has no browse thumbnail, that is enough; otherwise
		// the thumbnail size, class and uri must all match. Example: equal bounds with one
		// thumbnail null returns true.
		if (!tileA.bounds.equals(tileB.bounds)) {
			return false;
		}
		if ((tileA.browseThumbnail == null) || (tileB.browseThumbnail == null)) {
			return true;
		}
		if (!tileA.browseThumbnail.size.equals(tileB.browseThumbnail.size)) {
			return false;
		}
		if (!tileA.browseThumbnail.getClass().equals(tileB.browseThumbnail.getClass())) {
			return false;
		}
		if (!tileA.browseThumbnail.uri.equals(tileB.browseThumbnail.uri)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Handles each scroll position change. It refreshes immediate visibility when the visible
	 * slice changes, updates analytics and invalidates lifecycle windows according to the options,
	 * and rescrolls the view when another sender made the change.
	 */
	private Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> sigMsg) {
			ScrollPosition oldPos = sigMsg.getOldValue();
			ScrollPosition newPos = sigMsg.getNewValue();
			
			if (!oldPos.equalsIntervalIndexWindow(newPos)) {
				handleImmediateVisibilityChange(oldPos, newPos);
			}
			
			switch (newPos.getOptions()) {
				case NONE:
					// Smooth scrolling articles react to any slice change, paged ones only to a
					// focus change. Example: a paged article whose focus stays 3 while the slice
					// grows from 3..3 to 3..4 triggers no invalidation.
					boolean sliceChanged = _articleIsSmoothscrolling && !oldPos.equalsIntervalIndexWindow(newPos);
					boolean focusChanged = !_articleIsSmoothscrolling && (oldPos.getFocusIndex() != newPos.getFocusIndex());
					if (sliceChanged || focusChanged) {
						_analyticsFolioController.updateAnalyticsArticleInformation(_article, _cachedArticle, null);					
						_memoryManager.onLifecycleWindowsInvalidated();
					}
					break;

				case FORCE_LIFECYCLE_UPDATE:
					_analyticsFolioController.updateAnalyticsArticleInformation(_article, _cachedArticle, null);					
					_memoryManager.onLifecycleWindowsInvalidated();
					break;
					
				case PROHIBIT_LIFECYCLE_UPDATE:
					// Explicitly do nothing
					break;
					
				default:
					DpsLog.w(FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s", newPos.getOptions().toString());
					break;
			}
			
			// Changes sent by this controller came from its own view or from position
			// normalisation, so the view already shows them.
			if (sigMsg.getSender() != ArticleContentViewController.this) {
				// Any running scroll animation is finished before the jump.
				_scrollView.finishAnimation();
				scrollToCurrentPosition();
			}
		}
	};

	@Override
	public View getView() {
		return _scrollView;
	}
	
	/**
	 * Per-overlay state kept while the article is focused; it is cleared when the focus distance
	 * leaves 0.
	 */
	private Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

	@Override
	public void storeDataForOverlay(Overlay overlay, Object data) {
	    // Storing null removes the entry, so a later retrieve returns null.
	    if(data != null)
	    {
	    	_overlayDataStore.put(overlay, data);
	    }
            else
	    {
	       _overlayDataStore.remove(overlay);
	    }
	}

	@Override
	public Object retrieveDataForOverlay(Overlay overlay) {
		// Returns null when nothing is stored, including after the store was cleared on losing
		// focus.
		return _overlayDataStore.get(overlay);
	}
}
