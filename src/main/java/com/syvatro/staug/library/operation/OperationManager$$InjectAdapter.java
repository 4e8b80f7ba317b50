/*
 * Dagger singleton binding that creates OperationManager through its constructor, passing in the
 * BackgroundExecutor it looks up in attach.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for the OperationManager
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
    private Binding<BackgroundExecutor> executor;

    public OperationManager$$InjectAdapter() {
        super("com.syvatro.staug.library.operation.OperationManager", "members/com.syvatro.staug.library.operation.OperationManager", true, OperationManager.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", OperationManager.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The executor goes in getBindings, not the members set, because it is needed as a
        // constructor argument rather than injected into a field.
        getBindings.add(executor);
    }

    @Override
    public OperationManager get() {
        // The executor binding must be attached before get is called, or this dereferences a null
        // field.
        return new OperationManager(executor.get());
    }

}
