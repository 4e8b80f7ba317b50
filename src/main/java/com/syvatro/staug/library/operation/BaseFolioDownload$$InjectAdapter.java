/*
 * Fills the injectable fields of an existing BaseFolioDownload from a Dagger 1 object graph. The
 * three methods must run in this order: attach, then getDependencies, then injectMembers. attach
 * looks up one binding per dependency by its type name. getDependencies reports those bindings so
 * the graph can link and check them. injectMembers copies an instance from each binding into the
 * matching field, then hands the object to the Operation members binding so the superclass fields
 * get filled too. Until attach runs, every binding field is null, so injectMembers would throw a
 * NullPointerException.
 */
package com.syvatro.staug.library.operation;

import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.instantviewing.InstantDownloadUtils;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.NotificationHelper;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding over BaseFolioDownload that implements only MembersInjector, not Provider, so it can
 * fill an object but never create one.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  /**
   * Each field holds the binding for one injected field of BaseFolioDownload, and each is set only
   * by attach.
   */
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<InstantDownloadUtils> _instantDownloadUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members binding for the Operation superclass, used to inject the fields that BaseFolioDownload
   * inherits.
   */
  private Binding<Operation> supertype;

  public BaseFolioDownload$$InjectAdapter() {
    // The provide key is null, so the graph can only inject members into a BaseFolioDownload made
    // elsewhere and cannot supply one. The false means the binding is not a singleton.
    super(null, "members/com.syvatro.staug.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a fully qualified type name with no qualifier, and BaseFolioDownload.class is
    // passed as the requiring class. A type with no binding in the graph is therefore reported
    // against this class.
    _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.syvatro.staug.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.syvatro.staug.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.syvatro.staug.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.syvatro.staug.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.syvatro.staug.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syvatro.staug.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.syvatro.staug.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.syvatro.staug.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", BaseFolioDownload.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syvatro.staug.instantviewing.InstantViewingUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", BaseFolioDownload.class);
    _instantDownloadUtils = (Binding<InstantDownloadUtils>) linker.requestBinding("com.syvatro.staug.instantviewing.InstantDownloadUtils", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.syvatro.staug.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.syvatro.staug.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // The "members/" prefix asks for Operation's field injector rather than an Operation instance.
    // The extra flags let the link succeed even when Operation has no injectable members of its
    // own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.syvatro.staug.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and getBindings is left untouched, because
    // this binding only fills fields and never constructs anything.
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_instantDownloadUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BaseFolioDownload object) {
    // Each get() call returns whatever the dependency's own binding yields. Whether two downloads
    // share an instance therefore depends on that binding's scope, not on this class.
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._settingsService = _settingsService.get();
    object._instantDownloadUtils = _instantDownloadUtils.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Runs after the subclass fields are assigned, so Operation's fields are set last on every
    // injection.
    supertype.injectMembers(object);
  }

}
