package com.syvatro.staug.jsapi;

import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ConfigurationApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields of ConfigurationApi
 * </ul>
 * @generated
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi>
    implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    super("com.syvatro.staug.jsapi.ConfigurationApi", "members/com.syvatro.staug.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by Dagger at Injector-creation time.  It
   * should not be invoked by application code.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.syvatro.staug.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.syvatro.staug.jsapi.JsApiService", ConfigurationApi.class, false, true);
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
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  /** {@inheritDoc} */
  @Override
  public ConfigurationApi get() {
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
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
  public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
