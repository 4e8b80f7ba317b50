/*
 * Dagger binding that only injects members: it fills the SignalFactory field of a ContentViewModel
 * that already exists and never constructs one.
 */
package com.syvatro.staug.folioview.model;

import com.syvatro.staug.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} implementation for {@link com.syvatro.staug.folioview.model.ContentViewModel}.
 *
 */
public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // The null provide key registers this binding only under its members key, and false marks it
    // as not a singleton.
    super(null, "members/com.syvatro.staug.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  /**
   * Gather dependencies.
   */
  @Override
  public void attach(Linker linker) {
    // Must run before injectMembers, since the binding stays null until the linker resolves the
    // key.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", ContentViewModel.class);
  } 

  /**
   * Add dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectionBindings, Set<Binding<?>> dependencies) {
    // The factory goes in the second set because it feeds a field, not a constructor argument.
    dependencies.add(_signalFactory);
  } 

  /**
   * Inject the members of the given instance.
   */
  @Override
  public void injectMembers(ContentViewModel model) {
    // Writes the package-private field directly, which works only because the adapter sits in the
    // same package.
    model._signalFactory  = _signalFactory.get();
  } 
}
