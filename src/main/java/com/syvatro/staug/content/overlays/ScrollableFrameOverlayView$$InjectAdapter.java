/*
 * Dagger binding that fills the three package-visible dependency fields of
 * ScrollableFrameOverlayView. The linker calls attach to resolve each dependency by key, and
 * getDependencies reports the three as member-injection dependencies. injectMembers then copies
 * each binding's current value into the target. attach must run before injectMembers, since the
 * binding fields stay null until then.
 */
package com.syvatro.staug.content.overlays;

import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link dagger.internal.Binding} that injects the members of {@link ScrollableFrameOverlayView}.
 */
public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<FolioViewUtils> _folioViewUtils;

  public ScrollableFrameOverlayView$$InjectAdapter() {
    // A null provide key with a members key means this binding only injects into existing
    // instances and never constructs one; false marks it as not a singleton.
    super(null, "members/com.syvatro.staug.content.overlays.ScrollableFrameOverlayView", false, ScrollableFrameOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.ViewFactory", ScrollableFrameOverlayView.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.syvatro.staug.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", ScrollableFrameOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_folioViewUtils);
  }

  @Override
  public void injectMembers(ScrollableFrameOverlayView object) {
    // Each get() asks the linked binding for a value at injection time, so the target receives
    // whatever instance that binding supplies then.
    object._viewFactory = _viewFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
  }

}
