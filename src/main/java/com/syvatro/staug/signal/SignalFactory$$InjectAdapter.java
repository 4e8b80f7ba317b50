/*
 * Dagger binding that supplies SignalFactory under its class key, flagged as a singleton binding,
 * by calling the no-argument constructor with no member injection.
 */
package com.syvatro.staug.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory>
    implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("com.syvatro.staug.signal.SignalFactory", "members/com.syvatro.staug.signal.SignalFactory", true, SignalFactory.class);
  }


  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }

}
