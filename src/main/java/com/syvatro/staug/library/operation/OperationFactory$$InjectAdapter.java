/*
 * Dagger binding that builds the single OperationFactory and fills its application ObjectGraph
 * field: attach looks up the graph binding, getDependencies reports it as a member dependency, and
 * get constructs the factory and then runs injectMembers on it.
 */
package com.syvatro.staug.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for the OperationFactory
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
    private Binding<ObjectGraph> _applicationGraph;

    public OperationFactory$$InjectAdapter() {
        // Registers both the provide key and the members key under the class name; true marks the
        // binding as a singleton.
        super("com.syvatro.staug.library.operation.OperationFactory", "members/com.syvatro.staug.library.operation.OperationFactory", true, OperationFactory.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMemberBindings) {
        injectMemberBindings.add(_applicationGraph);
    }

    @Override
    public OperationFactory get() {
        OperationFactory result = new OperationFactory();
        // Field injection has to follow construction because the no-arg constructor receives
        // nothing.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(OperationFactory object) {
        object._applicationGraph = _applicationGraph.get();
    }

}
