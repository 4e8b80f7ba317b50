package com.syvatro.staug.library.operation;

import com.syvatro.staug.library.FolioOpenController;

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
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  /** Create an unlinked binding instance. */
  public ViewFolio$$InjectAdapter() {
    // Only a members key is given, so this binding injects fields into an existing ViewFolio.
    super(null, "members/com.syvatro.staug.library.operation.ViewFolio", false, ViewFolio.class);
  }

  /** Fill in dependencies. */
  @Override public void attach(Linker linker) {
    // The key must match FolioOpenController's fully qualified name.
    _folioOpenController = (Binding<FolioOpenController>)linker.requestBinding("com.syvatro.staug.library.FolioOpenController", ViewFolio.class);
    supertype = (Binding<Operation>)linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", ViewFolio.class, false, true);
  }

  /**
   * All dependencies are member dependencies; nothing is constructor-injected.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  /** Inject fields and methods. */
  @Override public void injectMembers(ViewFolio object) {
    // Assigned directly, so _folioOpenController must stay non-private. Operation's members are
    // injected next.
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}
