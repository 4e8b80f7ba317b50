package com.syvatro.staug.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding type: Injected.
 * Use field and method injection: false
 * Requires static injection: false
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor>
    implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    // Registers this binding under both the type key and the members key. The true marks it as a
    // singleton, so get is called only once for the component.
    super("com.syvatro.staug.utils.concurrent.BackgroundExecutor", "members/com.syvatro.staug.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    // The constructor takes no dependencies, so nothing is resolved before it is built.
    return new BackgroundExecutor();
  }

}
