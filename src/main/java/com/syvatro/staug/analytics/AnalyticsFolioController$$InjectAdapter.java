/*
 * Dagger binding that creates AnalyticsFolioController and injects its two fields. attach must run
 * first: it asks the linker for the FolioViewUtils and TrackerService bindings and stores them.
 * getDependencies reports both bindings as member-injection dependencies. get constructs a
 * controller and hands it to injectMembers, which sets both fields from those bindings.
 */
package com.syvatro.staug.analytics;

import com.syvatro.staug.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated automatically by Dagger.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements
        MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // The first key names the provided type and the second its members key, while true marks the
    // binding as singleton, as the controller's @Singleton requires.
    super("com.syvatro.staug.analytics.AnalyticsFolioController", "members/com.syvatro.staug.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.syvatro.staug.analytics.TrackerService", AnalyticsFolioController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsFolioController object) {
    // The fields are assigned directly, so the controller's injected fields must stay
    // package-visible for this adapter in the same package to reach them.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
