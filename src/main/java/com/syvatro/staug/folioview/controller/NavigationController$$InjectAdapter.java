/*
 * Builds NavigationController objects and fills their three injected fields for the Dagger linker.
 * Calls must follow an order: attach asks the linker for the three bindings and keeps them in
 * fields, and get or injectMembers then reads those fields. getDependencies reports the same three
 * bindings as members to inject. get makes the object with the no-argument constructor and then
 * passes it to injectMembers.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from {@code Class members/com.syvatro.staug.folioview.controller.NavigationController}
 * to its dependencies.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController>
                                                      implements MembersInjector<NavigationController>, Provider<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;

  /** Creates a new binding to {@code members/com.syvatro.staug.folioview.controller.NavigationController}. */
  public NavigationController$$InjectAdapter() {
    // The first two strings are the provider key and the members key, and true marks the binding
    // as a singleton.
    super("com.syvatro.staug.folioview.controller.NavigationController", "members/com.syvatro.staug.folioview.controller.NavigationController", true, NavigationController.class);
  }

  /**
   * Requests the bindings for this class's injected members from the linker.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is a fully qualified type name, and NavigationController.class is passed as the
    // requesting class.
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.syvatro.staug.folioview.controller.ViewControllerFactory", NavigationController.class);
  }

  /**
   * Registers this binding's dependencies on the supplied set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindingsForJitAttach, Set<Binding<?>> membersBindingsToInject) {
    membersBindingsToInject.add(_folioViewUtils);
    membersBindingsToInject.add(_folioViewModel);
    membersBindingsToInject.add(_controllerFactory);
  }

  @Override
  public NavigationController get() {
    NavigationController result = new NavigationController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NavigationController object) {
    // These fields stay null until attach has run, so injecting before attach fails here.
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
  }
}
