package com.syvatro.staug.auth;

import com.syvatro.staug.R;
import com.syvatro.staug.ViewerException;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.SignIn;
import com.syvatro.staug.model.PropertyChange;
import com.syvatro.staug.signal.Signal;

import java.util.List;

/**
 * Bridges the dialog and the LibraryModel: starts the sign-in, listens for its completion and
 * updates the fragment.
 */
public class AuthenticationHandler
{
    private final AuthenticationFragment _authFragment;
    private final LibraryModel _libraryModel;

    /**
     * Listens for changes of the LibraryModel's current state-changing operation and, when it is a SignIn, subscribes
     * once to its work-done signal.
     */
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {

            for (PropertyChange<LibraryModel> change : changes) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {

                    Operation operation = _libraryModel.getCurrentStateChangingOperation();

                    if (operation instanceof SignIn) {
                        SignIn si = (SignIn)operation;
                        // addOnce, so a single SignIn result is delivered at most once. Repeated
                        // property changes could otherwise register the handler more than once.
                        si.getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };

    /**
     * Called when the SignIn operation's work-done signal is dispatched; responds to the result on the UI thread.
     */
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> work) {
            final Throwable throwable = work.getThrowable();

            // The work-done signal may dispatch off the UI thread, and the views can only be
            // touched on that thread.
            _authFragment.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    respondToAuthentication(throwable);
                }
            });
        }

    };

    protected AuthenticationHandler(AuthenticationFragment authFragment, LibraryModel libraryModel) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");

        if (authFragment == null) {
            throw new IllegalArgumentException(
                "AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }

        _authFragment = authFragment;
        _libraryModel = libraryModel;
    }

    /**
     * Clears out errors, then validates the network, the auth id and the password. If those all pass, it shows the
     * progress dialog, attaches to the library model and starts the sign-in.
     */
    public void handleAuthentication() {
        // Errors are cleared first, so validation messages reflect this attempt only.
        _authFragment.clearError();

        boolean allGood = _authFragment.validateNetwork();
        // Short-circuit evaluation means only the first failing check shows its error, which fits
        // showError's first-error-wins rule.
        allGood = allGood && _authFragment.validateAuthIdInput();
        allGood = allGood && _authFragment.validatePasswordInput();

        if (allGood) {
            _authFragment.showProgressDialog();
            // Attached before signIn starts, so the change of the current operation is not missed.
            attach();
            _libraryModel.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
        }
    }

    /**
     * Attaches to the LibraryModel's changedSignal so that we get called by handlers to know when work is done.
     */
    public void attach() {
        _libraryModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    /**
     * Detaches from the LibraryModel's changedSignal and from the work-done signal of the current SignIn operation,
     * if any.
     */
    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _libraryModel.getChangedSignal().remove(_changeHandler);
        Operation operation = _libraryModel.getCurrentStateChangingOperation();

        // Removes the one-shot handler as well, in case the operation has not fired yet.
        if (operation instanceof SignIn) {
            SignIn si = (SignIn)operation;
            si.getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * Respond to the work of the SignIn having been done: dismisses the progress dialog, then either closes the
     * fragment or shows an error.
     * 
     * @param authThrowable - the error of the sign-in, may be null.
     */
    public void respondToAuthentication(Throwable authThrowable) {
        // The dialog is dismissed first, so it never outlives the sign-in dialog.
        _authFragment.dismissDialog();

        if (_libraryModel.isSignedIn()) {
            _authFragment.dismiss();
        }
        else if ((authThrowable instanceof ViewerException) && ((ViewerException)authThrowable).temporary) {
            _authFragment.showTransientError(_authFragment.getResources().getString(
                R.string.SignInTemporaryServerException));
        }
        else {
            _authFragment.showTransientError(_authFragment.getResources().getString(
                R.string.SignInLoginPasswordException));
        }

        detach();

    }
}
