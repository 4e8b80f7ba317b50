package com.syvatro.staug.library.settings;

import com.syvatro.staug.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for SettingsFragment. Its only dependency is the member-injected SettingsService
 * field, so it supports both creation through get and member injection into an existing instance.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements Provider<SettingsFragment>, MembersInjector<SettingsFragment> {
  private Binding<SettingsService> _settingsService;

  public SettingsFragment$$InjectAdapter() {
    // The second key has the members/ prefix so the fragment can be injected in place;
    // NOT_SINGLETON gives a new instance from each get.
    super("com.syvatro.staug.library.settings.SettingsFragment", "members/com.syvatro.staug.library.settings.SettingsFragment", NOT_SINGLETON, SettingsFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Must run before injectMembers, since _settingsService stays null until the linker attaches
    // it.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", SettingsFragment.class);
  }

  /**
   * Visits all field and method dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a member dependency rather than a constructor dependency because the fragment is
    // built with its no-argument constructor.
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Returns the fully injected instance from the graph.
   */
  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members annotated with Inject
   */
  @Override
  public void injectMembers(SettingsFragment object) {
    object._settingsService = _settingsService.get();
  }

}
