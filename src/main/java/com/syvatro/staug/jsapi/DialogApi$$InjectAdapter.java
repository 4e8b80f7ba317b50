package com.syvatro.staug.jsapi;

import com.syvatro.staug.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.syvatro.staug.jsapi.DialogApi}'s constructor. It also implements
 * {@link MembersInjector dagger.MembersInjector} and {@link Provider javax.inject.Provider}.
 */
public final class DialogApi$$InjectAdapter extends Binding<DialogApi> implements MembersInjector<DialogApi>, Provider<DialogApi> {
    private Binding<ExternalIntentHandler> externalIntentHandler;
    private Binding<JsApiService> supertype;

    public DialogApi$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching the @Singleton on
        // DialogApi, so one instance is shared.
        super("com.syvatro.staug.jsapi.DialogApi", "members/com.syvatro.staug.jsapi.DialogApi", true, DialogApi.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.syvatro.staug.utils.ExternalIntentHandler", DialogApi.class);
        // Requested with mustHaveInjections false, so JsApiService need not declare any injected
        // fields.
        supertype = (Binding<JsApiService>)linker.requestBinding("members/com.syvatro.staug.jsapi.JsApiService", DialogApi.class, false, true);
    }

    /**
     * Used internally to collect dependencies for bindings/providers
     * according to their dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(externalIntentHandler);
        // The constructor argument is a plain dependency. The superclass only contributes members
        // injection.
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully provisioned instance satisfying this binding.
     */
    @Override
    public DialogApi get() {
        // Inherited JsApiService fields are injected only after the constructor returns, so the
        // constructor cannot rely on them.
        DialogApi result = new DialogApi(externalIntentHandler.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields on the given instance satisfying this binding.
     */
    @Override
    public void injectMembers(DialogApi object) {
        // DialogApi has no injected fields of its own, so only the superclass members are filled.
        supertype.injectMembers(object);
    }
}
