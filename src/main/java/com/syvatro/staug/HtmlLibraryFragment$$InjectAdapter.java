package com.syvatro.staug;

import com.syvatro.staug.analytics.TrackerServiceUtils;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<HtmlLibraryFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Awareness of circular dependencies
 * <li>Being attached to a graph
 * <li>Being wrappable by DelegateBindings
 * <li>Linking to its dependencies
 * <li>Being injected by {@code ObjectGraph.inject}
 * <li>Being included in {@code ObjectGraph.dump}
 * </ul>
 * <p>Note: This was pregenerated at compile-time.
 *
 * @see java.lang.Override
 */
public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment>
    implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
  /**
   * Set by attach and read by injectMembers, so attach must run before any injection.
   */
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The provide key is the class name and the members key carries the "members/" prefix; false
    // marks the binding as not a singleton.
    super("com.syvatro.staug.HtmlLibraryFragment", "members/com.syvatro.staug.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  /**
   * {@inheritDoc}
   *
   *
   * At injection time we'll need bindings to:
   * <ul>
   * <li>{@link com.syvatro.staug.HtmlLibraryFragment#_preferencesService}
   * <li>{@link com.syvatro.staug.HtmlLibraryFragment#_settingsService}
   * <li>{@link com.syvatro.staug.HtmlLibraryFragment#_trackerServiceUtils}
   * </ul>
   * */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the field type's fully qualified name, so changing a field type means changing
    // its key here to match.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.syvatro.staug.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.syvatro.staug.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method <b>does not</b> directly inject dependencies.  Instead, it
   * adds transitive dependencies to the {@code injectMembersBindings} set.  A
   * subsequent call to {@link #injectMembers(HtmlLibraryFragment)} will perform
   * actual injection.
   *
   * <p>This method is <b>managed</b>.  Do not modify the implementation.
   *
   * @param injectMembersBindings The set of dependencies in which to add
   *     transitive {@code members/} bindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding added here must be linked before injectMembers calls get on it.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method injects dependencies to the object supplied by
   * {@link #get()}.  It should be invoked on the most derived instance of
   * an object before it is returned by {@code get()}.
   *
   * <p>This method is <b>managed</b>.  Do not modify the implementation.
   */
  @Override public void injectMembers(HtmlLibraryFragment object) {
    // Fields are assigned directly, so they must stay at least package-visible and their names
    // must match the fragment.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method injects dependencies to the object supplied by
   * {@link #get()}.  It should be invoked on the most derived instance of
   * an object before it is returned by {@code get()}.
   *
   * <p>This method is <b>not managed</b>.  Subclass this implementation to
   * customize construction.
   */
  @Override public HtmlLibraryFragment get() {
    // The fragment constructor also injects through the application graph, so this path injects
    // twice, once there and once here.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }
}
