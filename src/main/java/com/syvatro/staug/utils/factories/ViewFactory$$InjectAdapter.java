package com.syvatro.staug.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding type: Injected.
 * Use field and method injection: false
 * Requires static injection: false
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory>
    implements Provider<ViewFactory> {

  public ViewFactory$$InjectAdapter() {
    // Singleton binding keyed by type and by members. get builds the factory directly, with no
    // dependencies.
    super("com.syvatro.staug.utils.factories.ViewFactory", "members/com.syvatro.staug.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    return new ViewFactory();
  }

}
