/*
 * Pans, zooms and pages content laid out in a grid of chunks, converting between unscaled content
 * pixels and the scaled pixels it actually scrolls in. The gesture detector drives _touchListener
 * (onDown, canScroll, doScroll, onFling, onUp) and the scale callbacks. These move the scroll
 * position directly through scrollTo, or through the OverScroller, which _animationStep advances
 * once per frame. Each scroll change is reported in unscaled pixels to ScrollListeners and as a
 * viewport to scalable children. Every scale change goes through applyScale, which keeps the focus
 * point in place, relayouts ContentView and passes the scale on. _dragStartX/Y, _animating and
 * _gestureActive carry state from a gesture to the moment the view settles.
 */
package com.telmevia.brochure.galapagos.folioview.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.content.IScalableContent;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnDoubleTapListener;
import com.telmevia.brochure.galapagos.folioview.gesture.HasOnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.telmevia.brochure.galapagos.folioview.gesture.OnGestureListener.Vector2D;
import com.telmevia.brochure.galapagos.utils.UiUtils;
import com.telmevia.brochure.galapagos.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A two-axis scroll view that pans, zooms and pages through a grid of equal chunks. Children are
 * added with RelativeLayout.LayoutParams whose size and margins are in unscaled content pixels; the
 * content view lays them out at the current scale. Scroll positions given to and reported by this
 * view are unscaled content pixels as well.
 *
 * The scale is the base scale set by setScalingFactor times the zoom, which stays within the
 * scaling limits. Touches reach this view through the central gesture detector.
 */
