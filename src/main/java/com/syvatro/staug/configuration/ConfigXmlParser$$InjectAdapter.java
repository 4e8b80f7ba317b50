package com.syvatro.staug.configuration;

import com.syvatro.staug.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Factory of <code>ConfigXmlParser</code> instances based on
 * <code>@Inject</code> annotations on its constructors and fields that
 * also injects any class members.
 */
public final class ConfigXmlParser$$InjectAdapter extends Binding<ConfigXmlParser>
    implements MembersInjector<ConfigXmlParser>, Provider<ConfigXmlParser> {
  /**
   * Members binding for BaseXmlParser, so fields the superclass injects get filled.
   */
  private Binding<BaseXmlParser> supertype;

  public ConfigXmlParser$$InjectAdapter() {
    super("com.syvatro.staug.configuration.ConfigXmlParser", "members/com.syvatro.staug.configuration.ConfigXmlParser", true, ConfigXmlParser.class);
  }

  /**
   * Links the dependencies of this factory to the bindings repository.
   *
   * @param linker used to create linked bindings.
   */
  @Override
  public void attach(Linker linker) {
    // Requested by its members-only key. The flags mean the binding need not have injections and
    // may belong to a library.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.syvatro.staug.utils.BaseXmlParser", ConfigXmlParser.class, false, true);
  }

  /**
   * Adds the dependencies required to construct instances to the given set.
   *
   * @param getBindings the set to which the binding dependencies should be added.
   * @param injectMembersBindings the set to which the injected-members-only binding dependencies should be added.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Goes into the members-only set, because the no-argument constructor has no construction
    // dependencies.
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigXmlParser get() {
    ConfigXmlParser result = new ConfigXmlParser();
    // Members are injected before the instance is returned, so superclass fields are set when
    // callers receive it.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigXmlParser object) {
    supertype.injectMembers(object);
  }
}
