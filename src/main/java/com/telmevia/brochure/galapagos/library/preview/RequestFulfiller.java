package com.telmevia.brochure.galapagos.library.preview;

import android.os.Process;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import net.jcip.annotations.GuardedBy;

/**
 * Finds the preview of one {@link PreviewDescriptor} for every
 * {@link FolioPreviewProvider.RequestFuture} added to it. It looks in the memory cache first, then
 * in the disk cache and last asks the remote provider; the disk and the remote load each run as a
 * task on their scheduler, with the best priority of the futures waiting for them.
 * <p>
 * A fulfiller finishes once: when a preview is found, when every source failed, or when the last
 * future was removed. It then dispatches its done signal, hands the preview (or null) to every
 * future that is not cancelled, and releases its own reference to the preview; whoever wants to
 * keep the bitmap has to retain it from a future's or the signal's handler. Futures can be added
 * until the done signal has been dispatched, not after.
 */
class RequestFulfiller {

	/**
	 * The outcome of a fulfiller: the preview, or null if none was found. Valid only during the
	 * dispatch of the done signal, unless retained.
	 */
	static class Result {
		final RequestFulfiller fulfiller;
		final RefCountedBitmap previewBitmap;

		Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
			this.fulfiller = fulfiller;
			this.previewBitmap = previewBitmap;
		}
	}

	private final PreviewDescriptor _descriptor;
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
	private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private final SignalFactory.SignalImpl<Result> _doneSignal;

	@GuardedBy("this") private final List<FolioPreviewProvider.RequestFuture> _futures =
			new ArrayList<FolioPreviewProvider.RequestFuture>();
	@GuardedBy("this") private boolean _started = false;
	@GuardedBy("this") private boolean _finished = false;
	@GuardedBy("this") private boolean _doneDispatched = false;

	/** The disk or remote load that is queued or running, with its scheduler and priority **/
	@GuardedBy("this") private FutureTask<Void> _loadTask = null;
	@GuardedBy("this") private PrioritizedTaskScheduler<PreviewLoadPriority> _loadScheduler = null;
	@GuardedBy("this") private PreviewLoadPriority _loadPriority = null;

	RequestFulfiller(PreviewDescriptor descriptor, PreviewCache memoryCache, PreviewCache diskCache,
	                 PreviewProvider remoteProvider,
	                 PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
	                 PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
	                 SignalFactory signalFactory) {
		_descriptor = descriptor;
		_memoryCache = memoryCache;
		_diskCache = diskCache;
		_remoteProvider = remoteProvider;
		_diskLoadScheduler = diskLoadScheduler;
		_remoteLoadScheduler = remoteLoadScheduler;
		_doneSignal = signalFactory.createSignal();
	}

	public PreviewDescriptor getDescriptor() {
		return _descriptor;
	}

	public Signal<Result> getDoneSignal() {
		return _doneSignal;
	}

	/**
	 * Adds a future to be completed with the preview. The first future starts the search; a
	 * future with a better priority than the waiting load moves that load up.
	 *
	 * @return false if this fulfiller has already dispatched its done signal, so the future was not added.
	 */
	public boolean addRequestFuture(FolioPreviewProvider.RequestFuture future) {
		boolean start;
		synchronized (this) {
			// Refused only after the done signal, not after finish: a future added in between is
			// still in the list that finish copies and completes.
			if (_doneDispatched) {
				return false;
			}
			_futures.add(future);
			start = !_started;
			_started = true;
			// Only a better priority moves a queued load; a worse one leaves it where it is.
			if (isBetter(future.getPriority(), _loadPriority)) {
				_loadPriority = future.getPriority();
				if (_loadTask != null) {
					_loadScheduler.schedule(_loadTask, _loadPriority);
				}
			}
		}
		// Started outside the lock, because a memory hit runs finish on this thread, which
		// dispatches the signal and completes futures.
		if (start) {
			loadFromMemory();
		}
		return true;
	}

	/**
	 * Removes a future, typically a cancelled one. Removing the last future cancels the load and
	 * finishes this fulfiller without a preview.
	 */
	public void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {
		synchronized (this) {
			// Nothing to do once finished, for a future not held here, or while other futures
			// remain.
			if (_finished || !_futures.remove(future) || !_futures.isEmpty()) {
				return;
			}
			if (_loadTask != null) {
				// Interrupts a running load; its finally block still calls finish, and whichever
				// finish comes second only releases its bitmap.
				_loadTask.cancel(true);
			}
		}
		DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Fulfiller] [%s] No futures left, cancelling.",
		         Process.myTid(), _descriptor);
		finish(null);
	}

	private void loadFromMemory() {
		RefCountedBitmap bitmap = null;
		try {
			bitmap = _memoryCache.getPreview(_descriptor);
		} catch (InterruptedException e) {
			// The memory cache does not block; keep the interrupt for the caller.
			Thread.currentThread().interrupt();
		}
		if (bitmap != null) {
			finish(bitmap);
		} else {
			// The disk cache is not the last source, so a disk miss goes on to the remote
			// provider.
			scheduleLoad(_diskCache, _diskLoadScheduler, false);
		}
	}

	/**
	 * Queues a load from the given source on the given scheduler, unless this fulfiller has
	 * finished. If the source has no preview, the load goes on with the remote provider, unless
	 * it was the last source.
	 */
	private synchronized void scheduleLoad(final PreviewProvider source,
	                                       PrioritizedTaskScheduler<PreviewLoadPriority> scheduler,
	                                       final boolean isLastSource) {
		// Checked under the lock so that no load is queued once finished, for example after the
		// last future was removed during the memory lookup.
		if (_finished) {
			return;
		}
		_loadTask = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() {
				RefCountedBitmap bitmap = null;
				boolean loadFromNextSource = false;
				try {
					bitmap = source.getPreview(_descriptor);
					// Any other exception from the source leaves this false and bitmap null, so
					// the fulfiller finishes without a preview.
					loadFromNextSource = bitmap == null && !isLastSource;
				} catch (InterruptedException e) {
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Fulfiller] [%s] Load interrupted.",
					         Process.myTid(), _descriptor);
				} finally {
					// Also reached when the source throws, so the fulfiller always finishes.
					if (loadFromNextSource) {
						// Runs on the disk task's thread and replaces _loadTask, so a later
						// removal cancels the remote load instead.
						scheduleLoad(_remoteProvider, _remoteLoadScheduler, true);
					} else {
						finish(bitmap);
					}
				}
				return null;
			}
		});
		_loadScheduler = scheduler;
		// _loadPriority is still null if no future brought a priority.
		scheduler.schedule(_loadTask, _loadPriority);
	}

	/**
	 * Dispatches the done signal, completes the futures with the preview (which may be null) and
	 * releases this fulfiller's reference. Only the first call does so; later ones just release
	 * the bitmap they are given.
	 */
	private void finish(RefCountedBitmap bitmap) {
		List<FolioPreviewProvider.RequestFuture> futures;
		synchronized (this) {
			if (_finished) {
				if (bitmap != null) {
					bitmap.release();
				}
				return;
			}
			// Set before dispatch, so a concurrent finish, load versus last removal, only releases
			// its bitmap instead of completing a second time.
			_finished = true;
			// Cleared so that a future added before the done signal goes out does not reschedule a
			// load that is over.
			_loadTask = null;
		}

		// Futures are refused only once the done signal is out, so the provider has taken this
		// fulfiller out of its map by then; those added meanwhile are completed with the others.
		_doneSignal.dispatch(new Result(this, bitmap));
		synchronized (this) {
			_doneDispatched = true;
			futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_futures);
			_futures.clear();
		}
		for (FolioPreviewProvider.RequestFuture future : futures) {
			// Cancelled futures are never handed the bitmap.
			if (!future.isCancelled()) {
				future.setFinalResult(bitmap);
			}
		}

		// The signal and future handlers have had their chance to retain it; this drops the
		// reference the source returned.
		if (bitmap != null) {
			bitmap.release();
		}
	}

	/**
	 * @return true if the priority should be loaded before the current one; a null current
	 *         priority is beaten by every priority.
	 */
	private static boolean isBetter(PreviewLoadPriority priority, PreviewLoadPriority current) {
		// Example: current null and priority non-null gives true; both null gives false, so a
		// future without a priority never moves a load.
		return current == null ? priority != null : priority != null && priority.compareTo(current) < 0;
	}
}
