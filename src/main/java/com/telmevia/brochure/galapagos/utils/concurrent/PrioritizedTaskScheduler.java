package com.telmevia.brochure.galapagos.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;

/**
 * A PrioritizedTaskScheduler object schedules tasks to be run on a given Executor, but limits the
 * number of tasks that can be running simultaneously to a maximum, like {@link TaskScheduler}.
 * Tasks that have to wait are queued by priority: the task whose priority compares lowest runs
 * first, tasks with a null priority run last, and tasks of equal priority run in the order they
 * were scheduled. The queue has no size limit.
 * <p>
 * Scheduling a task that is already queued moves it to its new priority; scheduling a task that
 * is running does nothing.
 * <p>
 * The constructor only stores the executor and does not use it, so building a scheduler never
 * fails on the executor; it is first used when a task is run.
 *
 * @param <P> the priority type
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> {

	/**
	 * Whether a better task may interrupt a running one. Running tasks are currently never
	 * interrupted: with either option a better task waits for a free slot, ahead of every queued
	 * task of lower priority.
	 */
	public enum PreemptionOptions {
		NOT_ALLOWED,
		ALLOWED
	}

	/** Thread pool that tasks run on **/
	private final Executor _executor;
	/** Maximum number of runnables that are allowed to run simultaneously **/
	private final int _maxSimultaneousTasks;

	/** Tasks waiting for a free slot, best priority first **/
	@GuardedBy("this")
	private final PriorityQueue<QueuedTask<P>> _queue = new PriorityQueue<QueuedTask<P>>();

	/** The queue entry of every waiting task **/
	@GuardedBy("this")
	private final Map<Runnable, QueuedTask<P>> _queuedTasks = new HashMap<Runnable, QueuedTask<P>>();

	/** Set of runnables that are currently running **/
	@GuardedBy("this")
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();

	/** map of running tasks to the future objects that wrap them **/
	@GuardedBy("this")
	private final Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

	/** Counts scheduled tasks, so that tasks of equal priority keep their order **/
	@GuardedBy("this")
	private long _sequence = 0;

	/**
	 * Create a new PrioritizedTaskScheduler that does not preempt running tasks.
	 *
	 * @param executor
	 *            Executor to actually run the tasks. It is not used until a task runs.
	 * @param maxSimultaneousTasks
	 *            Maximum number of simultaneous tasks that are allowed to run.
	 */
	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
	}

	/**
	 * Create a new PrioritizedTaskScheduler.
	 *
	 * @param executor
	 *            Executor to actually run the tasks. It is not used until a task runs.
	 * @param maxSimultaneousTasks
	 *            Maximum number of simultaneous tasks that are allowed to run.
	 * @param preemptionOptions
	 *            See {@link PreemptionOptions}.
	 */
	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemptionOptions) {
		// With fewer than one slot no task could ever start.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Schedules a task to be run on this scheduler's executor with the given priority. If the
	 * number of tasks currently running is beneath the maximum, the task is run immediately.
	 * Otherwise, it is queued by its priority. A task that is already queued is re-queued with
	 * the new priority; a task that is running is left alone.
	 *
	 * @param runnable
	 *            Task to run.
	 * @param priority
	 *            Priority of the task, lower runs first; null runs after all others.
	 */
	public synchronized void schedule(final Runnable runnable, P priority) {
		// A running task keeps running, and the new priority is not stored anywhere.
		if (_runningTasks.contains(runnable)) {
			return;
		}

		// A queued task is taken out here and queued again below with a new sequence number, so it
		// goes behind earlier tasks of the same priority.
		QueuedTask<P> queuedTask = _queuedTasks.remove(runnable);
		if (queuedTask != null) {
			_queue.remove(queuedTask);
		}

		if (hasCapacityToRun()) {
			ListenableFutureTask<Void> task = wrap(runnable);
			// As in TaskScheduler, the task is registered before execute() because the
			// completion listener can fire on the executor thread.
			_taskToWrapper.put(runnable, task);
			_runningTasks.add(runnable);
			// Called with this lock held; an executor that runs the task on this thread calls
			// onTaskComplete right away, which works because Java monitors are reentrant.
			_executor.execute(task);
		} else {
			// Two tasks of priority 5 that get sequence 7 and 8 run in that order.
			queuedTask = new QueuedTask<P>(runnable, priority, _sequence++);
			_queuedTasks.put(runnable, queuedTask);
			_queue.add(queuedTask);
		}
	}

	/**
	 * Cancels all running tasks and empties the queue.
	 */
	public synchronized void cancelAll() {
		//remove all scheduled tasks
		_queue.clear();
		// The queue is emptied before the cancels, so the completion callbacks they trigger find
		// nothing to start.
		_queuedTasks.clear();

		//cancel all running tasks
		Iterator<Runnable> iterator = _runningTasks.iterator();

		// Entries are taken out of _runningTasks before cancel() so that onTaskComplete, which
		// runs on this thread, does not change the set while it is being iterated.
		while (iterator.hasNext()) {
			Runnable task = iterator.next();
			ListenableFuture<Void> future = _taskToWrapper.get(task);
			iterator.remove();
			// With the direct executor the listener runs right here, and onTaskComplete removes
			// the _taskToWrapper entry.
			future.cancel(true);
		}
	}

	/**
	 * @return true if the number of running tasks < maxSimultaneousTasks,
	 *         false otherwise.
	 */
	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Called when a task finishes running. This will remove it from the
	 * list of running tasks, it's mapping to the wrapped future object,
	 * and trigger the scheduler to run the next task.
	 *
	 * @param task Task that just finished running.
	 */
	private synchronized void onTaskComplete(Runnable task) {
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		// Starts at most one task, since only one slot has been freed.
		runNextTask();
	}

	/**
	 * Wraps a runnable in a ListenableFutureTask, registering a callback to
	 * onTaskComplete
	 *
	 * @param task
	 *            Task that will be run.
	 * @return ListenableFutureTask that can be used to monitor task completion.
	 */
	private ListenableFutureTask<Void> wrap(final Runnable task) {
		// The future's result is always null.
		ListenableFutureTask<Void> future = ListenableFutureTask.create(task, null);
		future.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());
		return future;
	}

	/**
	 * Pulls the best task off the queue if there is one and schedules it to run.
	 */
	private synchronized void runNextTask() {
		QueuedTask<P> queuedTask = _queue.poll();
		if (queuedTask != null) {
			_queuedTasks.remove(queuedTask.task);
			// Goes through schedule so a task that starts is registered the same way as any other;
			// the slot just freed lets it run.
			schedule(queuedTask.task, queuedTask.priority);
		}
	}

	/**
	 * A waiting task. Orders by priority (null last), then by the order of scheduling.
	 */
	private static final class QueuedTask<P extends Comparable<? super P>> implements Comparable<QueuedTask<P>> {
		final Runnable task;
		final P priority;
		final long sequence;

		QueuedTask(Runnable task, P priority, long sequence) {
			this.task = task;
			this.priority = priority;
			this.sequence = sequence;
		}

		@Override
		public int compareTo(QueuedTask<P> other) {
			int result;
			if (priority == null || other.priority == null) {
				// Null sorts after any value, and two nulls fall through to the sequence: a null
				// against 3 gives 1 - 0 = 1.
				result = (priority == null ? 1 : 0) - (other.priority == null ? 1 : 0);
			} else {
				result = priority.compareTo(other.priority);
			}
			if (result == 0) {
				// Compared explicitly, since subtracting longs and narrowing to int could give the
				// wrong sign.
				result = sequence < other.sequence ? -1 : (sequence > other.sequence ? 1 : 0);
			}
			return result;
		}
	}
}
