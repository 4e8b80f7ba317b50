package com.syvatro.staug.content.overlays;

import com.syvatro.staug.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation which resolves and injects
 * the dependencies of {@link CustomVideoControls}.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
  /**
   * Resolved in attach and read on each injectMembers call.
   */
  private Binding<SignalFactory> _signalFactory;

  public CustomVideoControls$$InjectAdapter() {
    // Keyed as a members-only binding; the false flag marks it as not a singleton.
    super(null, "members/com.syvatro.staug.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
  }

  /**
   * Links the object graph for this binding.
   */
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", CustomVideoControls.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    // Listed as an injection dependency only, since the class is built by its own constructors,
    // not by the graph.
    injectBindings.add(_signalFactory);
  }

  /**
   * Injects dependencies onto the specified members field on {@code object}.
   */
  @Override public void injectMembers(CustomVideoControls object) {
    // Fills the package-visible field; CustomVideoControls reads it straight after inject to
    // create its signals.
    object._signalFactory = _signalFactory.get();
  }
}
