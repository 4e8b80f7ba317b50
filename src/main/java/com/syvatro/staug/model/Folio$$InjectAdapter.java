/*
 * Lets the dependency graph create Folio objects and fill their injected fields. attach looks up
 * one binding per dependency through the Linker, and getDependencies reports those same bindings.
 * get builds a Folio with its no-argument constructor and passes it to injectMembers.
 * injectMembers copies the nine service values into the Folio's fields and then lets the
 * ContentImpl members binding fill the inherited fields. attach has to run before get or
 * injectMembers, because every binding field stays null until it does.
 */
package com.syvatro.staug.model;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.utils.AssetUtils;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.FolioDescriptorUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a non-singleton.
 */
public final class Folio$$InjectAdapter extends Binding<Folio> implements MembersInjector<Folio>, Provider<Folio> {
  /**
   * Each binding field holds the graph's binding for one Folio field and is filled only by attach.
   */
  private Binding<OperationFactory> _operationFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioFactory> _folioFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;
  private Binding<AssetUtils> _assetUtils;
  /**
   * Members-only binding for the superclass ContentImpl, used to inject the fields Folio inherits.
   */
  private Binding<ContentImpl> supertype;

  public Folio$$InjectAdapter() {
    // The false flag marks Folio as not a singleton, so each call to get returns a new instance.
    super("com.syvatro.staug.model.Folio", "members/com.syvatro.staug.model.Folio", false, Folio.class);
  }

  @Override
@SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.syvatro.staug.library.operation.OperationFactory", Folio.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", Folio.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.syvatro.staug.model.FolioFactory", Folio.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", Folio.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", Folio.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", Folio.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syvatro.staug.instantviewing.InstantViewingUtils", Folio.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.syvatro.staug.utils.FolioDescriptorUtils", Folio.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.syvatro.staug.utils.AssetUtils", Folio.class);
    // Requested by its members key, so it only injects fields into an existing object and never
    // constructs a ContentImpl.
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.syvatro.staug.model.ContentImpl", Folio.class, false, true);
  }

  @Override
public void getDependencies(Set<Binding<?>> injectables, Set<Binding<?>> dependencies) {
    // Listing every binding lets the graph check and link all of them before injection runs.
    dependencies.add(_operationFactory);
    dependencies.add(_libraryModel);
    dependencies.add(_folioFactory);
    dependencies.add(_executor);
    dependencies.add(_fileUtils);
    dependencies.add(_settingsService);
    dependencies.add(_instantViewingUtils);
    dependencies.add(_folioDescriptorUtils);
    dependencies.add(_assetUtils);
    dependencies.add(supertype);
  }

  @Override
public Folio get() {
    Folio result = new Folio();
    injectMembers(result);
    return result;
  }

  @Override
public void injectMembers(Folio object) {
    // Each get asks the dependency's own binding for a value, so whether a shared or fresh object
    // arrives depends on how that dependency is bound.
    object._operationFactory = _operationFactory.get();
    object._libraryModel = _libraryModel.get();
    object._folioFactory = _folioFactory.get();
    object._executor = _executor.get();
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
    object._assetUtils = _assetUtils.get();
    supertype.injectMembers(object);
  }

}
