/*
 * Builds MemoryManager for the Dagger graph. attach requests bindings for the signal factory and
 * for the two injected fields, so it must run before get. get passes the signal factory to the
 * constructor, then runs injectMembers to set the device and thread utilities. getDependencies
 * lists the signal factory as a construction dependency and the other two as member-injection
 * dependencies.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger injector for com.syvatro.staug.content.MemoryManager
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements Provider<MemoryManager>, MembersInjector<MemoryManager> {
  private Binding<ThreadUtils> threadUtils;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<SignalFactory> signalFactory;

  public MemoryManager$$InjectAdapter() {
    super("com.syvatro.staug.content.MemoryManager", "members/com.syvatro.staug.content.MemoryManager", true, MemoryManager.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", MemoryManager.class);
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", MemoryManager.class);
    threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The signal factory is a constructor argument, so it counts as a get dependency, while the
    // two utilities are only field-injected.
    getBindings.add(signalFactory);
    injectMembersBindings.add(deviceUtils);
    injectMembersBindings.add(threadUtils);
  }

  @Override
  public MemoryManager get() {
    MemoryManager result = new MemoryManager(signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MemoryManager object) {
    // This runs after the constructor, which already injects itself through the application graph,
    // so these fields are assigned a second time.
    object._deviceUtils = deviceUtils.get();
    object._threadUtils = threadUtils.get();
  }

}
