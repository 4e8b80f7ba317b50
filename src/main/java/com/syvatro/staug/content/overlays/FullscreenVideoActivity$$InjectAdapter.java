/*
 * Dagger binding that builds a FullscreenVideoActivity and fills its injected fields. attach looks
 * up one binding per field by key string from the Linker, and getDependencies reports those
 * bindings. injectMembers copies each binding's value into the matching activity field and then
 * hands the object to the DpsActivity members binding. attach must run before get or
 * injectMembers, because until then every binding field is null.
 */
package com.syvatro.staug.content.overlays;

import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for the {@link FullscreenVideoActivity} class.
 */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
    implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key provides the instance and the second, prefixed with "members/", injects fields
    // only; false marks the binding as not a singleton.
    super("com.syvatro.staug.content.overlays.FullscreenVideoActivity", "members/com.syvatro.staug.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", FullscreenVideoActivity.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.syvatro.staug.content.MediaPlaybackManager", FullscreenVideoActivity.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syvatro.staug.instantviewing.InstantViewingUtils", FullscreenVideoActivity.class);
    // Requests the members-only binding of the superclass, so that fields declared on DpsActivity
    // are filled as well.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.syvatro.staug.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings are listed as members dependencies and none as construction dependencies,
    // because get uses the no-argument constructor.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    // The superclass fields are filled after this class's four fields.
    supertype.injectMembers(object);
  }

}
