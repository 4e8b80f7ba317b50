/*
 * Builds MediaPlaybackManager for the Dagger graph. attach looks up the bindings for its two
 * injected fields, and getDependencies reports them. get calls the no-argument constructor and
 * then injectMembers to fill the fields. attach must run before get or injectMembers, since both
 * read the bindings it sets.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injector for com.syvatro.staug.content.MediaPlaybackManager
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // MediaPlaybackManager.
    super("com.syvatro.staug.content.MediaPlaybackManager", "members/com.syvatro.staug.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.syvatro.staug.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.syvatro.staug.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members set rather than the get set, because the constructor takes no
    // arguments and these values arrive only by field injection.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
