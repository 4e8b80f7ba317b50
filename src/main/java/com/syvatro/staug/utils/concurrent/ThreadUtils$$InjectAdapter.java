package com.syvatro.staug.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding type: Injected.
 * Use field and method injection: false
 * Requires static injection: false
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils>
    implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    // Type key and members key. The true makes the instance a singleton.
    super("com.syvatro.staug.utils.concurrent.ThreadUtils", "members/com.syvatro.staug.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }

}
