/*
 * Bridges the viewer's library operations to JavaScript under the name transactionManager, where
 * each operation is a transaction keyed by a client-chosen id. JavaScript adds a transaction
 * through add, which builds the matching operation through the factory, registers it and echoes
 * its properties. JavaScript then drives the operation through call with start, pause, resume,
 * cancel or suspend. Signal handlers attached in registerSignalHandler turn state, progress and
 * removal signals into JSON updates addressed to _allTransactions['id']. The _allOperations map
 * links ids to live operations from registration until operationComplete drops them, and init must
 * run, via onActivate, so the handler fields are set before any is attached.
 */
package com.syvatro.staug.jsapi;

import android.app.Activity;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.ViewerExceptionCode;
import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.entitlement.exceptions.EntitlementException;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.BaseFolioDownload;
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioDownloadProgress;
import com.syvatro.staug.library.operation.FolioPurchase;
import com.syvatro.staug.library.operation.FolioUpdate;
import com.syvatro.staug.library.operation.GetFolioInfo;
import com.syvatro.staug.library.operation.LibraryUpdate;
import com.syvatro.staug.library.operation.LoadPreview;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.library.operation.OperationManager;
import com.syvatro.staug.library.operation.OperationOwner;
import com.syvatro.staug.library.operation.OperationState;
import com.syvatro.staug.library.operation.ViewFolio;
import com.syvatro.staug.library.operation.exceptions.DistributionException;
import com.syvatro.staug.library.operation.exceptions.FolioDownloadException;
import com.syvatro.staug.library.operation.exceptions.ManifestRetrievalFailedException;
import com.syvatro.staug.library.operation.exceptions.MetadataRetrievalFailedException;
import com.syvatro.staug.library.operation.exceptions.NetworkUnavailableException;
import com.syvatro.staug.library.operation.exceptions.OperationException;
import com.syvatro.staug.library.operation.exceptions.PartDownloadException;
import com.syvatro.staug.library.operation.exceptions.PurchasingException;
import com.syvatro.staug.library.operation.exceptions.SectionDownloadException;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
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
 * One instance per injector, so every mediator and every activation share the same operation map
 * and handler fields.
 */
@Singleton
public class TransactionApi extends JsApiService {

  @Inject
  public TransactionApi() {
  }

  /**
   * Filled by field injection after the no-argument constructor runs, so they are still null
   * inside the constructor.
   */
  @Inject LibraryModel _libraryModel;
  @Inject OperationManager _operationManager;
  @Inject OperationFactory _libraryOperationFactory;
  @Inject AuthenticationProvider _authenticationProvider;
  @Inject BackgroundExecutor _executor;

  /**
   * Created in init and shared by every operation of their kind. The plain handlers go on
   * non-download operations and the FolioDownloadProgress ones on BaseFolioDownload instances, so
   * onOperationRemove can detach them by reference.
   */
  private Signal.Handler<Operation<Void>> _operationRemovedHandler;
  private Signal.Handler<Operation<Void>> _operationStateChangeHandler = null;
  private Signal.Handler<Operation<FolioDownloadProgress>> _downloadCompleteHandler = null;
  private Signal.Handler<Operation<FolioDownloadProgress>> _downloadStateChangeHandler = null;
  private Signal.Handler<Operation<FolioDownloadProgress>> _downloadProgressHandler = null;
  /**
   * Id to operation lookup used by call. Entries are added in registerSignalHandler, where a
   * repeated id replaces the earlier operation, and dropped in operationComplete.
   */
  protected Map<String, Operation<?>> _allOperations = new HashMap<String, Operation<?>>();

  private static final String KEY_ERROR_CODE = "code";

  /**
   * Codes reported to JavaScript in the error object's code field. getErrorCode and
   * getGenericErrorCode pick among them, and -900 is the fallback for anything unmatched.
   */
  private static final int ERROR_CODE_INTERNET_ERROR = -100;
  private static final int ERROR_CODE_DISTRIBUTION_ERROR = -110;
  private static final int ERROR_CODE_INVALID_CREDENTIALS = -150;
  private static final int ERROR_CODE_PURCHASE_FAILED = -210;
  private static final int ERROR_CODE_VERIFICATION_FAILED = -300;
  private static final int ERROR_CODE_UNSUPPORTED = -400;
  private static final int ERROR_CODE_NOT_ENOUGH_SPACE = -500;
  private static final int ERROR_CODE_BAD_RESPONSE = -510;
  private static final int ERROR_CODE_GENERIC = -900;


