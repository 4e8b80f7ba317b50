package com.syvatro.staug.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.syvatro.staug.R;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationState;
import com.syvatro.staug.library.operation.SignIn;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Sign-in dialog. init must be called before the dialog is created, because onCreateDialog uses
 * the injected factories and settings.
 */
public class AuthenticationFragment extends DialogFragment {

   private View _view = null;
   AuthProgressDialogFactory _authProgressDialogFactory;
   AuthenticationHandlerFactory _authenticationHandlerFactory;
   SettingsService _settingsService;
   NetworkUtils _networkUtils;
   LibraryModel _libraryModel;
   ExternalIntentHandler _externalIntentHandler;

   /**
    * Maps an EditText view ID to the watcher that clears its transient error; at most one watcher
    * per field.
    */
   private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(
         2);

   /**
    * Survives re-creation through the saved state, so onResume can re-link to a progress dialog
    * that is still shown.
    */
   private boolean progressDialogShowing = false;

   private AuthenticationHandler _handler = null;

	private OnClickListener _forgotPasswordListener = new OnClickListener() {

	      public void onClick(View v) {
		     Uri forgotPasswordUri = Uri.parse(_settingsService
			   .getString("SignInUi/ForgotPasswordUrl"));
		     _externalIntentHandler.handleUriWithAnalytics(forgotPasswordUri, null, OverlayType.APPLICATION);
	      }
	   };
	private OnClickListener _createAccountListener = new OnClickListener() {

	      public void onClick(View v) {
		     Uri forgotPasswordUri = Uri.parse(_settingsService
			   .getString("SignInUi/CreateAccountUrl"));
		     _externalIntentHandler.handleUriWithAnalytics(forgotPasswordUri, null, OverlayType.APPLICATION);
	      }
	   };

   private OnClickListener _signInButtonClickListener = new OnClickListener() {
      @Override
      public void onClick(View view) {
         _handler.handleAuthentication();
      }
   };

   private OnEditorActionListener _doneButtonHandler = new OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
         boolean handled = false;

