/*
 * Dagger members injector for ScrollView2D: attach resolves bindings for ThreadUtils,
 * FolioViewGestureDetector and ScrollerFactory through the linker, getDependencies reports all
 * three as members-injection dependencies, and injectMembers copies each resolved instance into
 * the matching field of the view.
 */
package com.syvatro.staug.folioview.view;

import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    super(null, "members/com.syvatro.staug.folioview.view.ScrollView2D", false, ScrollView2D.class);
  }

  @Override public void attach(Linker linker) {
    // Keys are fully qualified type names, so moving or renaming one of these types needs the same
    // change in the key string.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", ScrollView2D.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.syvatro.staug.folioview.gesture.FolioViewGestureDetector", ScrollView2D.class);
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.ScrollerFactory", ScrollView2D.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  @Override public void injectMembers(ScrollView2D object) {
    // Each get relies on attach having linked its binding first; the three assignments do not
    // depend on one another.
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }
}
