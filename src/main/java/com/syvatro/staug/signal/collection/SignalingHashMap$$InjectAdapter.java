/*
 * Dagger binding for SignalingHashMap, not a singleton, so each get returns a new empty map.
 * Construction relies on the static SignalFactory already being injected.
 */
package com.syvatro.staug.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap>
    implements Provider<SignalingHashMap> {

  public SignalingHashMap$$InjectAdapter() {
    super("com.syvatro.staug.signal.collection.SignalingHashMap<K, V>", "members/com.syvatro.staug.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }


  @Override
  public SignalingHashMap get() {
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }

}
