package com.syvatro.staug.library.model;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.operation.OperationManager;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.RenditionUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LibraryViewModel>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated constructor when the framework asks for a
 *     {@code LibraryViewModel}, and
 * <li>Injecting the annotated fields of an instance of {@code LibraryViewModel}
 *     when the framework asks for the members injector.
 * </ul>
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel> implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<LibraryModel> libraryModelBinding;
  /**
   * LibraryModel is requested twice, once as a constructor argument and once as a field.
   */
  private Binding<LibraryModel> libraryModelMemberBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<RenditionUtils> renditionUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<OperationManager> operationManagerBinding;

  public LibraryViewModel$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching @Singleton on the class.
    super("com.syvatro.staug.library.model.LibraryViewModel", "members/com.syvatro.staug.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", LibraryViewModel.class);
    libraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", LibraryViewModel.class);
    libraryModelMemberBinding = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", LibraryViewModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    renditionUtilsBinding = (Binding<RenditionUtils>) linker.requestBinding("com.syvatro.staug.utils.RenditionUtils", LibraryViewModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", LibraryViewModel.class);
    operationManagerBinding = (Binding<OperationManager>) linker.requestBinding("com.syvatro.staug.library.operation.OperationManager", LibraryViewModel.class);
  }

  /**
   * Used internally to get the dependencies of the bindings managed
   * by this adapter.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactoryBinding);
    getBindings.add(libraryModelBinding);
    injectMembersBindings.add(libraryModelMemberBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(renditionUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(operationManagerBinding);
  }

  /**
   * Returns a fully-injected instance of {@code LibraryViewModel}.
   */
  @Override
  public LibraryViewModel get() {
    // The constructor injects the application graph itself, and injectMembers then sets the same
    // fields a second time.
    LibraryViewModel result = new LibraryViewModel(signalFactoryBinding.get(), libraryModelBinding.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} fields of the specified instance with
   * the appropriate dependencies.
   */
  @Override
  public void injectMembers(LibraryViewModel object) {
    object._libraryModel = libraryModelMemberBinding.get();
    object._executor = executorBinding.get();
    object._renditionUtils = renditionUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._operationManager = operationManagerBinding.get();
  }
}
