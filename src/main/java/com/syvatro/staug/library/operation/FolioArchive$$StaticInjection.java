/*
 * Sets FolioArchive's static _persistenceManager. attach looks up the PersistenceManager binding,
 * and inject then stores its instance. FolioArchive.getDao needs this field, so inject must come
 * before the first getDao call.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override
  public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
