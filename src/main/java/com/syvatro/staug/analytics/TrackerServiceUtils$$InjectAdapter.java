/*
 * Builds TrackerServiceUtils for Dagger through its three-argument constructor, using bindings
 * that attach resolves by class name. Building it also registers the new object as a
 * preference-change listener.
 */
package com.syvatro.staug.analytics;

import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * a dagger support class that provides the TrackerServiceUtils
 *
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
    private Binding<AlertUtils> alertUtils;
    private Binding<PreferencesService> preferenceService;
    private Binding<TrackerService> trackerService;

    public TrackerServiceUtils$$InjectAdapter() {
      super("com.syvatro.staug.analytics.TrackerServiceUtils", "members/com.syvatro.staug.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
    }
    
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.syvatro.staug.utils.AlertUtils", TrackerServiceUtils.class);
      preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.syvatro.staug.utils.PreferencesService", TrackerServiceUtils.class);
      trackerService = (Binding<TrackerService>) linker.requestBinding("com.syvatro.staug.analytics.TrackerService", TrackerServiceUtils.class);
    }

    /**
     * These go into getBindings rather than injectMembersBindings, because get passes them as
     * constructor arguments.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(alertUtils);
      getBindings.add(preferenceService);
      getBindings.add(trackerService);
    }

    public TrackerServiceUtils get() {
      // The argument order must match the constructor's order: alert utilities, preferences
      // service, then tracker service.
      return new TrackerServiceUtils(alertUtils.get(), preferenceService.get(), trackerService.get());
    }

  }
