/*
 * Singleton factory that passes its injected LibraryModel, together with the given fragment, into
 * each AuthenticationHandler it creates.
 */
package com.syvatro.staug.auth;

import com.syvatro.staug.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * @see com.syvatro.staug.auth.AuthProgressDialogFactory
 */
@Singleton
public class AuthenticationHandlerFactory {

   @Inject LibraryModel _libraryModel;

   @Inject
   public AuthenticationHandlerFactory() {
   }

   /**
    * The handler constructor throws IllegalArgumentException for a null fragment.
    */
   public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authFragment) {
      return new AuthenticationHandler(authFragment, _libraryModel);
   }

}
