/*
 * Dagger members-injection adapter that fills the five injected fields of
 * OverlayActionTasks.OpenLinkActionTask. attach looks up one binding per dependency type by its
 * fully qualified class-name key. getDependencies reports those bindings to the graph as
 * members-injection dependencies. injectMembers then copies each binding's get() result into the
 * matching package-private field on the task. attach must have run before injectMembers, because
 * the binding fields stay null until then.
 */
package com.syvatro.staug.content.overlays.binding;

import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.syvatro.staug.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Acts both as the graph entry for this type and as its MembersInjector, so the task's constructor
 * can call inject(this) on the application graph.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  private Binding<NavigationController> _navigationController;

  private Binding<TrackerService> _trackerService;

  private Binding<FileUtils> _fileUtils;

  private Binding<FolioViewModel> _folioViewModel;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // Passes a null provide key and a "members/" key, so this binding can only inject fields into
    // an existing task and never constructs one; NOT_SINGLETON means it is not cached as a single
    // instance.
    super(null, "members/com.syvatro.staug.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", NOT_SINGLETON, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.syvatro.staug.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.syvatro.staug.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.syvatro.staug.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Invoked to retrieve the direct dependencies of a binding.
   *
   * @param getBindings a mutable set for this binding's immediate injectable dependencies.
   * @param injectMembersBindings a mutable set for this binding's direct members injections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left untouched because the task gets no constructor arguments; every
    // dependency is reached through field injection only.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   */
  @Override public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // Each assignment needs the field to be visible from this package, which is why the task
    // declares its @Inject fields without private.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }
}
