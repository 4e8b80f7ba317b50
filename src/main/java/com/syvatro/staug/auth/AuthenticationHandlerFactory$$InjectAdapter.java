/*
 * Dagger binding for AuthenticationHandlerFactory: attach looks up the LibraryModel binding from
 * the linker, getDependencies reports it as a member-injection dependency, and get builds the
 * factory with its empty constructor and then fills in its LibraryModel. attach must run before
 * get or injectMembers, because both read the binding it stores.
 */
package com.syvatro.staug.auth;

import com.syvatro.staug.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
        implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {

    private Binding<LibraryModel> _libraryModel;

    public AuthenticationHandlerFactory$$InjectAdapter() {
        super("com.syvatro.staug.auth.AuthenticationHandlerFactory", 
                "members/com.syvatro.staug.auth.AuthenticationHandlerFactory", 
                true,
                AuthenticationHandlerFactory.class);
    }

    @Override
    public void attach(Linker linker) {
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.syvatro.staug.library.model.LibraryModel",
                AuthenticationHandlerFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_libraryModel);
    }

    @Override
    public AuthenticationHandlerFactory get() {
        AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationHandlerFactory members) {
        // Writes directly into the package-private field, so the adapter has to stay in the same
        // package as the factory.
        members._libraryModel = _libraryModel.get();
    }
}
