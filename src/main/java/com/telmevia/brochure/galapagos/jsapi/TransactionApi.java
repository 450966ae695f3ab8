/*
 * Connects library operations to the JavaScript API named transactionManager. JavaScript creates a
 * transaction through add, which picks an OperationFactory method from the type string and then
 * either registers the new operation or tells JavaScript to drop the id. It controls a transaction
 * through call, which cuts the id out of the action path and invokes start, pause, resume, cancel
 * or suspend. Registered operations are kept in _allOperations, keyed by id, and their signals
 * send state, step, progress and error updates back under _allTransactions['id']. onActivate
 * builds the signal handlers once, before the base activation, so getInitJson can report and
 * register operations already running.
 */
package com.telmevia.brochure.galapagos.jsapi;

import android.app.Activity;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.entitlement.exceptions.EntitlementException;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.BaseFolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioArchive;
import com.telmevia.brochure.galapagos.library.operation.FolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioDownloadProgress;
import com.telmevia.brochure.galapagos.library.operation.FolioPurchase;
import com.telmevia.brochure.galapagos.library.operation.FolioUpdate;
import com.telmevia.brochure.galapagos.library.operation.LibraryUpdate;
import com.telmevia.brochure.galapagos.library.operation.LoadPreview;
import com.telmevia.brochure.galapagos.library.operation.Operation;
import com.telmevia.brochure.galapagos.library.operation.OperationFactory;
import com.telmevia.brochure.galapagos.library.operation.OperationManager;
import com.telmevia.brochure.galapagos.library.operation.OperationOwner;
import com.telmevia.brochure.galapagos.library.operation.OperationState;
import com.telmevia.brochure.galapagos.library.operation.ViewFolio;
import com.telmevia.brochure.galapagos.library.operation.exceptions.DistributionException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.FolioDownloadException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.ManifestRetrievalFailedException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.MetadataRetrievalFailedException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.NetworkUnavailableException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.OperationException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.PartDownloadException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.PurchasingException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.SectionDownloadException;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges library operations to the JavaScript transactionManager API.
 *
 */
@Singleton
public class TransactionApi extends JsApiService {

	/**
	 * Type strings exchanged with JavaScript. getOperationType maps operation classes back to
	 * these values, but it has no case for the sign-in or sign-out types.
	 */
	protected static final String TRANSACTION_LIBRARY_UPDATE = "LibraryUpdateTransaction";
	protected static final String TRANSACTION_DOWNLOAD = "DownloadTransaction";
	protected static final String TRANSACTION_UPDATE = "UpdateTransaction";
	protected static final String TRANSACTION_ARCHIVE = "ArchiveTransaction";
	protected static final String TRANSACTION_LOGIN = "UserSigninTransaction";
	protected static final String TRANSACTION_LOGOUT = "UserSignoutTransaction";
	protected static final String TRANSACTION_PREVIEW_IMAGE = "PreviewImageTransaction";
	protected static final String TRANSACTION_VIEW = "ViewTransaction";
	protected static final String TRANSACTION_PURCHASE = "PurchaseTransaction";

	protected static final String STEP_KEY = "step";
	protected static final String ERROR_KEY = "error";
	protected static final String CODE_KEY = "code";
	protected static final String TYPE_KEY = "type";
	protected static final String USERNAME_KEY = "username";
	protected static final String FOLIO_KEY = "folio";

	protected static final String PREVIEW_IMAGE_KEY = "previewImageURL";
	protected static final String HEIGHT_KEY = "height";
	protected static final String WIDTH_KEY = "width";
	protected static final String IS_PORTRAIT_KEY = "isPortrait";

	/**
	 * Every update for one transaction goes to the path _allTransactions['id'], and add and remove
	 * notices go to _allTransactions itself.
	 */
	protected static final String ALL_TRANSACTION_KEY = "_allTransactions";

	protected static final String API_NAME = "transactionManager";
	/**
	 * Scale used by normalizeProgress, so progress reaches JavaScript as a percentage from 0 to
	 * 100.
	 */
	private static final int MAX_PROGRESS = 100;

	@Inject BackgroundExecutor _executor;
	@Inject OperationManager _operationManager;
	@Inject OperationFactory _libraryOperationFactory;
	@Inject LibraryModel _libraryModel;
	@Inject AuthenticationProvider _authenticationProvider;