public class ScrollView2D extends FrameLayout implements IScalableContent, HasOnGestureListener, HasOnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Positions passed here are unscaled; onScrollChanged divides the scaled scroll values by the
     * current scale.
     */
    public interface ScrollListener {
        void onScrollChanged(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * Taps offered to the owner of this view before its own double-tap zoom.
     */
    public static class ScrollView2DGestureListener {
        /**
         * Both defaults return false, so the view's own handling runs unless the owner overrides
         * them.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }

    public enum SnappingType {
        NONE, HORIZONTAL_ONLY, VERTICAL_ONLY
    }

    /**
     * BOUNCE lets a fling run past the edge and spring back; NONE stops at the edge.
     */
    public enum OverscrollType {
        NONE, BOUNCE
    }

    public enum ViewportRegion {
        LEFT, RIGHT, TOP, BOTTOM, INNER_HORIZONTAL, INNER_VERTICAL
    }

    /**
     * The maximum zoom applies until setScalingLimits replaces it.
     */
    private static final float DEFAULT_MAXIMUM_ZOOM = 3.0f;
    /**
     * Double-tap zoom is this multiple of the default zoom, capped by the maximum zoom.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.0f;
    /**
     * With BOUNCE, a fling may overshoot by this fraction of the viewport, e.g. 100 px for a 1000
     * px wide viewport.
     */
    private static final float OVERSCROLL_FRACTION = 0.1f;
    /**
     * Duration of a snap in milliseconds, as passed to OverScroller.startScroll.
     */
    private static final int SNAP_DURATION = 300;

    @Inject ScrollerFactory _scrollerFactory;

    private final ContentView _contentView;
    private final OverScroller _scroller;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    /**
     * Pixels a drag must cover beyond its starting chunk before a release without fling turns the
     * page.
     */
    private final int _snappingThreshold;
    /**
     * Change of pinch span, in pixels, needed before a pinch starts zooming.
     */
    private final float _scaleThreshold;
    private ScrollView2DGestureListener _gestureListener = null;

    // Scrollable content
    private SnappingType _snappingType = SnappingType.NONE;
    private OverscrollType _horizontalOverscrollType = OverscrollType.BOUNCE;
    private OverscrollType _verticalOverscrollType = OverscrollType.BOUNCE;
    /**
     * Chunk sizes are kept at least 1 because they divide positions in getChunk and getSnapTarget.
     */
    private int _chunkWidth = 1;
    private int _chunkHeight = 1;
    /**
     * Chunk counts are floats, so the last chunk may be partial.
     */
    private float _horizontalChunks = 1.0f;
    private float _verticalChunks = 1.0f;

    // Scale
    private float _anchorScale = 1.0f;
    /**
     * The effective scale is _baseScale * _zoom; children get _anchorScale * _defaultZoom as their
     * rest scale.
     */
    private float _baseScale = 1.0f;
    private float _zoom = 1.0f;
    private float _minimumZoom = 1.0f;
    private float _maximumZoom = DEFAULT_MAXIMUM_ZOOM;
    private float _defaultZoom = 1.0f;

    // Gesture state
    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    /**
     * Set by doScroll and onScaleBegin; cleared on touch down, on jumps and once the view settles.
     */
    private boolean _gestureActive = false;
    /**
     * Set only by doScroll, so a fling is accepted only after this view has been dragged.
     */
    private boolean _dragged = false;
    /**
     * True from startAnimation until the step finds the scroller done, finishAnimation runs, or a
     * touch stops the animation.
     */
    private boolean _animating = false;
    /**
     * Where the current drag started; snapping measures the drag from here.
     */
    private int _dragStartX = 0;
    private int _dragStartY = 0;
    /**
     * False until the pinch span passes the scale threshold.
     */
    private boolean _scaleStarted = false;
    private float _scaleStartSpan = 0;

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // The scroller is created by the injected factory, so injection has to run before this
        // line.
        _scroller = _scrollerFactory.createOverScroller(context);
        _snappingThreshold = getResources().getDimensionPixelSize(R.dimen.snapping_threshold);
        _scaleThreshold = getResources().getDimension(R.dimen.scale_threshold);

        // Added through super, since addView routes every other child into the content view.
        _contentView = new ContentView(context);
        // Index -1 appends the child.
        super.addView(_contentView, -1, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**************************************************
     *               Content
     **************************************************/
    public ViewGroup getContentView() {
        return _contentView;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every child goes into the content view, so its layout params are read there in unscaled
        // pixels.
        _contentView.addView(child, index, params);
    }

    @Override
    public void removeView(View view) {
        _contentView.removeView(view);
    }

    public void addScrollListener(ScrollListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice.
        _scrollListeners.add(listener);
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public void setHorizontalOverscrollType(OverscrollType type) {
        _horizontalOverscrollType = type;
    }

    public void setVerticalOverscrollType(OverscrollType type) {
        _verticalOverscrollType = type;
    }

    /**
     * True while a drag, fling or pinch of the user moves the view.
     */
    public boolean isGestureActive() {
        return _gestureActive;
    }

    /**
     * The content is chunkWidth * horizontalChunks by chunkHeight * verticalChunks unscaled pixels;
     * a chunk is the unit of paging and of getChunkIndex.
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunks, int chunkHeight, float verticalChunks) {
        _snappingType = snappingType;
        // Math.max(1, ...) rules out a zero or negative divisor.
        _chunkWidth = Math.max(1, chunkWidth);
        _horizontalChunks = horizontalChunks;
        _chunkHeight = Math.max(1, chunkHeight);
        _verticalChunks = verticalChunks;
        requestLayout();
    }

    /**
     * Returns the chunk at the given edge of the viewport, or for INNER_* the chunk at its centre.
     * Before layout the viewport is taken to be one chunk.
     */
    public int getChunkIndex(ViewportRegion region) {
        // Example: chunk width 100 at scale 2 gives 200 px chunks. With scrollX 150 and a 400 px
        // viewport, LEFT is chunk 0 (pixel 151), RIGHT is chunk 2 (pixel 549) and INNER_HORIZONTAL
        // is chunk 1 (pixel 350).
        float scale = getScale();
        float chunkWidth = _chunkWidth * scale;
        float chunkHeight = _chunkHeight * scale;
        int horizontalCount = getChunkCount(_horizontalChunks);
        int verticalCount = getChunkCount(_verticalChunks);
        int x = getScrollX();
        int y = getScrollY();
        // The +1 and -1 keep an edge lying exactly on a boundary out of the neighbouring chunk: at
        // scrollX 200, LEFT is 1 and RIGHT is 2, not 3.
        int left = getChunk(x + 1, chunkWidth, horizontalCount);
        int right = getChunk(x + getViewportWidth() - 1, chunkWidth, horizontalCount);
        int top = getChunk(y + 1, chunkHeight, verticalCount);
        int bottom = getChunk(y + getViewportHeight() - 1, chunkHeight, verticalCount);

        switch (region) {
            case LEFT:
                return left;
            case RIGHT:
                return right;
            case TOP:
                return top;
            case BOTTOM:
                return bottom;
            case INNER_HORIZONTAL:
                // The centre chunk is kept between the edge chunks.
                return Math.max(left, Math.min(right, getChunk(x + getViewportWidth() / 2, chunkWidth, horizontalCount)));
            case INNER_VERTICAL:
                return Math.max(top, Math.min(bottom, getChunk(y + getViewportHeight() / 2, chunkHeight, verticalCount)));
            default:
                // Reached only if ViewportRegion gains a value not listed here.
                throw new IllegalArgumentException("Unhandled viewport region " + region);
        }
    }

    /**
     * Jumps to an unscaled content position.
     */
    public void scrollToScaledPosition(int x, int y) {
        _gestureActive = false;
        float scale = getScale();
        // Example: x 100 at scale 1.5 scrolls to 150, clamped to the scroll range.
        scrollTo(clampX(Math.round(x * scale)), clampY(Math.round(y * scale)));
    }

    /**
     * Ends any fling or snap at its final position.
     */
    public void finishAnimation() {
        if (!_scroller.isFinished()) {
            // The final position is read before aborting and clamped to the current range.
            int x = _scroller.getFinalX();
            int y = _scroller.getFinalY();
            _scroller.abortAnimation();
            scrollTo(clampX(x), clampY(y));
        }
        // onSettled runs only if an animation was in progress, so an idle view is not settled
        // again.
        if (_animating) {
            _animating = false;
            onSettled();
        }
    }

    /**************************************************
     *               Scale
     **************************************************/
    /**
     * Sets the anchor (rest) scale and the scale the zoom applies to. A scroll view nested in another
     * gets the parent's current scale here.
     */
    @Override
    public void setScalingFactor(float anchorScale, float scale, Rect scaledViewport, boolean force) {
        // The zoom is kept, so the effective scale becomes the new base scale times the current
        // zoom. A focus of 0,0 keeps the content at the top-left corner fixed.
        if (force || anchorScale != _anchorScale || scale != _baseScale) {
            float oldScale = getScale();
            _anchorScale = anchorScale;
            _baseScale = scale;
            applyScale(oldScale, 0, 0, true);
        }
    }

    /**
     * The viewport of the children follows this view's own scroll position, so a viewport change
     * of the parent changes nothing here.
     */
    @Override
    public void setViewportWhenScaled(Rect scaledViewport, boolean forceUpdate) {
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Limits of the zoom relative to the scale set by setScalingFactor. The default zoom is where
     * setScaleToDefault returns to; apply sets it now.
     */
    public void setScalingLimits(float minimumZoom, float maximumZoom, float defaultZoom, boolean apply) {
        _minimumZoom = minimumZoom;
        _maximumZoom = maximumZoom;
        _defaultZoom = defaultZoom;
        if (apply) {
            // setZoom does nothing when the default zoom equals the current zoom.
            setZoom(defaultZoom, 0, 0, true);
        }
    }

    public void setScaleToDefault() {
        setZoom(_defaultZoom, 0, 0, true);
    }

    private float getScale() {
        return _baseScale * _zoom;
    }

    /**
     * A child sees its anchor scale exactly when this view sits at its default zoom;
     * updateChildViewports relies on this comparison.
     */
    private float getChildAnchorScale() {
        return _anchorScale * _defaultZoom;
    }

    private void setZoom(float zoom, float focusX, float focusY, boolean ended) {
        // An unchanged zoom skips relayout and any update of the children.
        if (zoom != _zoom) {
            float oldScale = getScale();
            _zoom = zoom;
            applyScale(oldScale, focusX, focusY, ended);
        }
    }

    /**
     * Keeps the content point under the focus (view pixels) in place, lays the content out at the
     * new scale and passes the scale on to scalable children.
     */
    private void applyScale(float oldScale, float focusX, float focusY, boolean ended) {
        // Example: scrollX 100, focusX 50, ratio 2 gives x = (100 + 50) * 2 - 50 = 250, so the
        // content point under the focus stays under it.
        float ratio = getScale() / oldScale;
        int x = Math.round((getScrollX() + focusX) * ratio - focusX);
        int y = Math.round((getScrollY() + focusY) * ratio - focusY);
        _contentView.requestLayout();
        requestLayout();
        // The clamp computes the content size from the scale rather than from layout, so it is
        // already correct before the requested layout runs.
        scrollTo(clampX(x), clampY(y));
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(getChildAnchorScale(), getScale(), getChildViewport(child), ended);
            }
        }
    }

    /**
     * The viewport in the child's own scaled coordinates.
     */
    private Rect getChildViewport(View child) {
        // The viewport is in the content view's scaled pixels.
        Rect viewport = new Rect(getScrollX(), getScrollY(), getScrollX() + getViewportWidth(), getScrollY() + getViewportHeight());
        Rect childViewport = new Rect();
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_contentView.getScaledBounds(child), viewport, childViewport);
        return childViewport;
    }

    private void updateChildViewports() {
        // At the children's rest scale no viewport updates are sent.
        if (getScale() != getChildAnchorScale()) {
            for (int i = 0; i < _contentView.getChildCount(); i++) {
                View child = _contentView.getChildAt(i);
                if (child instanceof IScalableContent) {
                    ((IScalableContent) child).setViewportWhenScaled(getChildViewport(child), true);
                }
            }
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (!_scalingEnabled) {
            // Returning false makes the detector ignore this pinch.
            return false;
        }
        // A running fling or snap is first ended at its final position.
        finishAnimation();
        _gestureActive = true;
        _scaleStarted = false;
        _scaleStartSpan = detector.getCurrentSpan();
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The pinch only zooms once the span has changed by the scale threshold.
        if (!_scaleStarted) {
            // While onScale returns false, the detector keeps its previous span, so the first
            // accepted scale factor covers the whole change since the pinch began.
            if (Math.abs(detector.getCurrentSpan() - _scaleStartSpan) < _scaleThreshold) {
                return false;
            }
            _scaleStarted = true;
        }
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Example: zoom 1 and factor 1.2 with maximum 3 give 1.2; a result above 3 is held at 3.
        float zoom = Math.max(_minimumZoom, Math.min(_maximumZoom, _zoom * detector.getScaleFactor()));
        // Subtracting the view's screen location turns the focus into view pixels.
        setZoom(zoom, detector.getFocusX() - location[0], detector.getFocusY() - location[1], false);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // A ratio of 1 leaves the position unchanged; it only relayouts and tells the children the
        // scale change has ended.
        applyScale(getScale(), 0, 0, true);
        // Back at the default zoom, the view settles on the nearest chunk.
        _dragStartX = getScrollX();
        _dragStartY = getScrollY();
        animateTo(getSettledX(0), getSettledY(0));
    }

    /**************************************************
     *               Scrolling
     **************************************************/
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        float scale = getScale();
        // Iterating over a copy keeps additions made during dispatch out of this loop. Example:
        // scrollX 300 at scale 1.5 is reported as 200.
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollChanged(this, Math.round(l / scale), Math.round(t / scale), Math.round(oldl / scale), Math.round(oldt / scale));
        }
        updateChildViewports();
    }

    /**
     * Moves a fling or snap on by one frame.
     */
    private final Runnable _animationStep = new Runnable() {
        @Override
        public void run() {
            // The step posts itself again each frame until the scroller finishes. Positions are
            // not clamped here, so a bounce overshoot is shown.
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
                ViewCompat.postOnAnimation(ScrollView2D.this, this);
            } else if (_animating) {
                _animating = false;
                onSettled();
            }
        }
    };

    private void startAnimation() {
        _animating = true;
        // Removing pending steps first keeps two step chains from running at once.
        removeCallbacks(_animationStep);
        ViewCompat.postOnAnimation(this, _animationStep);
    }

    private void onSettled() {
        _gestureActive = false;
        updateChildViewports();
    }

    private void animateTo(int x, int y) {
        // With nothing to move, the view settles at once.
        if (x == getScrollX() && y == getScrollY()) {
            onSettled();
        } else {
            _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY(), SNAP_DURATION);
            startAnimation();
        }
    }

    /**
     * Velocities are in scroll direction: positive moves the scroll position up.
     */
    private void fling(float velocityX, float velocityY) {
        if (isSnapping()) {
            // Only the dominant axis keeps its velocity; the other axis settles as if released.
            boolean horizontal = Math.abs(velocityX) >= Math.abs(velocityY);
            animateTo(getSettledX(horizontal ? velocityX : 0), getSettledY(horizontal ? 0 : velocityY));
        } else {
            int overX = _horizontalOverscrollType == OverscrollType.BOUNCE ? Math.round(getViewportWidth() * OVERSCROLL_FRACTION) : 0;
            int overY = _verticalOverscrollType == OverscrollType.BOUNCE ? Math.round(getViewportHeight() * OVERSCROLL_FRACTION) : 0;
            // OverScroller flings within 0 to the maximum scroll, overshooting by overX/overY and
            // springing back.
            _scroller.fling(getScrollX(), getScrollY(), Math.round(velocityX), Math.round(velocityY),
                    0, getMaximumScrollX(), 0, getMaximumScrollY(), overX, overY);
            startAnimation();
        }
    }

    private boolean isSnapping() {
        // While zoomed past the default zoom, the view pans freely instead of snapping.
        return _snappingType != SnappingType.NONE && _zoom <= _defaultZoom;
    }

    private int getSettledX(float velocity) {
        if (isSnapping() && _snappingType == SnappingType.HORIZONTAL_ONLY) {
            return getSnapTarget(getScrollX(), _dragStartX, _chunkWidth * getScale(), getChunkCount(_horizontalChunks), velocity, getMaximumScrollX());
        }
        return clampX(getScrollX());
    }

    private int getSettledY(float velocity) {
        if (isSnapping() && _snappingType == SnappingType.VERTICAL_ONLY) {
            return getSnapTarget(getScrollY(), _dragStartY, _chunkHeight * getScale(), getChunkCount(_verticalChunks), velocity, getMaximumScrollY());
        }
        return clampY(getScrollY());
    }

    /**
     * A fling moves one chunk from where the drag started. Without one, a drag past the snapping
     * threshold turns to the next chunk in its direction, a shorter one returns.
     */
    private int getSnapTarget(int position, int startPosition, float chunkSize, int chunkCount, float velocity, int maximum) {
        // Example with 200 px chunks, a threshold of 50 and a drag starting at 400 (chunk 2):
        // releasing at 460 gives dragged 60 and a target of 600; releasing at 430 rounds 2.15 to
        // chunk 2 at 400; a forward fling at 460 gives min(3, 3), chunk 3.
        float chunk = position / chunkSize;
        int startChunk = Math.round(startPosition / chunkSize);
        float dragged = position - startChunk * chunkSize;
        int target;
        if (velocity > 0) {
            // The 0.001 tolerance keeps a position exactly on a boundary, computed as 1.9999, from
            // counting as the chunk before. The startChunk bound keeps a fling to one chunk from
            // the drag start.
            target = Math.min((int) Math.floor(chunk + 0.001f) + 1, startChunk + 1);
        } else if (velocity < 0) {
            target = Math.max((int) Math.ceil(chunk - 0.001f) - 1, startChunk - 1);
        } else if (dragged > _snappingThreshold) {
            target = (int) Math.ceil(chunk - 0.001f);
        } else if (dragged < -_snappingThreshold) {
            target = (int) Math.floor(chunk + 0.001f);
        } else {
            target = Math.round(chunk);
        }
        // The target is kept within the existing chunks.
        target = Math.max(0, Math.min(target, chunkCount - 1));
        // A partial last chunk stops at the end of the content instead of beyond it.
        return Math.min(Math.round(target * chunkSize), maximum);
    }

    private int getViewportWidth() {
        // Before layout the width is 0, so one scaled chunk stands in for the viewport.
        return getWidth() > 0 ? getWidth() : Math.round(_chunkWidth * getScale());
    }

    private int getViewportHeight() {
        return getHeight() > 0 ? getHeight() : Math.round(_chunkHeight * getScale());
    }

    private int getScaledContentWidth() {
        return Math.round(_chunkWidth * _horizontalChunks * getScale());
    }

    private int getScaledContentHeight() {
        return Math.round(_chunkHeight * _verticalChunks * getScale());
    }

    private int getMaximumScrollX() {
        return Math.max(0, getScaledContentWidth() - getViewportWidth());
    }

    private int getMaximumScrollY() {
        return Math.max(0, getScaledContentHeight() - getViewportHeight());
    }

    private int clampX(int x) {
        return Math.max(0, Math.min(x, getMaximumScrollX()));
    }

    private int clampY(int y) {
        return Math.max(0, Math.min(y, getMaximumScrollY()));
    }

    private static int getChunkCount(float chunks) {
        // Example: 2.5 chunks count as 3, 2.0004 as 2, and 0 as 1.
        return Math.max(1, (int) Math.ceil(chunks - 0.001f));
    }

    private static int getChunk(int position, float chunkSize, int chunkCount) {
        return Math.max(0, Math.min(chunkCount - 1, (int) Math.floor(position / chunkSize)));
    }

    /**************************************************
     *               Layout
     **************************************************/
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the size offered by the spec, whatever its mode. The content view is
        // measured at least as large as the viewport.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        _contentView.measure(
                MeasureSpec.makeMeasureSpec(Math.max(width, getScaledContentWidth()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(height, getScaledContentHeight()), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The content view always sits at 0,0; scrolling is done through this view's scroll
        // offset.
        _contentView.layout(0, 0, _contentView.getMeasuredWidth(), _contentView.getMeasuredHeight());
        // Clamping is skipped while the scroller runs, so a layout pass does not cut off a bounce
        // overshoot.
        if (_scroller.isFinished()) {
            scrollTo(clampX(getScrollX()), clampY(getScrollY()));
        }
    }

    /**
     * Measures and places its children at the scale of the scroll view, the way StateView does.
     */
    private final class ContentView extends ViewGroup {

        ContentView(Context context) {
            super(context);
        }

        @Override
        public void addView(View child, int index, ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            // A scalable child gets the current scale as soon as it is added, with force set.
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(getChildAnchorScale(), getScale(), getChildViewport(child), true);
            }
        }

        /**
         * The child's bounds at the current scale; edges are rounded from the scaled margins so
         * neighbouring children share them.
         */
        Rect getScaledBounds(View child) {
            float scale = getScale();
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int leftMargin = 0;
            int topMargin = 0;
            if (params instanceof MarginLayoutParams) {
                leftMargin = ((MarginLayoutParams) params).leftMargin;
                topMargin = ((MarginLayoutParams) params).topMargin;
            }
            int left = Math.round(leftMargin * scale);
            int top = Math.round(topMargin * scale);
            // The right edge is rounded from (margin + width) * scale, not left + rounded width.
            // Example at scale 1.5: a 333 wide child at margin 0 ends at 500, and its neighbour at
            // margin 333 starts at 500. Negative widths (MATCH_PARENT, WRAP_CONTENT) use the
            // measured width.
            int right = params.width >= 0 ? Math.round((leftMargin + params.width) * scale) : left + child.getMeasuredWidth();
            int bottom = params.height >= 0 ? Math.round((topMargin + params.height) * scale) : top + child.getMeasuredHeight();
            return new Rect(left, top, right, bottom);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            float scale = getScale();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // GONE children are neither measured nor placed.
                if (child.getVisibility() != GONE) {
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    // A negative width or height in the params measures the child at the content
                    // view's full size.
                    child.measure(
                            MeasureSpec.makeMeasureSpec(params.width >= 0 ? Math.round(params.width * scale) : width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(params.height >= 0 ? Math.round(params.height * scale) : height, MeasureSpec.EXACTLY));
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    Rect bounds = getScaledBounds(child);
                    child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
                }
            }
        }
    }

    /**************************************************
     *               Gestures
     **************************************************/
    @Override
    public OnGestureListener getOnGestureListener() {
        return _touchListener;
    }

    @Override
    public android.view.GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _touchListener;
    }

    private final OnGestureListener.SimpleOnGestureListener _touchListener = new OnGestureListener.SimpleOnGestureListener() {
        /**
         * A touch stops a running fling or snap where it is.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // forceFinished stops the scroller where it is. Clearing _animating means the next
            // step ends without calling onSettled.
            _scroller.forceFinished(true);
            _animating = false;
            _dragged = false;
            _gestureActive = false;
            _dragStartX = getScrollX();
            _dragStartY = getScrollY();
            return true;
        }

        /**
         * Takes the part of the delta this view can scroll; the rest is left to enclosing views.
         */
        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (!_scrollingEnabled) {
                // Returning null leaves the whole delta to enclosing views.
                return null;
            }
            // Example: scrollX 90, maximum 100 and delta.x 30 give dx 10; the remaining 20 goes to
            // an enclosing view.
            int dx = clampX(getScrollX() + delta.x) - getScrollX();
            int dy = clampY(getScrollY() + delta.y) - getScrollY();
            if (dx == 0 && dy == 0) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.set(dx, dy);
            descriptor.consumed.set(dx, dy);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D offset, ScrollDescriptor descriptor) {
            _dragged = true;
            _gestureActive = true;
            scrollTo(getScrollX() + delta.x, getScrollY() + delta.y);
            return delta;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_dragged) {
                // Without a drag in this view, the fling is left to others.
                return false;
            }
            // The detector's velocity follows the finger; the scroll position moves the other way.
            fling(-velocityX, -velocityY);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            // When a fling is already animating, it settles at its own end through the animation
            // step.
            if (!_animating) {
                animateTo(getSettledX(0), getSettledY(0));
            }
            _dragged = false;
            return false;
        }

        @Override
        public void onCancel() {
            // A cancelled gesture settles the same way as a release.
            onUp(null);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        /**
         * Zooms in on the tap point, or back to the default zoom when already zoomed in.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                return true;
            }
            if (!_doubletapEnabled || !_scalingEnabled) {
                return false;
            }
            finishAnimation();
            int[] location = new int[2];
            getLocationOnScreen(location);
            // Example: default zoom 1 and maximum 3 give zoom 2; with a maximum of 1.5 the zoom is
            // 1.5; when already zoomed in, it returns to 1.
            float zoom = _zoom > _defaultZoom ? _defaultZoom : Math.min(_maximumZoom, _defaultZoom * DOUBLE_TAP_ZOOM);
            // Passing true marks the change as ended, so the children receive it with force set.
            setZoom(zoom, e.getX() - location[0], e.getY() - location[1], true);
            // The second tap's onDown stops any animation; its onUp then settles the view.
            return true;
        }
    };
}
