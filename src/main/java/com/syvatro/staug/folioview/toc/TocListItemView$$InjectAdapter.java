/*
 * Lets Dagger fill the injected BitmapFactory field of a TocListItemView. attach resolves the
 * binding through the linker, getDependencies reports it as a members-injection dependency, and
 * injectMembers copies the instance into the view. attach must run before injectMembers, or the
 * binding field is still null.
 */
package com.syvatro.staug.folioview.toc;

import com.syvatro.staug.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for the {@link TocListItemView} class.
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements
    MembersInjector<TocListItemView>
{
  private Binding<BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter()
  {
    // A null provide key with the members key means this binding only injects the fields of views
    // created elsewhere.
    super(null, "members/com.syvatro.staug.folioview.toc.TocListItemView", false,
        TocListItemView.class);
  }

  @Override
  public void attach(final Linker linker)
  {
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syvatro.staug.image.BitmapFactory",
        TocListItemView.class);
  }

  @Override
  public void getDependencies(final Set<Binding<?>> getBindings,
      final Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_bitmapFactory);
  }

  @Override
  public void injectMembers(final TocListItemView object)
  {
    object._bitmapFactory = _bitmapFactory.get();
  }
}
