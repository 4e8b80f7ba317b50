/*
 * Dagger binding that supplies AuthProgressDialogFactory through its no-argument constructor; it
 * requests no other bindings and injects no members.
 */
package com.syvatro.staug.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements
        Provider<AuthProgressDialogFactory> {

    public AuthProgressDialogFactory$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the class's @Singleton.
        super("com.syvatro.staug.auth.AuthProgressDialogFactory", 
                "members/com.syvatro.staug.auth.AuthProgressDialogFactory", 
                true,
                AuthProgressDialogFactory.class);
    }

    @Override
    public AuthProgressDialogFactory get() {
        return new AuthProgressDialogFactory();
    }

}
