package com.telmevia.brochure.galapagos.library.preview;

import android.os.Process;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * A class used to produce preview images.
 * When requesting a preview image, this class outputs a {@link com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider.RequestFuture},
 * which is added to a {@link com.telmevia.brochure.galapagos.library.preview.RequestFulfiller} responsible for locating and caching the image.
 * There will only ever be one {@code RequestFulfiller} per unique {@link com.telmevia.brochure.galapagos.library.preview.PreviewDescriptor},
 * so when a {@code RequestFuture} is requested with a duplicate (as far as {@code equals} is concerned) <code>PreviewDescriptor</code>,
 * both requests will be fulfilled with the same result.
 */
@Singleton
public class FolioPreviewProvider {
	/**
	 * The lists given by callers are wrapped with Collections.synchronizedList, so contains()
	 * checks from the fulfiller done handler see a consistent list; null means no folios have been
	 * configured yet.
	 */
	@GuardedBy("this") private List<Folio> _foliosToCacheInMemory = null;
	@GuardedBy("this") private List<Folio> _foliosToCacheOnDisk = null;

	/**
	 * A width of 0 means no width has been configured for that orientation, and no prefetcher
	 * starts unless at least one width is above 0.
	 */
	@GuardedBy("this") private int _portraitWidth = 0;
	@GuardedBy("this") private int _landscapeWidth = 0;
	@GuardedBy("this") private Orientation _highPriorityOrientation = null;

	@GuardedBy("this") private PreviewPrefetcher _memoryCachePrefetcher;
	@GuardedBy("this") private PreviewPrefetcher _diskCachePrefetcher;

	// Maximum number of simultaneous disk and remote loads.
	private static final int MAX_SIMULTANEOUS_REMOTE_LOADS = 2;
	private static final int MAX_SIMULTANEOUS_DISK_LOADS = 2;

	SignalFactory _signalFactory;
	BackgroundExecutor _executor;
	FolioPreviewProviderDependencyFactory _dependencyFactory;

	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;

	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

	/**
	 * A map from the first PreviewDescriptor submitted for each preview requested,
	 * to the preview request fulfiller.
	 * <p>
	 * It is presumed that all subsequent PreviewDescriptor objects requested, if
	 * equivalent to the first descriptor, will have the same response image generated.
	 */
	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap;

