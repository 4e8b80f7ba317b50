/*
 * Dagger members-injection binding for CrossfadeView that supplies its one injected ThreadUtils
 * field. attach looks up the ThreadUtils binding through the Linker, and getDependencies reports
 * it so Dagger links it beforehand. injectMembers then copies the provided instance into the view.
 * attach must run before injectMembers, since the binding field is null until then.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of CrossfadeView. Note that this implementation does not support
 * injection of the constructor or superclasses.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    super(null, "members/com.syvatro.staug.content.CrossfadeView", false, CrossfadeView.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(CrossfadeView object) {
    object._threadUtils = _threadUtils.get();
  }
}
