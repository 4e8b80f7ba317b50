/*
 * Connects FolioViewController to the Dagger object graph for member injection. attach asks the
 * Linker for one binding per dependency, getDependencies reports those bindings so the graph can
 * be checked, and injectMembers copies each binding's value into the matching field of an existing
 * controller. The twelve binding fields are the only state: attach fills them and the other two
 * methods read them, so attach must run first. The adapter never constructs a controller; the
 * caller always supplies the instance to fill.
 */
package com.syvatro.staug.folioview.controller;

import com.syvatro.staug.analytics.AnalyticsFolioController;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link FolioViewController}.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  /**
   * Each field holds the binding for one dependency. It stays null until attach runs, and
   * injectMembers would fail on the first get() before then.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // A null provide key means this binding offers members injection only, so the graph cannot ask
    // it for a new controller. False marks it as not a singleton, and the class is passed as the
    // type that requires the binding.
    super(null, "members/com.syvatro.staug.folioview.controller.FolioViewController", false, com.syvatro.staug.folioview.controller.FolioViewController.class);
  }

  /**
   * Used internally by Dagger to resolve references from one binding to another.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified type name as its key and names
    // FolioViewController as the requester, so a missing binding is reported against this class.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.syvatro.staug.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", FolioViewController.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.syvatro.staug.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.syvatro.staug.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.syvatro.staug.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.syvatro.staug.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.syvatro.staug.content.MediaPlaybackManager", FolioViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All twelve bindings go into the members-injection set and none into getBindings, because no
    // constructor is called here.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  @Override
  public void injectMembers(FolioViewController object) {
    // Fields are assigned directly, so they must be visible within this package. Each get()
    // returns whatever the bound provider yields, which for a singleton binding is the shared
    // instance.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
