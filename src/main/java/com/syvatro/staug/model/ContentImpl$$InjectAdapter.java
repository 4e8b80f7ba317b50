/*
 * Injects the three dependency fields of ContentImpl. attach resolves bindings for
 * PersistenceManager, SignalFactory and BackgroundExecutor, getDependencies reports them to the
 * linker, and injectMembers copies each resolved instance into the matching field. There is no get
 * method, so this adapter only fills objects built elsewhere, which suits ContentImpl being
 * abstract.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects the members of {@link ContentImpl}
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;

    public ContentImpl$$InjectAdapter() {
        // The null provide key means ContentImpl can't be requested as a type, only as a members
        // injection under the second key.
        super(null, "members/com.syvatro.staug.model.ContentImpl", false, ContentImpl.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
    	this._persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", ContentImpl.class);
    	this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", ContentImpl.class);
    	this._executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", ContentImpl.class);
    }

    @Override public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> dependencies) {
    	dependencies.add(this._persistenceManager);
    	dependencies.add(this._signalFactory);
    	dependencies.add(this._executor);
    }

    /**
     * Needs attach to have run first. Until then the bindings are null, and each get call here
     * would throw a NullPointerException.
     */
    @Override public void injectMembers(ContentImpl impl) {
    	impl._persistenceManager = this._persistenceManager.get();
    	impl._signalFactory = this._signalFactory.get();
    	impl._executor = this._executor.get();
    }
}
