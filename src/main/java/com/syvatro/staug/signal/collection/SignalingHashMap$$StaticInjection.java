/*
 * Sets SignalingHashMap's static SignalFactory. Attach obtains the SignalFactory binding from the
 * linker, then inject, called after attach, copies its instance into the static field.
 */
package com.syvatro.staug.signal.collection;

import com.syvatro.staug.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", SignalingHashMap.class);
  }

  @Override public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
