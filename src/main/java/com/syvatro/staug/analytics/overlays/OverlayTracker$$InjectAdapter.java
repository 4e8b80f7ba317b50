/*
 * Dagger 1 binding that fills the two @Inject fields of OverlayTracker. The linker calls attach to
 * resolve bindings by type key. getDependencies reports those bindings for graph validation, and
 * injectMembers copies their current values into a tracker.
 */
package com.syvatro.staug.analytics.overlays;

import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // The null provide key and the false singleton flag make this a members-only binding: it
    // injects the fields of an existing object and never constructs one.
    super(null, "members/com.syvatro.staug.analytics.overlays.OverlayTracker", false, OverlayTracker.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.syvatro.staug.analytics.TrackerService", OverlayTracker.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    // attach must have run first, or these binding fields are still null.
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }
}
