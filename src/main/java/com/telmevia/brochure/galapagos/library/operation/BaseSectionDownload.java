/*
 * Downloads all parts of a section as one resumable operation. doWork builds a priority queue of
 * uninstalled parts and a byte total, then loops: processQueue moves parts into an active set of
 * at most four and starts or resumes their part downloads, and the worker waits on _workLock until
 * the part-done handler wakes it. Progress and done signals from each part feed two handlers,
 * which fold per-part byte counts into the section progress through a static map of last-seen part
 * progress and requeue failed parts until one part fails twice. The queue and active set are
 * serialized into a database column after part completions, pauses, resumes and queue processing,
 * so a later instance can restore them; locks are taken in the order _workLock, this, active set,
 * queue. When both collections are empty the section is marked installed.
 */
package com.telmevia.brochure.galapagos.library.operation;

import android.util.Base64;

import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.operation.exceptions.OperationException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.PartDownloadException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.SectionDownloadException;
import com.telmevia.brochure.galapagos.model.Content;
import com.telmevia.brochure.galapagos.model.FolioPart;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.persistence.Persistable;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the concrete subclass stored through getInternalDao; persist and unpersist cast this to T,
 * so each subclass is expected to pass its own type.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable {
	/**
	 * Section-wide byte counts built by summing per-part progress; each update yields a new
	 * Progress rather than changing the current one.
	 */
	public static class Progress extends PartDownload.Progress {
		/**
		 * Last progress seen for each part's content, shared by every section download in the
		 * process because it is static; updateWith reads it to turn absolute part counts into
		 * increments.
		 */
		protected static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<Content<?>, PartDownload.Progress>();
		
		protected Section _section;
		
		public Progress(Section section, long totalBytes) {
			super(totalBytes, null);
			
			_section = section;
		}
		
		public Section getSection() { return _section; }
		
		/**
		 * Adds the growth of one part since its last report to this section's totals. Example:
		 * part A last reported 300 downloaded bytes and now reports 500, and the section shows
		 * 1000, so the result shows 1200. A part with no entry yet contributes its full counts.
		 */
		protected synchronized Progress updateWith(PartDownload.Progress progress) {
			PartDownload.Progress currentProgress = _partProgressMap.get(progress.getContent());
			
			long bytesDownloaded = progress.getBytesDownloaded();
			long bytesValidated = progress.getBytesValidated();
			long bytesExtracted = progress.getBytesExtracted();
			
			if(currentProgress != null) {
				bytesDownloaded -= currentProgress.getBytesDownloaded(); 
				bytesValidated -= currentProgress.getBytesValidated();
				bytesExtracted -= currentProgress.getBytesExtracted();
			}

			// A negative increment is only logged and still subtracts from the section total.
			if(bytesDownloaded < 0) {
				DpsLog.i(DpsLogCategory.DOWNLOAD, "Progress for part [%s] is decreasing from %d to %d", progress.getContent(), currentProgress.getBytesDownloaded(), bytesDownloaded);
			}
				
			// Records this report as the baseline for the part's next increment.
			_partProgressMap.put(progress.getContent(), progress.clone());

			// The section total stays the same; only the three running counts move.
			Progress newProgress = new Progress(_section, _totalBytes);
			
			newProgress._bytesDownloaded = bytesDownloaded + _bytesDownloaded;
			newProgress._bytesValidated = bytesValidated + _bytesValidated;
			newProgress._bytesExtracted = bytesExtracted + _bytesExtracted;
			
			return newProgress;
		}

		@Override
		public Progress clone() {
			Progress clone = new Progress(_section, _totalBytes);
			clone._bytesDownloaded = _bytesDownloaded;
			clone._bytesValidated = _bytesValidated;
			clone._bytesExtracted = _bytesExtracted;
			
			return clone;
		}
	}
	
	/**
	 * A part may fail once and be requeued; its second failure makes sectionConsideredFailed true
	 * and ends the section download.
	 */
	private static final int         MAX_FAILURES_PER_PART          = 2;
	/**
	 * Cap on parts in _activeDownloads at one time; it is also the capacity of that bounded queue.
	 */
	private static final int         NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
	
	public static final String SECTION = "sectionId";
	public static final String SERIALIZED_PERSISTENCE_DATA = "serializedPersistenceData";
	
	@DatabaseField(columnName = SECTION, foreign = true)
    private Section _section;

	/**
	 * Queue and active set as written by persist and read back by loadSerializedPersistenceData as
	 * a Base64 string; null or empty means nothing to restore.
	 */
	@DatabaseField(columnName = BaseSectionDownload.SERIALIZED_PERSISTENCE_DATA)
    protected String _serializedPersistenceData;

	@Inject
	PersistenceUtils _persistenceUtils;
	
	@Inject
	OperationFactory _operationFactory;
	
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	static PersistenceManager _persistenceManager;
	
	@Inject
	SignalFactory _signalFactory;
	
	/**
	 * Folds each progress report from a watched part into the section progress and publishes it,
	 * except after this section was cancelled; _progressLock serializes this with getProgress.
	 */
	protected Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<PartDownload.Progress> source) {
			if(BaseSectionDownload.this.getState() != OperationState.CANCELLED) {
				synchronized (_progressLock) {
					updateProgress(getProgress().updateWith(source.getProgress()));
				}
			}
		}
	};
	
	/**
	 * Runs when a watched part operation is removed. Outside cancellation it detaches both
	 * handlers, counts or clears a failure, requeues a failed part, removes the part from the
	 * active set and wakes the worker; then it persists and calls notifyOthersPartDone.
	 */
	protected Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<PartDownload.Progress> source) {
			// Takes locks in the same order as processQueue (_workLock, this, active set, queue),
			// which avoids lock-order deadlock; _workLock is free only while doWork waits on it or
			// runs outside its locked step.
			synchronized(_workLock) {
				synchronized (BaseSectionDownload.this) {
					// SectionDownload was cancelled; it is waiting for all the Parts to wrap up
					if(getState() == OperationState.CANCELLED) {
						synchronized (_activeDownloads) {
							// Wakes the worker only when the part was actually in the active set,
							// so doWork can see the set drain and leave its loop.
							if(_getActiveDownloads().remove(((PartDownload) source).getPart())) {
								doMoreWork();
							}
						}
						
						return;
					}
					
					// REMINDER: must remove both handlers, might cause a leak otherwise
					source.getProgressSignal().remove(_partProgressHandler);
					source.getRemovedSignal().remove(_partDoneHandler);
					
					FolioPart<?>    part    = (FolioPart<?>) source.getOwner();
					final boolean didFail = (source.getState() == OperationState.FAILED);
					
					// The first failure creates a record with count 1; each further failure
					// replaces the last operation and raises the count, which checkForFailure
					// compares with MAX_FAILURES_PER_PART.
					if(didFail) {
						OperationFailure partFailure = _failedParts.get(part);
						
						if(partFailure == null) {
							partFailure            = new OperationFailure();
							partFailure.lastFailedOperation = source;
							
							_failedParts.put(part, partFailure);
						} else {
							partFailure.lastFailedOperation = source;
							partFailure.numberOfFailures++;
						}
					} else {
						// A success clears any earlier failures of this part so they no longer
						// count toward the limit.
						_failedParts.remove(part);
					}
		
					synchronized(_activeDownloads) {
						synchronized(_downloadQueue) {
							if(didFail) {
								// Failed parts go back into the queue so processQueue retries
								// them, subject to the failure limit.
								_getDownloadQueue().add(part);
							} else {
								DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed.", part);
							}
						}
						
						// Freeing a slot and notifying lets doWork run processQueue again to fill
						// it.
						if( _getActiveDownloads().remove(((PartDownload) source).getPart()) ) {
							doMoreWork();
						} else {
							DpsLog.e(DpsLogCategory.DOWNLOAD, "PartDownload completed but was unable to be removed from activeDownload collection.");
						}
					}
		
				}
			}
			
			// Cancelled or suspended parts skip the write; in every other case the current queue
			// and active set are saved.
			if(source.getState() != OperationState.CANCELLED && source.getState() != OperationState.SUSPENDED) {
				try {
					BaseSectionDownload.this.persist();
				} catch (SQLException sqle) {
					DpsLog.e(DpsLogCategory.DATABASE, sqle, "There was a problem persisting the sectiondownload [%s]", this);
				}
			}
			
			// Called outside every lock held above.
			BaseSectionDownload.this.notifyOthersPartDone();
		}
	};
	
	private final Object _persistenceLock = new Object();
	/**
	 * True once _section is usable, either set directly or reloaded from the database by
	 * _getSection.
	 */
	protected AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
	/**
	 * Set by unpersist; afterwards persist does nothing, so a deleted row is never recreated.
	 */
	protected AtomicBoolean _unpersisted = new AtomicBoolean(false);

	/**
	 * Per-part failure records, cleared on resume and read by checkForFailure; a part's entry is
	 * removed on its next success.
	 */
	private final Map<FolioPart<?>, OperationFailure>    _failedParts    = new HashMap<FolioPart<?>, OperationFailure>();
	
	private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
	protected PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>();
	/**
	 * Bounded to NUM_SIMULTANEOUS_PART_DOWNLOADS; add on a full ArrayBlockingQueue throws
	 * IllegalStateException, so processQueue checks the size first.
	 */
	protected final Collection<FolioPart<?>> _activeDownloads = new ArrayBlockingQueue<FolioPart<?>>(NUM_SIMULTANEOUS_PART_DOWNLOADS);

	/**
	 * Monitor that doWork waits on while parts are active and doMoreWork notifies; it is the
	 * outermost lock in the done handler and processQueue.
	 */
	private final Object _workLock = new Object();

	BaseSectionDownload() {
		super(true);
		
		 // Failures are not terminal, so a failed download keeps its row and can later resume
		 // where it stopped.
		 _isCancelable = true;
		 _isPausable = true;
		 _isDeterminate = true;
		 _isFailureTerminal = false;
	}

	/**
	 * Hook called after each part finishes; it does nothing here.
	 */
	protected void notifyOthersPartDone() { };
	
	@Override
	public Progress getProgress() {
		synchronized (_progressLock) {
			// Progress is built lazily on first request, which also fills the queues from the
			// section's parts.
			if (super.getProgress() == null) {
				createQueuesAndProgress();
				((Progress)super.getProgress())._section = _getSection();
			}
			return (Progress) super.getProgress();
		}
	}

	@Override
	public boolean pause() {
		if (super.pause()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", getId(), _getActiveDownloads().size());

			// Pausing the section pauses each active part's own operation; the part stays in the
			// active set so a later resume can pick it up.
			for(FolioPart<?> activePart : _getActiveDownloads()) {
				final Operation<?> operation = activePart.getCurrentStateChangingOperation();
				
				if(operation != null) {
					operation.pause();
				}
			}

			persistIfStarted();
			return true;
		}

		return false;
	}

	@Override
	public boolean resume() {
		if (super.resume()) {
			// Resuming gives every part a fresh failure budget.
			_failedParts.clear();
			persistIfStarted();
			// Wakes a worker waiting in doWork so it runs processQueue again.
			doMoreWork();
			return true;
		}

		return false;
	}
	
	@Override
	public boolean cancel() {
		if (super.cancel()) {
			synchronized (_activeDownloads) {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", getId(), _getActiveDownloads().size());

				// In the cancelled state _partDoneHandler only removes finished parts and wakes
				// the worker, so doWork can drain the active set.
				for(FolioPart<?> activePart : _getActiveDownloads()) {
					final Operation<?> operation = activePart.getCurrentStateChangingOperation();
					
					if(operation != null) {
						operation.cancel();
					}
				}
			}
			
			return true;
		}
	
		return false;
	}

	@Override
	public boolean suspend() {
		if (super.suspend()) {
			synchronized (_activeDownloads) {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", getId(), _getActiveDownloads().size());

				for(FolioPart<?> activePart : _getActiveDownloads()) {
					final Operation<?> operation = activePart.getCurrentStateChangingOperation();
					
					if(operation != null) {
						operation.suspend();
					}
				}
			}
			
			return true;
		}
	
		return false;
	}

	@Override
	public void doWork() throws Throwable {
		if(_getSection() == null) {
			throw new IllegalStateException("setSection was never called for SectionDownload");
		}

		// Reads the raw fields, which skips loading persisted data; createQueuesAndProgress then
		// restores that data through _getDownloadQueue before adding, and its contains checks keep
		// restored parts from being queued twice.
		if(_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
			createQueuesAndProgress();
		}
		
		// Subclass hook, run once the queues exist and before any part starts.
		preDownloadSection();
		
		while(true) {
			synchronized (_activeDownloads) {
				synchronized(_downloadQueue) {
					// Both collections empty means every part finished or was dropped as
					// installed; this is the loop's only exit apart from a thrown exception.
					if(_getDownloadQueue().size() == 0 && _getActiveDownloads().size() == 0) {
						break;
					}
				}
			}
			
			synchronized(_workLock) {
				processQueue();
				
				if(_getActiveDownloads().size() > 0) {
					// wait releases _workLock, letting _partDoneHandler take it, and the handler's
					// doMoreWork ends the wait. No wait happens when processQueue left nothing
					// active.
					_workLock.wait();
				}
			}
			
			checkForInterruption();
			// Throws once some part has failed MAX_FAILURES_PER_PART times, ending doWork with the
			// collected causes.
			checkForFailure();
		}
		
		// all parts have been downloaded
		_getSection().setInstalled(_key, true);
	}
	
	public void setSection(Section section) {
		_section = section;
		// Marks the section loaded so _getSection never replaces this object with a database copy.
		_haveLoadedSection.set(true);
		
		setOwner(section);
	}
	
	public Section getSection() {
		return _getSection();
	}
	
	@Override
	public void persist() throws SQLException {
		// Only unfinished downloads are written; once the queue and active set are empty the row
		// is left as it is.
		if(!_unpersisted.get()) {
			synchronized(_activeDownloads) {
				synchronized (_downloadQueue) {
					if(_getDownloadQueue().size() > 0 || _getActiveDownloads().size() > 0) {
						DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting PartDownload w/id: %s and section: %s", getId(), getSection());
						
						final ArrayList<Collection<FolioPart<?>>> serializableList = new ArrayList<Collection<FolioPart<?>>>(2);
						
						// WARNING: ORDER SHOULD NEVER BE CHANGED!!
						serializableList.add(0, _getDownloadQueue());
						// loadSerializedPersistenceData reads the queue first and the active set
						// second, matching this index order.
						serializableList.add(1, _getActiveDownloads());
		
						try {
							_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(serializableList);
						} catch(IOException ie) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, ie, "There was a problem serializing the FolioPart collections for sectiondownload [%s]", this);
						}
						
						// _persistenceLock keeps a write from interleaving with the delete in
						// unpersist.
						synchronized (_persistenceLock) {
							getInternalDao().createOrUpdate((T)this);
						}
					}
				}
			}
		}
	}

	@Override
	public void unpersist() throws SQLException {
		// getAndSet makes the delete happen at most once and blocks every later persist.
		if(!_unpersisted.getAndSet(true)) {
			synchronized (_persistenceLock) {
				getInternalDao().delete((T)this);
			}
		}
	}
	
	protected Section _getSection() {
		synchronized(_haveLoadedSection) {
			// Only the first call loads, since until then the ORMLite foreign field holds just the
			// id. The flag is set before the query, so a failed query is not retried and the
			// id-only section is returned.
			if (!_haveLoadedSection.getAndSet(true)) {
				try {
						// setSection also sets the owner to the loaded section.
						setSection((Section) Section.getDao().queryForId(_section.getLocalStorageId()));

				} catch(SQLException sqle) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
				}
			}
		}
		
		return _section;
	}
	
	protected void createQueuesAndProgress() {
		// Sums every part's download size as the total; installed parts count as fully downloaded,
		// validated and extracted. Example: parts of 100, 200 and 300 bytes, where the first is
		// installed, the second has a 50-byte temp file and the third has installed version -1,
		// give total 600, downloaded 150, validated 100 and extracted 100.
		long totalBytes = 0;
		long currentBytes = 0;
		long validated = 0;
	
		long extracted = 0;
		
		final SignalingMap<String, FolioPart<?>> parts = getSection().getPartsMap();
		
		synchronized(_downloadQueue) {
			for(FolioPart<?> part : parts.values()) {
				totalBytes += part.getDownloadSize();
					
				if(part.isInstalled()) {
					currentBytes += part.getDownloadSize();
					validated += part.getDownloadSize();
					extracted += part.getDownloadSize();
				} else {
					// An installed version above -1 means an earlier attempt left data; -1 means
					// starting from zero, so any stale baseline is removed.
					if(part.getInstalledVersion() > -1) {
						long fileSize = 0;
						PartDownload.Progress progress = null; 
						
						// A part that is already downloading keeps its operation: its counts seed
						// the section totals and the map, and both handlers are attached so its
						// further reports and its completion reach this section.
						if(part.getCurrentStateChangingOperation() != null && part.getCurrentStateChangingOperation() instanceof PartDownload) {
							final PartDownload currentPartDownload = (PartDownload) part.getCurrentStateChangingOperation();
							progress = currentPartDownload.getProgress();
							
							currentBytes += progress.getBytesDownloaded();
							validated += progress.getBytesValidated();
							extracted += progress.getBytesExtracted();

							Progress._partProgressMap.put(progress.getContent(), progress);
							
							currentPartDownload.getProgressSignal().add(_partProgressHandler);
							currentPartDownload.getRemovedSignal().add(_partDoneHandler);
						} else {
							try {
								// Compares by reference, so the part is re-associated unless it
								// already holds this exact Section object.
								if(part.getSection() != _getSection())
								{
									part.associateSection(_getSection(), true);
								}
								
								// A partial temp file counts only as downloaded bytes; validation
								// and extraction start over at zero.
								fileSize = part.getTempFile(_key).length();
								currentBytes += fileSize;
	
								progress = new PartDownload.Progress(part);
								progress._bytesDownloaded = fileSize;
								
								Progress._partProgressMap.put(part, progress);
							} catch(Exception e) {
								DpsLog.e(DpsLogCategory.DOWNLOAD, e);
							}
						}
						
					} else {
						Progress._partProgressMap.remove(part);
					}
					
					// Skips parts already restored into the queue or the active set.
					if(!_getDownloadQueue().contains(part) && !_getActiveDownloads().contains(part)) {
						_getDownloadQueue().add(part);
					}
				}
			}
		}
		
		Progress progress = new Progress(_getSection(), totalBytes);
		progress._bytesDownloaded = currentBytes;
		progress._bytesValidated = validated;
		progress._bytesExtracted = extracted;
		
		updateProgress(progress);
	}
	
	@Override
	protected void cleanUp() {
		// If the download fails/is cancelled, set the section to not installed
		_getSection().setInstalledVersion(_key, -1);
	}

	@Override
	protected void triggerCompletion(boolean successful) throws OperationException {
		super.triggerCompletion(successful);
		
		// If it's a pausable failure, don't clean up - we need to pick up where we left off
		if (successful || getState() != OperationState.FAILED || isFailureTerminal()) {
			// Unpersists when the download succeeded, ended in a state other than FAILED, or
			// failed terminally; a non-terminal failure keeps its row and saved queues so it can
			// resume.
			try {
				unpersist();				
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}
	
	// NOTE: Any insertion requires a synchronized lock
	protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue() {
		// Restores persisted collections before any caller sees the queue. The synchronized block
		// guards only the return, so callers that change or iterate the queue take its lock
		// themselves.
		loadSerializedPersistenceData();
		
		synchronized (_downloadQueue) { 
			return _downloadQueue;
		}
	}

	// NOTE: Any insertion requires a synchronized lock
	protected Collection<FolioPart<?>> _getActiveDownloads() {
		loadSerializedPersistenceData();
		
		synchronized (_activeDownloads) { 
			return _activeDownloads;
		}
	}
	
	private void loadSerializedPersistenceData() {
		synchronized (_haveLoadedQueues) {
			// getAndSet runs the restore at most once per instance, even when it fails.
			if(!_haveLoadedQueues.getAndSet(true)) {
				synchronized (_activeDownloads) {
					synchronized (_downloadQueue) {
						// Restores only into empty collections, so saved parts never mix with
						// parts added in this run.
						if (_serializedPersistenceData != null
								&& _serializedPersistenceData.length() > 0
								&& _downloadQueue.size() == 0
								&& _activeDownloads.size() == 0) {

							try {
								final byte[] objBytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
								final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(objBytes));
								// Saved parts are looked up again by id through
								// FolioPart.queryForId.
								final Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
	
									@Override
									public FolioPart<?> queryForId(String id) throws SQLException {
										return FolioPart.queryForId(id);
									}
								};
								// Reads in the order persist writes: the queue first, then the
								// active set.
								_persistenceUtils.readPersistedObjectCollection(ois, _downloadQueue, queryable);
								_persistenceUtils.readPersistedObjectCollection(ois, _activeDownloads, queryable);
								ois.close();
							} catch (StreamCorruptedException e) {
								DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
							} catch (IOException ie) {
								DpsLog.e(DpsLogCategory.DATABASE, ie, "Unable to read persisted data for sectiondownload [%s]", this);
							} catch (SQLException sqle) {
								DpsLog.w(DpsLogCategory.DATABASE, sqle, "Unable to read persisted data for sectiondownload [%s]", this);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Holding this keeps the check from running while the done handler updates _failedParts.
	 */
	private synchronized void checkForFailure() throws Throwable {
		if(getState() == OperationState.FAILED) {
			throw new IllegalStateException("SectionDownload appears to have failed but the thread is still executing!");
		}
		
		synchronized (_activeDownloads) {
			synchronized(_downloadQueue) {
				// Example: failure counts {A: 1, B: 2} reach the limit through B, so the state
				// becomes FAILED and the thrown error carries the last cause from both A and B.
				if(_failedParts.size() != 0 && sectionConsideredFailed())
				{
					setState(OperationState.FAILED);
					
					throw getError(_failedParts.values());
				}
			}
		}
	}
	
	/**
	 * True when any part's count reaches MAX_FAILURES_PER_PART; an empty map gives 0 and so false.
	 */
	private boolean sectionConsideredFailed() {
		int failureMax = 0;
		
		for(OperationFailure opFail : _failedParts.values()) {
			failureMax = Math.max(failureMax, opFail.numberOfFailures);
		}
		
		return (failureMax >= MAX_FAILURES_PER_PART);
	}
	
	/**
	 * Created on a part's first failure, which is why the count starts at 1.
	 */
	private class OperationFailure {
		public Operation<PartDownload.Progress> lastFailedOperation;
		public int numberOfFailures = 1;
	}
	
	/**
	 * Bundles the throwable of each failed part's most recent failed operation as causes.
	 */
	private SectionDownloadException getError(Collection<OperationFailure> opFailures) {
		List<Throwable> causes = new ArrayList<Throwable>();
		
		for(OperationFailure opFail : opFailures) {
			causes.add(opFail.lastFailedOperation.getThrowable());
		}
		
		return new SectionDownloadException("Download of " + _getSection() + " failed", causes);
	}
	
	/**
	 * First drives parts already in the active set, such as ones restored from the database. Then
	 * it pulls parts from the queue until four are active, the queue is empty, the section stops
	 * being active or a part fails twice.
	 */
	private void processQueue() throws PartDownloadException {
		synchronized(_workLock) {
			synchronized (this) {
				synchronized (_activeDownloads) {
					// ArrayBlockingQueue iterators are weakly consistent, so removing a finished
					// part inside this loop does not throw.
					for(FolioPart<?> part : _getActiveDownloads()) {
						// for iviewer, we need to make sure that the folio is actually up-to0date, too
						if((!part.getFolio().isInstantViewable() && !part.isInstalled()) ||
							(part.getFolio().isInstantViewable() && part.getInstalledVersion() == -1)) {

							// A part still needs work if its folio is instantly viewable and no
							// version is installed, or otherwise if it is not installed. An
							// existing operation is resumed with handlers attached, and a missing
							// one is replaced by a new download.
							Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();
							
							if(stateChangingOperation != null && !stateChangingOperation.isActive()) {
								watchOperation(stateChangingOperation);
								stateChangingOperation.resume();
							} else if(stateChangingOperation == null) {
								startDownload(part);
							} else {
								watchOperation(stateChangingOperation);
								stateChangingOperation.resume();
							}
						} else {
							// Parts that are already done leave the active set to free their slot.
							this._getActiveDownloads().remove(part);
						}
					}
				
					while(isActive() && _getActiveDownloads().size() < NUM_SIMULTANEOUS_PART_DOWNLOADS && !sectionConsideredFailed()) {
						FolioPart<?> part = null;
						
						synchronized(_downloadQueue) {
							// With no comparator, the priority queue hands out parts in their
							// natural ordering.
							part = _getDownloadQueue().poll();
						}
						
						// queue exhausted; leave without persisting
						if(part == null) {
							return;
						}
						
						Operation<?> stateChangingOperation = part.getCurrentStateChangingOperation();
						
						// Each branch adds the part to the active set before starting or resuming
						// it, so the size check above counts it. An operation of another kind, or
						// in any other state, aborts with PartDownloadException.
						if (stateChangingOperation == null) {
							_getActiveDownloads().add(part);
							
							startDownload(part);
						} else if (!(stateChangingOperation instanceof PartDownload)) {
							throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "There is already a stateChangingOperation assocaited with " + part);
						} else if (stateChangingOperation.getState() == OperationState.INITIALIZED) {
							_getActiveDownloads().add(part);
							
							try {
								watchOperation(stateChangingOperation);
								
								stateChangingOperation.start(_executor);
							} catch (DoubleStartException e) {
								// There should be no way for this to happen.
								DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
							}
						} else if(stateChangingOperation.getState() == OperationState.PAUSED) {
							_getActiveDownloads().add(part);
							
							watchOperation(stateChangingOperation);
							
							stateChangingOperation.resume();
						} else if(stateChangingOperation.getState() == OperationState.ACTIVE) {
							_getActiveDownloads().add(part);
							
							watchOperation(stateChangingOperation);
							
							stateChangingOperation.resume();
						} else {
							throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "A download for " + part + " already exists and seems to be in an Illegal state: " + stateChangingOperation.getState());
						}
					}
				}
			}
		}
	
		// Reached when the fill loop ends for any reason other than an empty queue.
		try {
			persist();
		} catch (SQLException sqle) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, sqle, "There was a problem persisting sectiondownload [%s]", this);
		}
	}
	
	/**
	 * Handlers are attached before start, so reports sent right after start already reach this
	 * section.
	 */
	private void startDownload(FolioPart<?> part) {
		final Operation<PartDownload.Progress> downloadOp = _operationFactory.createPartDownload(part);
		
		try {
			watchOperation(downloadOp);
			
			downloadOp.start(_executor);
		} catch (DoubleStartException e) {
			// There should be no way for this to happen.
			DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
		}
	}
	
	/**
	 * Only part downloads are watched; other operation types get no handlers.
	 */
	private void watchOperation(Operation<?> operation) {
		if(operation instanceof PartDownload) {
			((PartDownload)operation).getProgressSignal().add(_partProgressHandler); 
			((PartDownload)operation).getRemovedSignal().add(_partDoneHandler);
		}
	}
	
	private void doMoreWork() {
		synchronized(_workLock) {
			// notify wakes one thread, and in this class only doWork waits on _workLock.
			_workLock.notify();
		}
	}
	
	/**
	 * Used by pause and resume; errors are logged, not thrown, so those calls still return true.
	 */
	private void persistIfStarted() {
		if (_started.get()) {
			try {
				BaseSectionDownload.this.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}
	
	/**
	 * Called by doWork after the queues are built and before the first part starts.
	 */
	protected abstract void preDownloadSection();
	
	/**
	 * DAO that stores this row; persist calls createOrUpdate and unpersist calls delete on it.
	 */
	public abstract Dao<T, String> getInternalDao() throws SQLException;
}
