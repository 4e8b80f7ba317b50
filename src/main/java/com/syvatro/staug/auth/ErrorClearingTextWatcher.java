/*
 * Text watcher tied to one field and one error message: after any edit of that field it asks the
 * AuthenticationFragment to clear the message. The fragment removes the watcher only if that
 * message is still the one shown. The fragment keeps at most one watcher per view ID and reads
 * getErrorText to save the message across recreation.
 */
package com.syvatro.staug.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher {
   private String _errorText = null;
   private int _myViewId = -1;
   private AuthenticationFragment _authFragment = null;

   public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int viewId, String errorText) {
      _authFragment = authFragment;
      _myViewId = viewId;
      _errorText = errorText;

      DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].",
            _myViewId, _errorText);
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
    */
   @Override
   public void afterTextChanged(Editable s) {
      // Runs on every edit, including edits made after the error was already cleared. The removal
      // is posted, so it can fire again before detaching; clearTransientError then finds no
      // matching text and does nothing.
      _authFragment.clearTransientError(_myViewId, this, _errorText);

      DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].",
            _myViewId, _errorText);
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
    */
   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
    */
   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   public String getErrorText() {
      return _errorText;
   }

}
