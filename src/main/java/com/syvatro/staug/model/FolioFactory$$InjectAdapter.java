/*
 * Lets the graph build FolioFactory: get constructs one, and injectMembers sets its
 * applicationGraph field from the ObjectGraph binding, which attach must resolve first.
 */
package com.syvatro.staug.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a singleton.
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements MembersInjector<FolioFactory>, Provider<FolioFactory> {
  private Binding<ObjectGraph> applicationGraph;

  public FolioFactory$$InjectAdapter() {
    // The true flag makes the binding a singleton, so the graph reuses the first FolioFactory it
    // builds.
    super("com.syvatro.staug.model.FolioFactory", "members/com.syvatro.staug.model.FolioFactory", true, FolioFactory.class);
  }

  @Override
@SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The factory depends on the graph itself, which it then uses to inject the objects it
    // creates.
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
  }

  @Override
public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
    dependencies.add(applicationGraph);
  }

  @Override
public FolioFactory get() {
    FolioFactory result = new FolioFactory();
    injectMembers(result);
    return result;
  }

  @Override
public void injectMembers(FolioFactory object) {
    object.applicationGraph = applicationGraph.get();
  }

}
