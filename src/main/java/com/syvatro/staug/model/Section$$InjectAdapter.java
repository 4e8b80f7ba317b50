/*
 * Provides Section instances to the Dagger object graph: get() builds one with the no-argument
 * constructor and then injects its members, all of which are handled by the ContentImpl members
 * binding that attach requests. attach must run first, since supertype stays null until then.
 */
package com.syvatro.staug.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Section$$InjectAdapter extends Binding<Section>
    implements Provider<Section>, MembersInjector<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("com.syvatro.staug.model.Section",
          "members/com.syvatro.staug.model.Section", NOT_SINGLETON, Section.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<ContentImpl>) linker.requestBinding(
        "members/com.syvatro.staug.model.ContentImpl", Section.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public Section get() {
    Section result = new Section();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Section object) {
    // Section declares no injected instance fields of its own, so the superclass injector covers
    // everything.
    supertype.injectMembers(object);
  }

}
