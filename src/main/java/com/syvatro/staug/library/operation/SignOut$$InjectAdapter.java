/*
 * Supplies SignOut instances to Dagger's object graph. attach asks the Linker for one binding per
 * injected SignOut field, plus the members binding of Operation. getDependencies reports all of
 * these as members-injection dependencies. get builds a SignOut and fills it through
 * injectMembers. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SignOut$$InjectAdapter extends Binding<SignOut> implements MembersInjector<SignOut>, Provider<SignOut>
{
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<EntitlementService> _entitlementService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SettingsService> _settingsService;
    private Binding<Operation> supertype;

    public SignOut$$InjectAdapter()
    {
        // The provide key is the plain class name and the members key carries the "members/"
        // prefix. The false argument makes this binding non-singleton, so each get call builds a
        // new SignOut.
        super("com.syvatro.staug.library.operation.SignOut", "members/com.syvatro.staug.library.operation.SignOut", false, com.syvatro.staug.library.operation.SignOut.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.syvatro.staug.auth.AuthenticationProvider", com.syvatro.staug.library.operation.SignOut.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.syvatro.staug.entitlement.EntitlementService", com.syvatro.staug.library.operation.SignOut.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", com.syvatro.staug.library.operation.SignOut.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", com.syvatro.staug.library.operation.SignOut.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", com.syvatro.staug.library.operation.SignOut.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", com.syvatro.staug.library.operation.SignOut.class);
        // This binding fills the fields that Operation itself declares. It is requested by its
        // members key, so no Operation instance is ever provided. The two flags relax the checks
        // the Linker applies to this lookup.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", com.syvatro.staug.library.operation.SignOut.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every binding goes into the members-injection set, not the get set, because SignOut is
        // built by its no-argument constructor and receives its dependencies only through field
        // assignment.
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public com.syvatro.staug.library.operation.SignOut get()
    {
        com.syvatro.staug.library.operation.SignOut result = new com.syvatro.staug.library.operation.SignOut();
        // Construction and injection are kept separate, so code holding an existing SignOut can
        // call injectMembers directly without get.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.syvatro.staug.library.operation.SignOut object)
    {
        object._authenticationProvider = _authenticationProvider.get();
        object._entitlementService = _entitlementService.get();
        object._libraryModel = _libraryModel.get();
        object._networkUtils = _networkUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._settingsService = _settingsService.get();
        // Operation's own fields are injected last, after the six SignOut fields are set.
        supertype.injectMembers(object);
    }

}
