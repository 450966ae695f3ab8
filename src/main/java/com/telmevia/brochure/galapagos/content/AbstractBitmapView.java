package com.telmevia.brochure.galapagos.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegate;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.Asset;
import com.telmevia.brochure.galapagos.foliomodel.PdfAsset;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.UiUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base implementation for all views that display bitmaps that need to be downloaded, decoded, and displayed quickly. It handles all the lifecycle state
 * transitions and implements keeping the view visible until a new bitmap has been downloaded.
 *
 * Subclasses should make sure to do all their rendering and presentation logic when onDraw() is called.
 */
public abstract class AbstractBitmapView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    // Minimum sleep time between post bitmap runnables
    private static final int MIN_SLEEP_BETWEEN_POSTBITMAP = 500;

    /**
     * Type of thread a content will be loaded on. Using MAIN will result in the content loading synchronously in a
     * block function and BACKGROUND will post the content load to a background thread and will not block the calling
     * thread.
     */
    public enum ThreadPreference {
        MAIN, BACKGROUND
    }

    // If the size of a bitmap's viewport is different than this value from currentViewport, then reject the bitmap
    protected static final int SAME_DIMENSION_THRESHOLD = 3;

    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    FolioViewModel _folioViewModel;

    /**
     * Current viewport to use when rendering offscreen bitmaps.
     *
     * Ownership: Access of this variable is synchronized via locks on AbstractBitmapView's monitor.
     */
    protected final Rect _currentViewport = new Rect();

    /**
     * Future used by the BACKGROUND ThreadPreference in loadContent to save the result of the renderAsync call. Saving the future allows the thread
     * executing loadContent to cancel the job as needed.
     *
     * Ownership: Access of this variable is synchronized via locks on AbstractBitmapView's monitor.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;

    /**
     * Flag to determine if we need to post a drawable once we are attached to a window.
     */
    private boolean _needsToPostDrawableOnAttach = false;

    /**
     * Offscreen bitmap separate from what we're drawing in onDraw.
     *
     * It may be more recent than the one we're drawing in onDraw.
     *
     * Ownership: Access of this variable is synchronized via locks on AbstractBitmapView's monitor.
     */
    protected RefCountedBitmap _postedBitmap = null;

    /**
     * Actual bitmap we draw on the canvas in onDraw. May be older or the same as what is returned in postedBitmap, but never newer.
     *
     * Ownership: Access of this variable is synchronized via locks on AbstractBitmapView's monitor.
     */
    protected RefCountedBitmap _canvasBitmap = null;

    /**
     * Current scaling factor to use when rendering offscreen bitmaps.
     *
     * Ownership: Access of this variable is synchronized via locks on AbstractBitmapView's monitor.
     */
    protected float _scalingFactor = 1.0f;

    /**
     * Current scaling factor adjustment to use when rendering offscreen bitmaps because of internal padding / margins.
     *
     * Ownership: Access of this variable is synchronized via locks on AbstractBitmapView's monitor.
     */
    protected float _scalingFactorAdjuster = 1.0f;

    /**
     * Anchor scaling factor to use when re-rendering offscreen bitmaps, represents what scale it takes to make a poster,
     * or background, fill its parent container.
     */
    protected float _anchorScalingFactor = 1.0f;

    /**
     * Records whether a scale is currently in progress, i.e. setScalingFactor was last called without the scale having ended.
     *
     * Ownership: Access of this variable is synchronized via locks on AbstractBitmapView's monitor.
     */
    private boolean _scaleActive = false;

    /**
     * Records whether or not the view has already rendered its bitmap since it was last reset.
     */
    protected boolean _isBitmapRendered = false;

    protected final Rect _canvasBitmapRect = new Rect();

    /**
     * Flag used to protect from calling runOnUiThread on something that is already to be run on the UI thread.
     *
     * Ownership: To use this flag, instances of AtomicBoolean should ONLY use get, set, and getAndSet to modify it.
     */
    protected final AtomicBoolean _loadRunnableCompleted = new AtomicBoolean(true);

    /**
     * Runnable used to set the content of the this view on the main thread and do so at the END of the UI thread queue.
     */
    protected final Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                loadContent(ThreadPreference.BACKGROUND);
            } finally {
                _loadRunnableCompleted.set(true);
            }
        }
    };

    /**
     * Runnable to cancel any pending render and reset this view on the main thread.
     */
    protected final Runnable _cancelAndResetRunnable = new Runnable() {
        @Override
        public void run() {
            cancelAndReset();
        }
    };

    // The asset this view is displaying
    protected final Asset _asset;

    // The renderer to handle getting a bitmap when loadContent() is called
    protected final AbstractRenderer _renderer;

    // Type of content this is, used by the ContentLifecycleManager to update AssetRenderer with LoadPriority
    protected final LoadPriority.ContentType _contentType;

    /**
     * In the event this is a PDF, don't try and do scaling / viewport changes as they are ignored.
     */
    protected final boolean _isPdfForegroundView;

    // One handle that a View instantiates to manage its life-cycle.
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    // Estimate of the bitmap's size in bytes
    private final int _memoryEstimate;

    /**
     * Constructs an instance of an AbstractBitmapView.
     *
     * @param context
     * @param asset
     * @param renderer
     * @param contentType
     */
    public AbstractBitmapView(Context context, final Asset asset, final AbstractRenderer renderer, final LoadPriority.ContentType contentType) {
        super(context);

        final MainApplication application = (MainApplication) context.getApplicationContext();
        application.getApplicationGraph().inject(this);

        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;

        float currAnchorScaleFactor = 1.0f;

        // Only PDF assets are sized at the folio anchor scale. Other assets use their declared
        // size, with a factor of 1.
        if (_asset instanceof PdfAsset) {
            currAnchorScaleFactor = _folioViewModel.getCurrentFolioAnchorScale();
        }

        final Bitmap.Config config;
        // PDF foreground tiles use RGB_565, which takes 2 bytes per pixel against 4 for ARGB_8888,
        // and the memory estimate reflects that.
        if (_asset instanceof PdfAsset && contentType == LoadPriority.ContentType.TILE_FOREGROUND) {
            config = Bitmap.Config.RGB_565;
        } else {
            config = Bitmap.Config.ARGB_8888;
        }
        _memoryEstimate =
                _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * currAnchorScaleFactor),
                        Math.round(_asset.size.height * currAnchorScaleFactor), config);

        // A PDF renderer that cannot scale its viewport marks this as a foreground view whose
        // scale and viewport changes are ignored.
        if (_renderer instanceof PdfAssetRenderer && !_renderer.isViewportScalable()) {
            _isPdfForegroundView = true;
        } else {
            _isPdfForegroundView = false;
        }

        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType) {
            /**
             * @see ContentLifecycleDelegate#onNear(int)
             */
            @Override
            public void onNear(final int screenDistance) {
                super.onNear(screenDistance);
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, screenDistance));
                loadContent(ThreadPreference.BACKGROUND);
            }

            /**
             * @see ContentLifecycleDelegate#onInView()
             */
            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
                loadContent(ThreadPreference.BACKGROUND);
            }

            /**
             * @see ContentLifecycleDelegate#onFar(int)
             */
            @Override
            public void onFar(final int screenDistance) {
                super.onFar(screenDistance);
                // Background content stays loaded while FAR, while other types are unloaded, which
                // matches getMemoryEstimate reporting 0 for them there.
                switch (contentType) {
                case TILE_BACKGROUND:
                case OVERLAY_BACKGROUND:
                    _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, screenDistance));
                    loadContent(ThreadPreference.BACKGROUND);
                    break;
                default:
                    unloadInternal();
                    break;
                }
            }

            /**
             * @see ContentLifecycleDelegate#onOutside()
             */
            @Override
            public void onOutside() {
                super.onOutside();
                unloadInternal();
            }

            /**
             * @see ContentLifecycleDelegate#onExitFar()
             */
            @Override
            public void onExitFar() {
                super.onExitFar();
                unloadInternal();
            }
        };
    }

    /**
     * @see IContent#getLifecycleDelegate()
     */
    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * @see OnImmediateScreenChangeListener#onImmediateScreenEnter()
     */
    @Override
    public void onImmediateScreenEnter() {
        // Background content is rendered synchronously on entry, so it is on screen at once
        // without waiting for the scheduler.
        switch (_contentType) {
            case TILE_BACKGROUND:
            case OVERLAY_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
                break;
            default:
                break;
        }
    }

    /**
     * @see OnImmediateScreenChangeListener#onImmediateScreenExit()
     */
    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Calls synchronized version of loadContent but forces it to happen on the UI thread. This call is placed as the end of the UI queue and only the most
     * recently requested load content callback is allowed. If a load content fire has been previously scheduled but hasn't completed yet, it will be canceled.
     * Once canceled, when the previous load content is re-executed, it will return right away as it is canceled and no longer waiting to execute.
     *
     * @param runImmediately If true, schedule the runnable and cancel any existing tasks on this view immediately otherwise if false, queue this runnable and
     *                       only send it out once the previous task that is currently running finishes.
     */
    private void postLoadContent(boolean runImmediately) {
        // The immediate path drops any queued _loadRunnable and cancels the in-flight future, so
        // the load that follows starts fresh instead of returning the stale render.
        if (runImmediately){
            _isBitmapRendered = false;
            this.removeCallbacks(_loadRunnable);
            // Cleared before the post so that a non-immediate request arriving meanwhile does not
            // queue a second runnable.
            _loadRunnableCompleted.set(false);
            if (_future != null) {
                _future.cancel(true);
                _future = null;
            }
            _threadUtils.runOnUiThread(_loadRunnable);
        } else {
            // getAndSet(false) lets only the first caller through until _loadRunnable finishes and
            // sets the flag back to true in its finally block. Later requests in that window are
            // dropped, not queued, so at most one delayed load is pending.
            if (_loadRunnableCompleted.getAndSet(false)) {
                _isBitmapRendered = false;
                _threadUtils.postOnUiThread(_loadRunnable, MIN_SLEEP_BETWEEN_POSTBITMAP, true);
            }
        }
    }

    /**
     * Sets content in the view. With MAIN the bitmap is rendered synchronously on the calling thread, otherwise the render is scheduled
     * asynchronously and the bitmap is posted once it is returned.
     *
     * @param thread the thread preference for this call: null means schedule it for the background thread.
     */
    synchronized private void loadContent(final ThreadPreference thread) {
        // Skips work when a bitmap is already posted since the last reset, or when a scalable
        // renderer sits exactly at the anchor scale, where no zoomed re-render is wanted. Because
        // of the second test, a scalable view at anchor scale never loads through here.
        if (_isBitmapRendered || (_renderer.isViewportScalable() && _scalingFactor == _anchorScalingFactor)) {
            // do nothing if we're already rendered or if we're at an anchor scaling factor
            return;
        }
        if (thread == ThreadPreference.MAIN) {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.loadContent render()", SystemClock.uptimeMillis(), hashCode());
            // Cancels any pending async render first, so its later result cannot overwrite the
            // bitmap rendered synchronously here. _future is left set; postBitmap nulls it.
            if (_future != null) {
                _future.cancel(true);
            }
            try {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", this.getClass().getSimpleName(), hashCode(), _contentType,
                        _asset.uri);
                postBitmap(_renderer.render());
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
                cancelAndReset();
            } catch (ExecutionException e) {
                DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
                cancelAndReset();
            } catch (OutOfMemoryError e) {
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread,
                        _lifecycleDelegate.getLifecycleState(), _asset.uri);
                cancelAndReset();
                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
            }
        } else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.loadContent renderAsync()", SystemClock.uptimeMillis(), hashCode());
            // ensure we don't grab more than one future at a time
            if (_future == null && _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.OUTSIDE) {
                _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                    @Override
                    public void onSuccess(RefCountedBitmap result) {
                        // The callback runs on the renderer's executor, so it takes the view's
                        // monitor to keep the guarded bitmap fields consistent with the UI-thread
                        // methods.
                        synchronized (AbstractBitmapView.this) {
                            postBitmap(result);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        synchronized (AbstractBitmapView.this) {
                            // A failure after cancel() is the expected result of cancelling and
                            // must not reset the view again. Only a genuine failure of the live
                            // future triggers a reset and the out-of-memory report.
                            if (_future != null && !_future.isCancelled()) {
                                // if the future has not been canceled, and we get a failure, post back to the UI thread to
                                // cancel and reset.
                                _threadUtils.runOnUiThread(_cancelAndResetRunnable);
                                if (t instanceof OutOfMemoryError) {
                                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread,
                                            _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Provides a handle to this view so it can be given to the View container.
     *
     * @return this view
     */
    @Override
    public View getView() {
        return this;
    }

    /**
     * No op so calls down to a canvas Bitmap view can be made from the LayerScaleListener.
     *
     * @see View#setLayerType(int, android.graphics.Paint)
     */
    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }

    /**
     * This must be the total memory in bytes of all the drawable bitmaps managed by this view.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        switch (state) {
        case IN_VIEW:
            return _memoryEstimate;
        case NEAR:
            switch (_contentType) {
            // Viewport content reports no memory while NEAR, since it is only expected to hold a
            // bitmap when in view.
            case TILE_VIEWPORT:
            case OVERLAY_VIEWPORT:
                return 0;
            default:
                return _memoryEstimate;
            }
        case FAR:
            switch (_contentType) {
            case TILE_BACKGROUND:
            case OVERLAY_BACKGROUND:
                return _memoryEstimate;
            default:
                return 0;
            }
        case EXIT_FAR:
            return 0;
        case OUTSIDE:
            return 0;
        default:
            // A new lifecycle state has to be added here, otherwise memory accounting throws.
            throw new IllegalArgumentException("Unhandled state: " + state);
        }
    }

    /**
     * From a IScalableContent interface. This call will only result in a re-render if we have scaleEnded. Otherwise calls to the async renderer on every
     * viewport change only serve to thrash the UI.
     *
     * @param anchorScalingFactor Scale to fill parent, not accounting for any additional zoom
     * @param scale How much extra zoom needs to be factored in
     * @param viewport View bounds to use
     * @param scaleEnded If this is called because a scale/zoom ended
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, final float scale, final Rect viewport, boolean scaleEnded) {
        // _scalingFactorAdjuster is applied to both factors, so the equality test against the
        // anchor in loadContent compares values on the same scale. For example, with an adjuster
        // of 0.5, a scale of 2 and an anchor of 2, both become 1.
        float currScale = scale * _scalingFactorAdjuster;
        _anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        _scaleActive = !scaleEnded;
        if (_renderer.isViewportScalable()) {
            // Checked after multiplying by the adjuster, so an adjuster of 0 or below also fails
            // here.
            if (currScale <= 0.0f) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }
            if (currScale != _scalingFactor) {
                _scalingFactor = currScale;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }
            if (!_currentViewport.equals(viewport)) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }
            // The re-render happens only once the gesture ends. Intermediate scale calls update
            // the renderer but do not render, so the async renderer is not thrashed.
            if (scaleEnded) {
                cancelAndReset();
                // should not re-render if we are at anchor scale
                if (_scalingFactor != _anchorScalingFactor && isRelativeRectInViewBounds(viewport)) {
                    // if viewport isn't in view bounds, don't re-render
                    if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        // if currently in view, go ahead and schedule the next load content call
                        postLoadContent(true);
                    }
                }
            }
        } else {
            // A non-scalable renderer always gets the anchor as its current factor, so it renders
            // at fill-parent size no matter the zoom.
            _scalingFactor = currScale;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    /**
     * From a IScalableContent interface. This call will only result in a re-render if we have scaleEnded. Otherwise calls to the async renderer on every
     * viewport change only serve to thrash the UI.
     *
     * @param viewport View bounds to use
     * @param scaleEnded If this is called because a scale/zoom ended
     */
    @Override
    public void setViewportWhenScaled(final Rect viewport, boolean scaleEnded) {
        if (!_renderer.isViewportScalable()) {
            return;
        }

        // While a scale is still active (scaleEnded is false), the viewport is always reapplied,
        // even when it is unchanged.
        if (!_currentViewport.equals(viewport) || !scaleEnded) {
            if (viewport != null) {
                _currentViewport.set(viewport);
            } else {
                _currentViewport.setEmpty();
            }

            // The renderer's viewport is not changed while a render is in flight. Instead,
            // postBitmap later compares the result against _currentViewport and re-renders if it
            // differs.
            if (_future == null || _future.isDone()) {
                _renderer.setViewport(viewport);

                if (!_scaleActive && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW && isRelativeRectInViewBounds(viewport)) {
                    // only render if we aren't currently scaling (and thereby updating viewport bounds, only schedule load content if we are in view
                    // and if viewport isn't in view bounds, don't re-render
                    postLoadContent(!scaleEnded);
                } else {
                    // cancel the download - we don't need it yet
                    cancelAndReset();
                }
            }
        }
    }

    /**
     * Store the new drawable and checks if the posterImage needs to be updated.
     *
     * If this is publishing a new bitmap, the previously posted bitmap is released.
     *
     * @param refCountedBitmap Bitmap to compare to the one in postedBitmap (to update if necessary).
     */
    private synchronized void postBitmap(RefCountedBitmap refCountedBitmap) {
        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AbstractBitmapView.postBitmap", SystemClock.uptimeMillis(), hashCode());
        _isBitmapRendered = true;
        _future = null;
        // The same bitmap coming back means nothing new to publish, so only readiness is signalled
        // and the reference count is left as it is.
        if (this._postedBitmap == refCountedBitmap) {
            _lifecycleDelegate.setReadyToDisplay(true);

        } else if (refCountedBitmap != null) {
            // Releases the old posted bitmap before replacing it, so each bitmap is released
            // exactly once by this view. _canvasBitmap is not touched here.
            if (_postedBitmap != null) {
                _postedBitmap.release();
                _postedBitmap = null;
            }

            _postedBitmap = refCountedBitmap;
            // Without a handler the view is not attached and an invalidate could not be delivered,
            // so the invalidate is deferred to onAttachedToWindow.
            if (getHandler() != null) {
                UiUtils.postInvalidateWithCompatibility(AbstractBitmapView.this);
            } else {
                _needsToPostDrawableOnAttach = true;
            }

            final boolean rendererViewportEmpty = _renderer.getViewport() == null || _renderer.getViewport().isEmpty();
            final boolean viewportEmpty = _currentViewport == null || _currentViewport.isEmpty();

            // if we've gotten a viewport that is different than our current one, send off another render
            if (!rendererViewportEmpty && !viewportEmpty && !equalRectWithinThreshold(_currentViewport, refCountedBitmap.getViewport())) {
                // make sure renderer retains viewport before re-issuing a render, as we may end up extending a scale after re-rendering
                if (_renderer.isViewportScalable()) {
                    _renderer.setViewport(_currentViewport);
                    // This is non-immediate, so the re-render is throttled by
                    // MIN_SLEEP_BETWEEN_POSTBITMAP and deduplicated by _loadRunnableCompleted.
                    postLoadContent(false);
                }
            } else {
                
                _lifecycleDelegate.setReadyToDisplay(true);
            }
        }
    }

    /**
     * If we get attached to a view and we need a bitmap, post an invalidate
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_needsToPostDrawableOnAttach) {
            _needsToPostDrawableOnAttach = false;
            UiUtils.postInvalidateWithCompatibility(AbstractBitmapView.this);
        }
    }

    /**
     * Checks if a relative rect is in the bounds of the view.
     *
     * @param relativeRect Rect to check against view width and height
     * @return if there is any overlap between the rect and view bounds
     */
    protected boolean isRelativeRectInViewBounds(final Rect relativeRect) {
        // True when the rect is non-empty and overlaps the view's 0..width by 0..height area by at
        // least one pixel, with edges exclusive.
        return relativeRect != null && !relativeRect.isEmpty() && relativeRect.right > 0 && relativeRect.bottom > 0 && relativeRect.left < getWidth()
                && relativeRect.top < getHeight();
    }

    /**
     * Cancels any existing future and the renderer, and releases our references to the posted and canvas bitmaps.
     */
    synchronized private void cancelAndReset() {
        // Clearing _isBitmapRendered lets the next loadContent call render again.
        _isBitmapRendered = false;
        _lifecycleDelegate.setReadyToDisplay(false);
        // First, cancel the existing future and the renderer
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }
        // The renderer's own task is cancelled too, otherwise the next renderAsync would return
        // the old queued task.
        _renderer.cancel();

        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        // now make sure we reset the background to 0 and release the drawable
        if (this._canvasBitmap != null) {
            this._canvasBitmap.release();
            this._canvasBitmap = null;

            this.setBackgroundColor(Color.TRANSPARENT);

            // Toggling visibility forces the view to redraw without the released bitmap.
            if (getVisibility() == VISIBLE) {
                setVisibility(INVISIBLE);
                setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Unloads renderer completely.
     *
     * @see ContentLifecycleDelegate
     */
    synchronized private void unloadInternal() {
        cancelAndReset();
        // Runs after cancelAndReset, so no task of this view is still queued when the renderer
        // frees its memory.
        _renderer.unload();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " - " + _asset.uri;
    }

    private boolean equalRectWithinThreshold(final Rect current, final Rect other) {
        return Math.abs(current.left - other.left) < SAME_DIMENSION_THRESHOLD &&
               Math.abs(current.top - other.top) < SAME_DIMENSION_THRESHOLD &&
               Math.abs(current.width() - other.width()) < SAME_DIMENSION_THRESHOLD &&
               Math.abs(current.height() - other.height()) < SAME_DIMENSION_THRESHOLD;
    }
}
