/*
 * Sets BaseFolioDownload's static _persistenceManager. attach finds the PersistenceManager binding
 * by type name, and inject then writes its instance into the shared static field. Code that reads
 * the field before inject runs sees null.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseFolioDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", BaseFolioDownload.class);
  }

  @Override
  public void inject() {
    BaseFolioDownload._persistenceManager = _persistenceManager.get();
  }
}
