/*
 * Fills Folio's static _persistenceManager field from the graph: attach must resolve the binding
 * first, and inject then stores its value in the one field every Folio shares.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects static fields
 */
public final class Folio$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
@SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", Folio.class);
  }

  @SuppressWarnings("synthetic-access")
  @Override
public void inject() {
    Folio._persistenceManager = _persistenceManager.get();
  }
}
