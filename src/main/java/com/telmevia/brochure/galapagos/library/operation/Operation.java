package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.operation.exceptions.OperationException;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.persistence.PostConstruct;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for all long-running operations like folio download, update and archiving
 * 
 */

public class Operation<T> implements Runnable, PostConstruct{

    public static final String ID = "id";

    public static final String PROGRESS = "progress";

    public static final String STATE = "state";

    public static final String STARTED = "started";

    public static final String IS_CANCELABLE = "isCancelable";

    public static final String IS_PAUSABLE = "isPausable";
    
    public static final String IS_STATE_CHANGING = "isStateChanging";

    public static final String IS_DETERMINATE = "isDeterminate";

    public static final String IS_FAILURE_TERMINAL = "isFailureTerminal";

    @Inject BackgroundExecutor _executor;

    @Inject OperationManager _operationManager;

    @Inject SignalFactory _signalFactory;

    /**
     * Each owner type is checked against a fixed list of stored operation types in order, and the
     * first table holding the id wins. Returns null for an unknown id or for an owner that is
     * neither a Folio nor a Section.
     */
    public static Operation<?> getOperationById(OperationOwner container, String operationId) throws SQLException {
        Operation<?> operation = null;
        // Determine if our Owner is a Folio or Section, and perform the
        // appropriate query. This is a little ugly, but we have to know the
        // Owner of each operation.
        if (container instanceof Folio) {
            operation = (Operation<?>) FolioDownload.getDao().queryForId(operationId);
            if (operation != null) {
                return operation;
            }

            operation = (Operation<?>) FolioUpdate.getDao().queryForId(operationId);
            if (operation != null) {
                return operation;
            }

            operation = (Operation<?>) FolioArchive.getDao().queryForId(operationId);
            if (operation != null) {
                return operation;
            }

            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", operationId);
        } else if (container instanceof Section) {
            operation = (Operation<?>) SectionDownload.getDao().queryForId(operationId);
            if (operation != null) {
                return operation;
            }

            operation = (Operation<?>) SectionUpdate.getDao().queryForId(operationId);
            if (operation != null) {
                return operation;
            }

            DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", operationId);
        }

        return null;
    }

    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String message) {
            super(message);
        }
    }

    /**
     * Both of these extend CancellationException, so in run() they must be caught before the
     * general CancellationException handler.
     */
    public static class SuspensionException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }
    
    
    public static class PausedException extends CancellationException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Released once per run by triggerCompletion; resume() replaces it so that a restarted
     * operation can be waited for again.
     */
    private CountDownLatch _latch = new CountDownLatch(1);

    /**
     * True from start() until triggerCompletion clears it; this flag tells cancel, suspend and
     * resume whether a worker thread currently owns the operation.
     */
    protected AtomicBoolean _started = new AtomicBoolean(false);
    private boolean _hasPostConstructed = false;
    

    // TODO: this should be final, but unfortunately our database framework
    // makes us do this. Maybe use secondary ids in ormlite?
    @DatabaseField(columnName = ID, id = true) private String _id = null;

    @DatabaseField(columnName = STATE) private OperationState _state = OperationState.INITIALIZED;

    private Object _stateLock = new Object();

    private Throwable _throwable = null;

    protected T _progress = null;

    @DatabaseField(columnName = IS_CANCELABLE) protected boolean _isCancelable = false;

    @DatabaseField(columnName = IS_PAUSABLE) protected boolean _isPausable = false;
    
    @DatabaseField(columnName = IS_DETERMINATE) protected boolean _isDeterminate = false;
    
    /**
     * When true, a failure ends the operation: cleanUp runs and the owner and manager are
     * notified. When false, a failed operation stays registered so it can be resumed.
     */
    @DatabaseField(columnName = IS_FAILURE_TERMINAL) protected boolean _isFailureTerminal = true;



    protected OperationOwner _owner;

    protected ModificationKey _key = null;

    // Signals
    /** Dispatched when the operation completes */
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;

    /** Dispatched when the operation is removed from OperationManager (cancel and completed) */
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
    
    
	/** Dispatched when the operation's progress changes */
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    
    

    /** Dispatched when the state of this Operation changes */
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();
    

    @DatabaseField(columnName = IS_STATE_CHANGING)
    private boolean _isStateChanging;
    

    public Operation() {
    }
    
    /**
     * Sets the stored state-changing flag; LoadPreview passes false.
     */
    protected Operation(boolean _isStateChanging) {
        this._isStateChanging = _isStateChanging;
    }

    
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        // An Operation that was saved to disk in an ACTIVE state is restored
        // as PAUSED.
        if (this.isActive()) {
            // Runs before the signals are created, so setState is bypassed here and no state
            // change is dispatched for the restore.
            _state = OperationState.PAUSED;
        }

        // Create all signals
        this._workDoneSignal = _signalFactory.createSignal();
        this._removedSignal = _signalFactory.createSignal();
        this._progressSignal = _signalFactory.createSignal();
        this._stateChangeSignal = _signalFactory.createSignal();

        // Registration must come after the signals exist, because listeners may subscribe to them
        // right away.
        this._operationManager.registerOperation(this);
    }

    @Override
    public boolean shouldPostConstruct() {
        return this._hasPostConstructed == false;
    }

    public void setOwner(OperationOwner owner) {
        if (owner != null) {
            this._owner = owner;
            this._owner.registerOperation(this);
        }
    }

    public void start(Executor executor) throws DoubleStartException {
        // getAndSet makes the check and the mark atomic, so two threads calling start at once
        // cannot both submit the operation.
        if (_started.getAndSet(true)) {
            // The operation has already started
            throw new DoubleStartException("An Operation can't be started more than once");
        }
        executor.execute(this);
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        String originalThreadName = currentThread.getName();
        // give the thread a name for debugging purposes
        currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));

        // re-ajust state accordingly
        this._started.set(true);

        try {
            // Transition to ACTIVE state.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
                // Reached when the state was not INITIALIZED, for example restored as PAUSED or
                // already cancelled. A paused operation blocks here until it is resumed; any other
                // interruption throws.
                checkForInterruption();
            }

            doWork();

            // Operation completed successfully.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                // A pause during doWork blocks here until resumed; the second compareAndSetState
                // then moves ACTIVE to COMPLETED.
                checkForInterruption();
                
                // set the state again to COMPLETED, because resuming this Operation is impossible now
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        } catch (SuspensionException e) {
            setState(OperationState.SUSPENDED);
        } catch (CancellationException e) {
            setState(OperationState.CANCELLED);
        } catch (Throwable t) {
            DpsLog.e(DpsLogCategory.OPERATIONS, t);

            // An exception occurred, so find it, and try to perform cleanup.
            synchronized (_throwableLock) {
                this._throwable = t;
            }
            setState(OperationState.FAILED);
            // A non-terminal failure keeps its partial work so that resume() can restart the
            // operation from it.
            if (this.isFailureTerminal()) {
                cleanUp();
            }
        }

        // Allow the executing thread to continue
        try {
			// Runs on every exit path, so waiters on the latch are always released, whatever the
			// outcome.
			triggerCompletion(false);
		} catch (OperationException e1) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e1);
		}

        // Set the thread back to the way we found it.
        currentThread.setName(originalThreadName);
    }
    
    
    

    protected void triggerCompletion(boolean forceCompletion) throws OperationException
    {
    	// the operation was already started and could be completed
        if (this._started.getAndSet(false)) {
        	
        	// completion may only be triggered once
            if (this._latch.getCount() == 0) {
            	throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
            }
            	
        	
            this._latch.countDown();

            _workDoneSignal.dispatch(this);
        }

        // forced completition because either just cancel was called or the failure was not terminal
        if (forceCompletion || getState() != OperationState.FAILED || this.isFailureTerminal()) {
        	
        	//notify owner that operation is done
        	this._owner.operationComplete(this);
        	
        	//notify operation manager that operation is done
        	this._operationManager.operationComplete(this);
        	
        	//also dispatch removed signal which is basically the same as operationComplete but passes the operation needed in the handler
        	this._removedSignal.dispatch(this);
        }
    }

    /**
     * Subclasses of {@link Operation} should override this method instead of {@link #run()}. The call to
     * {@code doWork()} will be wrapped in state changes to either {@code COMPLETED}, {@code SUSPENDED},
     * {@code CANCELLED} or {@code FAILED}
     *  
     */
    protected void doWork() throws Throwable {
        // default no-op operation
    }

    /**
     * Synchronized on this because waitForResume calls wait(), which needs the monitor that
     * resume, cancel and suspend notify.
     */
    protected synchronized void checkForInterruption(boolean throwPauseException) throws InterruptedException {
    	
        // Use the state checker to determine if we have been paused.
        if (wasInterrupted()) {
        	
        	//if we weren't paused its a suspension or a cancelled operation
        	if (!isPaused()) {
        		if (isCancelled()) {
        			// Cleanup runs before the throw so cancelled work is discarded on the worker
        			// thread.
        			cleanUp();
        			throw new CancellationException();
        		}
        		else {
        			throw new SuspensionException();
        		}
        	}
        	else {
        		try {
        			
        			//exit the operation with a paused exception
        			//instead of waiting for the resume
        			if (throwPauseException) {
        				throw new PausedException();
        			}
        			
        			// Otherwise...
        			waitForResume();
        		} catch (InterruptedException e) {
        			// The wait was interrupted by a cancel or a suspend
        			if (isCancelled()) {
        				cleanUp();
        				throw new CancellationException();
        			} else if (isSuspended()) {
        				throw new SuspensionException();
        			} else {
        				// If we aren't stopped, pass the Exception along
        				throw e;
        			}
        		}
        	}
        }
    }
    
    protected void checkForInterruption() throws InterruptedException {
    	checkForInterruption(false);
    }

    protected boolean wasInterrupted() {
        synchronized (_stateLock) {
            return _state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED;
        }
    }

    protected void waitForResume() throws InterruptedException {
        // wait for the resume, or cancel
        while (getState() == OperationState.PAUSED) {
            // wait() releases the monitor of this, so resume and cancel can take it and call
            // notifyAll. The surrounding loop also covers spurious wakeups.
            wait();

            // there must be a better way to do this, but for now state lock
            // must be locked in order to transition between CANCELLED and
            // SUSPENDED
            synchronized (_stateLock) {
                if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
                    throw new InterruptedException("Operation was halted via cancel or suspend");
                }
            }
        }
    }

    /**
     * Allow updating progress at different places of the Operation.
     */
    protected void updateProgress(T progress) {
    	synchronized (_progressLock) {
            // Only update when there is no progress yet or our progress has
            // changed
            if (_progress == null || !this._progress.equals(progress)) {
            	
            	//set progress task
            	setProgress(progress);
            	
            	//dispatch progress change
            	if (this._progressSignal != null) {
            		this._progressSignal.dispatch(this);
            	}
            }
        }
    }

    protected void setProgress(T _progress)
    {
    	synchronized (_progressLock) {
    		this._progress = _progress;
    	}
    }

    protected void cleanUp() {
        // Stubbed method for cleanup. If you want cleanup on cancellation, you
        // must implement it!
    }

    public boolean compareAndSetState(OperationState expect, OperationState newState) {
        synchronized (_stateLock) {
            if (this._state.equals(expect)) {
                setState(newState);
                return true;
            }
            return false;
        }
    }

    public boolean pause() {
    	boolean wasDispatched = true;
        synchronized (_stateLock) {
            // Only issue a pause if we are currently running an operation that
            // is pausable and isn't already paused.
            if (!this._state.equals(OperationState.PAUSED)) {
                // Only ACTIVE or INITIALIZED operations that are pausable can be paused. Returns
                // true if it is already PAUSED.
                if (this._isPausable && (this._state.equals(OperationState.ACTIVE) || this._state.equals(OperationState.INITIALIZED))) {
                    setState(OperationState.PAUSED);
                    wasDispatched = true;
                } else {
                    // Nothing to Pause
                	wasDispatched = false;
                }
            }
            
           
        }
        
        return wasDispatched;
    }

    public boolean resume() {
    	boolean wasDispatched = false;
        
    	// The monitor of this is taken before the state lock, so notifyAll is legal and a thread
    	// in waitForResume is woken only after the state is already ACTIVE.
    	synchronized (this) {
            synchronized (_stateLock) {
                if (this._state.equals(OperationState.PAUSED)) {
                    setState(OperationState.ACTIVE);
                    wasDispatched = true;
                    
                    // wake up the waiting thread
                    notifyAll();
                    
                } else {
                    // Nothing to resume
                    wasDispatched = false;
                }
            }            
        }
	
    	// If our Operation is not running, start it again
        if (this._started.get() == false) {
            try {
            	{
            		//clear the state to ACTIVE
            		setState(OperationState.ACTIVE);
            		
            		//reset throwables that might have occured that caused the operation to fail
                    _throwable = null;
                    
                    //reset the completion latch to this init state so we can trigger completion again
                    this._latch = new CountDownLatch(1);
                    start(this._executor);
                    return true;
            	}
                
            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
            }            
        }
    	
        return wasDispatched;
    }

    public boolean cancel() {
    	boolean wasDispatched = false;
        if (this._isCancelable) {
        	boolean wasFailed = false;
        	boolean wasCancelled = false;
        	
        	//check that if it's failed it already finished, otherwise stop the thread
            synchronized (_stateLock) {
            	
	            if (this._state == OperationState.FAILED) {
	            	wasFailed = true;
	            }
	            
	            if (this._state == OperationState.CANCELLED) {
	            	wasCancelled = true;
	            }

	            // CANCELLED is set even from a finished state such as COMPLETED, and a stateChange
	            // is dispatched unless the state was already CANCELLED.
	            setState(OperationState.CANCELLED);
	            wasDispatched = true;
            }

            //cancel for existing operations (thread) is an interrupt
            if ((this._started.get() == true && wasFailed == false) || wasCancelled == true) {
            	
                // wake up the waiting thread and the thread will stop itself
                synchronized (this) {
                	
                    notifyAll();
                }
            }
            //clean up for failed operations or still not started operations
            else {
            	cleanUp();
            	try {
					triggerCompletion(true);
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
            }
        }
        
        return wasDispatched;
    }

    public boolean suspend() {
    	boolean wasFailed = false;
    	
    	//check that if it's failed it already finished, otherwise stop the thread
        synchronized (_stateLock) {
            if (this._state == OperationState.FAILED) {
            	wasFailed = true;
            }
			
			setState(OperationState.SUSPENDED);
        }

        //suspend for existing operations (thread) is an interrupt
        if (this._started.get() == true && wasFailed == false) {
        	
            // wake up the waiting thread and the thread will stop itself
            synchronized (this) {
            	
                notifyAll();
            }
        }
     	
    	else {
    		try {
				triggerCompletion(true);
	    	} catch (OperationException e) {
	    		DpsLog.e(DpsLogCategory.OPERATIONS, e);
	    	}
    	}
    	
    	return true;
    }
    
    public String getId() {
        synchronized (_idLock) {
            return _id;
        }
    }

    public void setId(String _id) {
    	synchronized (_idLock) {
            this._id = _id;
        }
    }

    public OperationOwner getOwner() {
        return _owner;
    }

    public OperationState getState() {
    	
        synchronized (_stateLock) {
            return _state;
        }
    }

    /**
     * Returns the previous state. The signal fires only on a real change, and it is null before
     * postConstruct.
     */
    protected OperationState setState(OperationState state) {
        synchronized (_stateLock) {
            OperationState oldState = this._state;

            if (this._state.equals(state) == false) {
                this._state = state;

                // could be null during construction
                if (_stateChangeSignal != null) {
                    _stateChangeSignal.dispatch(this);
                }
            }

            return oldState;
        }
    }

    public boolean isActive() {
        return getState() == OperationState.ACTIVE;
    }

    public boolean isCancelled() {
        return getState() == OperationState.CANCELLED;
    }

    public boolean isPaused() {
        return getState() == OperationState.PAUSED;
    }

    public boolean isSuspended() {
        return getState() == OperationState.SUSPENDED;
    }
    
    public boolean isDone() {
        // This relies on the declaration order of OperationState: COMPLETED and every state
        // declared after it count as done.
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }

    public boolean isCancelable() {
        return this._isCancelable;
    }

    public boolean isPausable() {
        return this._isPausable;
    }

    public boolean isDeterminate() {
        return this._isDeterminate;
    }
    
    public boolean isFailureTerminal() {
    	synchronized (_isFailureTerminalLock) {
            return this._isFailureTerminal;
        }
    }

    
    public T getProgress() {
    	synchronized (_progressLock) {
            return this._progress;
        }
    }
    
    public Throwable getThrowable() {
    	synchronized (_throwableLock) {
            return this._throwable;
        }
    }
    

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    /**
     * Waits for the Operation to complete. This may do nothing if the Operation
     * has already completed, returning immediately whether or not the Operation
     * succeeded.
     * 
     * @throws InterruptedException
     * @throws ExecutionException
     * @throws TimeoutException
     * @throws OperationException 
     */
    public void waitForCompletion(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException, OperationException {
        // Only an Operation that has been active can be waited for
        if (this.getState().compareTo(OperationState.ACTIVE) < 0){
        	throw new OperationException(ViewerExceptionCode.INVALID_OPERATION_STATE, "Cannot wait for completion of an Operation in state: " + getState());
        }
        
        // The latch is read once here, so if resume() replaces it during the wait, this call keeps
        // waiting on the old one.
        if (!_latch.await(timeout, unit)) {
        	throw new TimeoutException("Operation did not complete before the specified timeout");
        }

    }
    
    
    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }
    
    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }
    
    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
		return _progressSignal;
	}

	public void provideKey(ModificationKey key) {
        this._key = key;
    }
}
