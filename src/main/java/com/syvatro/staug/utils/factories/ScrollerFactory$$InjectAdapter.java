package com.syvatro.staug.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding type: Injected.
 * Use field and method injection: false
 * Requires static injection: false
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory>
    implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    // Registered under both the type key and the members key. The true marks it as a singleton.
    super("com.syvatro.staug.utils.factories.ScrollerFactory", "members/com.syvatro.staug.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }

}
