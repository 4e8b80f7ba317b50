/*
 * Dagger singleton binding that provides PersistenceUtils; it has no dependencies, so it needs no
 * attach step.
 */
package com.syvatro.staug.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding for the PersistenceUtils
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

    public PersistenceUtils$$InjectAdapter() {
        super("com.syvatro.staug.library.operation.PersistenceUtils", "members/com.syvatro.staug.library.operation.PersistenceUtils", true, PersistenceUtils.class);
    }

    @Override
    public PersistenceUtils get() {
        // A plain constructor call, since the class injects nothing.
        return new PersistenceUtils();
    }

}
