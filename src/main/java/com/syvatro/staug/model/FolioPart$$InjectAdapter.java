/*
 * Injects the fields of FolioPart subclasses: attach resolves FileUtils and the ContentImpl
 * members binding, and injectMembers sets _fileUtils before passing the object to the superclass
 * binding.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a non-singleton.
 */
public final class FolioPart$$InjectAdapter extends Binding<FolioPart> implements MembersInjector<FolioPart> {
  private Binding<FileUtils> _fileUtils;
  private Binding<ContentImpl> supertype;

  public FolioPart$$InjectAdapter() {
    // The null provide key means this binding can only inject an existing object and offers no
    // get, since FolioPart is abstract.
    super(null, "members/com.syvatro.staug.model.FolioPart", false, FolioPart.class);
  }

  @Override
@SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", FolioPart.class);
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.syvatro.staug.model.ContentImpl", FolioPart.class, false, true);
  }

  @Override
public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
    dependencies.add(_fileUtils);
    // Both bindings are reported so the graph links them before injectMembers runs.
    dependencies.add(supertype);
  }

  @Override
public void injectMembers(FolioPart object) {
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }

}
