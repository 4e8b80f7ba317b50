package com.syvatro.staug.library.operation;

import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding with a{@code MembersInjector} for fields and methods.
 *
 * Note: If you wish to change this file, you should do so in a copy
 * outside of the /gen/ source path to avoid having your changes
 * overwritten by the processor.
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  /** Create an unlinked binding instance. */
  public Subscribe$$InjectAdapter() {
    // Only a members key is given, so this binding injects fields into an existing Subscribe
    // rather than creating one.
    super(null, "members/com.syvatro.staug.library.operation.Subscribe", false, Subscribe.class);
  }

  /** Fill in dependencies. */
  @Override public void attach(Linker linker) {
    // The key strings must match the injected types' fully qualified names, or linking fails.
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.syvatro.staug.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>)linker.requestBinding("com.syvatro.staug.model.FolioFactory", Subscribe.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", Subscribe.class, false, true);
  }

  /**
   * Everything goes into the members set because Subscribe gets no constructor injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  /** Inject fields and methods. */
  @Override public void injectMembers(Subscribe object) {
    // Assigned directly, so the @Inject fields in Subscribe must stay non-private.
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // Operation's own members are injected after this class's fields.
    supertype.injectMembers(object);
  }

}
