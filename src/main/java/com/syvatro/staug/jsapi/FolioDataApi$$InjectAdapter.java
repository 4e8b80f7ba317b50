package com.syvatro.staug.jsapi;

import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.syvatro.staug.jsapi.FolioDataApi}'s constructor. It also implements
 * {@link MembersInjector dagger.MembersInjector} and {@link Provider javax.inject.Provider}.
 */
public final class FolioDataApi$$InjectAdapter extends Binding<FolioDataApi> implements MembersInjector<FolioDataApi>, Provider<FolioDataApi> {
    private Binding<FolioViewModel> folioViewModel;
    private Binding<FolioViewUtils> folioViewUtils;
    private Binding<JsApiService> supertype;

    public FolioDataApi$$InjectAdapter() {
        // The third argument marks the binding as a singleton, matching FolioDataApi's @Singleton.
        super("com.syvatro.staug.jsapi.FolioDataApi", "members/com.syvatro.staug.jsapi.FolioDataApi", true, FolioDataApi.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", FolioDataApi.class);
        folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", FolioDataApi.class);
        // mustHaveInjections is false, so JsApiService need not declare injected fields.
        supertype = (Binding<JsApiService>)linker.requestBinding("members/com.syvatro.staug.jsapi.JsApiService", FolioDataApi.class, false, true);
    }

    /**
     * Used internally to collect dependencies for bindings/providers
     * according to their dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both constructor arguments are reported as plain dependencies. The superclass only
        // contributes members injection.
        getBindings.add(folioViewModel);
        getBindings.add(folioViewUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns the fully provisioned instance satisfying this binding.
     */
    @Override
    public FolioDataApi get() {
        // Constructor arguments come first. Inherited JsApiService fields are injected only after
        // construction, so the constructor must not use them.
        FolioDataApi result = new FolioDataApi(folioViewModel.get(), folioViewUtils.get());
        injectMembers(result);
        return result;
    }

    /**
     * Injects any member fields on the given instance satisfying this binding.
     */
    @Override
    public void injectMembers(FolioDataApi object) {
        // FolioDataApi has no injected fields of its own, so only the superclass members are
        // filled.
        supertype.injectMembers(object);
    }
}
