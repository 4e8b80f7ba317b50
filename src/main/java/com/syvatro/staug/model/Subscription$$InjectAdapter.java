/*
 * Provides Subscription instances to the Dagger graph. attach resolves the SignalFactory and
 * LibraryModel bindings, and get() creates a Subscription with its package-private no-argument
 * constructor, then injectMembers assigns both instance fields directly.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Subscription$$InjectAdapter extends Binding<Subscription>
    implements Provider<Subscription>, MembersInjector<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("com.syvatro.staug.model.Subscription", "members/com.syvatro.staug.model.Subscription", NOT_SINGLETON, Subscription.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", Subscription.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are listed as members-injection dependencies because they are assigned to fields after
    // construction, not passed to the constructor.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public Subscription get() {
    Subscription result = new Subscription();
    // Subscription.postConstruct calls _signalFactory.createSignal(), so it fails on any instance
    // that has not been through injectMembers.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Subscription object) {
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }
}
