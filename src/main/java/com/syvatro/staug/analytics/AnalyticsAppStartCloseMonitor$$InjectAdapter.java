/*
 * Dagger binding that builds AnalyticsAppStartCloseMonitor and fills its one injected field. The
 * linker calls attach first, which looks up the SharedPreferencesFactory binding and stores it.
 * get then makes a monitor with the no-argument constructor and passes it to injectMembers, which
 * copies the factory from that binding into the monitor's field.
 */
package com.syvatro.staug.analytics;

import com.syvatro.staug.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated automatically by Dagger.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements
        MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The true argument marks the binding as a singleton, in line with the @Singleton annotation
    // on the monitor.
    super("com.syvatro.staug.analytics.AnalyticsAppStartCloseMonitor", "members/com.syvatro.staug.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.syvatro.staug.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
  }

  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    // This must run after attach: before that the binding field is null, and this line throws
    // NullPointerException.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }
}
