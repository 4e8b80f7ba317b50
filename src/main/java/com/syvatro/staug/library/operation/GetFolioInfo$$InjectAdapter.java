/*
 * Links the bindings that GetFolioInfo's injected fields depend on and copies their values into an
 * instance that already exists. attach must run first: it looks up seven bindings by fully
 * qualified type name, plus the members binding of the Operation superclass, and stores them in
 * the fields. getDependencies reports all eight to the graph. injectMembers reads one value from
 * each of the seven bindings, assigns it to the matching field of the target, and then lets the
 * superclass binding fill Operation's fields. Calling either later method before attach fails on
 * the still-null fields.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;
import com.syvatro.staug.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the members of {@link GetFolioInfo}.
 */
public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
	private Binding<EntitlementService> _entitlementService;
	private Binding<RenditionUtils> _renditionUtils;
	private Binding<DistributionService> _distributionService;
	private Binding<FolioFactory> _folioFactory;
	private Binding<SettingsService> _settingsService;
	private Binding<Operation> supertype;

	public GetFolioInfo$$InjectAdapter() {
		// There is no provider key, only a members key, so this binding fills the fields of
		// instances built elsewhere instead of creating them; the false flag marks it as not a
		// singleton.
		super(null, "members/com.syvatro.staug.library.operation.GetFolioInfo", false, GetFolioInfo.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker
				.requestBinding("com.syvatro.staug.persistence.PersistenceManager", GetFolioInfo.class);
		_purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker
				.requestBinding("com.syvatro.staug.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
		_entitlementService = (Binding<EntitlementService>) linker
				.requestBinding("com.syvatro.staug.entitlement.EntitlementService", GetFolioInfo.class);
		_renditionUtils = (Binding<RenditionUtils>) linker
				.requestBinding("com.syvatro.staug.utils.RenditionUtils", GetFolioInfo.class);
		_distributionService = (Binding<DistributionService>) linker
				.requestBinding("com.syvatro.staug.distribution.DistributionService", GetFolioInfo.class);
		_folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.syvatro.staug.model.FolioFactory",
				GetFolioInfo.class);
		_settingsService = (Binding<SettingsService>) linker
				.requestBinding("com.syvatro.staug.configuration.SettingsService", GetFolioInfo.class);
		// The "members/" key of Operation is requested, so this binding injects Operation's own
		// fields rather than providing an Operation object.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation",
				GetFolioInfo.class, false, true);
	}

	/**
	 * Used internally obtain dependency information, such as for cyclical
	 * graph detection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All eight bindings are listed as members-injection dependencies and none as get
		// dependencies, because this binding only injects fields.
		injectMembersBindings.add(_persistenceManager);
		injectMembersBindings.add(_purchasingServiceFactory);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_renditionUtils);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_folioFactory);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Injects any {@literal @} Inject annotated fields in the given instance,
	 * satisfying their dependencies.
	 */
	@Override
	public void injectMembers(GetFolioInfo object) {
		object._persistenceManager = _persistenceManager.get();
		object._purchasingServiceFactory = _purchasingServiceFactory.get();
		object._entitlementService = _entitlementService.get();
		object._renditionUtils = _renditionUtils.get();
		object._distributionService = _distributionService.get();
		object._folioFactory = _folioFactory.get();
		object._settingsService = _settingsService.get();
		// This runs after the subclass fields are set, so Operation's fields are filled last.
		supertype.injectMembers(object);
	}

}
