/*
 * Dagger members binding for SignIn. attach requests the AuthenticationProvider, the LibraryModel
 * and the Operation superclass members binding, and getDependencies reports all three.
 * injectMembers sets both subclass fields and then lets the superclass binding inject the
 * inherited members. attach must run before injectMembers, because the binding fields start out
 * null.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
	private Binding<AuthenticationProvider> _authenticationProvider;
	private Binding<LibraryModel> _libraryModel;
	private Binding<Operation> superBinding;

	public SignIn$$InjectAdapter() {
		// The null provider key makes this a members-only binding with no get method, so SignIn
		// instances are built elsewhere through its protected constructor.
		super(null, "members/com.syvatro.staug.library.operation.SignIn", false,
				SignIn.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding(
				"com.syvatro.staug.auth.AuthenticationProvider", SignIn.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding(
				"com.syvatro.staug.library.model.LibraryModel", SignIn.class);
		superBinding = (Binding<Operation>) linker.requestBinding(
				"members/com.syvatro.staug.library.operation.Operation", SignIn.class,
				false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
		injectBindings.add(_authenticationProvider);
		injectBindings.add(_libraryModel);
		injectBindings.add(superBinding);
	}

	@Override
	public void injectMembers(SignIn object) {
		object._authenticationProvider = _authenticationProvider.get();
		object._libraryModel = _libraryModel.get();
		// The superclass binding runs after both subclass fields are set.
		superBinding.injectMembers(object);
	}
}
