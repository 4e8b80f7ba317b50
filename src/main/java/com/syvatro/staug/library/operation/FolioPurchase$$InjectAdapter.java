/*
 * Injects FolioPurchase's four service fields and its Operation supertype for the dagger library.
 * attach requests one binding per service, plus the members binding of Operation, from the linker.
 * getDependencies lists all five as members-injection dependencies so the graph can check them.
 * injectMembers copies each service into the matching package-private field of FolioPurchase, then
 * delegates to the supertype binding. attach must complete first, or every get() call hits a null
 * binding.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

@SuppressWarnings("UnusedDeclaration")
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
	private Binding<TrackerService> _trackerService;
	private Binding<Operation> supertype;

	public FolioPurchase$$InjectAdapter() {
		// A null provide key means this binding only injects an existing FolioPurchase and never
		// constructs one.
		super(null, "members/com.syvatro.staug.library.operation.FolioPurchase", false, FolioPurchase.class);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.syvatro.staug.entitlement.EntitlementService", FolioPurchase.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding("com.syvatro.staug.analytics.TrackerService", FolioPurchase.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.syvatro.staug.purchasing.PurchasingServiceFactory", FolioPurchase.class);
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", FolioPurchase.class);
		// With mustHaveInjections false and library true, this request succeeds even when
		// Operation itself has no injected fields.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation",
			FolioPurchase.class, false, true);
	}

	/* (non-Javadoc)
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
		// Only the members-injection set is filled, because FolioPurchase has no injected
		// constructor parameters.
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_trackerService);
		injectMembersBindings.add(_purchasingServiceFactory);
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(supertype);
	}

	/* (non-Javadoc)
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override public void injectMembers(FolioPurchase object) {
		// Each get() yields the instance the graph supplies for that key, assigned straight into
		// the field.
		object._entitlementService = _entitlementService.get();
		object._trackerService = _trackerService.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
		object._persistenceManager = _persistenceManager.get();
		// The supertype runs last, so Operation's own injected members are set after the four
		// services.
		supertype.injectMembers(object);
	}
}
