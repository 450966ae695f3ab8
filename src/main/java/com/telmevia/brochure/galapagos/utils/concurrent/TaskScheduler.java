package com.telmevia.brochure.galapagos.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

import net.jcip.annotations.GuardedBy;

/**
 * A TaskScheduler object schedules tasks to be run on a given Executor,
 * but limits the number of tasks that can be running simultaneously to
 * a maximum. If the maximum number of tasks is already running when a
 * new task is scheduled, the new task is queued to be run once the number
 * of running tasks decreases. These queued tasks have no guarantees about
 * order in which they will be run.
 * 
 * 
 */
public class TaskScheduler {

	/** Thread pool that tasks run on **/
	private final Executor _executor;
	/** Queue that tasks are scheduled on if the maximum number of simultaneous tasks are running */
	private final BlockingQueue<Runnable> _queue;
	/** Maximum number of runnables that are allowed to run simultaneously **/
	private final int _maxSimultaneousTasks;

	/** Set of runnables that are currently running **/
	@GuardedBy("this")
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();

	/** map of tasks to the future objects that wrap them **/
	@GuardedBy("this")
	private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();
	
	@GuardedBy("this")
	private boolean _isPaused = false; 

	/**
	 * The queue is a parameter so a different queue can be supplied; the public constructor always
	 * passes an unbounded LinkedBlockingQueue.
	 */
	TaskScheduler(Executor executor, BlockingQueue<Runnable> queue, int maxSimultaneousTasks) {
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Create a new TaskScheduler
	 * 
	 * @param executor
	 *            Executor to actually run the tasks.
	 * @param maxSimultaneousTasks
	 *            Maximum number of simultaneous tasks that are allowed to run.
	 */
	public TaskScheduler(Executor executor, int maxSimultaneousTasks) {
		// LinkedBlockingQueue is unbounded, so any number of tasks can wait to run.
		this(executor, new LinkedBlockingQueue<Runnable>(), maxSimultaneousTasks);
	}

	/**
	 * Schedules a task to be run on this scheduler's executor. If the number of
	 * tasks currently running are beneath the maximum and the scheduler is not
	 * paused, the task is run immediately. Otherwise, the task is put in a
	 * queue to be run.
	 * 
	 * @param runnable
	 *            Task to run.
	 */
	public synchronized void schedule(final Runnable runnable) {
		
		// A task is queued when the scheduler is paused even if there is room to run it. Resuming
		// later drains the queue.
		if (hasCapacityToRun() && !_isPaused) {
			ListenableFutureTask<Void> task = wrap(runnable);
			// The task is registered before execute() because the completion listener can fire on
			// the executor thread. That thread blocks on this monitor until schedule returns, so
			// the removal never runs before the registration.
			_taskToWrapper.put(runnable, task);
			_runningTasks.add(runnable);
			_executor.execute(task);
		} else {
			// add() throws IllegalStateException when a bounded queue is full; the queued task is
			// not recorded anywhere else.
			_queue.add(runnable);
		}
	}
	
	public synchronized void resume(){
		if (_isPaused) {
			_isPaused = false;
			// Only one queued task is started here. Each later completion starts one more through
			// onTaskComplete, so while tasks keep running, at most one queued task begins per
			// completion.
			runNextTask();
		}
	}
	
	public synchronized void pause(){
		// Running tasks keep going. Pausing only stops new and queued tasks from starting.
		_isPaused = true;
	}
	
	public synchronized boolean isPaused(){
		return _isPaused;
	}

	/**
	 * Cancels a running task. Tasks that are still queued are not affected.
	 * 
	 * @param runnable
	 *            Task to cancel.
	 */
	public synchronized void cancel(Runnable runnable) {
		ListenableFuture<Void> future = _taskToWrapper.get(runnable);
		if (future != null) {
			// Interrupts the running thread. Cancellation completes the future, so the listener
			// still calls onTaskComplete and starts the next queued task.
			future.cancel(true);
		}
	}

	/**
	 * Cancels all running tasks and empties the queue.
	 */
	public synchronized void cancelAll() {
		//remove all scheduled tasks
		_queue.clear();
		
		//cancel all running tasks
		Iterator<Runnable> iterator = _runningTasks.iterator();

		// Entries are taken out of _runningTasks before cancel() so that onTaskComplete, which
		// runs on this thread, does not change the set while it is being iterated. The
		// _taskToWrapper entry is removed by that callback.
		while (iterator.hasNext()) {
			Runnable task = iterator.next();
			ListenableFuture<Void> future = _taskToWrapper.get(task);
			iterator.remove();
			future.cancel(true);
		}
	}

	/**
	 * @return A Set of Runnables that are currently running.
	 */
	synchronized Set<Runnable> getRunningTasks() {
		// return a copy of the set so as not to leak out the "internal
		// reference"
		return new LinkedHashSet<Runnable>(_runningTasks);
	}

	/**
	 * @return true if the number of running tasks < maxSimultaneousTasks,
	 *         false otherwise.
	 */
	synchronized boolean hasCapacityToRun() {
		// With a maximum of 3, capacity exists while 0 to 2 tasks are running.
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
		// Because removal is keyed by the Runnable, scheduling the same Runnable twice at once
		// makes the two runs share one entry in each collection.
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		// Completing a task frees a slot, so exactly one queued task gets a chance to start.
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
	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		// The task runs through this future, so an exception thrown by the Runnable is held in the
		// future and not propagated to the executor.
		ListenableFutureTask<Void> future = ListenableFutureTask.create(task, null);
		future.addListener(new Runnable() {
			@Override
			public void run() {
				// The callback runs on the thread that completed the future, which is either the
				// executor thread or the thread calling cancel().
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());
		return future;
	}

	/**
	 * Unless paused, pulls the next task off the queue if there is one and
	 * schedules it to run.
	 */
	private synchronized void runNextTask() {
		if (!_isPaused) {
			Runnable task = _queue.poll();
			if (task != null) {
				// schedule queues the task again if there is still no capacity, so a polled task
				// is never lost.
				schedule(task);
			}
		} 
	}
}
