/*
 * Fills Article's static _persistenceManager field. attach resolves the PersistenceManager binding
 * from the Linker, and inject, which needs attach to have run first, copies the resolved instance
 * into the field that every Article shares.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@link StaticInjection} implementation for {@link Article}
 */
public final class Article$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", Article.class);
    }

    @Override public void inject() {
    	Article._persistenceManager = this._persistenceManager.get();
    }
}
