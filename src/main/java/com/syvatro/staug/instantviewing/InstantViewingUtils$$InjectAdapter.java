/*
 * Builds InstantViewingUtils for the Dagger 1 object graph and fills its six injected fields. The
 * linker first calls attach, which looks up one binding per dependency by its fully qualified type
 * name. getDependencies then reports those bindings to the graph. get constructs the object with
 * its no-argument constructor and hands it to injectMembers, which copies each binding's current
 * value into the matching field. attach must run before get or injectMembers, since the binding
 * fields stay null until then.
 */
package com.syvatro.staug.instantviewing;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code InstantViewingUtils}.
 */
public final class InstantViewingUtils$$InjectAdapter extends Binding<InstantViewingUtils>
    implements
        MembersInjector<InstantViewingUtils>,
        Provider<InstantViewingUtils> {
  /**
   * Each of these six fields is assigned only in attach.
   */
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<FolioViewModel> _folioModel;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ThreadUtils> _threadUtils;

  public InstantViewingUtils$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key (the same name with a
    // "members/" prefix), true to mark the binding as a singleton (matching the @Singleton class),
    // and the class that requires it.
    super(
        "com.syvatro.staug.instantviewing.InstantViewingUtils",
        "members/" + "com.syvatro.staug.instantviewing.InstantViewingUtils",
        true,
        InstantViewingUtils.class);
  }

  /** Used internally to link bindings/providers together at run time according to their dependencies. */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is a plain type name with no qualifier, so it resolves to the unqualified binding
    // for that type; InstantViewingUtils is passed as the type that requires it.
    _folioModel =
        (Binding<FolioViewModel>)
            linker.requestBinding(
                "com.syvatro.staug.folioview.model.FolioViewModel", InstantViewingUtils.class);
    _streamFactory =
        (Binding<StreamFactory>)
            linker.requestBinding(
                "com.syvatro.staug.utils.factories.StreamFactory", InstantViewingUtils.class);
    _backgroundExecutor =
        (Binding<BackgroundExecutor>)
            linker.requestBinding(
                "com.syvatro.staug.utils.concurrent.BackgroundExecutor",
                InstantViewingUtils.class);
    _httpUtils =
        (Binding<HttpUtils>)
            linker.requestBinding("com.syvatro.staug.utils.HttpUtils", InstantViewingUtils.class);
    _settingsService =
        (Binding<SettingsService>)
            linker.requestBinding(
                "com.syvatro.staug.configuration.SettingsService", InstantViewingUtils.class);
    _threadUtils =
        (Binding<ThreadUtils>)
            linker.requestBinding(
                "com.syvatro.staug.utils.concurrent.ThreadUtils", InstantViewingUtils.class);
  }

  /** Used internally to collect dependencies. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go only into injectMembersBindings, because they are set on fields rather than
    // passed to the constructor.
    injectMembersBindings.add(_folioModel);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
  }

  /** Returns a fully-injected instance of this binding. */
  @Override
  public InstantViewingUtils get() {
    // The constructor takes no arguments, so the object has no dependencies until injectMembers
    // runs.
    InstantViewingUtils result = new InstantViewingUtils();
    injectMembers(result);
    return result;
  }

  /** Injects any member fields on the given instance. */
  @Override
  public void injectMembers(InstantViewingUtils object) {
    object._folioModel = _folioModel.get();
    object._streamFactory = _streamFactory.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
  }
}
