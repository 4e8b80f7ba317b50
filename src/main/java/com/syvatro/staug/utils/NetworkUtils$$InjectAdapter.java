package com.syvatro.staug.utils;

/**
 * A binding for {@code dagger.ObjectGraph.get(NetworkUtils)}, typically
 * installed in the injector for the Application, Activity, or Fragment which
 * declared the {@code @inject NetworkUtils} field.
 */
public final class NetworkUtils$$InjectAdapter extends dagger.internal.Binding<com.syvatro.staug.utils.NetworkUtils> implements javax.inject.Provider<com.syvatro.staug.utils.NetworkUtils> {
  private dagger.internal.Binding<com.syvatro.staug.signal.SignalFactory> signalFactory;
  private dagger.internal.Binding<android.net.ConnectivityManager> connectivityManager;
  private dagger.internal.Binding<android.app.Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The two strings are the provision and members keys. true marks the binding as a singleton,
    // matching @Singleton, so the graph keeps one NetworkUtils.
    super("com.syvatro.staug.utils.NetworkUtils", "members/com.syvatro.staug.utils.NetworkUtils", true, com.syvatro.staug.utils.NetworkUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(dagger.internal.Linker linker) {
    // Bindings are looked up by type key. NetworkUtils.class names the requester when linking
    // fails. This must run before get, which dereferences these fields.
    signalFactory = (dagger.internal.Binding<com.syvatro.staug.signal.SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", com.syvatro.staug.utils.NetworkUtils.class);
    connectivityManager = (dagger.internal.Binding<android.net.ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", com.syvatro.staug.utils.NetworkUtils.class);
    app = (dagger.internal.Binding<android.app.Application>) linker.requestBinding("android.app.Application", com.syvatro.staug.utils.NetworkUtils.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(java.util.Set<dagger.internal.Binding<?>> getBindings, java.util.Set<dagger.internal.Binding<?>> injectMembersBindings) {
    // Only the three constructor dependencies are listed. The members set stays empty because no
    // fields are injected.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public com.syvatro.staug.utils.NetworkUtils get() {
    // Argument order must match the NetworkUtils constructor.
    return new com.syvatro.staug.utils.NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}
