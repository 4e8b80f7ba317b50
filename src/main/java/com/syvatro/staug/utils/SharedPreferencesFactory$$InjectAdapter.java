/*
 * Dagger binding for SharedPreferencesFactory that creates it with its no-argument constructor;
 * with no dependencies it has no attach or member-injection step.
 */
package com.syvatro.staug.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SharedPreferencesFactory$$InjectAdapter
    extends Binding<SharedPreferencesFactory>
    implements Provider<SharedPreferencesFactory> {
  public SharedPreferencesFactory$$InjectAdapter() {
    super(
        "com.syvatro.staug.utils.SharedPreferencesFactory",
        "members/com.syvatro.staug.utils.SharedPreferencesFactory",
        true,
        SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    return new SharedPreferencesFactory();
  }
}
