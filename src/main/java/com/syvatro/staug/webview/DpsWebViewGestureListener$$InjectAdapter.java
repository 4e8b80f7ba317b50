/*
 * Lets the Dagger 1 graph fill the fields of an existing DpsWebViewGestureListener; with a null
 * provide key the graph cannot construct one. attach resolves the TrackerService binding and the
 * members binding of OnGestureListener.SimpleOnGestureListener, and getDependencies reports both.
 * injectMembers sets _trackerService, then passes the object to the supertype binding so that
 * fields declared in the parent class are filled too. attach must run before injectMembers.
 */
package com.syvatro.staug.webview;

import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link DpsWebViewGestureListener}. Conforms to a {@code Binding} and a {@code MembersInjector}.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    super(null, "members/com.syvatro.staug.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }
  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.syvatro.staug.analytics.TrackerService", DpsWebViewGestureListener.class);
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>)linker.requestBinding("members/com.syvatro.staug.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    supertype.injectMembers(object);
  }
}