	/**
	 * The handlers stay null until init runs. The generic pair serves plain operations, and the
	 * three download handlers serve BaseFolioDownload operations.
	 */
	private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
	private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
	private Signal.Handler<Operation<Void>> _operationRemovedHandler;
	/**
	 * Holds the operations known to JavaScript. operationComplete removes entries by
	 * operation.getId(), so an operation has to be registered under that same id to be removed.
	 */
	protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();

    @Inject
    public TransactionApi() {
    }

	@Override
	public String getName() {
		// getInitJson sends this name as the path, and call expects action paths to begin with it.
		return API_NAME;
	}

	@Override
	public JSONObject onActivate() {
		// Handlers must exist before getInitJson registers current operations, so init runs ahead
		// of the base activation. They are made once: operations registered before a deactivation
		// keep them, and registering such an operation again then adds no second handler.
		if (_operationRemovedHandler == null) {
			init();
		}
		return super.onActivate();
	}

	/**
	 * Both removal handlers lead to onOperationRemove and both state handlers lead to
	 * onOperationStateChange. Separate instances exist because download signals carry
	 * Operation<FolioDownloadProgress> instead of Operation<Void>.
	 */
	private void init() {
		_operationRemovedHandler = new Signal.Handler<Operation<Void>>() {
			@Override
			public void onDispatch(final Operation<Void> signal) {
				onOperationRemove(signal);
			}
		};

		_operationStateChangeHandler = new Signal.Handler<Operation<Void>>() {
			@Override
			public void onDispatch(final Operation<Void> signal) {
				onOperationStateChange(signal);
			}
		};

		_downloadCompleteHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(final Operation<FolioDownloadProgress> signal) {
				onOperationRemove(signal);
			}
		};

