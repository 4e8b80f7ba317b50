/*
 * Dagger binding adapter that creates and fills in DistributionService objects. attach asks the
 * linker for eight bindings keyed by fully qualified class name, and until it runs every binding
 * field is null, so get and injectMembers depend on it running first. getDependencies reports the
 * signal factory as a construction dependency and the other seven as member-injection
 * dependencies. get builds the service from the signal factory and then passes it to
 * injectMembers, which assigns the remaining seven fields.
 */
package com.syvatro.staug.distribution;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.SharedPreferencesFactory;
import com.syvatro.staug.utils.TimeUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DistributionService>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Gathering dependencies for the DistributionService at
 *     injection-time.
 * <li>Creating and injecting DistributionService instances.
 * </ul>
 */
public final class DistributionService$$InjectAdapter extends Binding<DistributionService> implements MembersInjector<DistributionService>, Provider<DistributionService> {
  /**
   * Only this binding feeds the constructor; the seven below fill fields after construction.
   */
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<BitmapFactory> bitmapFactoryBinding;
  private Binding<DeviceUtils> deviceUtilsBinding;
  private Binding<HttpUtils> httpUtilsBinding;
  private Binding<EntitlementService> entitlementServiceBinding;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactoryBinding;
  private Binding<TimeUtils> timeUtilsBinding;

  public DistributionService$$InjectAdapter() {
    // The first key is used for providing whole instances, the "members/"-prefixed key for
    // injecting into existing ones, and DistributionService.class is recorded as the requester.
    super("com.syvatro.staug.distribution.DistributionService", "members/com.syvatro.staug.distribution.DistributionService", true, DistributionService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Passing DistributionService.class as the requester lets the linker name this class when a
    // binding cannot be resolved.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", DistributionService.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", DistributionService.class);
    bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding("com.syvatro.staug.image.BitmapFactory", DistributionService.class);
    deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", DistributionService.class);
    httpUtilsBinding = (Binding<HttpUtils>) linker.requestBinding("com.syvatro.staug.utils.HttpUtils", DistributionService.class);
    entitlementServiceBinding = (Binding<EntitlementService>) linker.requestBinding("com.syvatro.staug.entitlement.EntitlementService", DistributionService.class);
    sharedPreferencesFactoryBinding = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.syvatro.staug.utils.SharedPreferencesFactory", DistributionService.class);
    timeUtilsBinding = (Binding<TimeUtils>) linker.requestBinding("com.syvatro.staug.utils.TimeUtils", DistributionService.class);
  }

  /**
   * Used internally to collect dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The split between the two sets follows how each value is used, so adding a constructor
    // parameter means moving its binding into getBindings.
    getBindings.add(signalFactoryBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(bitmapFactoryBinding);
    injectMembersBindings.add(deviceUtilsBinding);
    injectMembersBindings.add(httpUtilsBinding);
    injectMembersBindings.add(entitlementServiceBinding);
    injectMembersBindings.add(sharedPreferencesFactoryBinding);
    injectMembersBindings.add(timeUtilsBinding);
  }

  /**
   * Returns a fully-initialized DistributionService instance.
   */
  @Override
  public DistributionService get() {
    // The constructor receives only the signal factory, so code running inside it sees the seven
    // injected fields still unset.
    DistributionService result = new DistributionService(signalFactoryBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Binds the mapped members to a DistributionService instance.
   */
  @Override
  public void injectMembers(DistributionService object) {
    // Each field is filled from its binding's get() on every call, so whether instances are shared
    // depends on how those bindings are scoped.
    object._settingsService = settingsServiceBinding.get();
    object._bitmapFactory = bitmapFactoryBinding.get();
    object._deviceUtils = deviceUtilsBinding.get();
    object._httpUtils = httpUtilsBinding.get();
    object._entitlementService = entitlementServiceBinding.get();
    object._sharedPreferencesFactory = sharedPreferencesFactoryBinding.get();
    object._timeUtils = timeUtilsBinding.get();
  }
}
