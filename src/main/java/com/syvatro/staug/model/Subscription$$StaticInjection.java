/*
 * Sets Subscription's static PersistenceManager from the object graph. attach must resolve the
 * binding before inject writes it, and Subscription.getDao dereferences that field the first time
 * it builds the DAO.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Subscription$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.syvatro.staug.persistence.PersistenceManager", Subscription.class);
  }

  @Override
  public void inject() {
    Subscription._persistenceManager = _persistenceManager.get();
  }
}
