/*
 * Lets Dagger fill the injected ThreadUtils field of a TocListAdapter. attach asks the linker for
 * the ThreadUtils binding, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies its instance into the adapter. attach must run before injectMembers,
 * because the binding field stays null until then.
 */
package com.syvatro.staug.folioview.toc;

import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for the {@link TocListAdapter} class.
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter>
    implements
      MembersInjector<TocListAdapter>
{
  private Binding<ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter()
  {
    // Passes a null provide key and only the members key, so this binding injects the fields of an
    // existing adapter and is not marked singleton.
    super(null,
        "members/com.syvatro.staug.folioview.toc.TocListAdapter", false,
        TocListAdapter.class);
  }

  @Override
  public void attach(final Linker linker)
  {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
        "com.syvatro.staug.utils.concurrent.ThreadUtils",
        TocListAdapter.class);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings,
      final Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(final TocListAdapter object)
  {
    object._threadUtils = _threadUtils.get();
  }
}