	@Inject
	FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory,
	                     BackgroundExecutor executor) {
		super();
		_descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();
		_dependencyFactory = dependencyFactory;
		_signalFactory = signalFactory;
		_executor = executor;

		_memoryCache = _dependencyFactory.createMemoryCache();
		_diskCache = _dependencyFactory.createDiskCache();
		_remoteProvider = _dependencyFactory.createRemotePreviewProvider();

		// Remote and disk loads use separate schedulers, so slow network loads never take the disk
		// slots; each allows two concurrent tasks and lets higher priority tasks preempt.
		_remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
				                                                                MAX_SIMULTANEOUS_REMOTE_LOADS,
				                                                                PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		_diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
				                                                              MAX_SIMULTANEOUS_DISK_LOADS,
				                                                              PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
	}

	/**
	 * Returns a {@link RequestFuture}, which can be added to a preview fulfiller via {@link #submit(RequestFuture)}.
	 */
	public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority) {
		return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
	}

	/**
	 * Submits the given {@link RequestFuture} to a {@link RequestFulfiller} corresponding to
	 * the {@link PreviewDescriptor} represented by the given {@link RequestFuture}.
	 * <p>
	 * Use {@link #getPreviewFuture(PreviewDescriptor, PreviewLoadPriority)} to get
	 * {@link RequestFuture} instances.
	 */
	public void submit(RequestFuture future) {
		// The cleanup handler is attached before the future joins a fulfiller, so a cancellation
		// that happens during submission still reaches the handler.
		future.getDoneSignal().add(_requestFutureCleanupHandler);

		// Look up the descriptor of the request
		PreviewDescriptor descriptor = future.getDescriptor();

		// Two things can fail here and both restart the loop: another thread wins putIfAbsent, or
		// the fulfiller finishes before addRequestFuture runs.
		boolean added = false;
		RequestFulfiller fulfiller = null;
		while (!added) {

			// This is a loop so we can easily restart if we find a fulfiller but it's done.
			while (fulfiller == null) {

				// Add a fulfiller if we don't already have one, and ensure we have one now.
				fulfiller = _descriptorToFulfillerMap.get(descriptor);
				if (fulfiller == null) {

					// Create a new fulfiller and add it to the map
					fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache,
							                               _remoteProvider, _diskLoadScheduler,
							                               _remoteLoadScheduler, _signalFactory);

					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
							        "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
							        Process.myTid(), descriptor, System.identityHashCode(fulfiller));
					// The done handler is attached before the map insert, so a fulfiller that
					// finishes at once is still removed from the map.
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
					RequestFulfiller currentFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);

					// Another thread added a fulfiller for this descriptor first, so drop ours and
					// start over with the one in the map.
					if (currentFulfiller != null) {
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
								        "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
								        Process.myTid(), descriptor, System.identityHashCode(currentFulfiller));
						// The losing fulfiller is never stored in the map, so only its handler
						// needs detaching before it is dropped.
						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						fulfiller = null;
					}
				} else {
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
							        "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
							        Process.myTid(), descriptor, System.identityHashCode(fulfiller));
				}
			}

			// A false result means the fulfiller already finished; its done handler may have
			// removed it from the map, so the next lookup either finds a newer fulfiller or
			// creates one.
			added = fulfiller.addRequestFuture(future);
			if (!added) {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
						        "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
						        Process.myTid(), descriptor, System.identityHashCode(fulfiller));
				_descriptorToFulfillerMap.remove(descriptor, fulfiller);
				fulfiller = null;
			} else {
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES,
						        "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
						        Process.myTid(), descriptor, System.identityHashCode(fulfiller));
			}
		}
	}

	public synchronized void setHighPriorityPrefetchingOrientation(Orientation o) {
		_highPriorityOrientation = o;
		resetBothPrefetchers();
	}

	public synchronized void setPortraitWidthToCache(int portraitWidth) {
		// With a nonzero current width, the first check adds nothing, so the prefetchers reset
		// only when the width actually changes.
		if (_portraitWidth == 0 || _portraitWidth != portraitWidth) {
			_portraitWidth = portraitWidth;
			resetBothPrefetchers();
		}
	}

	public synchronized void setLandscapeWidthToCache(int landscapeWidth) {
		if (_landscapeWidth == 0 || _landscapeWidth != landscapeWidth) {
			_landscapeWidth = landscapeWidth;
			resetBothPrefetchers();
		}
	}

	public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
		_foliosToCacheInMemory = Collections.synchronizedList(folios);
		resetMemoryPrefetcher();
	}

	public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
		_foliosToCacheOnDisk = Collections.synchronizedList(folios);
		resetDiskPrefetcher();
	}

	/**
	 * Both prefetchers are cancelled, but neither is restarted; the memory cache is then trimmed
	 * against an empty list.
	 */
	public synchronized void stopCachingAndClearMemoryCache() {
		_foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}
		try {
			// trimCache runs while this object's lock is held, so other synchronized setters wait
			// until it finishes or is interrupted.
			_memoryCache.trimCache(_foliosToCacheInMemory);
		} catch (InterruptedException e) {
			// We don't care.
		}
	}

	/**
	 * The old prefetcher is always cancelled, even when the new configuration is incomplete; in
	 * that case none runs until every condition holds again.
	 */
	private synchronized void resetMemoryPrefetcher() {
		// Clear any old prefetchers
		if (_memoryCachePrefetcher != null) {
			_memoryCachePrefetcher.cancel();
		}

		// Start up a new one for memory.
		if (_highPriorityOrientation != null &&
		    _foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty() &&
		    (_portraitWidth > 0 || _landscapeWidth > 0)) {

			_memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_memoryCache, this,
			                                new PreviewLoadPriority.PreviewLoadPriorityGenerator(
					                                PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
			                                _portraitWidth, _landscapeWidth, _foliosToCacheInMemory,
			                                _highPriorityOrientation);
			_memoryCachePrefetcher.start();
		}
	}

	private synchronized void resetDiskPrefetcher() {
		// Clear any old prefetchers
		if (_diskCachePrefetcher != null) {
			_diskCachePrefetcher.cancel();
		}

		// Start up a new one for disk.
		if (_highPriorityOrientation != null &&
		    _foliosToCacheOnDisk != null && !_foliosToCacheOnDisk.isEmpty() &&
		    (_portraitWidth > 0 || _landscapeWidth > 0)) {

			_diskCachePrefetcher =  _dependencyFactory.createPreviewPrefetcher(_diskCache, this,
			                            new PreviewLoadPriority.PreviewLoadPriorityGenerator(
					                            PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
			                            _portraitWidth, _landscapeWidth, _foliosToCacheOnDisk,
			                            _highPriorityOrientation);
			_diskCachePrefetcher.start();
		}
	}

	private synchronized void resetBothPrefetchers() {
		resetMemoryPrefetcher();
		resetDiskPrefetcher();
	}

	/**
	 * Returns whether or not the given descriptor matches the current caching configuration.
	 * If it does not, that means whatever folio this descriptor is for doesn't need its
	 * image to be cached.
	 */
	private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor) {
		// A descriptor matches only when its width equals the width set for its own orientation;
		// for example, a portrait descriptor 768 wide matches only while _portraitWidth is 768.
		return (descriptor.orientation == Orientation.PORTRAIT &&
		        descriptor.dimensions.width == _portraitWidth) ||
		       (descriptor.orientation == Orientation.LANDSCAPE &&
		        descriptor.dimensions.width == _landscapeWidth);
	}

	/**
	 * The extra retain keeps the bitmap alive until the background cache write ends; done()
	 * releases it whether cachePreview succeeds, throws or is cancelled.
	 */
	private synchronized void cacheInBackgroundThread(final RefCountedBitmap refCountedBitmap,
	                                                  final PreviewDescriptor descriptor,
	                                                  final PreviewCache cache) {
		// Make sure the image remains retained
		refCountedBitmap.retain();

		// Cache the image on a background thread. Once complete, release the image.
		_executor.execute(new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				cache.cachePreview(refCountedBitmap, descriptor);
				return null;
			}
		}) {
			@Override protected void done() {
				refCountedBitmap.release();
			}
		});
	}

	/**
	 * Used for retrieving the result of a preview request.
	 */
	public static class RequestFuture extends FutureTask<RefCountedBitmap> {
		private final PreviewDescriptor _descriptor;
		private final PreviewLoadPriority _priority;
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;

		// Reference to the RequestCallable class in this RequestFuture.
		private volatile RequestCallable _callable;

		/**
		 * The callable starts with a null result; run() is only meant to happen inside
		 * setFinalResult, after the result is stored.
		 */
		RequestFuture(RequestCallable callable, PreviewDescriptor descriptor,
		              PreviewLoadPriority priority, SignalFactory signalFactory) {
			super(callable);
			_callable = callable;
			_descriptor = descriptor;
			_priority = priority;
			_doneSignal = signalFactory.createSignal();
		}

		/**
		 * Sets the final result for the future to the given {@link RefCountedBitmap}.
		 * <p>
		 * Calling this method will also mark the future for completion, so {@link #isDone()} will
		 * return true after calling this method.
		 */
		public void setFinalResult(RefCountedBitmap bitmapToSet) {
			// The result is stored before run(), because run() calls call(), and call() returns
			// whatever the callable holds at that moment.
			_callable.setFinalResult(bitmapToSet);
			run();
			// Dropping the callable reference after completion releases its bitmap reference;
			// calling this method a second time fails on the null field.
			_callable = null;
		}

		/**
		 * Gets the {@link PreviewLoadPriority} of the image associated with
		 * this <code>RequestFuture</code>.
		 */
		public PreviewLoadPriority getPriority() {
			return _priority;
		}

		/**
		 * Gets the {@link PreviewDescriptor} associated with
		 * this <code>RequestFuture</code>.
		 */
		public PreviewDescriptor getDescriptor() {
			return _descriptor;
		}

		public Signal<RequestFuture> getDoneSignal() {
			return _doneSignal;
		}

		/**
		 * Listeners are notified after completion, cancellation included, so the cleanup handler
		 * can read isCancelled().
		 */
		@Override protected void done() {
			super.done();
			_doneSignal.dispatch(this);
		}
	}

	/**
	 * The callable backing a {@link RequestFuture}; it returns the bitmap set through
	 * {@link #setFinalResult(RefCountedBitmap)}.
	 */
	static class RequestCallable implements Callable<RefCountedBitmap> {
		private volatile RefCountedBitmap _refCountedBitmap = null;

		/**
		 * Get the <code>RefCountedBitmap</code> that was set by {@link #setFinalResult(RefCountedBitmap)}.
		 */
		@Override
		public RefCountedBitmap call() throws Exception {
			return _refCountedBitmap;
		}

		/**
		 * Sets the <code>RefCountedBitmap</code> that will be returned by this
		 * <code>RequestCallable</code>.
		 */
		public void setFinalResult(RefCountedBitmap refCountedBitmap) {
			_refCountedBitmap = refCountedBitmap;
		}
	}

	/**
	 * A signal handler added to the "done" signal for {@link RequestFuture}
	 * objects submitted to this service. If the RequestFuture has been cancelled, use its
	 * descriptor to find the associated {@link RequestFulfiller} and remove the future from
	 * it.
	 */
	private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
		@Override
		public void onDispatch(RequestFuture future) {
			// Completed futures are skipped, because a fulfiller that completes a future has
			// already finished with it.
			if (future.isCancelled()) {
				RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(future.getDescriptor());
				if (fulfiller != null) {
					fulfiller.removeRequestFuture(future);
				}
			}
		}
	};

	/**
	 * A signal handler added to the "done" signal for {@link RequestFulfiller}
	 * objects submitted to this service. Upon receiving the done signal, the result of the fulfiller
	 * will be cached to memory and/or disk based on inspecting if its folio is in
	 * {@link #_foliosToCacheInMemory} or {@link #_foliosToCacheOnDisk}.
	 */
	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>() {
		@Override
		public void onDispatch(RequestFulfiller.Result result) {
			RequestFulfiller fulfiller = result.fulfiller;
			PreviewDescriptor descriptor = fulfiller.getDescriptor();

			// remove(key, value) removes the entry only when it still maps to this fulfiller, so a
			// newer fulfiller for an equal descriptor stays in the map.
			fulfiller.getDoneSignal().remove(this);
			_descriptorToFulfillerMap.remove(descriptor, fulfiller);
			RefCountedBitmap refCountedBitmap = result.previewBitmap;

			// No need to cache a bitmap that doesn't exist.
			if (refCountedBitmap != null) {
				// The retain keeps the bitmap alive while cache writes are queued; each background
				// write takes its own retain before this one is released.
				refCountedBitmap.retain();
				synchronized (FolioPreviewProvider.this) {
					// Only bother caching if this descriptor's settings are still being used.
					if (descriptorMatchesCurrentConfiguration(descriptor)) {
						if (_foliosToCacheInMemory != null &&
						    _foliosToCacheInMemory.contains(descriptor.folio)) {
							cacheInBackgroundThread(refCountedBitmap, descriptor, _memoryCache);
						}

						if (_foliosToCacheOnDisk != null &&
						    _foliosToCacheOnDisk.contains(descriptor.folio)) {
							cacheInBackgroundThread(refCountedBitmap, descriptor, _diskCache);
						}
					}
				}
				refCountedBitmap.release();
			}
		}
	};
}
