package com.telmevia.brochure.galapagos.content;

import android.graphics.Rect;

import com.telmevia.brochure.galapagos.foliomodel.Dimension;
import com.telmevia.brochure.galapagos.foliomodel.HorizontalJustification;
import com.telmevia.brochure.galapagos.foliomodel.ScalingBehavior;
import com.telmevia.brochure.galapagos.foliomodel.VerticalJustification;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public abstract class AbstractRenderer {
    private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
    private LoadPriority _loadPriority = null;
    
    /**
     * RenderTask submitted to the task scheduler.
     * 
     * Ownership: Access controlled using a lock on this object.
     */
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;

    /**
     * Manages and prioritizes the execution order of tasks.
     * 
     * @param taskScheduler handles the execution order
     */
    public AbstractRenderer(final PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    /**
     * Render the contents of this render task and return the bitmap (if needed).
     * 
     * @return Ref-Counted return bitmap from the rendering of this content
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws OutOfMemoryError if the bitmap could not be created because of a memory shortage
     */
    public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;

    /**
     * Enqueue the rendering work. If a task has already been enqueued, return the already-queued task.
     * 
     * The callback is only attached when a new task is created by this call. The callback can be null.
     * 
     * @param callback if not null, will be called with the rendered bitmap or an exception
     * @return the Future for the rendered bitmap
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(final FutureCallback<RefCountedBitmap> callback) {
        // A priority must be set before the first async render, because scheduling needs one. The
        // views set it in their lifecycle callbacks before loading.
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }
        
        final ListenableFutureTask<RefCountedBitmap> renderTask;
        // Returns the queued task so repeated requests do not render twice. A callback passed at
        // this point is silently ignored.
        if (_renderTask != null) {
            renderTask = _renderTask;
        } else {
            renderTask = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });
            // The clearing callback is attached before the caller's callback. Both run once the
            // task completes, after which a later renderAsync creates a new task.
            Futures.addCallback(renderTask, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable t) {
                    // Always make sure to clear the task when it's done.
                    clearRenderTask();
                }

                @Override
                public void onSuccess(RefCountedBitmap result) {
                    // Always make sure to clear the task when it's done
                    clearRenderTask();
                }
            }, MoreExecutors.directExecutor());

            if (callback != null) {
                Futures.addCallback(renderTask, callback, MoreExecutors.directExecutor());
            }

            // The task is stored only after scheduling, while the renderer's lock is held, so no
            // other call can see a half-created task.
            _taskScheduler.schedule(renderTask, _loadPriority);
            _renderTask = renderTask;
        }
        return renderTask;
    }

    /**
     * If the load priority changes while rendering, this allows the works scheduler to read the new priority and deal with reprioritizing the queues.
     * Checks equality and updates inner priority pointer.
     * 
     * @param loadPriority the new load priority to increase or decrease execution queue depth for this rendering call
     */
    public synchronized void setLoadPriority(final LoadPriority loadPriority) {
        // This compares by reference, so an equal but new LoadPriority object still reschedules
        // the pending task.
        if (loadPriority != _loadPriority) {
            if (_renderTask != null) {
                // Scheduling the same task again with the new priority is how a pending render
                // gets re-prioritised.
                _taskScheduler.schedule(_renderTask, loadPriority);
            }
            _loadPriority = loadPriority;
        }
    }

    /**
     * Cancels any existing bitmap rendering task and sets all internal ListenableFutureTask handles to null so when renderAsync is called a new task is
     * scheduled and a new callback can be given to use when the async render completes.
     */
    public synchronized void cancel() {
        if (_renderTask != null) {
            _renderTask.cancel(true);
        }

        // Cleared even if the task is already running, so the next renderAsync always schedules a
        // new task with the new callback.
        _renderTask = null;
    }

    /**
     * Locks this instance before clearing the render task reference.
     */
    synchronized private void clearRenderTask() {
        this._renderTask = null;
    }

    /**
     * Returns whether a content can be scaled.
     * 
     * @return true if viewport is scalable, false if not
     */
    public boolean isViewportScalable() {
        // Renderers are non-scalable by default. Subclasses override this to enable the scaling
        // and viewport paths in AbstractBitmapView.
        return false;
    }
    
    /**
     * Set the viewWindow size.
     * 
     * @param size the new size
     */
    public void setWindowSize(final Dimension size) {
    }
    
    /**
     * Releases all memory, but continues processing any render 
     * tasks in the queue, they just won't have access to the memory, so will be fast-failing.
     */
    public void unload() {
        // default does nothing
    }

    /**
     * Set's a horizontal justification when calculating the viewport.
     * @param horizontalJustification Horizontal justification value
     */
    public void setHorizontalJustification(final HorizontalJustification horizontalJustification) {
        // default do nothing
    }

    /**
     * Set's a vertical justification when calculating the viewport.
     * @param verticalJustification Vertical justification value
     */
    public void setVerticalJustification(final VerticalJustification verticalJustification) {
        // default do nothing
    }

    /**
     * Set how the asset should scale.
     * @param scalingBehavior Scaling behavior
     */
    public void setScalingBehavior(final ScalingBehavior scalingBehavior) {
        // default do nothing
    }

    /**
     * Set the content declared size.
     * @param contentDeclaredSize Content declared size, used to scale content correctly
     */
    public void setContentDeclaredSize(final Dimension contentDeclaredSize) {
        // default do nothing
    }
    
    /**
     * Set the scaling factor for the renderer.
     * @param anchorScalingFactor Scaling factor that scales the poster from 0 zoom to fit parent, but is zoomed to avoid blurryness
     * @param currentScalingFactor The true dynamic currScale factor
     */
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor) {
        /** NOOP */
    }

    /**
     * Sets a viewport on the renderer.
     * @param viewport Current viewport
     */
    public void setViewport(Rect viewport) {
        /** NOOP */
    }

    /**
     * Getter for viewport.
     * @return the viewport set in the renderer
     */
    public Rect getViewport() {
        /** NOOP */
        return null;
    }
}
