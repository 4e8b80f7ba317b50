/*
 * Fills the four injected fields of a CoverGridView from the Dagger 1 graph. attach resolves each
 * dependency by its key, getDependencies lists them for linking, and injectMembers copies their
 * current values into the view. Only member injection is supported. That fits a view that a layout
 * builds through its constructor and that then asks the application graph to inject it.
 */
package com.syvatro.staug.library;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.utils.AssetUtils;
import com.syvatro.staug.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView>
    implements MembersInjector<CoverGridView>
{
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<AssetUtils> _assetUtils;

    /**
     * The null provide key means the graph cannot create a CoverGridView itself and can only
     * inject into one. false marks the binding as not a singleton.
     */
    public CoverGridView$$InjectAdapter()
    {
        super(null, "members/com.syvatro.staug.library.CoverGridView", false,
            CoverGridView.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _deviceUtils =
            (Binding<DeviceUtils>) linker
                .requestBinding("com.syvatro.staug.utils.DeviceUtils", CoverGridView.class);
        _settingsService =
            (Binding<SettingsService>) linker
                .requestBinding("com.syvatro.staug.configuration.SettingsService",
                    CoverGridView.class);
        _libraryModel =
            (Binding<LibraryModel>) linker
                .requestBinding("com.syvatro.staug.library.model.LibraryModel",
                    CoverGridView.class);
        _assetUtils =
            (Binding<AssetUtils>) linker
                .requestBinding("com.syvatro.staug.utils.AssetUtils", CoverGridView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_assetUtils);
    }

    /**
     * attach must have run first, since each field is read from a binding it stored. Whether a
     * value is shared or new depends on how that dependency is bound.
     */
    @Override
    public void injectMembers(CoverGridView object)
    {
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._libraryModel = _libraryModel.get();
        object._assetUtils = _assetUtils.get();
    }
}
