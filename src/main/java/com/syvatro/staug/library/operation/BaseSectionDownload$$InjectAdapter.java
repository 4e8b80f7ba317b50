/*
 * Fills the injectable fields of an existing BaseSectionDownload. attach resolves five
 * dependencies by type name, plus Operation's members binding. getDependencies reports all six as
 * members-injection dependencies. injectMembers assigns each field from its binding and then
 * delegates to the Operation binding, so attach must come first or every binding is still null.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BaseSectionDownload$$InjectAdapter extends Binding<BaseSectionDownload> implements MembersInjector<BaseSectionDownload> {
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<Operation> supertype;

  public BaseSectionDownload$$InjectAdapter() {
    // With no provide key, the graph can only inject into a BaseSectionDownload it did not create.
    // The false marks the binding as not a singleton.
    super(null, "members/com.syvatro.staug.library.operation.BaseSectionDownload", false, BaseSectionDownload.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.syvatro.staug.library.operation.PersistenceUtils", BaseSectionDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.syvatro.staug.library.operation.OperationFactory", BaseSectionDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", BaseSectionDownload.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", BaseSectionDownload.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", BaseSectionDownload.class);
    // This requests Operation's members injector rather than an instance, and it tolerates
    // Operation having no injectable fields.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", BaseSectionDownload.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because this class is never constructed through the graph.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BaseSectionDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    object._signalFactory = _signalFactory.get();
    object._folioViewModel = _folioViewModel.get();
    // The superclass fields are injected after the five subclass fields.
    supertype.injectMembers(object);
  }

}
