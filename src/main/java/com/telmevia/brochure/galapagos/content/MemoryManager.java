/*
 * Tracks the estimated memory reserved by content against a cap of 40% of the device's maximum
 * memory, and shrinks the loading windows after out-of-memory errors. A caller runs a pass:
 * startMemoryPass() zeroes the tally, addContent() and removeContent() add or subtract each item's
 * estimate for its lifecycle state, and endMemoryPass() closes the pass. Starting a pass twice, or
 * ending one that was never started, throws. onOutOfMemory() and onLifecycleWindowsInvalidated()
 * change the WindowLocation lifecycle states. They then post a runnable to the UI thread that
 * dispatches the signal returned by getInvalidateReservedMemorySignal().
 */
package com.telmevia.brochure.galapagos.content;

import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.content.delegates.IContentLifecycle.LifecycleState;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.folioview.controller.WindowLocation;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helps manage and report amount of memory used by content.
 */
@Singleton
public class MemoryManager
{
    public static final float BITMAP_POOL_MEMORY_SCALE = 0.8f;

    static final float RESERVED_MEMORY_SCALE = 0.4f;

    // Additional time to wait before retrying a load after encountering an out
    // of memory error.
    private static final long OUT_OF_MEMORY_RETRY_INTERVAL = 3000L;

    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Set to true from startMemoryPass() until endMemoryPass(), and always read and written under
     * the instance lock.
     */
    private boolean _memoryUpdateActive = false;

    private int _reservedMemory;
    /**
     * Becomes false once an IN_VIEW item pushes the tally over the cap, and is reset only by the
     * next startMemoryPass().
     */
    private boolean _inViewContentCanFit;
    /**
     * Set by the first new out-of-memory report and cleared by onLifecycleWindowsInvalidated(), so
     * the windows shrink once per invalidation.
     */
    private boolean _loadWindowsDecreased;
    private final int _maxDeviceMemory;
    private final int _maxReservedMemory;
    /**
     * Holds the content instances that have already reported out of memory. Repeat reports are
     * only logged until onLifecycleWindowsInvalidated() clears the set.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // Injection has to happen first, because the _deviceUtils read below depends on it.
        // getApplication() must return non-null at this point.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _reservedMemory = 0;
        _loadWindowsDecreased = false;
        _inViewContentCanFit = true;
        _invalidateReservedMemorySignal = signalFactory.createSignal();

        // Convert to bytes
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;

        // With getMaxMemory() returning 256, _maxDeviceMemory is 268,435,456 bytes, and the float
        // product truncates to a cap of 107,374,184.
        _maxReservedMemory = (int) ((float) _maxDeviceMemory * RESERVED_MEMORY_SCALE);
    }

    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    /**
     * Passes cannot overlap. Starting a pass zeroes the tally and clears the IN_VIEW overflow
     * flag.
     */
    public synchronized void startMemoryPass()
    {
        if (_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }

        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
        _reservedMemory = 0;
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Returns if content will fit into memory or not.
     */
    public boolean addContent(IContent content, WindowLocation location, LifecycleState lifecycleState)
    {
        // Once IN_VIEW content has overflowed in this pass, adding any content that is not IN_VIEW
        // throws.
        if (!_inViewContentCanFit && lifecycleState != LifecycleState.IN_VIEW)
        {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        boolean fits = false;
        final int contentSize = content.getMemoryEstimate(lifecycleState);
        // The estimate counts even when the item is rejected. With a cap of 100 and 90 already
        // reserved, adding 20 leaves 110 and returns false.
        _reservedMemory += contentSize;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), contentSize);

        if (_reservedMemory > _maxReservedMemory)
        {
            if (lifecycleState == LifecycleState.IN_VIEW)
            {
                _inViewContentCanFit = false;
            }
        }
        else
        {
            fits = true;
        }

        return fits;
    }

    /**
     * Subtracts the estimate for the given state, so the caller must pass the state used when
     * adding or the tally drifts. The IN_VIEW overflow flag does not change here.
     */
    public void removeContent(final IContent content, final WindowLocation location, LifecycleState lifecycleState)
    {
        final int contentSize = content.getMemoryEstimate(lifecycleState);
        _reservedMemory -= contentSize;

        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), contentSize);
    }

    /**
     * The tally is left as it is, so getReservedMemory() still returns the total of the finished
     * pass.
     */
    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }
        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);

        _memoryUpdateActive = false;
    }

    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    /**
     * @returns Memory that is currently reserved according to the latest update
     *          pass.
     */
    public int getReservedMemory()
    {
        return _reservedMemory;
    }

    public int getMaxReservedMemory()
    {
        return _maxReservedMemory;
    }

    /**
     * The first new report after an invalidation sets every window that is not IN_VIEW to OUTSIDE
     * and posts the invalidate runnable at once. Later new reports from IN_VIEW content post it
     * after 3000 ms, and reports from other states are only logged.
     */
    public synchronized void onOutOfMemory(Object contentInstance, LifecycleState lifecycleState)
    {
        if (_outOfMemoryContent.contains(contentInstance))
        {
            DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, contentInstance);
        }
        else
        {
            _outOfMemoryContent.add(contentInstance);

            if (!_loadWindowsDecreased)
            {
                // If there is an OOM event, make non-IN_VIEW windows OUTSIDE
                _loadWindowsDecreased = true;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, contentInstance);

                for (WindowLocation windowLocation : WindowLocation.values())
                {
                    if (windowLocation != WindowLocation.IN_VIEW)
                    {
                        windowLocation.setLifecycleState(LifecycleState.OUTSIDE);
                    }
                }
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
            }
            else if (lifecycleState == LifecycleState.IN_VIEW)
            {
                // If the window could not be decreased any further and we
                // encounter an OOM error, then retry the load after some time.
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, contentInstance.getClass().getSimpleName(), OUT_OF_MEMORY_RETRY_INTERVAL);

                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, OUT_OF_MEMORY_RETRY_INTERVAL, true);
            }
            else
            {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, contentInstance);
            }
        }
    }

    /**
     * Undoes what onOutOfMemory() did, clearing the decreased flag and the reported set so that
     * new out-of-memory reports shrink the windows again.
     */
    public synchronized void onLifecycleWindowsInvalidated()
    {
        // Reset the lifecyle windows
        for (WindowLocation windowLocation : WindowLocation.values())
        {
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        _outOfMemoryContent.clear();

        // Post back to the UI thread to trigger the memory pass
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
    }
}
