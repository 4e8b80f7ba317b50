package com.syvatro.staug.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Injectable factory that hands out new instances of AuthProgressDialog.
 */
@Singleton
public class AuthProgressDialogFactory {

   /**
    * Lets the injector build this singleton with no dependencies.
    */
   @Inject
   public AuthProgressDialogFactory() {
   }

   /**
    * Create a new instance of AuthProgressDialog.
    * 
    * @return A new AuthProgressDialog() object.
    */
   public AuthProgressDialog createAuthProgressDialog() {
	  
      // Always a fresh fragment, since a dismissed DialogFragment is not reused.
      return new AuthProgressDialog();
   }
}
