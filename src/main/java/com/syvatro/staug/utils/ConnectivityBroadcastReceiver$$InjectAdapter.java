/*
 * Fills ConnectivityBroadcastReceiver's NetworkUtils field, both for receivers created elsewhere
 * (through injectMembers) and for instances the graph builds itself (in get). attach looks up the
 * NetworkUtils binding, which is reported as a members dependency rather than a constructor
 * dependency.
 */
package com.syvatro.staug.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ConnectivityBroadcastReceiver}
 */
public final class ConnectivityBroadcastReceiver$$InjectAdapter
        extends Binding<ConnectivityBroadcastReceiver> implements MembersInjector<ConnectivityBroadcastReceiver>, Provider<ConnectivityBroadcastReceiver> {
  private Binding<NetworkUtils> _networkUtils;

  public ConnectivityBroadcastReceiver$$InjectAdapter() {
    // False means the binding is not a singleton, so each call to get returns a new receiver.
    super("com.syvatro.staug.utils.ConnectivityBroadcastReceiver", "members/com.syvatro.staug.utils.ConnectivityBroadcastReceiver", false, ConnectivityBroadcastReceiver.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", ConnectivityBroadcastReceiver.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public ConnectivityBroadcastReceiver get() {
    ConnectivityBroadcastReceiver result = new ConnectivityBroadcastReceiver();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConnectivityBroadcastReceiver object) {
    // Reads the binding on every call, so attach must have run first.
    object._networkUtils = _networkUtils.get();
  }

}