         // Submits on the IME Done action or on a hardware Enter key. The method still returns
         // false, so the event is not consumed.
         if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            _handler.handleAuthentication();
         }

         return handled;
      }
   };

   /*
    * (non-Javadoc)
    * 
    * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

      builder.setTitle(getResources().getString(R.string.SignInDialogTitle));
      builder.setIcon(R.drawable.ic_launcher_dps_square);

      // The handler needs this fragment, so it is created per dialog rather than injected.
      _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

      LayoutInflater layoutInflater = getActivity().getLayoutInflater();
      _view = layoutInflater.inflate(R.layout.fragment_authentication, null);

      Button signInButton = (Button) _view.findViewById(R.id.login_button);
      signInButton.setOnClickListener(_signInButtonClickListener);

      EditText passwordEdit = (EditText) _view.findViewById(R.id.password_edit);
      passwordEdit.setOnEditorActionListener(_doneButtonHandler);

      connectWebLink(R.id.forgot_password_link, "SignInUi/ForgotPasswordUrl", _forgotPasswordListener);

      connectWebLink(R.id.create_account_link, "SignInUi/CreateAccountUrl",
    		  _createAccountListener);

      // Restored only on re-creation; a fresh dialog starts with no field errors.
      if (savedInstanceState != null) {
         /*
          * Restores the errors that were shown on the text fields, along with the TextWatchers that remove those
          * errors when the user edits the fields.
          */
         restoreTextWatchers(savedInstanceState);

         if (savedInstanceState.getBoolean("progressDialogShowing")) {
            progressDialogShowing = true;
         }
      }

      builder.setView(_view);
      Dialog dialog = builder.create();

      // Pans rather than resizes, so the focused field stays visible above the keyboard.
      dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      dialog.setCanceledOnTouchOutside(true);

      return dialog;
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Fragment#onResume()
    */
   @Override
   public void onResume() {
      super.onResume();

      // Rechecked on every resume, so a network error shown earlier disappears once the device is
      // online again.
      validateNetwork();

      EditText authIdEdit = (EditText) _view.findViewById(R.id.authid_edit);
      authIdEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
               validateAuthIdInput();
            }
         }
      });

      EditText passwordEdit = (EditText) _view.findViewById(R.id.password_edit);
      passwordEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
               validatePasswordInput();
            }
         }
      });

      // The progress dialog fragment was restored by the FragmentManager but lost its link to this
      // fragment, so that link is set again here. The sign-in may have finished while nothing was
      // listening, which is why its state is checked.
      if (progressDialogShowing) {
         AuthProgressDialog dialog = (AuthProgressDialog)getFragmentManager().findFragmentByTag(
                 "AuthProgressDialog");
         dialog.setAuthFragment(this);

         Operation operation = _libraryModel.getCurrentStateChangingOperation();

         // A SignIn that has not failed is still running, so the handler listens again. Otherwise
         // the result is applied now, with a null throwable.
         if (operation instanceof SignIn && (operation.getState() != OperationState.FAILED)) {
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
            _handler.attach();
         }
         else {
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
            dismissDialog();
            _handler.respondToAuthentication(null);
         }
      }

   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Saves each field's error text under its view ID as a string key; restoreTextWatcher reads
      // the same key.
      for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
         int key = _viewsWithTextWatchers.keyAt(i);
         ErrorClearingTextWatcher watcher = _viewsWithTextWatchers.get(key);

         Integer viewId = _viewsWithTextWatchers.keyAt(i);
         String errorText = watcher.getErrorText();

         outState.putString(viewId.toString(), errorText);
      }

      if (progressDialogShowing) {
         outState.putBoolean("progressDialogShowing", true);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.Fragment#onPause()
    */
   @Override
   public void onPause() {
      super.onPause();

      // Stops signal callbacks while paused; onResume reattaches if a sign-in is still in
      // progress.
      _handler.detach();
   }

   /**
    * Get the authid from the EditText
    * 
    * @return the string set in the editText.
    */
   public String getAuthId() {
      return ((EditText) _view.findViewById(R.id.authid_edit)).getText().toString();
   }

   /**
    * Get the password from the EditText
    * 
    * @return the string set in the EditText.
    */
   public String getPassword() {
      return ((EditText) _view.findViewById(R.id.password_edit)).getText().toString();
   }

   /**
    * Show an error in the View
    * 
    * @param message
    *           the Error message.
    * @return boolean indicating whether the error was added.
    */
   public boolean showError(String message) {
      TextView errorView = (TextView) _view.findViewById(R.id.error_view);
      boolean doneWithWork = false;

      // Only shows an error when none is shown already, so the first error wins. The return value
      // tells callers whether to attach clearing watchers.
      if (errorView.getText() == null || errorView.getText().length() < 1) {
         errorView.setText(message);
         doneWithWork = true;
      }

      return doneWithWork;
   }

   /**
    * Clear an error in the view
    * 
    * @param message
    *           the Error message to remove
    * @return boolean whether error was removed.
    */
   public boolean clearError(String message) {
      TextView errorView = (TextView) _view.findViewById(R.id.error_view);
      boolean doneWithWork = false;

      // Clears only when the shown text equals this message, so a different error stays in place.
      if (errorView.getText() != null && errorView.getText().equals(message)) {
         errorView.setText("");
         doneWithWork = true;
      }

      return doneWithWork;
   }

   /**
    * Clears any error and queues removal of every clearing watcher. The map entries are left in
    * place.
    */
   public boolean clearError() {
      TextView errorView = (TextView) _view.findViewById(R.id.error_view);
      boolean doneWithWork = false;

      if (errorView.getText() != null && errorView.getText().length() > 0) {
         errorView.setText("");
         /*
          * Remove all of the TextWatchers so that they don't fire off later.
          */
         for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int key = _viewsWithTextWatchers.keyAt(i);
            ErrorClearingTextWatcher errorWatcher = _viewsWithTextWatchers.get(key);
            removeTextWatcher(key, errorWatcher);
         }

         doneWithWork = true;
      }

      return doneWithWork;
   }

   /**
    * Attaches watchers to both fields, so editing either one clears the error.
    */
   public void showTransientError(String string) {
      if (showError(string)) {
         addClearingTextWatcher(R.id.authid_edit, string);
         addClearingTextWatcher(R.id.password_edit, string);
      }
   }

   public void showTransientError(String string, int id) {
      if (showError(string)) {
         addClearingTextWatcher(id, string);
      }
   }

   /**
    * Clear the error view
    * 
    * @param viewId
    *           the ID of the EditText the watcher is attached to.
    * @param eraseMeWatcher
    *           the TextChangedListener that we should erase.
    * @param erasableText
    *           the String that represents the text that we should erase.
    */
   public void clearTransientError(int viewId, ErrorClearingTextWatcher eraseMeWatcher, String erasableText) {
      // The watcher is removed only if its own error was still the one shown.
      if (clearError(erasableText)) {
         _viewsWithTextWatchers.delete(viewId);

         removeTextWatcher(viewId, eraseMeWatcher);
      }
   }

   public boolean validateAuthIdInput() {
      boolean validationSuccess = true;
      EditText usernameTextView = (EditText) _view.findViewById(R.id.authid_edit);

      if (Strings.isNullOrEmpty(usernameTextView.getText().toString())) {
         validationSuccess = false;
      }

      if (validationSuccess == false) {
    	  showTransientError(getResources().getString(R.string.SignInNoAuthIdException),
                  R.id.authid_edit);
      }

      return validationSuccess;
   }

   public boolean validatePasswordInput()
   {
      boolean validationSuccess = true;
      String passwordTextView = getPassword();

      // getText().toString() does not return null here, so the null test is only defensive; an
      // empty password fails.
      if (passwordTextView == null || passwordTextView.length() <= 0) {
         validationSuccess = false;
      }

      if (validationSuccess == false) {
    	  showTransientError(getResources().getString(R.string.SignInNoPasswordException),
            R.id.password_edit);
      }

      return validationSuccess;
   }

   /**
    * Validate that the user is online, showing or clearing the network error accordingly.
    * 
    * @return Whether we validated the network or not.
    */
   public boolean validateNetwork() {
      // The message is cleared only when it is the one currently shown.
      boolean validationSuccess = false;
      String errorMessage = getResources().getString(R.string.SignInNoNetworkException);
      validationSuccess = _networkUtils.isOnline();

      if (validationSuccess == false) {
         showError(errorMessage);
      }
      else {
         clearError(errorMessage);
      }

      return validationSuccess;
   }

   public void showProgressDialog() {
      AuthProgressDialog authProgressDialog = _authProgressDialogFactory.createAuthProgressDialog();
      authProgressDialog.setAuthFragment(this);
      authProgressDialog.show(getFragmentManager(), "AuthProgressDialog");
      // Set after show() so that onSaveInstanceState records it and onResume can re-link the
      // dialog.
      progressDialogShowing = true;
      DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", authProgressDialog.toString());
   }

   public void dismissDialog() {
      AuthProgressDialog dialog = (AuthProgressDialog)getFragmentManager().findFragmentByTag(
              "AuthProgressDialog");

      if (dialog != null) {
         dialog.dismiss();
      }
      else {
         DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
      }

      // Runs even when no dialog was found, so the handler is always detached and the flag reset.
      cleanupAfterDialog();
   }

   public void cleanupAfterDialog() {
      _handler.detach();
      progressDialogShowing = false;
   }

   /**
    * Restores the error TextWatchers of both input fields from the saved instance state.
    * 
    * @param savedInstanceState
    *           The saved instance state Bundle.
    */
   private void restoreTextWatchers(Bundle savedInstanceState) {
      restoreTextWatcher(savedInstanceState, R.id.authid_edit);
      restoreTextWatcher(savedInstanceState, R.id.password_edit);
   }

   /**
    * Restores the error TextWatcher of a single field if an error text was saved for its view ID.
    * 
    * @param savedInstanceState
    *           The instance bundle that we pulled out.
    * @param viewId
    *           The viewId of the View that we're erasing of errors.
    */
   private void restoreTextWatcher(Bundle savedInstanceState, int viewId) {
      // Boxed only to build the same string key that onSaveInstanceState wrote.
      Integer keyToWatch = viewId;

      String errorText = savedInstanceState.getString(keyToWatch.toString());

      if (errorText != null) {
         addClearingTextWatcher(viewId, errorText);
      }

   }

   /**
    * Add a TextChangedListener to a view ID
    * 
    * @param viewId
    *           the View Id that we want the TextChangeListener on
    * @param errorText
    *           the error text itself.
    */
   private void addClearingTextWatcher(int viewId, String errorText) {
      EditText editText = (EditText) _view.findViewById(viewId);
      addClearingTextWatcherToView(editText, errorText);
   }

   /**
    * Attach a TextChangedListener to a view.
    * 
    * @param editText
    *           the EditText to watch.
    * @param errorText
    *           the error text to clear when the field is edited.
    */
   private void addClearingTextWatcherToView(EditText editText, String errorText) {
      // The new watcher is added before the old one is removed; the old one's removal is posted,
      // so it still runs on this edit.
      ErrorClearingTextWatcher errorWatcher = new ErrorClearingTextWatcher(this, editText.getId(), errorText);
      editText.addTextChangedListener(errorWatcher);

      /*
       * If we already set an error on this id, there's already a TW associated with it, so remove that one before
       * replacing it.
       */
      ErrorClearingTextWatcher oldErrorWatcher = _viewsWithTextWatchers.get(editText.getId());
      if (oldErrorWatcher != null) {
         removeTextWatcher(editText.getId(), oldErrorWatcher);
         DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",
               editText.getId(), errorText);
      }

      // Replaces any previous entry for this ID.
      _viewsWithTextWatchers.put(editText.getId(), errorWatcher);

   }

   /**
    * Take a text watcher and remove it from the view, posted to the view's message queue.
    * 
    * @param editTextId
    *           The ID of the EditText View that we're clearing
    * @param textWatcher
    *           The ErrorClearingTextWatcher watching the box.
    */
   private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
      final EditText foundView = (EditText) _view.findViewById(editTextId);

      // Posted rather than removed directly, because this can run inside afterTextChanged of the
      // same watcher. Removing a listener while the EditText is dispatching to it would alter the
      // list it is iterating over.
      foundView.post(new Runnable() {
         public void run() {
            foundView.removeTextChangedListener(textWatcher);

            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",
                  editTextId, textWatcher.getErrorText());
         }
      });
   }

   /**
    * Connects the web link info into the Fragment; hides the link if no valid URL is configured.
    * 
    * @param textviewId
    *           ID of the View that we want to redirect to the site.
    * @param configString
    *           the setting key of the site URL in the config file.
    * @param listener
    *           OnClickListener to attach.
    */
   private void connectWebLink(int textviewId, String configString, OnClickListener listener) {
      TextView forgotPasswordView = (TextView) _view.findViewById(textviewId);

      String siteAddress = _settingsService.getString(configString);

      if (siteAddress != null) {
         URI siteUri = null;

         try {
            siteUri = UriUtils.stringToJavaUri(siteAddress);
         }
         catch (URISyntaxException e) {
            DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "unable to parse a valid URL from the text in the configuration file: %s", siteAddress);
         }

         // A URL without a scheme cannot be opened as a link, so the link is hidden.
         if (siteUri != null && siteUri.getScheme() != null) {
            forgotPasswordView.setOnClickListener(listener);
         }
         else {
            forgotPasswordView.setVisibility(View.GONE);
         }
      }
      else {
         forgotPasswordView.setVisibility(View.GONE);
      }
   }

   public void init(LibraryModel libraryModel, AuthenticationHandlerFactory authenticationHandlerFactory,
         AuthProgressDialogFactory authProgressDialogFactory, NetworkUtils networkUtils,
         SettingsService settingsService, ExternalIntentHandler externalIntentHandler) {
      _libraryModel = libraryModel;
      _authenticationHandlerFactory = authenticationHandlerFactory;
      _authProgressDialogFactory = authProgressDialogFactory;
      _networkUtils = networkUtils;
      _settingsService = settingsService;
      _externalIntentHandler = externalIntentHandler;
   }
}
