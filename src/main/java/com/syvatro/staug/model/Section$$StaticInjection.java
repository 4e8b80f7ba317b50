/*
 * Fills Section's static PersistenceManager from the object graph. attach resolves the binding,
 * then inject writes it into the field that Section.getDao dereferences when it first builds its
 * DAO.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Section$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.syvatro.staug.persistence.PersistenceManager", Section.class);
  }

  @Override
  public void inject() {
    Section._persistenceManager = _persistenceManager.get();
  }
}
