package com.syvatro.staug.configuration;

import com.syvatro.staug.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Factory of <code>ConfigService</code> instances based on
 * <code>@Inject</code> annotations on its constructors.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService>
    implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    super("com.syvatro.staug.configuration.ConfigService", "members/com.syvatro.staug.configuration.ConfigService", true, ConfigService.class);
  }

  /**
   * Links the dependencies of this factory to the bindings repository.
   *
   * @param linker used to create linked bindings.
   */
  @Override
  public void attach(Linker linker) {
    // The requested keys must equal the constructor parameter types' fully qualified names.
    // Renaming either class means these strings must change too.
    configParser = (Binding<ConfigXmlParser>) linker.requestBinding("com.syvatro.staug.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.syvatro.staug.utils.HttpUtils", ConfigService.class);
  }

  /**
   * Adds the dependencies required to construct instances to the given set.
   *
   * @param getBindings the set to which the binding dependencies should be added.
   * @param injectMembersBindings the set to which the injected-members-only binding dependencies should be added.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }

  @Override
  public ConfigService get() {
    // The argument order follows the constructor: parser first, then HttpUtils. This is only valid
    // after attach has filled both bindings.
    return new ConfigService(configParser.get(), httpUtils.get());
  }
}
