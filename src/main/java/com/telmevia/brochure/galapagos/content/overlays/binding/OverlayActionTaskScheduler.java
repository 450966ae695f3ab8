package com.telmevia.brochure.galapagos.content.overlays.binding;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.foliomodel.OnEventOverlayBinding;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import net.jcip.annotations.GuardedBy;

/**
 * Controls dispatch of tasks with a maximum number that may run simultaneously.
 *
 * <p>Pausable.
 */
class OverlayActionTaskScheduler {

    /**
     * Holds tasks that could not start because capacity was full or the scheduler was paused;
     * drained one at a time by runNextTask.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
    /**
     * Keyed by the caller's Runnable, so scheduling the same Runnable twice while it runs shares
     * one slot and one wrapper entry.
     */
    @GuardedBy("this") private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
    @GuardedBy("this") private boolean _isPaused = false;
    private final Executor _executor;
    private final int _maxSimultaneousTasks;
    /**
     * Maps each running Runnable to its future so cancellation can interrupt it; entries are
     * removed together with _runningTasks.
     */
    @GuardedBy("this") private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // Zero capacity would queue every task forever, since nothing would ever complete to drain
        // the queue.
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Runs the provided task if there is capacity to run it and {@code pause()} has not been invoked; otherwise,
     * queues the task for future execution.
     *
     * <p>Runnable may be cancelled by associated {@code id} using the {@code cancelTasksById(...)} method; this is useful
     * when bindings are being removed (e.g.: when a view is being destroyed or replaced). To promote scheduling of
     * task which should not be cancelled in this situation, clients can provide a {@code null} id.
     */
    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type type) {
        // Registration happens before execute so that a task finishing instantly finds its entries
        // present when onTaskComplete removes them.
        if (hasCapacityToRun() && !_isPaused) {
            Wrapper wrapper = wrap(runnable, id, type);
            _runnableToWrapper.put(runnable, wrapper);
            _runningTasks.add(runnable);
            _executor.execute(wrapper.task);
        } else if (!_queue.offer(new QueuedRunnable(runnable, id, type))) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
        }
    }

    public synchronized void resume() {
        if (_isPaused) {
            _isPaused = false;
            // Starts only one queued task; each completion then pulls the next, so after resume
            // the running count only grows back to the cap as tasks finish.
            runNextTask();
        }
    }

    public synchronized void pause() {
        // Running tasks are not interrupted; pausing only stops new tasks from starting.
        _isPaused = true;
    }

    public synchronized boolean isPaused() {
        return _isPaused;
    }

    /**
     * Cancels any {@code Runnable}s registered with the provided id. In-progress tasks are interrupted; pending
     * tasks are not run.
     */
    public synchronized void cancelTasksById(String id) {
        // Cancel queued Runnables which were scheduled with this id
        for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext();) {
            QueuedRunnable queued = it.next();
            // A null id never matches, so tasks scheduled with a null id survive cancellation by
            // id, even cancelTasksById(null).
            if (queued.id != null && queued.id.equals(id)) {
                it.remove();
            }
        }
        // Cancel running Runnables which were scheduled with this id
        for (Runnable runnable : new ArrayList<Runnable>(_runningTasks)) {
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            if (wrapper != null && wrapper.id != null && wrapper.id.equals(id)) {
                // Entries are removed before cancel so the completion listener finds nothing to
                // remove and only advances the queue.
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);
                wrapper.cancel();
            }
        }
    }

    /**
     * Cancels any {@code Runnable}s registered with the provided id and event type. In-progress tasks are
     * interrupted; pending tasks are not run.
     */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type eventType) {
        // Cancel queued Runnables which were scheduled with this id and event type
        for (Iterator<QueuedRunnable> it = _queue.iterator(); it.hasNext();) {
            QueuedRunnable runnable = it.next();
            // Event types are compared by identity, which is valid for enum constants.
            if (runnable.id != null && runnable.id.equals(id) && runnable.event == eventType) {
                it.remove();
            }
        }
        // Cancel running Runnables which were scheduled with this id and event type
        for (Runnable runnable : new ArrayList<Runnable>(_runningTasks)) {
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            if (wrapper != null && wrapper.id != null && wrapper.id.equals(id) && wrapper.event == eventType) {
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);
                wrapper.cancel();
            }
        }
    }

    /**
     * Cancels all {@code Runnable}s registered regardless of their id. In-progress tasks are interrupted; pending
     * tasks are not run.
     */
    public synchronized void cancelAll() {
        // Queue is cleared first so completion listeners fired by cancel below cannot start queued
        // work.
        _queue.clear();
        for (Iterator<Runnable> it = _runningTasks.iterator(); it.hasNext();) {
            Wrapper task = _runnableToWrapper.get(it.next());
            // Removal goes through the iterator; the listener's removal from the set would
            // otherwise break iteration.
            it.remove();
            if (task != null) {
                task.cancel();
            }
        }
        // Clears wrappers for any Runnable no longer in _runningTasks.
        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /** Called when a task completes (successfully or otherwise) */
    private synchronized void onTaskComplete(Runnable runnable, String id) {
        _runnableToWrapper.remove(runnable);
        _runningTasks.remove(runnable);

        // Each completion frees exactly one slot and starts at most one queued task.
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {
        // The future completes with null; it only tracks the Runnable's completion or
        // cancellation.
        ListenableFutureTask<Void> futureTask = ListenableFutureTask.create(task, null);

        futureTask.addListener(new Runnable() {
            @Override
            public void run() {
                // Runs for success, failure and cancellation alike, because future listeners fire
                // on any completion.
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());

        return new Wrapper(futureTask, id, event);
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            QueuedRunnable nextRunnable = _queue.poll();
            if (nextRunnable != null) {
                // Going through schedule checks capacity again; if there is still no room, the
                // task goes to the back of the queue, not the front.
                schedule(nextRunnable.runnable, nextRunnable.id, nextRunnable.event);
            }
        }
    }

    private final static class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    private final static class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            // true interrupts the worker thread if the task has started; a task that has not
            // started never runs.
            task.cancel(true);
        }
    }

}
