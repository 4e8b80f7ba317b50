/*
 * Lets Dagger build and fill a ViewControllerFactory. attach looks up bindings for the three
 * injected fields by their type keys, and getDependencies reports them. get creates the factory
 * with its no-argument constructor, then fills those fields through injectMembers. attach must run
 * before get or injectMembers, since the binding fields start out null.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements Provider<ViewControllerFactory>, MembersInjector<ViewControllerFactory> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;

  public ViewControllerFactory$$InjectAdapter() {
    // The first key is used for provision and the second for member injection; true marks the
    // binding as a singleton, matching the @Singleton on the class.
    super("com.syvatro.staug.folioview.controller.ViewControllerFactory", "members/com.syvatro.staug.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", ViewControllerFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", ViewControllerFactory.class);
  }

  /**
   * All three bindings go into the members set rather than the provision set, because they are
   * assigned as fields after construction and not passed to the constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
  }

  @Override public ViewControllerFactory get() {
    ViewControllerFactory result = new ViewControllerFactory();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ViewControllerFactory object) {
    object._signalFactory = _signalFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
  }

}
