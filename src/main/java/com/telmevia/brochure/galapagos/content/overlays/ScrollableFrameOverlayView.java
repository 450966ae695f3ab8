/*
 * Shows a frame whose scrollable area is split into a grid of chunks, each chunk listing the child
 * overlays that fall in it. Scroll events and the frame's own lifecycle callbacks move a focus
 * chunk and a window size. From these, loadVisibleContent marks the child content under the
 * viewport as in view. loadDisplayedContent then creates, keeps or removes child content and sets
 * each child's lifecycle state from its chunk distance to the focus. _addedContent holds every
 * created child, and _inViewContent holds the subset currently drawn. The constructor must inject
 * dependencies before it builds the scroll view.
 */
package com.telmevia.brochure.galapagos.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.analytics.overlays.ITrackableOverlay;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.content.IContent;
import com.telmevia.brochure.galapagos.content.IPlayableContent;
import com.telmevia.brochure.galapagos.content.OnImmediateScreenChangeListener;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.ScrollableFrameOverlay;
import com.telmevia.brochure.galapagos.foliomodel.parser.OverlayType;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScrollableFrameOverlayView implements IOverlayView, ScrollView2D.ScrollListener, IOverlayDataStore, ITrackableOverlay, OnImmediateScreenChangeListener {

	@Inject ViewFactory _viewFactory;
	@Inject OverlayFactory _overlayFactory;
	@Inject FolioViewUtils _folioViewUtils;

	private final Article _article;
	private final Context _context;
	private final ScrollableFrameOverlay _overlay;
    private final OverlayTracker _tracker;
	private final Orientation _orientation;
	private final Rect _scrollableBounds;
	/**
	 * Indexed as [horizontal chunk][vertical chunk]; an overlay spanning several chunks appears in
	 * several cells, which is why the loops below check for duplicates.
	 */
	private final Overlay[][][] _overlayChunkGrid;

	private final Map<Overlay,Object> _overlayDataStore = new HashMap<>();
	/**
	 * Subset of the added content whose chunks touch the viewport; it is cleared whenever the
	 * window has no in-view ring.
	 */
	private final Map<Overlay,IContent> _inViewContent = new HashMap<>();
	/**
	 * Not final because loadDisplayedContent swaps in a freshly built map on every pass.
	 */
	private Map<Overlay,IContent> _addedContent = new HashMap<>();

	private final ContentLifecycleDelegate _lifecycleDelegate;

	//Scrolling State
	private final ScrollView2D _scrollView;
	private final int _horizontalChunkCount;
	private final int _verticalChunkCount;
	/**
	 * All chunk indexes stay -1 until the constructor's first call to onScrollChanged fills them
	 * in.
	 */
	private int _horizontalFocusChunkIndex = -1;
	private int _verticalFocusChunkIndex = -1;
	private int _leftChunkIndex = -1;
	private int _rightChunkIndex = -1;
	private int _topChunkIndex = -1;
	private int _bottomChunkIndex = -1;

	/**
	 * Each constant gives the width in chunks of the in-view, near, far and outside rings around
	 * the focus chunk. For example, IN_VIEW puts the focus chunk in view, distance 1 near,
	 * distance 2 far and has no outside ring, while OUTSIDE treats distances 0 to 2 as outside.
	 */
	private static enum Window {

		IN_VIEW(1,1,1,0),
		NEAR(0,1,1,1),
		FAR(0,0,1,2),
		OUTSIDE(0,0,0,3);

		public final int inView;
		public final int near;
		public final int far;
		public final int outside;

		private Window(int iv, int n, int f, int o) {
			inView = iv;
			near = n;
			far = f;
			outside = o;
		}
	};

	/**
	 * Starts at the smallest window until the lifecycle delegate reports a closer state.
	 */
	private Window _window = Window.OUTSIDE;

	public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation) {

		if ((context == null) || (article == null) || (overlay == null) || (orientation == null)) {
			throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
		}

		// Must come before the scroll view setup below, which uses _viewFactory and
		// _folioViewUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_context = context;
		_overlay = overlay;
        _tracker = new OverlayTracker(_overlay, _article, OverlayType.SCROLLABLE_FRAME);
		_orientation = orientation;

		// Orientation chooses both the scrollable bounds and the chunk grid, so all later chunk
		// math is per orientation.
		if (_orientation == Orientation.LANDSCAPE) {
			_scrollableBounds = _overlay.landscapeScrollableBounds;
			_overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
		} else if (_orientation == Orientation.PORTRAIT) {
			_scrollableBounds = _overlay.portraitScrollableBounds;
			_overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
		} else {
			throw new IllegalArgumentException("Unexpected orientation: "+ _orientation);
		}

		// Every distance callback widens or narrows the chunk window, which reloads child content
		// at once.
		_lifecycleDelegate = new OverlayLifecycleDelegate(this, null) {

			@Override
			public void onInView() {
				super.onInView();
                _tracker.trackView();
				setWindowSize(Window.IN_VIEW);
			}

			@Override
			public void onNear(int distance) {
				// Read before super.onNear changes the state; when leaving IN_VIEW, the chunk and
				// focus indexes are re-read straight from the scroll view's current position.
				IContentLifecycle.LifecycleState lifecycleState = getLifecycleState();
				super.onNear(distance);
				if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW) {
					resetChunkIndexes();
				}
				setWindowSize(Window.NEAR);
			}

			@Override
			public void onFar(int distance) {
				super.onFar(distance);
				setWindowSize(Window.FAR);
			}

			@Override
			public void onOutside() {
				super.onOutside();
				setWindowSize(Window.OUTSIDE);
			}

			@Override
			public void onExitFar() {
				super.onExitFar();
				// Keys are copied first because removeAndUnloadOverlay removes entries from
				// _addedContent while this loop runs.
				Overlay[] addedOverlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
				for (Overlay o : addedOverlays) {
					removeAndUnloadOverlay(o);
				}
				_inViewContent.clear();
			}

			@Override
			public void onFocus() {
				super.onFocus();
				// Visible content is refreshed before the children get focus, so newly visible
				// children are already added.
				loadVisibleContent();
				for (IContent c : _addedContent.values()) {
					if (c != null) {
						c.getLifecycleDelegate().onFocus();
					}
				}
			}

			@Override
			public void onUnfocus() {
				super.onUnfocus();
				// Losing focus drops stored per-overlay data and scrolls back to the start
				// position.
				_overlayDataStore.clear();
				resetScrollPosition();
				for (IContent c : _addedContent.values()) {
					if (c != null) {
						c.getLifecycleDelegate().onUnfocus();
					}
				}
			}

			@Override
			public boolean isReadyToDisplay() {
				return true;
			}
		};

		_scrollView = _viewFactory.createScrollView(_context);
		_scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
		_scrollView.setScalingEnabled(false);
		_scrollView.setDoubletapEnabled(false);
		_scrollView.addScrollListener(this);

		Rect currentOverlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);
		int layoutWidth = currentOverlayBounds.width();
		int layoutHeight = currentOverlayBounds.height();
		// The ratio of scrollable size to frame size. For example, scrollable bounds 2048x768 in a
		// 1024x768 frame give 2.0 and 1.0, so 2 horizontal chunks and 1 vertical chunk; a ratio of
		// 2.5 rounds up to 3 chunks.
		float horizontalScalingFactor = (float) _scrollableBounds.width() / (float) layoutWidth;
		float verticalScalingFactor = (float) _scrollableBounds.height() / (float) layoutHeight;
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, layoutWidth, horizontalScalingFactor, layoutHeight, verticalScalingFactor);
		_horizontalChunkCount = (int) Math.ceil(horizontalScalingFactor);
		_verticalChunkCount = (int) Math.ceil(verticalScalingFactor);
		// Scroll bars are shown only in a direction that has more than one chunk.
		_scrollView.setVerticalScrollBarEnabled((_overlay.showScrollIndicators) && (_verticalChunkCount > 1));
		_scrollView.setHorizontalScrollBarEnabled((_overlay.showScrollIndicators) && (_horizontalChunkCount > 1));

		resetScrollPosition();
		// Called by hand so that the -1 chunk indexes are set from the start position before any
		// user scroll.
		onScrollChanged(_scrollView, -_scrollableBounds.left, -_scrollableBounds.top, 0, 0);
	}

	private void resetScrollPosition() {
		_scrollView.finishAnimation();
		// Any running animation is ended first, so it cannot move the view away from the start
		// position afterwards.
		_scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);
	}

	private void resetChunkIndexes() {
		_topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
		_bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
		_leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		_rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
		_verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
		// The focus may only lag behind the far edge chunk; a focus beyond the right or bottom
		// chunk means the indexes are inconsistent.
		if (_horizontalFocusChunkIndex > _rightChunkIndex) {
			throw new IllegalStateException("Horizontal focus "+ _horizontalFocusChunkIndex + " did not fall between "+ _leftChunkIndex +" and "+ _rightChunkIndex);
		}
		if (_verticalFocusChunkIndex > _bottomChunkIndex) {
			throw new IllegalStateException("Vertical focus "+ _verticalFocusChunkIndex + " did not fall between "+ _topChunkIndex +" and "+ _bottomChunkIndex);
		}
	}

	private void setWindowSize(Window window) {
		// Set before both loads, since each reads _window to decide its ring sizes.
		_window = window;
		loadVisibleContent();
		loadDisplayedContent();
	}

	@Override
	public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {

		//Check Adjacent Chunks so we can prepare them and Update Focus Indexes if we approach a new chunk
		boolean updateContent = false;
		boolean updateFocus = false;

		//Horizontal Changes
		int scrollLeft = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		int scrollRight = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		// The focus moves only once the viewport has left the focus chunk entirely. For example,
		// with focus 0, scrolling until the left edge is in chunk 1 sets focus 1 and re-reads the
		// vertical focus from the inner region.
		if (scrollLeft > _horizontalFocusChunkIndex) {
			updateFocus = true;
			_horizontalFocusChunkIndex = scrollLeft;
			_verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
		} else if (scrollRight < _horizontalFocusChunkIndex) {
			updateFocus = true;
			_horizontalFocusChunkIndex = scrollRight;
			_verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
		}

		//Vertical Changes
		int scrollTop = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
		int scrollBottom = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
		if (scrollTop > _verticalFocusChunkIndex) {
			updateFocus = true;
			_verticalFocusChunkIndex = scrollTop;
			_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
		} else if (scrollBottom < _verticalFocusChunkIndex) {
			updateFocus = true;
			_verticalFocusChunkIndex = scrollBottom;
			_horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
		}

		//Check if we moved any viewport chunks
		if ((scrollLeft != _leftChunkIndex) || (scrollRight != _rightChunkIndex) ||
				(scrollTop != _topChunkIndex) || ((scrollBottom != _bottomChunkIndex))) {
			_leftChunkIndex = scrollLeft;
			_rightChunkIndex = scrollRight;
			_topChunkIndex = scrollTop;
			_bottomChunkIndex = scrollBottom;
			updateContent = true;
		}

		//Load content as we are scrolling
		if (updateContent) {
			loadVisibleContent();
		}

		//Load content (and add) based on newly passed / "loaded" focus chunk
		if (updateFocus) {
			loadDisplayedContent();
		}

		// Only a user gesture that actually moved the position counts as a tracked start.
		if ((_scrollView.isGestureActive()) && ((l != oldl) || (t != oldt))) {
			_tracker.trackStart(false);
		}
	}

	@Override
	public void onImmediateScreenEnter() {
		DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onImmediateScreenEnter %s : %d : %s", getClass().getSimpleName(), hashCode(), _overlay.id);
		// Building this list also creates any missing content for chunks under the viewport.
		List<Overlay> overlaysToDraw = getVisibleContent();

		for (int i = 0; i < overlaysToDraw.size(); i++) {
			Overlay nextOverlay = overlaysToDraw.get(i);
			IContent contentToDraw = _addedContent.get(nextOverlay);
			if ((contentToDraw instanceof OnImmediateScreenChangeListener)) {
				((OnImmediateScreenChangeListener) contentToDraw).onImmediateScreenEnter();
			}
		}
	}

	@Override
	public void onImmediateScreenExit() {
		//No-op
	}

	private void loadVisibleContent() {
		//
		/// Remove all in view content that isn't actually being drawn..this can happen when the current animation goes beyond the
		/// current focus chunk
		///
		if (_window.inView < 1) {
			_inViewContent.clear();
		} else {
			List<Overlay> overlaysToDraw = getVisibleContent();
			// Keys are copied because entries are removed inside the loop.
			Overlay[] oldInViews = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);

			for (Overlay o : oldInViews) {
				if (!overlaysToDraw.contains(o)) {
					IContent r = _inViewContent.get(o);
					if (r instanceof OnImmediateScreenChangeListener) {
						((OnImmediateScreenChangeListener) r).onImmediateScreenExit();
					}
					_inViewContent.remove(o);
				}
			}

			for (int i = 0; i < overlaysToDraw.size(); i++) {
				Overlay nextOverlay = overlaysToDraw.get(i);
				IContent previouslAdded = _inViewContent.get(nextOverlay);
				// Only overlays newly under the viewport get the screen-enter call and the in-view
				// transition.
				if (previouslAdded == null) {
					IContent contentToDraw = _addedContent.get(nextOverlay);
					if (contentToDraw instanceof OnImmediateScreenChangeListener) {
						((OnImmediateScreenChangeListener) contentToDraw).onImmediateScreenEnter();
					}
					// Never null here, because getVisibleContent returns only overlays present in
					// _addedContent.
					if (contentToDraw.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
						contentToDraw.getLifecycleDelegate().onInView();
					}
					_inViewContent.put(nextOverlay, contentToDraw);
				}
			}
		}
	}

	private List<Overlay> getVisibleContent() {
		List<Overlay> overlaysToDraw = new ArrayList<Overlay>();

		//Create these overlays and keep track of which ones we know are in view
		for (int xLeft = _leftChunkIndex; xLeft <= _rightChunkIndex; xLeft++) {
			for (int yTop = _topChunkIndex; yTop <= _bottomChunkIndex; yTop++) {
				Overlay[] overlaysToCreate = _overlayChunkGrid[xLeft][yTop];
				// Missing content for this chunk is created first, so it can be included in the
				// list.
				createAndPlaceOverlays(overlaysToCreate);

				for (Overlay o : overlaysToCreate) {
					// An overlay spanning several chunks is listed once, at the first chunk where
					// it is found.
					if (_addedContent.containsKey(o) && !overlaysToDraw.contains(o)) {
						overlaysToDraw.add(o);
					}
				}
			}
		}

		return overlaysToDraw;
	}

	/**
	 * Builds the map of content to keep from the chunks within the window, gives each child a
	 * lifecycle state from its distance, and then unloads every previously added child not kept.
	 */
	private void loadDisplayedContent() {
		Map<Overlay, IContent> newAddedOverlays = new HashMap<Overlay, IContent>();

		//
		//// Determine window bounds
		//
		int inViewWindowSize = _window.inView - 1;
		int nearWindowSize = inViewWindowSize + _window.near;
		int farWindowSize = nearWindowSize + _window.far;
		int outsideWindowSize = farWindowSize + _window.outside;
		// Bounds are clamped to the grid, so near an edge the window is cut short rather than
		// going negative.
		int leftBoundIndex = Math.max(0, _horizontalFocusChunkIndex - outsideWindowSize);
		int rightBoundIndex = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + outsideWindowSize);
		int topBoundIndex = Math.max(0, _verticalFocusChunkIndex - outsideWindowSize);
		int bottomBoundIndex = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + outsideWindowSize);

		for (int xBound = leftBoundIndex; xBound <= rightBoundIndex; xBound++) {
			for (int yBound = topBoundIndex; yBound <= bottomBoundIndex; yBound++) {
				Overlay[] overlaysToCreate = _overlayChunkGrid[xBound][yBound];
				if ((overlaysToCreate != null) && (overlaysToCreate.length != 0)) {
					createAndPlaceOverlays(overlaysToCreate);
					int hChunkDistance = Math.abs(_horizontalFocusChunkIndex - xBound);
					int vChunkDistance = Math.abs(_verticalFocusChunkIndex - yBound);
					// Uses the larger axis distance: with focus (1,1), chunk (3,2) is at distance
					// max(2,1) = 2.
					int distance = Math.max(hChunkDistance, vChunkDistance);

					for (Overlay o : overlaysToCreate) {
						IContent c = _addedContent.get(o);
						if (c == null) {
							continue;
						}
						// Content already drawn is kept without a lifecycle call.
						if (_inViewContent.containsKey(o)) {
							newAddedOverlays.put(o, c);
						} else if (distance <= inViewWindowSize) {
							if (!newAddedOverlays.containsKey(o)) {
								newAddedOverlays.put(o, c);
								if (c.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
									c.getLifecycleDelegate().onInView();
								}
							}
						} else if (distance <= nearWindowSize) {
							if (!newAddedOverlays.containsKey(o)) {
								newAddedOverlays.put(o, c);
								// Distance is passed relative to the in-view ring: distance 1 in
								// the IN_VIEW window and distance 0 in the NEAR window both give
								// onNear(0).
								c.getLifecycleDelegate().onNear(distance - _window.inView);
							}
						} else if (distance <= farWindowSize) {
							if (!newAddedOverlays.containsKey(o)) {
								newAddedOverlays.put(o, c);
								// Distance 2 in the IN_VIEW window, 1 in NEAR and 0 in FAR all
								// give onFar(0).
								c.getLifecycleDelegate().onFar(distance - _window.inView - _window.near);
							}
						} else if (distance <= outsideWindowSize) {
							if (!newAddedOverlays.containsKey(o)) {
								newAddedOverlays.put(o, c);
								c.getLifecycleDelegate().onOutside();
							}
						}
					}
				}
			}
		}

		//
		/// Remove the overlays that aren't used in the new add content.
		///
		Overlay[] oldOverlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);
		for (Overlay oldOverlay : oldOverlays) {
			if (!newAddedOverlays.containsKey(oldOverlay)) {
				removeAndUnloadOverlay(oldOverlay);
			}
		}

		// Children created during this pass but missing from newAddedOverlays are dropped from
		// tracking here without being unloaded.
		_addedContent = newAddedOverlays;
	}

	/**
	 * Walks the array from last to first, inserting each view at the index of the one after it, so
	 * later entries are drawn above earlier ones. For example, new [a,b] with 3 children present
	 * put b at 3, then a at 3, which pushes b to 4.
	 */
	private void createAndPlaceOverlays(Overlay[] overlaysToCreate) {
		int viewReference = -1;
		for (int i = overlaysToCreate.length - 1; i >= 0; i--) {
			int possibleViewReference = createAndPlaceOverlay(overlaysToCreate[i], viewReference);
			if (possibleViewReference != -1) {
				viewReference = possibleViewReference;
			}
		}
	}

	private int createAndPlaceOverlay(Overlay o, int viewReference) {
		// Only -1, meaning append on top, or a real child index is accepted.
		if (viewReference < -1) {
			throw new IllegalArgumentException("Unsupported z level "+ viewReference);
		}

		if (_addedContent.containsKey(o)) {
			// Already-added content is not placed again; its current index becomes the insertion
			// point for the previous array entry.
			viewReference = _scrollView.getContentView().indexOfChild(_addedContent.get(o).getView());
			return viewReference;
		}

		IContent c = _overlayFactory.contentForOverlay(_context, _article, o, this, _orientation);
		if (c == null) {
			// Returning -1 makes the caller keep its previous reference, so a skipped overlay does
			// not disturb the z-order.
			return -1;
		}
		Rect currentOverlayBounds = _folioViewUtils.getCurrentOverlayBounds(o, _orientation);
		if (currentOverlayBounds == null) {
			//No bounds for this orientation, so the overlay is skipped
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", o.id, _orientation.toString());
			return -1;
		}

		View v = c.getView();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(currentOverlayBounds.width(), currentOverlayBounds.height());
		// Margins are relative to the scrollable origin: an overlay at left 300 with scrollable
		// left 100 gets a margin of 200.
		lp.leftMargin = currentOverlayBounds.left - _scrollableBounds.left;
		lp.topMargin = currentOverlayBounds.top - _scrollableBounds.top;
		v.setLayoutParams(lp);

		if (v instanceof ITrackableOverlay) {
			((ITrackableOverlay) v).getTracker().setParent(_tracker);
		}

		if (viewReference == -1) {
			viewReference = _scrollView.getContentView().getChildCount();
		}

		_scrollView.addView(v, viewReference);
		_addedContent.put(o, c);

		// Content created while the frame already has focus is focused at once, matching its
		// siblings.
		if (_lifecycleDelegate.isFocused()) {
			c.getLifecycleDelegate().onFocus();
		}

		return viewReference;
	}

	private void removeAndUnloadOverlay(Overlay oldOverlay) {
		// Does nothing for overlays that were never added; otherwise it drops the overlay from
		// both maps, detaches the view, exits the lifecycle and resets playback.
		if (_addedContent.containsKey(oldOverlay)) {
			_inViewContent.remove(oldOverlay);
			IContent c = _addedContent.remove(oldOverlay);
			View v = c.getView();
			_scrollView.removeView(v);
			c.getLifecycleDelegate().onExitFar();
			if (c instanceof IPlayableContent) {
				((IPlayableContent) c).getPlayDelegate().reset();
			}
		}
	}

	@Override
	public void storeDataForOverlay(Overlay overlay, Object o) {
		// Storing null removes the entry instead of keeping a null value.
		if (o != null) {
			_overlayDataStore.put(overlay, o);
		} else {
			_overlayDataStore.remove(overlay);
		}
	}

	@Override
	public Object retrieveDataForOverlay(Overlay overlay) {
		return _overlayDataStore.get(overlay);
	}

	@Override
	public void postInitialize() {
		//NO-OP
	}

	@Override
	public void resetToInitialState() {
		//NO-OP
	}

	@Override
	public View getView() {
		return _scrollView;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType) {
		boolean updated = false;
		for (IContent content : _addedContent.values()) {
			// The call comes before ||, so every child gets setLayerType even after one has
			// returned true.
			updated = content.setLayerType(layerType) || updated;
		}
		return updated;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
		// Uses the same ring math as loadDisplayedContent for the window that matches the
		// requested state, but counts only children already added and creates nothing.
		Window w;
		switch (lifecycleState) {
			case IN_VIEW:
				w = Window.IN_VIEW;
				break;
			case NEAR:
				w = Window.NEAR;
				break;
			case FAR:
				w = Window.FAR;
				break;
			case OUTSIDE:
			case EXIT_FAR:
				// Neither state keeps any child content loaded, so the estimate is zero.
				return 0;
			default:
				throw new IllegalArgumentException("Unhandled state: "+ lifecycleState);
		}

		Map<Overlay, IContent> map = new HashMap<Overlay, IContent>();
		int totalMemory = 0;

		//
		//// Determine window bounds
		//
		int inViewWindowSize = w.inView - 1;
		int nearWindowSize = inViewWindowSize + w.near;
		int farWindowSize = nearWindowSize + w.far;

		// The outside ring is left out of the bounds because it adds no memory to the estimate.
		int leftBoundIndex = Math.max(0, _horizontalFocusChunkIndex - farWindowSize);
		int rightBoundIndex = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + farWindowSize);
		int topBoundIndex = Math.max(0, _verticalFocusChunkIndex - farWindowSize);
		int bottomBoundIndex = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + farWindowSize);

		for (int xBound = leftBoundIndex; xBound <= rightBoundIndex; xBound++) {
			for (int yBound = topBoundIndex; yBound <= bottomBoundIndex; yBound++) {
				Overlay[] overlays = _overlayChunkGrid[xBound][yBound];
				if ((overlays == null) || (overlays.length == 0)) {
					continue;
				}
				int hChunkDistance = Math.abs(_horizontalFocusChunkIndex - xBound);
				int vChunkDistance = Math.abs(_verticalFocusChunkIndex - yBound);
				int distance = Math.max(hChunkDistance, vChunkDistance);

				for (int i = 0; i < overlays.length; i++) {
					IContent c = _addedContent.get(overlays[i]);
					if (c == null) {
						continue;
					}
					// Each child is counted once, at the state of the nearest ring that reaches
					// it.
					if (distance <= inViewWindowSize) {
						if (!map.containsKey(overlays[i])) {
							map.put(overlays[i], c);
							totalMemory += c.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);
						}
					} else if (distance <= nearWindowSize) {
						if (!map.containsKey(overlays[i])) {
							map.put(overlays[i], c);
							totalMemory += c.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);
						}
					} else if (distance <= farWindowSize) {
						if (!map.containsKey(overlays[i])) {
							map.put(overlays[i], c);
							totalMemory += c.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);
						}
					}
				}
			}
		}

		return totalMemory;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}
}
