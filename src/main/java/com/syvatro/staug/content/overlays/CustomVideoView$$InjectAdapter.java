package com.syvatro.staug.content.overlays;

import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of {@link CustomVideoView} objects.
 */
public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {
  /**
   * Bindings resolved in attach() and read on each injectMembers call.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaUtils> _mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    // This is a members-only binding keyed by the class name. It is not a provider and is not a
    // singleton.
    super(null, "members/com.syvatro.staug.content.overlays.CustomVideoView", false, CustomVideoView.class);
  }

  /**
   * Used internally. Gets references to the {@code CustomVideoView}'s dependencies.
   */
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", CustomVideoView.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.syvatro.staug.utils.MediaUtils", CustomVideoView.class);
  }

  /**
   * Used internally. Adds the member bindings to the injected members set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Used internally. Injects the members of the provided object.
   */
  @Override
  public void injectMembers(CustomVideoView object) {
    // Fills the package-visible @Inject fields. This runs before the CustomVideoView constructor
    // reads _signalFactory and _mediaUtils.
    object._signalFactory = _signalFactory.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
