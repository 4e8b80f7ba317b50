package com.syvatro.staug.utils;

import com.syvatro.staug.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link com.syvatro.staug.utils.FolioDescriptorUtils}.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils>
    implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("com.syvatro.staug.utils.FolioDescriptorUtils", "members/com.syvatro.staug.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   * Assigns to local, non-static members: {@code this._libraryModel}
   */
  @Override public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  /**
   * Used internally retrieve this object's dependencies.
   * Adds to {@code injectMembersBindings}: {@code this._libraryModel}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // _libraryModel is field-injected, so it is registered as a members binding rather than a
    // constructor dependency.
    injectMembersBindings.add(_libraryModel);
  }

  /**
   * Injects and returns a value.
   */
  @Override public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    // Members must be injected before return, or isViewable would dereference a null
    // _libraryModel.
    injectMembers(result);
    return result;
  }

  /**
   * Injects members on {@code handler}.
   * Assigns {@link com.syvatro.staug.utils.FolioDescriptorUtils#_libraryModel}
   */
  @Override public void injectMembers(FolioDescriptorUtils handler) {
    // Runs after construction, so _libraryModel is unavailable inside the constructor.
    handler._libraryModel = _libraryModel.get();
  }
}
