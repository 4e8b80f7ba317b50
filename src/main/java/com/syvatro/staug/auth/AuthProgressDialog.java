/*
 * Shows a cancelable, indeterminate progress dialog with the sign-in wait message while
 * authentication runs. When the user cancels it, it tells the fragment given to setAuthFragment to
 * detach its handler and reset its progress flag.
 */
package com.syvatro.staug.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.syvatro.staug.R;

public class AuthProgressDialog extends DialogFragment {

   private AuthenticationFragment _fragment = null;

   /*
    * (non-Javadoc)
    * 
    * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
    */
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {

      ProgressDialog pd = new ProgressDialog(getActivity());
      pd.setMessage(getResources().getString(R.string.SignInWaitPleaseDialog));
      pd.setIndeterminate(true);
      pd.setCancelable(true);

      return pd;
   }

   /*
    * (non-Javadoc)
    * 
    * @see android.app.DialogFragment#onCancel(android.content.DialogInterface)
    */
   @Override
   public void onCancel(DialogInterface dialog) {
      // Needs setAuthFragment called first; AuthenticationFragment does this when it shows the
      // dialog and again when it finds it in onResume.
      _fragment.cleanupAfterDialog();
   }

   public void setAuthFragment(AuthenticationFragment fragment) {
      _fragment = fragment;
   }
}
