/*
 * Supplies FolioViewGestureDetector instances to the Dagger object graph. attach resolves bindings
 * for a Context and a FolioViewGestureListener, getDependencies reports both to the linker, and
 * get builds a detector from their current values. attach must run before get, because both fields
 * stay null until then.
 */
package com.syvatro.staug.folioview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to support dependency injection.
 */
public final class FolioViewGestureDetector$$InjectAdapter extends Binding<FolioViewGestureDetector>
        implements Provider<FolioViewGestureDetector>
{
  private Binding<Context> context;
  private Binding<FolioViewGestureListener> listener;

  public FolioViewGestureDetector$$InjectAdapter()
  {
    super("com.syvatro.staug.folioview.gesture.FolioViewGestureDetector",
            "members/com.syvatro.staug.folioview.gesture.FolioViewGestureDetector", true,
            FolioViewGestureDetector.class);
  }

  @Override
  public void attach(Linker linker)
  {
    // Bindings are looked up by fully qualified type name; the class argument records which type
    // asked for them.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", FolioViewGestureDetector.class);
    listener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.syvatro.staug.folioview.gesture.FolioViewGestureListener", FolioViewGestureDetector.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
                              Set<Binding<?>> injectMembersBindings)
  {
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public FolioViewGestureDetector get()
  {
    return new FolioViewGestureDetector(context.get(), listener.get());
  }
}
