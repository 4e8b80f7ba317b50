/*
 * Dagger binding for MediaUtils. It declares no dependencies, and get just calls the constructor.
 */
package com.syvatro.staug.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils>
    implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("com.syvatro.staug.utils.MediaUtils", "members/com.syvatro.staug.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override public MediaUtils get() {
    return new MediaUtils();
  }

}
