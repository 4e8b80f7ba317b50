/*
 * Wires an Article for Dagger's runtime linker. attach asks the Linker for bindings of
 * FolioFactory and OperationFactory, plus the members binding of FolioPart, and getDependencies
 * reports those three. get builds an Article with its no-argument constructor and then fills it
 * through injectMembers. attach must run before get or injectMembers, because both read the
 * bindings it stores.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.library.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link Article} with a no-arg constructor
 */
public final class Article$$InjectAdapter extends Binding<Article> implements MembersInjector<Article>, Provider<Article> {
    private Binding<FolioFactory> _folioFactory;
    private Binding<OperationFactory> _operationFactory;

    private Binding<FolioPart> supertype;

    public Article$$InjectAdapter() {
        // The first key lets Article be requested as a type and the second as a members-only
        // injection. false marks the binding as not a singleton.
        super("com.syvatro.staug.model.Article", "members/com.syvatro.staug.model.Article", false, Article.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.syvatro.staug.model.FolioFactory", Article.class);
        _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.syvatro.staug.library.operation.OperationFactory", Article.class);

        // This request differs from the two above. The binding is used only to inject the members
        // Article inherits from FolioPart, not to provide a FolioPart.
        supertype = (Binding<FolioPart>) linker.requestBinding("members/com.syvatro.staug.model.FolioPart", Article.class, false, true);
    }

    @Override public void getDependencies(Set<Binding<?>> injectBindings, Set<Binding<?>> dependencies) {
    	dependencies.add(_folioFactory);
    	dependencies.add(_operationFactory);

    	dependencies.add(supertype);
    }

    @Override public Article get() {
      Article result = new Article();
      injectMembers(result);
      return result;
    }

    @Override public void injectMembers(Article object) {
    	object._folioFactory = this._folioFactory.get();
    	object._operationFactory = this._operationFactory.get();

    	// Runs after Article's own two fields are set, and fills the fields Article inherits from
    	// FolioPart.
    	supertype.injectMembers(object);
    }
}
