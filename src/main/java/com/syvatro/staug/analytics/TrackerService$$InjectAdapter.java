/*
 * Builds TrackerService instances for Dagger and fills their six collaborator fields. attach looks
 * up one binding per dependency by its fully qualified class name. getDependencies reports those
 * bindings to the graph. get and injectMembers then read a value from each binding. attach must
 * run before get or injectMembers, because the binding fields stay null until it does.
 */
package com.syvatro.staug.analytics;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * a dagger support class that injects the dependencies into
 * the TrackerService
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> 
      implements MembersInjector<TrackerService>, Provider<TrackerService> {

    private Binding<SettingsService> _settingsService;
    private Binding<SignalFactory> _signalFactory;
    private Binding<OmnitureTracker> _defaultTracker;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PreferencesService> _preferenceService;

    public TrackerService$$InjectAdapter() {
      // Registers this binding under TrackerService's class name as the provide key and the same
      // name prefixed with "members/" as the members key.
      super("com.syvatro.staug.analytics.TrackerService", "members/com.syvatro.staug.analytics.TrackerService", true, TrackerService.class);
    }
    
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", TrackerService.class);
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", TrackerService.class);
      _defaultTracker = (Binding<OmnitureTracker>) linker.requestBinding("com.syvatro.staug.analytics.OmnitureTracker", TrackerService.class);
      _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", TrackerService.class);
      _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", TrackerService.class);
      _preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.syvatro.staug.utils.PreferencesService", TrackerService.class);
      
    }

    /**
     * All six go into injectMembersBindings rather than getBindings, because TrackerService gets
     * them through field assignment after its no-argument constructor, not as constructor
     * arguments.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_defaultTracker);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_preferenceService);
    }

    @Override
    public TrackerService get() {
      // The service is built empty, so none of its collaborator fields are set until injectMembers
      // runs on the next line.
      TrackerService result = new TrackerService();
      injectMembers(result);
      return result;
    }

    @Override
    public void injectMembers(TrackerService object) {
      // Each field takes the current value of its binding, so a binding that attach has not
      // resolved would fail here with a NullPointerException.
      object._settingsService = _settingsService.get();
      object._signalFactory = _signalFactory.get();
      object._defaultTracker = _defaultTracker.get();
      object._deviceUtils = _deviceUtils.get();
      object._networkUtils = _networkUtils.get();
      object._preferenceService = _preferenceService.get();
    }
  }
