/*
 * Fills the injected fields of LibraryUpdate through Dagger's binding graph, with one binding per
 * field plus one for the Operation superclass. The linker calls attach first, which resolves each
 * binding by its key string. getDependencies then reports those bindings, and injectMembers reads
 * a value from each one and writes it into the target. The binding fields here stay null until
 * attach has run, so calling injectMembers before linking would fail with a NullPointerException.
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

public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate>
    implements MembersInjector<LibraryUpdate> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  private Binding<Operation> supertype;

  /**
   * The null provide key and the members-only key mean this binding can inject an existing
   * LibraryUpdate but never construct one, and the false flag marks it as not a singleton.
   */
  public LibraryUpdate$$InjectAdapter() {
    super(null, "members/com.syvatro.staug.library.operation.LibraryUpdate", false, LibraryUpdate.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified type name, and LibraryUpdate is passed as the class that
    // requires the binding.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", LibraryUpdate.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.syvatro.staug.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.syvatro.staug.entitlement.EntitlementService", LibraryUpdate.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.syvatro.staug.utils.RenditionUtils", LibraryUpdate.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.syvatro.staug.distribution.DistributionService", LibraryUpdate.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.syvatro.staug.model.FolioFactory", LibraryUpdate.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", LibraryUpdate.class);
    // Requested by its members key so that the fields declared on Operation are filled by that
    // class's own binding instead of being listed here.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", LibraryUpdate.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LibraryUpdate object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Runs after this class's own fields are set and hands the inherited fields to the Operation
    // binding.
    supertype.injectMembers(object);
  }

}
