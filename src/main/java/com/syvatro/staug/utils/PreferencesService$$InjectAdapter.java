package com.syvatro.staug.utils;

/**
 * A binding for {@code dagger.ObjectGraph.get(PreferencesService)}, typically
 * installed in the injector for the Application, Activity, or Fragment which
 * declared the {@code @inject PreferencesService} field.
 */
public final class PreferencesService$$InjectAdapter extends dagger.internal.Binding<com.syvatro.staug.utils.PreferencesService> implements javax.inject.Provider<com.syvatro.staug.utils.PreferencesService> {
  /**
   * Filled in by attach and read in get.
   */
  private dagger.internal.Binding<com.syvatro.staug.utils.SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    // true marks the binding as a singleton, matching @Singleton on PreferencesService.
    super("com.syvatro.staug.utils.PreferencesService", "members/com.syvatro.staug.utils.PreferencesService", true, com.syvatro.staug.utils.PreferencesService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(dagger.internal.Linker linker) {
    // The factory is looked up by type key. PreferencesService.class names the requester in
    // linking errors.
    sharedPreferencesFactory = (dagger.internal.Binding<com.syvatro.staug.utils.SharedPreferencesFactory>) linker.requestBinding("com.syvatro.staug.utils.SharedPreferencesFactory", com.syvatro.staug.utils.PreferencesService.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(java.util.Set<dagger.internal.Binding<?>> getBindings, java.util.Set<dagger.internal.Binding<?>> injectMembersBindings) {
    // The single constructor dependency. The members set stays empty because no fields are
    // injected.
    getBindings.add(sharedPreferencesFactory);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public com.syvatro.staug.utils.PreferencesService get() {
    // Builds a new service each call. The singleton flag lets the graph reuse it.
    return new com.syvatro.staug.utils.PreferencesService(sharedPreferencesFactory.get());
  }

}
