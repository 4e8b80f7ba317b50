package com.syvatro.staug.library.operation;

import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.operation.exceptions.OperationException;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.persistence.PostConstruct;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ModificationKey;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for background work that can be paused, resumed, cancelled or
 * suspended. On completion it notifies its OperationOwner and the
 * OperationManager.
 */
public class Operation<T> implements PostConstruct, Runnable {

	// =========================================================================
	// Inner classes
	// =========================================================================

	/**
	 * This is thrown to indicate that execution of an Operation has paused.
	 * Because of this pausing, the operation has potentially not completed
	 * work.
	 * 
	 */
	public static class PausedException extends CancellationException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * This is thrown to indicate that execution of an Operation has been
	 * suspended.
	 * 
	 */
	public static class SuspensionException extends CancellationException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * This is thrown in the Operation's {@link #start(Executor)} function if
	 * the operation has tried to start more than once.
	 * 
	 */
	public static class DoubleStartException extends Exception {
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String msg) {
			super(msg);
		}
	}

	// =========================================================================
	// Static methods
	// =========================================================================

	public static Operation<?> getOperationById(OperationOwner owner, String operationId) throws SQLException {
		// Tries each persisted operation table in turn. Returns null when nothing matches or when
		// the owner is neither a Folio nor a Section.
		if (owner instanceof Folio) {
			Operation<?> oper = null;

			// Check if the operation is a Download
			oper = FolioDownload.getDao().queryForId(operationId);
			if (oper != null)
				return oper;

			// Check if the operation is an Update
			oper = FolioUpdate.getDao().queryForId(operationId);
			if (oper != null)
				return oper;

			// Check if the operation is an Archive
			oper = FolioArchive.getDao().queryForId(operationId);
			if (oper != null)
				return oper;

			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", operationId);
		} else if (owner instanceof Section) {
			Operation<?> oper = null;

			// Check if the operation is a Download
			oper = SectionDownload.getDao().queryForId(operationId);
			if (oper != null)
				return oper;

			// Check if the operation is an Update
			oper = SectionUpdate.getDao().queryForId(operationId);
			if (oper != null)
				return oper;

			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", operationId);

		}
		return null;
	}

	// =========================================================================
	// Variables
	// =========================================================================

	// INJECTED FIELDS
	@Inject
	BackgroundExecutor _executor;

	@Inject
	OperationManager _operationManager;

	// OTHER FIELDS
	protected OperationOwner _owner;

	private CountDownLatch _latch = new CountDownLatch(1);

	protected AtomicBoolean _started = new AtomicBoolean(false);

	/**
	 * Whether the {@link #postConstruct()} method has been called.
	 */
	private boolean _hasPostConstructed = false;

	@DatabaseField(id = true, columnName = "id")
	private String _id = null;

	private Object _stateLock = new Object();

	@DatabaseField(columnName = "state")
	private OperationState _state = OperationState.INITIALIZED;

	private Throwable _throwable = null;

	protected T _progress = null;

	@DatabaseField(columnName = "isCancelable")
	protected boolean _isCancelable = false;

	@DatabaseField(columnName = "isPausable")
	protected boolean _isPausable = false;

	@DatabaseField(columnName = "isDeterminate")
	protected boolean _isDeterminate = false;

	@DatabaseField(columnName = "isFailureTerminal")
	protected boolean _isFailureTerminal = true;

	protected ModificationKey _key = null;

	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();

	@DatabaseField(columnName = "isStateChanging")
	private boolean _isStateChanging;

	// Signal members
	@Inject
	SignalFactory _signalFactory;

	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;

	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;

	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;

	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;

	// =========================================================================
	// Object methods
	// =========================================================================

	public Operation() {}

	protected Operation(boolean isStateChanging) {
		_isStateChanging = isStateChanging;
	}

	/**
	 * @see com.syvatro.staug.persistence.PostConstruct#postConstruct()
	 */
	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		// If the object persisted in an active state, when we reconstruct it we
		// need to put it into a paused state.
		if (isActive()) {
			_state = OperationState.PAUSED;
		}

		// Signals exist only from here on. Before postConstruct, setState and updateProgress skip
		// dispatching.
		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();

		_operationManager.registerOperation(this);
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	/**
	 * Sets our owner, and registers ourselves with that owner.
	 * 
	 * @param owner
	 *            (OperationOwner) if null, does nothing.
	 */
	public void setOwner(OperationOwner owner) {
		if (owner != null) {
			_owner = owner;
			_owner.registerOperation(this);
		}
	}

	/**
	 * Runs this operation on the given executor.
	 * 
	 * @throws DoubleStartException
	 *             if the operation has tried to start more than once
	 */
	public void start(Executor executor) throws DoubleStartException {
		// getAndSet makes sure only one caller can ever start a given run.
		if (_started.getAndSet(true)) {
			throw new Operation.DoubleStartException(
					"An Operation can't be started more than once");
		}
		executor.execute(this);
	}

	@Override
	public void run() {
		Thread thread = Thread.currentThread();
		String previousName = thread.getName();
		String newName = getClass().getSimpleName() + "@"
				+ Integer.toHexString(hashCode());
		thread.setName(newName);
		
		// Make sure the operation is marked as started when run directly.
		_started.set(true);

		try {
			// If the operation isn't freshly initialized, honor any pause,
			// cancel or suspend before doing work.
			if (!compareAndSetState(OperationState.INITIALIZED,
					OperationState.ACTIVE)) {
				checkForInterruption();
			}
			doWork();
			// If the state changed while doWork ran, check it first. After a pause and resume the
			// state is ACTIVE again, so the second CAS completes the operation.
			if (!compareAndSetState(OperationState.ACTIVE,
					OperationState.COMPLETED)) {
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE,
						OperationState.COMPLETED);
			}
		} catch (SuspensionException e) {
			setState(OperationState.SUSPENDED);
		} catch (PausedException e) {
			// Stays PAUSED without completing; resume() starts the operation again.
			_started.set(false);
			thread.setName(previousName);
			return;
		} catch (CancellationException e) {
			// PausedException and SuspensionException also extend CancellationException, so they
			// are caught first.
			setState(OperationState.CANCELLED);
		} catch (Throwable e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
			synchronized (_throwableLock) {
				_throwable = e;
			}
			setState(OperationState.FAILED);
			// A non-terminal failure skips cleanUp and leaves whatever doWork produced in place.
			if (isFailureTerminal()) {
				cleanUp();
			}
		}
		try {
			triggerCompletion(false);
		} catch (OperationException e) {
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		// Restores the thread name, because executor threads are reused.
		thread.setName(previousName);
	}

	/**
	 * Dispatches the work done signal and, unless the operation failed with a
	 * non-terminal failure, notifies the owner and the OperationManager.
	 * 
	 * @param force
	 *            notify the owner and the OperationManager regardless of the
	 *            failure state
	 * @throws OperationException
	 */
	protected void triggerCompletion(boolean force) throws OperationException {
		// Resetting _started lets resume() start this operation again later. The latch is what
		// rejects a second completion within one run.
		if (_started.getAndSet(false)) {
			if (_latch.getCount() == 0) {
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION,
						"triggerCompletion has already been called!");
			}
			_latch.countDown();
			_workDoneSignal.dispatch(this);
		}
		// Notify our OperationOwner and the OperationManager when forced,
		// when we didn't fail, or when the failure is terminal.
		if (force || getState() != OperationState.FAILED
				|| isFailureTerminal()) {
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}
	}

	/**
	 * This does nothing. Subclasses will override to inject their work here.
	 * Note that exceptions thrown here will be caught by the Operation.run
	 * method and will mark the operation as failed.
	 * 
	 * @throws Throwable
	 */
	protected void doWork() throws Throwable {

	}

	/**
	 * Checks whether the operation was paused, cancelled or suspended. A
	 * paused operation waits for resume, or throws a PausedException if
	 * throwOnPause is set.
	 * 
	 * @throws InterruptedException
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause)
			throws InterruptedException {
		if (wasInterrupted()) {
			if (isPaused()) {
				try {
					if (throwOnPause) {
						throw new Operation.PausedException();
					} else {
						waitForResume();
					}
				} catch (InterruptedException e) {
					// Operation was interrupted; check the state
					// and throw the according exception
					if (isCancelled()) {
						cleanUp();
						throw new CancellationException();
					}
					if (isSuspended()) {
						throw new SuspensionException();
					} else {
						// Otherwise pass the interrupt on
						throw e;
					}
				}
			} else {
				if (isCancelled()) {
					cleanUp();
					throw new CancellationException();
				}
				throw new SuspensionException();
			}
		}
	}

	protected void checkForInterruption() throws InterruptedException {
		checkForInterruption(false);
	}

	protected boolean wasInterrupted() {
		synchronized (_stateLock) {
			return _state == OperationState.PAUSED
					|| _state == OperationState.CANCELLED
					|| _state == OperationState.SUSPENDED;
		}
	}

	protected void waitForResume() throws InterruptedException {
		// Looping on the state guards against spurious wakeups.
		while (getState() == OperationState.PAUSED) {
			wait();
			synchronized (_stateLock) {
				// If we're awakened by a cancel or suspend, throw
				// an exception
				if ((_state == OperationState.CANCELLED)
						|| (_state == OperationState.SUSPENDED)) {
					// Converted by checkForInterruption into CancellationException or
					// SuspensionException.
					throw new InterruptedException(
							"Operation was halted via cancel or suspend");
				}
			}
		}
	}

	protected void updateProgress(T progress) {
		synchronized (_progressLock) {
			setProgress(progress);
			if (_progressSignal != null) {
				_progressSignal.dispatch(this);
			}
		}
	}

	protected void setProgress(T progress) {
		synchronized (_progressLock) {
			_progress = progress;
		}
	}

	protected void cleanUp() {

	}

	public boolean compareAndSetState(OperationState expected,
			OperationState newState) {

		synchronized (_stateLock) {
			boolean set = false;
			if (_state.equals(expected)) {
				// setState takes _stateLock again, which is allowed because Java monitors are
				// reentrant.
				setState(newState);
				set = true;
			}
			return set;
		}
	}

	/**
	 * Pauses the operation if it is pausable and active or initialized.
	 */
	public boolean pause() {
		synchronized (_stateLock) {
			boolean result = true;
			// Pausing an operation that is already paused still returns true. Otherwise only a
			// pausable ACTIVE or INITIALIZED operation can be paused.
			if (!_state.equals(OperationState.PAUSED)) {
				if (_isPausable
						&& (_state.equals(OperationState.ACTIVE) || _state
								.equals(OperationState.INITIALIZED))) {
					setState(OperationState.PAUSED);
				} else {
					result = false;
				}
			}
			return result;
		}
	}

	public boolean resume() {
		boolean result;
		// Read before the state changes: a paused run woken below may complete, and clear
		// _started, before the check further down; it must not be started again.
		boolean wasStarted = _started.get();
		synchronized (this) {

			synchronized (_stateLock) {
				if (_state.equals(OperationState.PAUSED)) {
					setState(OperationState.ACTIVE);
					// When we get back, we're going to check the new state
					notifyAll();
					result = true;
				} else {
					result = false;
				}
			}
		}
		// _started is false before the first start and after each completion. In either case the
		// operation is restarted with a fresh latch.
		if (!wasStarted) {
			try {
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				start(_executor);
				return true;
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.OPERATIONS,
						e,
						"Tried to start this operation [%s], but it was already started.",
						this);
			}
		}
		return result;
	}

	public boolean cancel() {
		boolean result = true;
		if (_isCancelable) {
			// store the state so we check it outside the lock
			boolean wasFailed = false;
			boolean wasCancelled = false;
			synchronized (_stateLock) {
				if (_state == OperationState.COMPLETED) {
					return false;
				}
				wasFailed = (_state == OperationState.FAILED);
				wasCancelled = (_state == OperationState.CANCELLED);
				setState(OperationState.CANCELLED);
			}
			// if we weren't started or had failed
			if (!_started.get() || wasFailed) {
				if (wasCancelled) {
					// if we were already cancelled
					synchronized (this) {
						notifyAll();
					}
				} else {
					cleanUp();
					try {
						triggerCompletion(true);
					} catch (OperationException e) {
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			} else {
				// if we were started and not in a failed state.
				synchronized (this) {
					notifyAll();
				}
			}
		} else {
			return false;
		}
		return result;
	}

	public boolean suspend() {
		boolean wasStarted = _started.get();
		setState(OperationState.SUSPENDED);
		synchronized (this) {
			notifyAll();
		}
		// A running operation completes from run().
		if (wasStarted) {
			return true;
		}
		// Completion runs on the executor, with force set so the owner and the manager are
		// notified even if the operation had failed.
		_executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					triggerCompletion(true);
				} catch (OperationException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
		});
		return true;
	}

	// =========================================================================
	// Getters/setters
	// =========================================================================

	public String getId() {
		synchronized (_idLock) {
			return _id;
		}
	}

	public void setId(String id) {
		synchronized (_idLock) {
			_id = id;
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

	protected OperationState setState(OperationState newState) {
		synchronized (_stateLock) {
			OperationState oldState = _state;
			// Dispatches only on a real change and returns the previous state.
			if (!_state.equals(newState)) {
				_state = newState;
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
		// Relies on the declaration order of OperationState: COMPLETED and every constant after it
		// count as done.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	public boolean isCancelable() {
		return _isCancelable;
	}

	public boolean isPausable() {
		return _isPausable;
	}

	public boolean isDeterminate() {
		return _isDeterminate;
	}

	public boolean isFailureTerminal() {
		synchronized (_isFailureTerminalLock) {
			return _isFailureTerminal;
		}
	}

	public T getProgress() {
		synchronized (_progressLock) {
			return _progress;
		}
	}

	public Throwable getThrowable() {
		synchronized (_throwableLock) {
			return _throwable;
		}
	}
	
	public boolean isStateChanging() {
		return _isStateChanging;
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
		_key = key;
	}

}
