/*
 * Sets BaseSectionDownload's static _persistenceManager. attach looks up the PersistenceManager
 * binding, and inject stores its instance in the static field shared by all instances, so inject
 * must follow attach.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class BaseSectionDownload$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", BaseSectionDownload.class);
  }

  @Override
  public void inject() {
    BaseSectionDownload._persistenceManager = _persistenceManager.get();
  }
}
