/*
 * Builds and fills a TransactionApi for the Dagger 1 object graph. attach looks up one binding per
 * dependency by its key string, and getDependencies reports them so the graph can link them. get
 * and injectMembers then copy their values into the object's fields. attach must run before get or
 * injectMembers, because both read the bindings it stores. After its own five fields are set, the
 * binding requested under the JsApiService members key fills the inherited fields, so an instance
 * is filled from subclass to supertype.
 */
package com.syvatro.staug.jsapi;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.library.operation.OperationManager;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
    implements MembersInjector<TransactionApi>, Provider<TransactionApi>
{
    private Binding<OperationFactory> _libraryOperationFactory;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationManager> _operationManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<JsApiService> supertype;

    /**
     * The first key lets the graph hand out instances through get, and the members key serves
     * injectMembers. true marks the binding as a singleton.
     */
    public TransactionApi$$InjectAdapter()
    {
        super(
            "com.syvatro.staug.jsapi.TransactionApi",
            "members/com.syvatro.staug.jsapi.TransactionApi",
            true,
            TransactionApi.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _libraryOperationFactory =
            (Binding<OperationFactory>) linker
                .requestBinding("com.syvatro.staug.library.operation.OperationFactory",
                    TransactionApi.class);
        _authenticationProvider =
            (Binding<AuthenticationProvider>) linker
                .requestBinding("com.syvatro.staug.auth.AuthenticationProvider",
                    TransactionApi.class);
        _libraryModel =
            (Binding<LibraryModel>) linker
                .requestBinding("com.syvatro.staug.library.model.LibraryModel",
                    TransactionApi.class);
        _operationManager =
            (Binding<OperationManager>) linker
                .requestBinding("com.syvatro.staug.library.operation.OperationManager",
                    TransactionApi.class);
        _executor =
            (Binding<BackgroundExecutor>) linker
                .requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor",
                    TransactionApi.class);
        // Only the members key of the supertype is requested, so the graph injects JsApiService's
        // fields without having to build a JsApiService. false for mustHaveInjections lets the
        // link hold even if that type has no injected fields.
        supertype =
            (Binding<JsApiService>) linker
                .requestBinding("members/com.syvatro.staug.jsapi.JsApiService",
                    TransactionApi.class, false, true);
    }

    /**
     * Every binding goes into injectMembersBindings and none into getBindings, because all
     * dependencies arrive through fields and none through constructor arguments.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_libraryOperationFactory);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(supertype);
    }

    @Override
    public TransactionApi get()
    {
        // The no-argument constructor runs first and the fields are filled right after, so a
        // caller of get never receives an instance with unset dependencies.
        TransactionApi result = new TransactionApi();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TransactionApi object)
    {
        object._libraryOperationFactory = _libraryOperationFactory.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._operationManager = _operationManager.get();
        object._executor = _executor.get();
        // Runs after the class's own five assignments, so superclass fields are set last.
        supertype.injectMembers(object);
    }
}
