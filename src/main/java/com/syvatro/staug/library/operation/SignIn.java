/*
 * Cancelable operation that authenticates a username and password through the injected
 * AuthenticationProvider, with the library model as owner.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.library.model.LibraryModel;

import javax.inject.Inject;

@SuppressWarnings("rawtypes")
public class SignIn extends Operation<Void> {
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject LibraryModel _libraryModel;

    private String _username;
    private String _password;

    protected SignIn(String username, String password) {
        super(true);

        _username = username;
        _password = password;
        _isCancelable = true;
    }

    public void postConstruct() {
        super.postConstruct();

        // _libraryModel is injected into an existing instance, so it is still null in the
        // constructor.
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Any failure from authenticate propagates out of doWork.
        _authenticationProvider.authenticate(_username, _password);
    }
}
