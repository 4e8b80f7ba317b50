/*
 * Creates and fills FolioArchive objects from a Dagger 1 graph. Unlike the members-only adapters,
 * this one also implements Provider: get builds a new FolioArchive and runs injectMembers on it.
 * attach must have linked the six field bindings and the Operation members binding first.
 * injectMembers sets the subclass fields and then lets the Operation binding inject the inherited
 * ones.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioArchive$$InjectAdapter extends Binding<FolioArchive> implements Provider<FolioArchive>, MembersInjector<FolioArchive> {
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DownloadManager> _downloadManager;
  private Binding<Operation> supertype;

  public FolioArchive$$InjectAdapter() {
    // Because both a provide key and a members key are given, other classes can ask the graph for
    // a FolioArchive itself, not only inject into one. The false means the binding is not a
    // singleton.
    super("com.syvatro.staug.library.operation.FolioArchive", "members/com.syvatro.staug.library.operation.FolioArchive", false, FolioArchive.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", FolioArchive.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", FolioArchive.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.syvatro.staug.auth.AuthenticationProvider", FolioArchive.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", FolioArchive.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", FolioArchive.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.syvatro.staug.library.operation.DownloadManager", FolioArchive.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", FolioArchive.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All dependencies are field dependencies, since the constructor takes no arguments.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FolioArchive get() {
    // Calls the protected no-argument constructor, which this class can reach because it sits in
    // the same package. Every get() returns a new, unpersisted instance.
    FolioArchive result = new FolioArchive();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioArchive object) {
    object._fileUtils = _fileUtils.get();
    object._settingsService = _settingsService.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._executor = _executor.get();
    object._downloadManager = _downloadManager.get();
    // The inherited Operation fields are injected last.
    supertype.injectMembers(object);
  }

}
