package com.syvatro.staug.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding type: Injected.
 * Use field and method injection: false
 * Requires static injection: false
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory>
    implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    // Singleton binding keyed by type and by members.
    super("com.syvatro.staug.utils.factories.StreamFactory", "members/com.syvatro.staug.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    return new StreamFactory();
  }

}
