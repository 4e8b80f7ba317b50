/*
 * Dagger binding that creates `UpgradeHelper` instances and fills their four injected fields.
 * `attach` looks up a binding for each dependency by its class-name key, and `getDependencies`
 * reports those bindings to the graph. `get` calls the no-argument constructor and then
 * `injectMembers`, which copies each binding's current value into the matching package-private
 * field. `attach` must run before `get` or `injectMembers`, because until then the binding fields
 * are null.
 */
package com.syvatro.staug.persistence;

import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.SharedPreferencesFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<UpgradeHelper>} implementation which satisfies
 * Dagger's required API contracts.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper>
    implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag and the
    // class reported as requiring the binding. The flag is true to match the `@Singleton` on
    // `UpgradeHelper`.
    super("com.syvatro.staug.persistence.UpgradeHelper", "members/com.syvatro.staug.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /**
   * Used internally by Dagger to link all {@code Binding} instances
   * this binding depends on.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. `UpgradeHelper.class` is passed so
    // that a failed lookup can name the class that needed it.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.syvatro.staug.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.syvatro.staug.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  /**
   * Used internally by Dagger to reveal {@code Binding}s
   * necessary to inject binding members to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members-injection set because `UpgradeHelper` receives its dependencies
    // through fields, not constructor arguments.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public UpgradeHelper get() {
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UpgradeHelper object) {
    // These are direct field writes, so this adapter has to stay in the same package as
    // `UpgradeHelper`, whose fields have no access modifier.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
