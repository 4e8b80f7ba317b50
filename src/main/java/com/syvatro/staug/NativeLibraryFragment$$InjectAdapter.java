/*
 * Supplies and populates NativeLibraryFragment objects for Dagger's runtime graph. The linker
 * first calls attach, which looks up one binding per dependency by its class-name key and keeps it
 * in a field. getDependencies then reports all of those bindings as member-injection dependencies,
 * so the graph can link them. After linking, get builds a fragment with its no-argument
 * constructor and hands it to injectMembers, which copies the current value of each binding into
 * the matching fragment field. The stored bindings are the state shared by these steps, so attach
 * must run before get or injectMembers.
 */
package com.syvatro.staug;

import com.syvatro.staug.analytics.TrackerServiceUtils;
import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.library.PreviewCachingStrategyFactory;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.model.LibraryViewModel;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;
import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.PreferencesService;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates and injects NativeLibraryFragment instances.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment> implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
    /**
     * Each field stays null until attach fills it. The same sixteen dependencies appear in the
     * same order in attach, getDependencies and injectMembers, so adding a dependency means adding
     * it in the field list and in all three methods.
     */
    private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
    private Binding<LibraryModel> _libraryModel;
    private Binding<LibraryViewModel> _libraryViewModel;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
    private Binding<FolioPreviewProvider> _previewProvider;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<BackgroundExecutor> _executor;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<BitmapFactory> _bitmapFactory;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<PreferencesService> _preferencesService;
    private Binding<TrackerServiceUtils> _trackerServiceUtils;
    private Binding<AlertUtils> _alertUtils;

    public NativeLibraryFragment$$InjectAdapter() {
        // The first key lets the graph look up the fragment itself and the second names its member
        // injection. False marks the binding as non-singleton, so each get call yields a distinct
        // fragment, and the fragment class is recorded as the requester.
        super("com.syvatro.staug.NativeLibraryFragment", "members/com.syvatro.staug.NativeLibraryFragment", false, NativeLibraryFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request uses the dependency's fully qualified class name as its key, with
        // NativeLibraryFragment.class as the requester. The returned binding is cast unchecked to
        // the matching type, which the SuppressWarnings above covers. Renaming or moving a
        // dependency class requires updating its key string here.
        _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.syvatro.staug.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", NativeLibraryFragment.class);
        _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryViewModel", NativeLibraryFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.syvatro.staug.utils.ExternalIntentHandler", NativeLibraryFragment.class);
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", NativeLibraryFragment.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", NativeLibraryFragment.class);
        _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.syvatro.staug.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
        _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.syvatro.staug.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.syvatro.staug.auth.AuthenticationProvider", NativeLibraryFragment.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", NativeLibraryFragment.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syvatro.staug.image.BitmapFactory", NativeLibraryFragment.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.syvatro.staug.utils.PreferencesService", NativeLibraryFragment.class);
        _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.syvatro.staug.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.syvatro.staug.utils.AlertUtils", NativeLibraryFragment.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All sixteen bindings go into injectMembersBindings and none into getBindings, since the
        // fragment's constructor takes no arguments and every dependency is reached through member
        // injection.
        injectMembersBindings.add(_cachingStrategyFactory);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_libraryViewModel);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_previewProvider);
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_bitmapFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_trackerServiceUtils);
        injectMembersBindings.add(_alertUtils);
    }

    @Override
    public NativeLibraryFragment get() {
        // The no-argument constructor leaves every dependency field unset until injectMembers runs
        // on the next line.
        NativeLibraryFragment result = new NativeLibraryFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(NativeLibraryFragment object) {
        // Each assignment calls get on the linked binding at injection time, so whether two
        // fragments share an instance depends on how each dependency is bound elsewhere in the
        // graph. Assigning these fields directly from this class requires them to be non-private
        // on NativeLibraryFragment, which sits in the same package.
        object._cachingStrategyFactory = _cachingStrategyFactory.get();
        object._libraryModel = _libraryModel.get();
        object._libraryViewModel = _libraryViewModel.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._deviceUtils = _deviceUtils.get();
        object._settingsService = _settingsService.get();
        object._purchasingServiceFactory = _purchasingServiceFactory.get();
        object._previewProvider = _previewProvider.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._executor = _executor.get();
        object._networkUtils = _networkUtils.get();
        object._bitmapFactory = _bitmapFactory.get();
        object._threadUtils = _threadUtils.get();
        object._preferencesService = _preferencesService.get();
        object._trackerServiceUtils = _trackerServiceUtils.get();
        object._alertUtils = _alertUtils.get();
    }
}
