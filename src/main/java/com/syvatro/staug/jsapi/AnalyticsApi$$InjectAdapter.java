package com.syvatro.staug.jsapi;

import com.syvatro.staug.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AnalyticsApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields of AnalyticsApi
 * </ul>
 * @generated
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi>
    implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    super("com.syvatro.staug.jsapi.AnalyticsApi", "members/com.syvatro.staug.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by Dagger at Injector-creation time.  It
   * should not be invoked by application code.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.syvatro.staug.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.syvatro.staug.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by Dagger when resolving the transitive
   * dependencies of objects on which other objects depend.  It should
   * not be invoked by application code.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  /** {@inheritDoc} */
  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by both Dagger when creating an object
   * as well as injector-created objects injecting their members.
   * Invoking this method explicitly can be useful, but is typically
   * unnecessary.
   */
  @Override
  public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
