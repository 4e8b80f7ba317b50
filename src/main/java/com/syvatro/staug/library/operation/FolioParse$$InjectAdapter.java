/*
 * Injects FolioParse's fields for the dagger library. attach asks the linker for an
 * OperationFactory binding and for the members binding of Operation. getDependencies reports both
 * of these as members-injection dependencies. injectMembers then fills _operationFactory and
 * passes the same object to the Operation binding for inherited fields. attach must run before
 * injectMembers, because both binding fields stay null until then.
 */
package com.syvatro.staug.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding that injects the fields of <code>FolioParse</code> and of its supertype.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<Operation> supertype;

    public FolioParse$$InjectAdapter() {
        // The null provide key makes this a members-only binding, keyed by the "members/" name of
        // FolioParse.
        super(null, "members/com.syvatro.staug.library.operation.FolioParse", false, FolioParse.class);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#attach(dagger.internal.Linker)
     */
    @Override public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.syvatro.staug.library.operation.OperationFactory", FolioParse.class);
        // With mustHaveInjections false, the Operation binding still resolves if Operation
        // declares no injected members.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation",
            FolioParse.class, false, true);
    }

    /* (non-Javadoc)
     * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
     */
    @Override public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    /* (non-Javadoc)
     * @see dagger.MembersInjector#injectMembers(java.lang.Object)
     */
    @Override  public void injectMembers(FolioParse object) {
        object._operationFactory = _operationFactory.get();
        // Inherited fields are injected after this class's own field.
        supertype.injectMembers(object);
    }
}
