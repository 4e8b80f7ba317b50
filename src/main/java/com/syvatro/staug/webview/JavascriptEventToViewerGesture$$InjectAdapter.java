/*
 * Lets the Dagger 1 graph fill the fields of an existing JavascriptEventToViewerGesture; with a
 * null provide key the graph never builds one. attach resolves the FolioViewGestureDetector
 * binding, getDependencies reports it, and injectMembers stores its value in
 * _centralGestureDetector, so attach must run before injectMembers.
 */
package com.syvatro.staug.webview;

import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link JavascriptEventToViewerGesture}. Conforms to a {@code Binding} and a {@code MembersInjector}.
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<FolioViewGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    super(null, "members/com.syvatro.staug.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }
  @Override public void attach(Linker linker) {
    _centralGestureDetector = (Binding<FolioViewGestureDetector>)linker.requestBinding("com.syvatro.staug.folioview.gesture.FolioViewGestureDetector", JavascriptEventToViewerGesture.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }
  @Override public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
