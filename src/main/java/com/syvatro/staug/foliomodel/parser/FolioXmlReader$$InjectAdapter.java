package com.syvatro.staug.foliomodel.parser;

import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.persistence.PersistenceManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code MembersInjector} for {@link FolioXmlReader}.
 */
public final class FolioXmlReader$$InjectAdapter extends Binding<FolioXmlReader> implements MembersInjector<FolioXmlReader>, Provider<FolioXmlReader> {
    private Binding<FolioFactory> _folioFactory;
    private Binding<PersistenceManager> _persistenceManager;

    public FolioXmlReader$$InjectAdapter() {
        // Arguments: provided key, members key, singleton flag set to true, and the class that
        // requires the binding.
        super("com.syvatro.staug.foliomodel.parser.FolioXmlReader", "members/com.syvatro.staug.foliomodel.parser.FolioXmlReader", true, FolioXmlReader.class);
    }

    /**
     * {@inheritDoc} Used internally to link bindings/providers together at run time
     * according to their dependency graph.  {@code @Inject} fields require both their
     * {@code injectMembers} and {@code get} methods be linked.  This means that these
     * methods can get called on instances of {@code FolioXmlReader}.
     */
    @Override
    public void attach(Linker linker) {
        // Keys must be the fully qualified type names; a mismatch leaves the dependency unresolved
        // when the graph is linked.
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.syvatro.staug.model.FolioFactory", FolioXmlReader.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", FolioXmlReader.class);
    }

    /**
     * {@inheritDoc} Used internally. Collects the reflection type of all injectable
     * and constructable fields in {@code FolioXmlReader} .
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go into injectMembersBindings, not getBindings, because they are field-injected
        // rather than constructor arguments.
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_persistenceManager);
    }

    /**
     * {@inheritDoc} Returns the instance of the {@code FolioXmlReader}
     * with all of its injectable fields filled.
     */
    @Override
    public FolioXmlReader get() {
        // Uses the no-argument constructor and then fills the fields, so callers only ever get a
        // fully injected instance.
        FolioXmlReader result = new FolioXmlReader();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}  Injects the members of the supplied {@code FolioXmlReader}
     * with the values of the {@code FolioXmlReader}'s injectable fields.
     */
    @Override
    public void injectMembers(FolioXmlReader object) {
        // Requires attach to have run first; otherwise these bindings are null and throw
        // NullPointerException.
        object._folioFactory = _folioFactory.get();
        object._persistenceManager = _persistenceManager.get();
    }

}
