package com.syvatro.staug.jsapi;

import com.syvatro.staug.purchasing.PurchasingServiceFactory;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DeviceApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields of DeviceApi
 * </ul>
 * @generated
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi>
    implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    super("com.syvatro.staug.jsapi.DeviceApi", "members/com.syvatro.staug.jsapi.DeviceApi", true, DeviceApi.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by Dagger at Injector-creation time.  It
   * should not be invoked by application code.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.syvatro.staug.purchasing.PurchasingServiceFactory", DeviceApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.syvatro.staug.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by Dagger when resolving the transitive
   * dependencies of objects on which other objects depend.  It should
   * not be invoked by application code.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  /** {@inheritDoc} */
  @Override
  public DeviceApi get() {
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by both Dagger when creating an object
   * as well as injector-created objects injecting their members.
   * Invoking this method explicitly can be useful, but is typically
   * unnecessary.
   */
  @Override
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
