/*
 * Dagger binding that builds FolioViewModel through its two-argument constructor, resolving an
 * OverlayBindingActionService and a SignalFactory from the object graph. attach must resolve both
 * bindings before get is called.
 */
package com.syvatro.staug.folioview.model;

import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link dagger.internal.Binding} implementation for {@link com.syvatro.staug.folioview.model.FolioViewModel}.
 *
 */
public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // True marks the binding as a singleton, matching the class's @Singleton, so the graph hands
    // out one shared instance.
    super("com.syvatro.staug.folioview.model.FolioViewModel", "members/com.syvatro.staug.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  /**
   * Gather dependencies.
   */
  @Override
  public void attach(Linker linker) {
    // Both lookups use the fully qualified class name as the key and name FolioViewModel as the
    // requester.
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.syvatro.staug.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", FolioViewModel.class);
  } 

  /**
   * Add dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> set, Set<Binding<?>> set1) {
    // Both bindings go in the first set because they are constructor arguments; the class has no
    // injected fields.
    set.add(bindingService);
    set.add(signalFactory);
  } 

  /**
   * Construct a new and fully-injected instance.
   */
  @Override
  public FolioViewModel get() {
    // Argument order must match the constructor: binding service first, signal factory second.
    return new FolioViewModel(bindingService.get(), signalFactory.get());
  } 
}
