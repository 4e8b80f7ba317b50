/*
 * Builds and wires a LibraryModel for the Dagger 1 object graph. The linker first calls attach,
 * which looks up one binding per dependency. getDependencies then reports the two constructor
 * bindings apart from the seven field bindings. get creates the model from the constructor
 * bindings and then fills its fields through injectMembers. SignalFactory is requested twice, once
 * for the constructor parameter and once for the _signalFactory field, so both paths get whatever
 * that binding yields.
 */
package com.syvatro.staug.library.model;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.AssetUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The binding fields stay null until attach runs, so get and injectMembers must not be called
 * before linking.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements Provider<LibraryModel>, MembersInjector<LibraryModel> {
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<AuthenticationProvider> parameter_authenticationProvider;
  private Binding<PersistenceManager> field__persistenceManager;
  private Binding<OperationFactory> field__operationFactory;
  private Binding<BackgroundExecutor> field__executor;
  private Binding<SignalFactory> field__signalFactory;
  private Binding<FolioFactory> field__folioFactory;
  private Binding<AssetUtils> field__assetUtils;
  private Binding<SettingsService> field__settingsService;

  public LibraryModel$$InjectAdapter() {
    // The first key provides the model and the members/ key injects into an existing one. The true
    // flag marks the binding as a singleton, matching the @Singleton annotation on LibraryModel,
    // and the class is reported as the one requiring the dependencies.
    super("com.syvatro.staug.library.model.LibraryModel", "members/com.syvatro.staug.library.model.LibraryModel", true, com.syvatro.staug.library.model.LibraryModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names LibraryModel as the requester, so a missing binding is reported against
    // that class.
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", com.syvatro.staug.library.model.LibraryModel.class);
    parameter_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.syvatro.staug.auth.AuthenticationProvider", com.syvatro.staug.library.model.LibraryModel.class);
    field__persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", com.syvatro.staug.library.model.LibraryModel.class);
    field__operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.syvatro.staug.library.operation.OperationFactory", com.syvatro.staug.library.model.LibraryModel.class);
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", com.syvatro.staug.library.model.LibraryModel.class);
    field__signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", com.syvatro.staug.library.model.LibraryModel.class);
    field__folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.syvatro.staug.model.FolioFactory", com.syvatro.staug.library.model.LibraryModel.class);
    field__assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.syvatro.staug.utils.AssetUtils", com.syvatro.staug.library.model.LibraryModel.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", com.syvatro.staug.library.model.LibraryModel.class);
  }

  /**
   * Used internally to retrieve injection dependencies.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and field dependencies into injectMembersBindings,
    // which keeps the two kinds of dependency apart when the graph is checked.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_authenticationProvider);
    injectMembersBindings.add(field__persistenceManager);
    injectMembersBindings.add(field__operationFactory);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__signalFactory);
    injectMembersBindings.add(field__folioFactory);
    injectMembersBindings.add(field__assetUtils);
    injectMembersBindings.add(field__settingsService);
  }

  /**
   * Used internally to provide values.
   */
  @Override 
  public com.syvatro.staug.library.model.LibraryModel get() {
    // Fields are injected only after the constructor returns, so the constructor can rely on its
    // two parameters but sees every @Inject field still null.
    com.syvatro.staug.library.model.LibraryModel result = new com.syvatro.staug.library.model.LibraryModel(parameter_signalFactory.get(), parameter_authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject fields.
   */
  @Override 
  public void injectMembers(com.syvatro.staug.library.model.LibraryModel object) {
    // These assignments go straight to package-private fields, which is why this adapter must sit
    // in the same package as LibraryModel.
    object._persistenceManager = field__persistenceManager.get();
    object._operationFactory = field__operationFactory.get();
    object._executor = field__executor.get();
    object._signalFactory = field__signalFactory.get();
    object._folioFactory = field__folioFactory.get();
    object._assetUtils = field__assetUtils.get();
    object._settingsService = field__settingsService.get();
  }
}
