/*
 * Dagger binding that builds FileUtils through its injected constructor. attach looks up the
 * ExternalIntentHandler binding by key, and get passes that binding's instance to the constructor.
 */
package com.syvatro.staug.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils>
    implements Provider<FileUtils> {
  private Binding<ExternalIntentHandler> externalIntentHandler;

  public FileUtils$$InjectAdapter() {
    super("com.syvatro.staug.utils.FileUtils", "members/com.syvatro.staug.utils.FileUtils", true, FileUtils.class);
  }

  @Override public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.syvatro.staug.utils.ExternalIntentHandler", FileUtils.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed under getBindings, not injectMembersBindings, because the handler is a constructor
    // argument rather than a field.
    getBindings.add(externalIntentHandler);
  }

  @Override public FileUtils get() {
    return new FileUtils(externalIntentHandler.get());
  }

}
