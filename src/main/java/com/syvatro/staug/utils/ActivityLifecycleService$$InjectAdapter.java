/*
 * Supplies ActivityLifecycleService instances to the Dagger object graph by resolving its two
 * constructor dependencies and calling its constructor. The linker first calls attach to look up
 * the MainApplication and SignalFactory bindings. getDependencies then reports both as constructor
 * needs, and get builds the instance from their current values.
 */
package com.syvatro.staug.utils;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ActivityLifecycleService}
 */
public final class ActivityLifecycleService$$InjectAdapter
        extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {
  private Binding<MainApplication> app;
  private Binding<SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, so the graph keeps the first instance that
    // get returns.
    super("com.syvatro.staug.utils.ActivityLifecycleService", "members/com.syvatro.staug.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    app = (Binding<MainApplication>) linker.requestBinding("com.syvatro.staug.MainApplication", ActivityLifecycleService.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public ActivityLifecycleService get() {
    return new ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
