/*
 * Dagger binding that builds RenditionUtils and fills its three injected fields. attach looks up
 * the binding for each dependency by its fully qualified class-name key, getDependencies reports
 * those bindings as members-injection dependencies, and get constructs the object and hands it to
 * injectMembers. attach must run before get or injectMembers, because the three binding fields
 * stay null until then.
 */
package com.syvatro.staug.utils;

import com.syvatro.staug.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RenditionUtils$$InjectAdapter
    extends Binding<RenditionUtils>
    implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, in line with the class's @Singleton
    // annotation, and RenditionUtils.class is passed as the object that requires it.
    super(
        "com.syvatro.staug.utils.RenditionUtils",
        "members/com.syvatro.staug.utils.RenditionUtils",
        true,
        RenditionUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "com.syvatro.staug.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding(
        "com.syvatro.staug.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding(
        "com.syvatro.staug.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  @Override
  public RenditionUtils get() {
    RenditionUtils result = new RenditionUtils();
    // Fields are set only after the no-argument constructor returns, so the constructor itself
    // cannot use them.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }
}
