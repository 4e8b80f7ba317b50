/*
 * Fills the five injected fields of a CoverView from the Dagger 1 graph. attach resolves one
 * binding per dependency key, and getDependencies reports all five as member dependencies so the
 * graph links them. injectMembers then assigns their values to the view. attach has to run first,
 * because injectMembers reads the bindings it stored. This adapter cannot create a CoverView, so
 * the view must be built first and then have its members injected.
 */
package com.syvatro.staug.library;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CoverView$$InjectAdapter extends Binding<CoverView>
    implements MembersInjector<CoverView>
{
    private Binding<FolioPreviewProvider> _folioPreviewProvider;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<FolioOpenController> _folioOpenController;
    private Binding<AlertUtils> _alertUtils;
    private Binding<SettingsService> _settingsService;

    public CoverView$$InjectAdapter()
    {
        // The null provide key leaves this binding usable only for member injection under the
        // members key; false marks it as not a singleton.
        super(null, "members/com.syvatro.staug.library.CoverView", false, CoverView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _folioPreviewProvider =
            (Binding<FolioPreviewProvider>) linker
                .requestBinding("com.syvatro.staug.library.preview.FolioPreviewProvider",
                    CoverView.class);
        _networkUtils =
            (Binding<NetworkUtils>) linker.requestBinding(
                "com.syvatro.staug.utils.NetworkUtils", CoverView.class);
        _folioOpenController =
            (Binding<FolioOpenController>) linker
                .requestBinding("com.syvatro.staug.library.FolioOpenController",
                    CoverView.class);
        _alertUtils =
            (Binding<AlertUtils>) linker.requestBinding("com.syvatro.staug.utils.AlertUtils",
                CoverView.class);
        _settingsService =
            (Binding<SettingsService>) linker.requestBinding(
                "com.syvatro.staug.configuration.SettingsService", CoverView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All five are member dependencies because CoverView receives these values through fields,
        // not through a constructor.
        injectMembersBindings.add(_folioPreviewProvider);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_folioOpenController);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public void injectMembers(CoverView object)
    {
        // Each field takes its binding's current value, so whether two views share an instance
        // depends on how that dependency is bound.
        object._folioPreviewProvider = _folioPreviewProvider.get();
        object._networkUtils = _networkUtils.get();
        object._folioOpenController = _folioOpenController.get();
        object._alertUtils = _alertUtils.get();
        object._settingsService = _settingsService.get();
    }
}