  @Override
  public String getName() {
    return "transactionManager";
  }

  @Override
  public JSONObject onActivate() {
    // Handlers are rebuilt before the base activation runs, so each activation gets fresh handler
    // instances.
    init();
    return super.onActivate();
  }

  /**
   * Wraps the instance methods in Signal handlers. Download completion reuses onOperationRemove
   * and download state change reuses onOperationStateChange, so downloads and other operations
   * share the same JSON logic and differ only in which signals they hear.
   */
  private void init() {
    _operationRemovedHandler =
      new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> message) {
          onOperationRemove(message);
        }
      };

    _operationStateChangeHandler =
      new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> message) {
          onOperationStateChange(message);
        }
      };

    _downloadCompleteHandler =
      new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> message) {
          onOperationRemove(message);
        }
      };

    _downloadStateChangeHandler =
      new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> message) {
          onOperationStateChange(message);
        }
      };

    _downloadProgressHandler =
      new Signal.Handler<Operation<FolioDownloadProgress>>() {
        // One counter for every download this handler is attached to. It starts at -1 so the first
        // dispatch always sends.
        private int lastFP = -1;
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> message) {
          try {
            FolioDownloadProgress snapshot = message.getProgress();
            // progress in tenths of a percent, so only visible changes are sent
            int fp = (int)(snapshot.getBytesDownloaded() * 1000.0 / snapshot.getTotalBytes());
            // Example: 512 of 2048 bytes gives 250, so one update is sent and further dispatches
            // still at 250 are dropped; the progress sent is 25.0 from normalizeProgress.
            if(fp != lastFP) {
              lastFP = fp;
              JSONObject props = new JSONObject();
              props.put("step", getDownloadStep(message));
              props.put("progress", normalizeProgress(snapshot));
              sendTransactionUpdate(props, message);
            }
          } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
          }
        }
      };
  }

  /**
   * Builds the initial state for JavaScript: the path plus an update listing every current
   * operation whose owner is a Folio, with its properties, id, folio id and type. Any
   * JSONException yields null instead of a partial object.
   */
  @Override
  protected JSONObject getInitJson() {
    JSONObject retVal = null;
    try {
      retVal = new JSONObject();
      retVal.put("path", getName());
      JSONObject update = new JSONObject();

      JSONArray ops = new JSONArray();
      for(Operation op : _operationManager.getCurrentOperations().values()) {
        OperationOwner owner = op.getOwner();
        // Operations owned by anything other than a Folio, or by nothing, are left out and not
        // registered here.
        if(owner != null && owner instanceof Folio) {
          Folio folio = (Folio) owner;

          JSONObject opJSON = getOperationPropsJSON(op);
          opJSON.put("id", op.getId());
          opJSON.put("folio", folio.getId());
          opJSON.put("type", getOperationType(op));
          ops.put(opJSON);

          // Registering here lets an operation that was already running before activation be
          // controlled through call and reported through signals.
          registerSignalHandler(op.getId(), op);
        }
      }

      update.put("_allTransactions", ops);
      retVal.put("update", update);

    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      retVal = null;
    }
    return retVal;
  }

  /**
   * Creates the operation requested by JavaScript; data must hold type and id, while folio,
   * credentials, size and productId are read only by the types that need them. When no operation
   * is built, because the type is unknown or its precondition fails, a remove for the id is sent
   * so the client drops it. A missing type or id throws JSONException, which is only logged, so no
   * remove is sent in that case.
   */
  @Override
  protected void add(JsApiAction action) {
    Operation operation = null;
    Folio folio = null;
    try {
      String opTypeStr = action.data.getString("type");
      String opId = action.data.getString("id");
      String folioId = action.data.optString("folio");
      // The request, including the client's id and type but without any password, is what other
      // mediators receive as the add.
      JSONObject extra = new JSONObject(action.data.toString());
      // The copy is made by reparsing the text, so removing password here leaves action.data
      // intact for the sign-in branch below.
      extra.remove("password");

      if(!Strings.isNullOrEmpty(folioId)) {
        folio = _libraryModel.getFolios().get(folioId);
      }

      // Library-wide operations are created only when the library model has no state-changing
      // operation running; otherwise operation stays null and the id is removed.
      if (opTypeStr.equals("LibraryUpdateTransaction")) {
        Operation currentOp = _libraryModel.getCurrentStateChangingOperation();
        if(currentOp == null) {
          operation = _libraryOperationFactory.createUpdate(opId, _libraryModel);
        }
      }
      else if(opTypeStr.equals("PreviewImageTransaction")) {

        if(folio != null) {
          // Missing values fall back to false, which means landscape, and to 0 for width and
          // height.
          boolean isPortrait = action.data.optBoolean("isPortrait");
          int width = action.data.optInt("width");
          int height = action.data.optInt("height");
          operation = _libraryOperationFactory.createLoadPreview(
            opId,
            folio,
            (isPortrait) ? Orientation.PORTRAIT : Orientation.LANDSCAPE,
            width,
            height
          );
        }
      }
      else if(opTypeStr.equals("DownloadTransaction")) {
        // Folio operations that change state also need a known folio that accepts a new
        // state-changing operation.
        if(folio != null && folio.isNewStateChangingOperationAllowed()) {
          operation = _libraryOperationFactory.createFolioDownload(opId, folio);
        }
      }
      else if(opTypeStr.equals("ViewTransaction")) {
        if(folio != null) {
          operation = _libraryOperationFactory.createViewFolio(opId, folio);
        }
      }
      else if(opTypeStr.equals("UpdateTransaction")) {
        if(folio != null && folio.isNewStateChangingOperationAllowed()) {
          operation = _libraryOperationFactory.createFolioUpdate(opId, folio);
        }
      }
      else if(opTypeStr.equals("ArchiveTransaction")) {
        if(folio != null && folio.isNewStateChangingOperationAllowed()) {
          operation = _libraryOperationFactory.createFolioArchive(opId, folio);
        }
      }
      else if(opTypeStr.equals("PurchaseTransaction")) {
        if(folio != null && folio.isNewStateChangingOperationAllowed()) {
          // Purchase also needs the foreground activity to be a LibraryActivity; any other
          // activity, or null, leaves operation null.
          Activity foregroundActivity = MainApplication.getCurrentActivity();
          if(foregroundActivity instanceof LibraryActivity) {
            operation = _libraryOperationFactory.createFolioPurchase(opId, folio,
              (LibraryActivity) foregroundActivity);
          }
        }
      }
      else if(opTypeStr.equals("UserSigninTransaction")) {
        Operation currentOp = _libraryModel.getCurrentStateChangingOperation();
        if(currentOp == null) {
          String userName = action.data.optString("username");
          // Read from the original data, which still holds the password.
          String password = action.data.optString("password");
          operation = _libraryOperationFactory.createSignIn(opId, userName, password);
        }
      }
      else if(opTypeStr.equals("UserSignoutTransaction")) {
        Operation currentOp = _libraryModel.getCurrentStateChangingOperation();
        if(currentOp == null) {
          operation = _libraryOperationFactory.createSignOut(opId);
        }
      }
      else if(opTypeStr.equals("FolioInfoTransaction")) {
        Operation currentOp = _libraryModel.getCurrentStateChangingOperation();
        if(currentOp == null) {
          String productId = action.data.optString("productId");
          operation = _libraryOperationFactory.createGetFolioInfo(opId, productId, _libraryModel);
        }
      }

      else {
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: transaction type received from javascript is not recognized");
      }

      // registers operation if it is created
      if(operation != null) {
        // registerOperation stores the id, attaches handlers and broadcasts the add to other
        // mediators, and then the properties follow as an update for this id.
        registerOperation(opId, operation, extra);
        sendOperationProperties(operation);
      } else {
        sendRemoveSignal(opId);
      }
    }
    catch(JSONException e) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on add action");
    }
  }

  /**
   * Runs a control method on a registered operation. The id is cut from action.path by length
   * only, so the path must have exactly this shape: for
   * transactionManager._allTransactions['abc-1'] the 37-character prefix and the 2-character
   * suffix are dropped, giving abc-1. Unknown ids or a missing method are logged, and an
   * unrecognised method name on a known id does nothing.
   */
  @Override
  protected void call(JsApiAction action) {
    try {
      int startIndex = "transactionManager._allTransactions['".length();
      int endIndex = action.path.length() - "']".length();
      String id = action.path.substring(startIndex, endIndex);
      Operation operation = _allOperations.get(id);

      String method = action.data.getString("method");
      boolean result = false;
      if(operation != null && method != null) {
        if(method.equals("start")) {
          try {
            // A second start throws DoubleStartException, which is logged rather than passed on.
            operation.start(_executor);
          } catch(Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unexpected double start");
          }
        }
        else if (method.equals("pause")) {
          // pause, resume, cancel and suspend return false when the operation refuses, which is
          // only logged; nothing is sent to JavaScript from here.
          result = operation.pause();
          if(!result) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "pause failed, operation id =%s", id);
          }
        }
        else if (method.equals("resume")) {
          result = operation.resume();
          if(!result) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "resume failed, operation id =%s", id);
          }
        }
        else if (method.equals("cancel")) {
          result = operation.cancel();
          if(!result) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "cancel failed, operation id =%s", id);
          }
        }
        else if (method.equals("suspend")) {
          result = operation.suspend();
          if(!result) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, "suspend failed, operation id =%s", id);
          }
        }
      } else {
        DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the opertion id or method received from javascript"
                + " is not recognized by native viewer");
      }
    } catch (JSONException e) {
      DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
    }
  }

  /**
   * Records the operation under id and attaches the shared handlers. Downloads also get the
   * progress handler; other operations get only the removal and state-change handlers, added
   * through raw casts because their signals carry a different type.
   */
  protected void registerSignalHandler(String id, Operation<?> op) {
    _allOperations.put(id, op);
    if(op instanceof BaseFolioDownload) {
      BaseFolioDownload download = (BaseFolioDownload)op;

      //add handler to be notified when download is removed
      download.getRemovedSignal().add(_downloadCompleteHandler);

      //add handler to be notified when download step changes
      download.getStateChangeSignal().add(_downloadStateChangeHandler);

      //add handler to be notified when download progress updated
      download.getProgressSignal().add(_downloadProgressHandler);
    } else {
      //add handler to be notified when an operation is removed
      op.getRemovedSignal().add((Signal.Handler) _operationRemovedHandler);

      //add handler to be notified when an operation state changes
      op.getStateChangeSignal().add((Signal.Handler) _operationStateChangeHandler);
    }
  }

  /**
   * A null extra registers without broadcasting; otherwise the add goes to other mediators after
   * the handlers are in place.
   */
  protected void registerOperation(String id, Operation<?> op, JSONObject extra) throws JSONException {
    registerSignalHandler(id, op);
    if(extra != null) {
      //send transaction add
      sendTransactionAdd(extra);
    }
  }

  /**
   * Pushes the full property set for op as an update to its own transaction path.
   */
  private void sendOperationProperties(Operation<?> op) {
    try {
      JSONObject props = getOperationPropsJSON(op);
      // send properties update to javascript
      sendTransactionUpdate(props, op);
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }

  /**
   * Builds the capability flags and mapped state for op, and downloads also carry step and percent
   * progress. A null op gives an empty object, and a JSONException is logged and returns whatever
   * was put so far.
   */
  private JSONObject getOperationPropsJSON(Operation<?> op) {
    JSONObject props = new JSONObject();
    if(op != null) {
      try {
        props.put("isCancelable", op.isCancelable());
        props.put("isPausable", op.isPausable());
        props.put("isDeterminate", op.isDeterminate());
        props.put("state", getOperationState(op));

        if(op instanceof BaseFolioDownload) {
          props.put("step", getDownloadStep((BaseFolioDownload)op));
          props.put("progress",
            normalizeProgress((FolioDownloadProgress)op.getProgress()));
        }
      } catch (JSONException e) {
        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
      }
    }
    return props;
  }

  /**
   * Drops op from _allOperations so later call actions for its id are ignored. If it failed, an
   * error object with a mapped code is sent before the remove, so the client sees the error while
   * the transaction still exists; for example, an UnknownHostException that is not a
   * ViewerException maps to -100.
   */
  private void operationComplete(Operation<?> op) {
    _allOperations.remove(op.getId());
    try {
      Throwable failure = op.getThrowable();
      if(failure != null) {
        JSONObject error = new JSONObject();
        if(failure instanceof ViewerException) {
          error.put(KEY_ERROR_CODE, getErrorCode((ViewerException) failure));
        } else {
          error.put(KEY_ERROR_CODE, getGenericErrorCode(failure));
        }
        JSONObject update = new JSONObject();
        update.put("error", error);
        sendTransactionUpdate(update, op);
      }
      sendRemoveSignal(op.getId());
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }

  /**
   * Tells JavaScript to delete the transaction with this id from _allTransactions.
   */
  private void sendRemoveSignal(String id) {
    try {
      JSONObject remove = new JSONObject();
      remove.put("remove", id);
      sendUpdate(remove, "_allTransactions");
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }
  
  /**
   * Sends the mapped state on every state change, plus a preview path for previews, the step for
   * downloads, or folio ids for folio-info operations.
   */
  private void onOperationStateChange(Operation<?> op) {
    DpsLog.d(DpsLogCategory.JS_BRIDGE, "operationStateChange, %s", op.getState());
    try {
      JSONObject update = new JSONObject();
      update.put("state", getOperationState(op));
      if(op instanceof LoadPreview) {
        update.put("previewImageURL",
          ((LoadPreview)op).getPreviewImagePath());
      }
      else if (op instanceof BaseFolioDownload) {
        update.put("step", getDownloadStep((BaseFolioDownload) op));
      }
      else if(op instanceof GetFolioInfo) {
        // The folio list is sent only once the info operation has completed and found a folio, as
        // a one-element array of its id.
        if(op.getState().equals(OperationState.COMPLETED)) {
          GetFolioInfo folioInfo = (GetFolioInfo)op;
          if(folioInfo.getFolio() != null) {
            JSONArray foliosIds = new JSONArray();
            foliosIds.put(folioInfo.getFolio().getId());
            update.put("folios", foliosIds);
          }
        }
      }

      sendTransactionUpdate(update, op);
    } catch (JSONException e) {
      DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
    }
  }

  private void onOperationRemove(Operation<?> op) {
    DpsLog.d(DpsLogCategory.JS_BRIDGE, "operation[%s] removed", op.getId());
    if(op instanceof BaseFolioDownload) {
      //remove download handlers unless the download failed and may be retried
      if(op.getState() != OperationState.FAILED || op.isFailureTerminal()) {
        op.getRemovedSignal().remove((Signal.Handler) _downloadCompleteHandler);
        op.getProgressSignal().remove((Signal.Handler) _downloadProgressHandler);
        op.getStateChangeSignal().remove((Signal.Handler) _downloadStateChangeHandler);
      }
    }
    else {
      // remove operation handlers unless the operation failed and may be retried
      if(op.getState() != OperationState.FAILED || op.isFailureTerminal()) {
        op.getRemovedSignal().remove((Signal.Handler) _operationRemovedHandler);
        op.getStateChangeSignal().remove((Signal.Handler) _operationStateChangeHandler);
      }
    }
    // Runs whether or not the handlers were kept, so even a retryable failure removes the id from
    // _allOperations and sends remove.
    operationComplete(op);
  }

  /**
   * Wraps props under update and addresses them to this operation's entry in _allTransactions.
   */
  private void sendTransactionUpdate(JSONObject props, Operation<?> op) throws JSONException {
    JSONObject update = new JSONObject();
    update.put("update", props);
    sendUpdate(update, "_allTransactions['" + op.getId() + "']");
  }

  /**
   * Broadcasts the add only while the service is active. Ids not starting with Native- are read as
   * sender-rest: abc-7 gives sender abc, and that mediator is skipped so it does not receive its
   * own add. An id without a dash yields the whole id as sender, and Native- ids have no sender
   * and go to every mediator.
   */
  private void sendTransactionAdd(JSONObject data) throws JSONException {
    if(_active) {
      String opId = data.getString("id");
      String senderId = null;
      if(!opId.startsWith("Native-")) {
        String[] divided = opId.split("-");
        if(divided != null && divided.length > 0) {
          senderId = divided[0];
        }
      }
      for(JsApiMediator jm : _mediators) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "TransactionManager.sendTransactionAdd, message.id=%s, mediatorId=%s", senderId != null ? senderId : "null", jm.getId());
        // Skips only the mediator whose id equals the sender; each other mediator gets a fresh add
        // array holding the same data object.
        if(senderId == null || !senderId.equals(jm.getId())) {
          JSONArray transactions = new JSONArray();
          transactions.put(data);

          JSONObject json = new JSONObject();
          json.put("add", transactions);
          jm.sendJsonUpdate(json, getName() + "._allTransactions");
        }
      }
    }
  }

  /**
   * Percent of bytes downloaded as an unrounded float; 512 of 2048 gives 25.0.
   */
  private float normalizeProgress(FolioDownloadProgress snapshot) {
    double total = (double)snapshot.getTotalBytes();
    return (float) (100.0 * ((double)snapshot.getBytesDownloaded()) / total);
  }

  /**
   * Values: INITIALIZED 0, PAUSED 100, ACTIVE 200, COMPLETED 400, CANCELLED and SUSPENDED -1, and
   * any other state 0. A failed download reports 100, the same as paused, while other failed
   * operations report -100.
   */
  private int getOperationState(Operation<?> op) {
    // maps the operation state to the integer state used by javascript
    int state = 0;
    OperationState opState = op.getState();

    if(opState == OperationState.INITIALIZED) {
      state = 0;
    }
    else if(opState == OperationState.PAUSED) {
      state = 100;
    }
    else if(opState == OperationState.ACTIVE) {
      state = 200;
    }
    else if(opState == OperationState.COMPLETED) {
      state = 400;
    }
    else if(opState == OperationState.FAILED) {
      if(op instanceof BaseFolioDownload) {
        state = 100;
      } else {
        state = -100;
      }
    }
    else if(opState == OperationState.CANCELLED) {
      state = -1;
    }
    else if(opState == OperationState.SUSPENDED) {
      state = -1;
    }
     
    return state;
  }

  /**
   * Collapses the progress state into three steps by enum ordinal: before DOWNLOADING gives 0,
   * DOWNLOADING gives 1 and after it gives 2, so reordering FolioDownloadProgress.State changes
   * the result.
   */
  private int getDownloadStep(Operation<FolioDownloadProgress> download) {
    FolioDownloadProgress.State downloadState = download.getProgress().getState();
    int step = 0;

    if (downloadState.ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
      step = 0; 
    } else if(downloadState.ordinal() > FolioDownloadProgress.State.DOWNLOADING.ordinal()) {
      step = 2; 
    } else {
      step = 1; 
    }
    return step;
  }

  /**
   * Maps back to the type strings that add accepts; the first matching instanceof wins, and an
   * unmatched operation gives an empty string.
   */
  private String getOperationType(Operation<?> operation) {
    String type = "";
    if(operation instanceof FolioDownload) {
      type = "DownloadTransaction";
    } else if(operation instanceof FolioUpdate) {
      type = "UpdateTransaction";
    } else if(operation instanceof LoadPreview) {
      type = "PreviewImageTransaction";
    } else if(operation instanceof LibraryUpdate) {
      type = "LibraryUpdateTransaction";
    } else if(operation instanceof ViewFolio) {
      type = "ViewTransaction";
    } else if(operation instanceof FolioArchive) {
      type = "ArchiveTransaction";
    } else if(operation instanceof FolioPurchase) {
      type = "PurchaseTransaction";
    } else if(operation instanceof GetFolioInfo) {
      type = "FolioInfoTransaction";
    }
    return type;
  }

  /**
   * Only UnknownHostException is singled out, as -100; every other failure that is not a
   * ViewerException reports -900.
   */
  private int getGenericErrorCode(Throwable throwable) {
    if(throwable instanceof UnknownHostException) {
      return ERROR_CODE_INTERNET_ERROR;
    }
    return ERROR_CODE_GENERIC;
  }

  /**
   * Chooses a code by exception class, and the first match wins, so a class tested earlier takes
   * precedence if an exception is also an instance of a later one. Example: a
   * DistributionException with INVALID_TICKET gives -150, BAD_RESPONSE or UNEXPECTED_CONTENT_TYPE
   * give -510, and any other code gives -110.
   */
  private int getErrorCode(ViewerException exception) {
    int errorCode = ERROR_CODE_GENERIC;

    if(exception instanceof DistributionException) {
      if(exception.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
        errorCode = ERROR_CODE_INVALID_CREDENTIALS;
      }
      else if(exception.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE
        || exception.getErrorCode() == ViewerExceptionCode.UNEXPECTED_CONTENT_TYPE) {
        errorCode = ERROR_CODE_BAD_RESPONSE;
      }
      else {
        errorCode = ERROR_CODE_DISTRIBUTION_ERROR;
      }
    }
    else if(exception instanceof FolioDownloadException) {
      // The three storage failures all report -500, the two version checks report -400, and
      // DOWNLOAD_COMPLETE_NOT_ACCEPTED reports -100.
      switch(exception.getErrorCode()) {
        case DOWNLOAD_COMPLETE_NOT_ACCEPTED :
          errorCode = ERROR_CODE_INTERNET_ERROR;
          break;
        case ENTITLEMENT_VERIFICATION_FAILED :
          errorCode = ERROR_CODE_INVALID_CREDENTIALS;
          break;
        case DOWNLOAD_VERIFICATION_FAILED :
          errorCode = ERROR_CODE_VERIFICATION_FAILED;
          break;
        case NOT_ENOUGH_SPACE_TO_DOWNLOAD :
        case EXTERNAL_STORAGE_ERROR :
        case SD_FILESYSTEM_ERROR:
          errorCode = ERROR_CODE_NOT_ENOUGH_SPACE;
          break;
        case APP_VERSION_NOT_SUPPORTED :
        case FOLIO_FORMAT_VERSION_NOT_SUPPORTED :
          errorCode = ERROR_CODE_UNSUPPORTED;
          break;
        default :
          errorCode = ERROR_CODE_GENERIC;
      }
    } 
    else if(exception instanceof EntitlementException) {
      switch(exception.getErrorCode()) {
        case INVALID_CREDENTIALS :
          errorCode = ERROR_CODE_INVALID_CREDENTIALS;
          break;
        default:
          errorCode = ERROR_CODE_GENERIC;
      }
    }
    else if(exception instanceof ManifestRetrievalFailedException) {
      errorCode = ERROR_CODE_BAD_RESPONSE;
    }
    else if(exception instanceof MetadataRetrievalFailedException) {
      errorCode = ERROR_CODE_BAD_RESPONSE;
    }
    else if(exception instanceof NetworkUnavailableException) {
      errorCode = ERROR_CODE_INTERNET_ERROR;
    }
    else if(exception instanceof OperationException) {
      errorCode = ERROR_CODE_GENERIC;
    }
    else if(exception instanceof PurchasingException) {
      errorCode = ERROR_CODE_PURCHASE_FAILED;
    }
    else if(exception instanceof SectionDownloadException) {
      errorCode = ERROR_CODE_BAD_RESPONSE;
    }
    else if(exception instanceof PartDownloadException) {
      errorCode = ERROR_CODE_BAD_RESPONSE;
    }
    else {
      errorCode = ERROR_CODE_GENERIC;
    }
    return errorCode;
  }
}
