package com.syvatro.staug.utils;

import com.syvatro.staug.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link com.syvatro.staug.utils.ExternalIntentHandler}.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler>
    implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    // The trailing true marks the binding as singleton, matching @Singleton on the class.
    super("com.syvatro.staug.utils.ExternalIntentHandler", "members/com.syvatro.staug.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   * Assigns to local, non-static members: {@code this._trackerService}
   */
  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.syvatro.staug.analytics.TrackerService", ExternalIntentHandler.class);
  }

  /**
   * Used internally retrieve this object's dependencies.
   * Adds to {@code injectMembersBindings}: {@code this._trackerService}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // _trackerService goes into the member-injection set because it is a field, not a constructor
    // argument.
    injectMembersBindings.add(_trackerService);
  }

  /**
   * Injects and returns a value.
   */
  @Override public ExternalIntentHandler get() {
    // The constructor also injects itself through the application graph, so _trackerService is
    // assigned twice, once there and once here.
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  /**
   * Injects members on {@code handler}.
   * Assigns {@link com.syvatro.staug.utils.ExternalIntentHandler#_trackerService}
   */
  @Override public void injectMembers(ExternalIntentHandler handler) {
    handler._trackerService = _trackerService.get();
  }
}
