/*
 * Dagger binding for SignalingArrayList, not a singleton, so each get builds a new empty list. The
 * list's signal fields read the static SignalFactory, which must already be injected.
 */
package com.syvatro.staug.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList>
    implements Provider<SignalingArrayList> {

  public SignalingArrayList$$InjectAdapter() {
    super("com.syvatro.staug.signal.collection.SignalingArrayList<E>", "members/com.syvatro.staug.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }


  @Override
  public SignalingArrayList get() {
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }

}
