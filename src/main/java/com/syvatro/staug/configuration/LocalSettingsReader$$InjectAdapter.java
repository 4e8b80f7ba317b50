package com.syvatro.staug.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Factory of <code>LocalSettingsReader</code> instances based on
 * <code>@Inject</code> annotations on its constructors.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
    implements Provider<LocalSettingsReader> {
  /**
   * Binding for the Android Context, the only constructor dependency.
   */
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    // The key must match the class's fully qualified name. The true flag gives singleton scope,
    // matching @Singleton.
    super("com.syvatro.staug.configuration.LocalSettingsReader", "members/com.syvatro.staug.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }

  /**
   * Links the dependencies of this factory to the bindings repository.
   *
   * @param linker used to create linked bindings.
   */
  @Override
  public void attach(Linker linker) {
    // Linking fails unless some binding in the graph provides this exact Context key.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }

  /**
   * Adds the dependencies required to construct instances to the given set.
   *
   * @param getBindings the set to which the binding dependencies should be added.
   * @param injectMembersBindings the set to which the injected-members-only binding dependencies should be added.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public LocalSettingsReader get() {
    // Valid only after attach has run; each construction asks the binding for its Context.
    return new LocalSettingsReader(context.get());
  }
}
