/*
 * Fills SignalingArrayList's static SignalFactory. Attach asks the linker for the SignalFactory
 * binding, and inject, which must come after attach, stores that binding's instance in the static
 * field.
 */
package com.syvatro.staug.signal.collection;

import com.syvatro.staug.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingArrayList$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", SignalingArrayList.class);
  }

  @Override public void inject() {
    SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
