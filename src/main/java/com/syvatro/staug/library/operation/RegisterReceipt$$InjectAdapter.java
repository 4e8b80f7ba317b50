/*
 * Dagger members binding for RegisterReceipt. attach asks the Linker for the EntitlementService
 * binding and for the members binding of the Operation superclass, and getDependencies reports
 * both as injection dependencies. injectMembers fills the subclass field and then hands the object
 * to the superclass binding. attach must run before injectMembers, because both binding fields
 * start out null.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements
		MembersInjector<RegisterReceipt> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<Operation> superBinding;

	public RegisterReceipt$$InjectAdapter() {
		// The null provider key makes this a members-only binding, so it never constructs a
		// RegisterReceipt and has no get method.
		super(null, "members/com.syvatro.staug.library.operation.RegisterReceipt", false,
				RegisterReceipt.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding(
				"com.syvatro.staug.entitlement.EntitlementService", RegisterReceipt.class);
		superBinding = (Binding<Operation>) linker.requestBinding(
				"members/com.syvatro.staug.library.operation.Operation",
				RegisterReceipt.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
		injectBindings.add(_entitlementService);
		injectBindings.add(superBinding);
	}

	@Override
	public void injectMembers(RegisterReceipt object) {
		object._entitlementService = _entitlementService.get();
		// The subclass field is filled first, then the Operation binding injects the inherited
		// members into the same object.
		superBinding.injectMembers(object);
	}
}