		_downloadStateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
			@Override
			public void onDispatch(final Operation<FolioDownloadProgress> signal) {
				onOperationStateChange(signal);
			}
		};

		_downloadProgressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
			// One handler instance is added to every registered download, so this single
			// _lastProgress is compared against whichever download reported last.
			private int _lastProgress = -1;

			@Override
			public void onDispatch(Operation<FolioDownloadProgress> signal) {
				try {
					FolioDownloadProgress progress = signal.getProgress();
					// Only report when the progress changes by at least 0.1%
					int newProgress = (int)(progress.getBytesDownloaded() * 1000.0 / progress.getTotalBytes());

					if(newProgress != _lastProgress) {
						_lastProgress = newProgress;
						JSONObject update = new JSONObject();
						update.put(STEP_KEY, getDownloadStep(signal));
						// The update carries the step and the percentage together. In the example
						// above, 512 of 2048 bytes sends a progress of 25.0.
						update.put("progress", normalizeProgress(progress));
						sendTransactionUpdate(update, signal);
					}
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
	}

	@Override
	protected JSONObject getInitJson() {
		// Builds {"path":"transactionManager","update":{"_allTransactions":[...]}} from the
		// operations that are currently running. A JSONException makes the method return null.
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject();
			jsonObj.put("path", getName());
			JSONObject update = new JSONObject();

			JSONArray transactions = new JSONArray();
			for(Operation operation : _operationManager.getCurrentOperations().values()) {
				OperationOwner owner = operation.getOwner();
				// Only operations owned by a Folio are reported. Any other operation is neither
				// reported nor tracked here.
				if (owner != null && owner instanceof Folio) {
					Folio folio = (Folio) owner;
					JSONObject transaction = getOperationPropsJSON(operation);
					transaction.put("id", operation.getId());
					transaction.put(FOLIO_KEY, folio.getId());
					transaction.put(TYPE_KEY, getOperationType(operation));
					transactions.put(transaction);

					// Registration subscribes the handlers, so init has to have run first.
					// onActivate takes care of this before the base activation.
					registerOperation(operation, operation.getId());
				}
			}

			update.put(ALL_TRANSACTION_KEY, transactions);
			jsonObj.put("update", update);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			jsonObj = null;
		}
		return jsonObj;
	}

	/**
	 * This is new transaction from Javascript
	 * @param action
	 */
	@Override
	protected void add(final JsApiAction action) {
		try {
			// type and id are required. getString throws when either is missing, the catch below
			// only logs, and no remove notice is sent back.
			String type = action.data.getString(TYPE_KEY);
			String guid = action.data.getString("id");

			Operation<?> operation = null;

			// optString returns an empty string when the key is absent, so the folio stays null
			// and every folio-based type falls through to the remove notice.
			String folioId = action.data.optString(FOLIO_KEY);
			Folio folio = null;
			if (!Strings.isNullOrEmpty(folioId)) {
				folio = _libraryModel.getFolios().get(folioId);
			}

			if (type.equals(TRANSACTION_LIBRARY_UPDATE)) {
				// Library-wide operations are created only when no state-changing operation is
				// already running on the library model.
				if (null == _libraryModel.getCurrentStateChangingOperation()) {
					operation = _libraryOperationFactory.createUpdate(guid, _libraryModel);
				}
			} else if (type.equals(TRANSACTION_PREVIEW_IMAGE)) {
				if (null != folio) {
					boolean isPortrait = action.data.optBoolean(IS_PORTRAIT_KEY);
					int width = action.data.optInt(WIDTH_KEY);
					int height = action.data.optInt(HEIGHT_KEY);

					operation = _libraryOperationFactory.createLoadPreview(guid, folio,
							isPortrait ? Orientation.PORTRAIT  : Orientation.LANDSCAPE, width,
							height);
				}
			} else if (type.equals(TRANSACTION_DOWNLOAD)) {
				// Download, update, archive and purchase also need the folio to allow a new
				// state-changing operation. Preview and view need only that the folio exists.
				if (null != folio && folio.isNewStateChangingOperationAllowed()) {
					operation = _libraryOperationFactory.createFolioDownload(guid, folio);
				}
			} else if (type.equals(TRANSACTION_VIEW)) {
				if (null != folio) {
					operation = _libraryOperationFactory.createViewFolio(guid, folio);
				}
			} else if (type.equals(TRANSACTION_UPDATE)) {
				if (null != folio && folio.isNewStateChangingOperationAllowed()) {
					operation = _libraryOperationFactory.createFolioUpdate(guid, folio);
				}
			} else if (type.equals(TRANSACTION_ARCHIVE)) {
				if (null != folio && folio.isNewStateChangingOperationAllowed()){
					operation = _libraryOperationFactory.createFolioArchive(guid, folio);
				}
			} else if (type.equals(TRANSACTION_PURCHASE)) {
				if (null != folio &&  folio.isNewStateChangingOperationAllowed()) {
					// A purchase is created only when the current activity is a LibraryActivity.
					// With any other activity, or none, it falls through to the remove notice.
					Activity activity = MainApplication.getCurrentActivity();
					if ((activity instanceof LibraryActivity)) {
						operation = _libraryOperationFactory.createFolioPurchase(guid, folio, (LibraryActivity) activity);
					}
				}
			} else if (type.equals(TRANSACTION_LOGIN)) {
				if (null == _libraryModel.getCurrentStateChangingOperation()) {
					String username = action.data.optString(USERNAME_KEY);
					String password = action.data.optString("password");
					operation = _libraryOperationFactory.createSignIn(guid, username, password);
				}
			} else if (type.equals(TRANSACTION_LOGOUT)) {
				if (null == _libraryModel.getCurrentStateChangingOperation()) {
					operation = _libraryOperationFactory.createSignOut(guid);
				}
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
			}

			// The operation is only registered and described here. Nothing starts until JavaScript
			// sends a start call. An unknown type, a missing folio or a refused precondition all
			// lead to the remove notice, so JavaScript drops its pending transaction.
			if (null != operation) {
				registerOperation(operation, guid);
				sendOperationProperties(operation);
			} else {
				sendRemoveSignal(guid);
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
		}
	}

	/**
	 * This is calling from javascript to control the transaction
	 * @param action
	 */
	@Override
	protected void call(final JsApiAction action) {
		try {
			// Only the lengths of the prefix and suffix are used, not their text. For
			// "transactionManager._allTransactions['abc']" (42 characters), keyLength is 37 and
			// valLength is 40, which yields "abc". A path shorter than 39 characters makes
			// substring throw, and that exception is not caught here.
			int keyLength = "transactionManager._allTransactions['".length();
			int valLength = action.path.length() - "']".length();
			String guid = action.path.substring(keyLength, valLength);
			Operation<?> operation = _allOperations.get(guid);
			// Method names other than the five handled below do nothing and log nothing.
			String method = action.data.getString("method");
			if (null != operation && null != method) {
				if (method.equals("start")) {
					try {
						// The operation runs on the injected background executor. A second start
						// is only logged.
						operation.start(_executor);
					} catch (Operation.DoubleStartException e) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
					}
				} else if (method.equals("pause")) {
					// pause, resume, cancel and suspend report refusal by returning false. The
					// refusal is only logged, and nothing is sent back to JavaScript.
					if (!operation.pause()) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", guid);
					}
				} else if (method.equals("resume")) {
					if (!operation.resume()) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", guid);
					}
				} else if (method.equals("cancel")) {
					if (!operation.cancel()) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", guid);
					}
				} else if (method.equals("suspend")) {
					if (!operation.suspend()) {
						DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", guid);
					}
				}
			} else {
				DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript is not recognized by native viewer");
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	/**
	 * Tracks the operation under the given id and subscribes to its signals
	 * @param operation
	 * @param guid
	 */
	protected void registerOperation(Operation<?> operation, String guid) {
		// A later registration under the same id replaces the earlier map entry, but it does not
		// remove the handlers from the earlier operation.
		_allOperations.put(guid, operation);

		// Downloads also get the progress handler. Other operations get only the removal and state
		// handlers.
		if(operation instanceof BaseFolioDownload) {
			BaseFolioDownload download = (BaseFolioDownload) operation;
			download.getRemovedSignal().add(_downloadCompleteHandler);
			download.getStateChangeSignal().add(_downloadStateChangeHandler);
			download.getProgressSignal().add(_downloadProgressHandler);
		} else {
			((Signal) operation.getRemovedSignal()).add(_operationRemovedHandler);
			((Signal) operation.getStateChangeSignal()).add(_operationStateChangeHandler);
		}
	}

	/**
	 * Send all properties including is cancellable, pausable, etc
	 * @param operation
	 */
	private void sendOperationProperties(Operation<?> operation){
		try {
			// Sent right after add registers the operation, so JavaScript learns the capabilities
			// and initial state before any signal fires.
			JSONObject json = getOperationPropsJSON(operation);
			sendTransactionUpdate(json, operation);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Build operation properties
	 * @param operation represents operation
	 * @return properties in JSON object without folioId, guid, type.
	 */
	private JSONObject getOperationPropsJSON(Operation<?> operation) {
		JSONObject json = new JSONObject();

		// A null operation yields an empty object, which is still sent as an update.
		if (null != operation) {
			try {
				json.put("isCancelable", operation.isCancelable());
				json.put("isPausable", operation.isPausable());
				json.put("isDeterminate", operation.isDeterminate());
				json.put("state", getOperationState(operation));

				// Only download operations carry a step and a percentage, derived from their
				// current FolioDownloadProgress.
				if (operation instanceof BaseFolioDownload) {
					json.put(STEP_KEY, getDownloadStep((BaseFolioDownload) operation));
					json.put("progress", normalizeProgress((FolioDownloadProgress) operation.getProgress()));
				}
			} catch (JSONException e) {
				DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
			}
		}

		return json;
	}

	/**
	 * Remove from the operation and send error to JS
	 * @param operation
	 */
	private void operationComplete(Operation<?> operation) {
		// The entry is removed before anything is sent, so a call that arrives while this method
		// runs no longer finds the operation.
		_allOperations.remove(operation.getId());
		try {
			Throwable throwable = operation.getThrowable();
			// When there is a throwable, the error update goes out before the remove notice, so
			// JavaScript sees the error while the transaction still exists. Without a throwable,
			// only the remove notice is sent.
			if (null != throwable) {
				JSONObject error = new JSONObject();
				if (throwable instanceof ViewerException) {
					error.put(CODE_KEY, getErrorCode((ViewerException) throwable));
				} else {
					error.put(CODE_KEY, getGenericErrorCode(throwable));
				}

				JSONObject update = new JSONObject();
				update.put(ERROR_KEY, error);
				sendTransactionUpdate(update, operation);
			}

			sendRemoveSignal(operation.getId());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Send remove signal to JS
	 * @param guid
	 */
	private void sendRemoveSignal(String guid) {
		try {
			JSONObject update = new JSONObject();
			// Sends {"remove":"id"} to the _allTransactions path. add uses this for refused
			// transactions and operationComplete uses it for finished ones.
			update.put("remove", guid);
			sendUpdate(update, ALL_TRANSACTION_KEY);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Callback method for operation state change
	 * @param operation
	 */
	private void onOperationStateChange(Operation<?> operation) {
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s",
				operation.getState());
		try {
			JSONObject props = new JSONObject();
			// Reports the state code from getOperationState, not the enum name.
			props.put("state", getOperationState(operation));

			// A preview sends the path of its image along with the state, and a download sends its
			// current step.
			if (operation instanceof LoadPreview) {
				props.put(PREVIEW_IMAGE_KEY, ((LoadPreview)operation).getPreviewImagePath());
			} else if(operation instanceof BaseFolioDownload) {
				props.put(STEP_KEY, getDownloadStep((BaseFolioDownload) operation));
			}
			sendTransactionUpdate(props, operation);
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
	}

	/**
	 * Callback method when operation removed
	 * @param operation
	 */
	private void onOperationRemove(Operation<?> operation) {
		DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed",
				operation.getId());

		if(operation instanceof BaseFolioDownload) {
			// A failed operation whose failure is not terminal keeps its handlers, so later
			// signals still reach JavaScript. Every other operation is unsubscribed.
			// operationComplete runs in both cases.
			if (OperationState.FAILED != operation.getState() || operation.isFailureTerminal()) {
				((Signal) operation.getRemovedSignal()).remove(_downloadCompleteHandler);
				((Signal) operation.getProgressSignal()).remove(_downloadProgressHandler);
				((Signal) operation.getStateChangeSignal()).remove(_downloadStateChangeHandler);
			}
		} else {
			if (OperationState.FAILED != operation.getState() || operation.isFailureTerminal()) {
				((Signal) operation.getRemovedSignal()).remove(_operationRemovedHandler);
				((Signal) operation.getStateChangeSignal()).remove(_operationStateChangeHandler);
			}
		}

		operationComplete(operation);
	}

	/**
	 * Send the updated transaction to JS
	 * @param update
	 * @param operation
	 * @throws JSONException
	 */
	private void sendTransactionUpdate(JSONObject update, Operation<?> operation) throws JSONException{
		JSONObject event = new JSONObject();
		event.put("update", update);

		// For an operation with id "abc", the update is sent to the path _allTransactions['abc']
		// as {"update":{...}}.
		sendUpdate(event, ALL_TRANSACTION_KEY + "['" + operation.getId() + "']");
	}

	/**
	 * Get progress as percentage
	 * @param progress
	 * @return
	 */
	private float normalizeProgress(FolioDownloadProgress progress) {
		// Example: a download with 512 of 2048 bytes gives (512 / 2048) * 100 = 25.0.
		double total = progress.getTotalBytes();
		double current = progress.getBytesDownloaded();

		return (float)((current/total) * MAX_PROGRESS);
	}

	/**
	 * Getting current operation status
	 * @param operation
	 * @return
	 */
	private int getOperationState(Operation<?> operation) {
		// Codes sent to JavaScript are 0 for initialized, 100 for paused, 200 for active, 400 for
		// completed, -100 for failed, and -1 for cancelled or suspended. Any other state stays at
		// 0.
		int state = 0;
		OperationState operationState = operation.getState();

		if (operationState == OperationState.INITIALIZED) {
			state = 0;
		} else if (operationState == OperationState.PAUSED) {
			state = 100;
		} else if (operationState == OperationState.ACTIVE) {
			state = 200;
		} else if(operationState == OperationState.COMPLETED) {
			state = 400;
		} else if(operationState == OperationState.FAILED) {
			// A failed download is reported with the paused code, 100, while any other failed
			// operation gets -100.
			if ( operation instanceof BaseFolioDownload ) {
				state = 100;
			} else {
				state = -100;
			}
		} else if (operationState == OperationState.CANCELLED) {
			state = -1;
		} else if (operationState == OperationState.SUSPENDED) {
			state = -1;
		}

		return state;
	}

	/**
	 * Get folio download progress step
	 * @param operation
	 * @return
	 */
	private int getDownloadStep(Operation<FolioDownloadProgress> operation) {
		// The step depends on the declaration order of the enum. States declared before
		// DOWNLOADING give 0, DOWNLOADING gives 1, and later states give 2, so reordering the enum
		// changes what JavaScript receives.
		FolioDownloadProgress.State state = operation.getProgress().getState();

		if (state.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
			return 0;
		} else if (state.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
			return 2;
		} else {
			return 1;
		}
	}
	
	/**
	 * Return type of operation and it should match the constant in this class.
	 * 
	 * @param operation
	 * @return
	 */
	private String getOperationType(Operation<?> operation) {
		// The first matching class decides the type. An operation matching none of the classes is
		// reported with an empty type string.
		String type = "";
		
		if (operation instanceof FolioDownload) {
			type = TRANSACTION_DOWNLOAD;
		} else if (operation instanceof FolioUpdate) {
			type = TRANSACTION_UPDATE;
		} else if (operation instanceof LoadPreview) {
			type = TRANSACTION_PREVIEW_IMAGE;
		} else if (operation instanceof LibraryUpdate) {
			type = TRANSACTION_LIBRARY_UPDATE;
		} else if (operation instanceof ViewFolio) {
			type = TRANSACTION_VIEW;
		} else if (operation instanceof FolioArchive) {
			type = TRANSACTION_ARCHIVE;
		} else if (operation instanceof FolioPurchase) {
			type = TRANSACTION_PURCHASE;
		}
		
		return type;
		
	}

	/**
	 * Return the error code from the exceptions
	 * @param throwable
	 * @return
	 */
	private int getGenericErrorCode(Throwable throwable) {
		// An unknown host gets the same -100 code that getErrorCode gives
		// NetworkUnavailableException. Every other non-viewer exception gets -900.
		if(throwable instanceof UnknownHostException) {
			return -100;
		} else {
			return -900;
		}

	}

	/**
	 * Return the error code from the exceptions
	 * @param e
	 * @return
	 */
	private int getErrorCode(ViewerException e) {
		// Maps viewer exceptions to the error codes reported to JavaScript

		int code = -150;

		// The checks run in order and the first matching class decides the code. An error code not
		// listed in a branch falls to that branch's default. Example: a DistributionException with
		// BAD_RESPONSE gives -510, and one with INVALID_TICKET gives -150.
		if (e instanceof DistributionException) {
			switch (e.getErrorCode()) {
				case INVALID_TICKET:
					code = -150;
					break;
				case BAD_RESPONSE:
				case UNEXPECTED_CONTENT_TYPE:
					code = -510;
					break;
				default:
					code = -110;
					break;
			}
		} else if (e instanceof FolioDownloadException) {
			switch (e.getErrorCode()) {
				case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				case APP_VERSION_NOT_SUPPORTED:
					code = -400;
					break;
				case DOWNLOAD_VERIFICATION_FAILED:
					code = -300;
					break;
				case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				case EXTERNAL_STORAGE_ERROR:
				case SD_FILESYSTEM_ERROR:
					code = -500;
					break;
				case ENTITLEMENT_VERIFICATION_FAILED:
					code = -150;
					break;
				case DOWNLOAD_COMPLETE_NOT_ACCEPTED:
					code = -100;
					break;
				default:
					code = -900;
					break;
			}
		} else if (e instanceof EntitlementException) {
			switch (e.getErrorCode()) {
				case INVALID_CREDENTIALS:
					code = -150;
					break;
				default:
					code = -900;
					break;
			}
		} else if (e instanceof ManifestRetrievalFailedException) {
			// Manifest, metadata, section and part retrieval failures all share -510 with the
			// bad-response distribution codes.
			code = -510;
		} else if (e instanceof MetadataRetrievalFailedException) {
			code = -510;
		} else if (e instanceof NetworkUnavailableException) {
			code = -100;
		} else if (e instanceof OperationException) {
			// Checked before the purchasing, section and part exceptions, so an exception that is
			// also an OperationException gets -900 here.
			code = -900;
		} else if (e instanceof PurchasingException) {
			code = -210;
		} else if (e instanceof SectionDownloadException) {
			code = -510;
		} else if (e instanceof PartDownloadException) {
			code = -510;
		} else {
			//catch-all error
			code = -900;
		}

		return code;
	}
}
