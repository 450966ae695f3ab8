/*
 * Fills the @Inject fields of an existing BaseFolioDownload through the Dagger 1 runtime. The
 * linker first calls attach, which looks up one binding per injected field by the fully qualified
 * name of the field's type, plus the members binding of Operation. getDependencies then reports
 * those bindings so the graph can link them. Finally injectMembers reads a value from each binding
 * into the matching field and hands the object on to Operation's injector. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.instantviewing.InstantDownloadUtils;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.utils.AlertUtils;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.NotificationHelper;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Extends Binding so the linker can keep it in its graph, and implements MembersInjector so it can
 * fill instances that were built elsewhere.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload>
    implements MembersInjector<BaseFolioDownload> {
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
   * Binding for Operation's members, used to fill the fields that BaseFolioDownload inherits.
   */
  private Binding<Operation> supertype;

  public BaseFolioDownload$$InjectAdapter() {
    // A null provide key with a members key means this binding can inject into an instance but can
    // never create one; false marks it as not a singleton, and the class is passed as the
    // requester.
    super(null, "members/com.telmevia.brochure.galapagos.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's type, and BaseFolioDownload.class is
    // given as the requester of every binding.
    _persistenceUtils = (Binding<PersistenceUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>)linker.requestBinding("com.telmevia.brochure.galapagos.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>)linker.requestBinding("com.telmevia.brochure.galapagos.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.telmevia.brochure.galapagos.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.FileUtils", BaseFolioDownload.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", BaseFolioDownload.class);
    _instantDownloadUtils = (Binding<InstantDownloadUtils>)linker.requestBinding("com.telmevia.brochure.galapagos.instantviewing.InstantDownloadUtils", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("com.telmevia.brochure.galapagos.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>)linker.requestBinding("com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // Requested by its members/ key rather than the plain class name, so it resolves to
    // Operation's field injector; this is the only request that passes the two extra flags.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.telmevia.brochure.galapagos.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, because this
    // adapter only fills fields and never constructs a BaseFolioDownload.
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
    // Each get() returns the value of a linked binding, so attach must have run first; otherwise
    // get() is called on a null field.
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
    // Runs after this class's own fields are set, so the fields inherited from Operation are
    // filled last.
    supertype.injectMembers(object);
  }
}
