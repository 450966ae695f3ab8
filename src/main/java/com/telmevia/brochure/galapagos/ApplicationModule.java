/*
 * Supplies application-wide objects to the Dagger graph from one MainApplication instance. These
 * are the application itself under three types, its graph and resources, and single instances of
 * the ORMLite database helper, download manager, connectivity manager, authentication provider and
 * image loader. The module annotation lists every class the graph may inject into and the classes
 * whose statics it fills; ApplicationModule$$ModuleAdapter mirrors these lists and exposes each
 * @Provides method as a binding. Several providers reach back into the application's graph to
 * inject or fetch objects, so they rely on the module having been built with the application.
 */
package com.telmevia.brochure.galapagos;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.util.TimeUtils;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.telmevia.brochure.galapagos.analytics.AnalyticsAppStartCloseMonitor;
import com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController;
import com.telmevia.brochure.galapagos.analytics.AnalyticsOverlayTrackingMonitor;
import com.telmevia.brochure.galapagos.analytics.OmnitureTracker;
import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayStartTracker;
import com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker;
import com.telmevia.brochure.galapagos.analytics.overlays.VideoOverlayTracker;
import com.telmevia.brochure.galapagos.auth.AuthProgressDialogFactory;
import com.telmevia.brochure.galapagos.auth.AuthenticationHandler;
import com.telmevia.brochure.galapagos.auth.AuthenticationHandlerFactory;
import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.content.AssetView;
import com.telmevia.brochure.galapagos.content.ContentFactory;
import com.telmevia.brochure.galapagos.content.CrossfadeView;
import com.telmevia.brochure.galapagos.content.HtmlAssetView;
import com.telmevia.brochure.galapagos.content.MediaPlaybackManager;
import com.telmevia.brochure.galapagos.content.MemoryManager;
import com.telmevia.brochure.galapagos.content.RendererFactory;
import com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory;
import com.telmevia.brochure.galapagos.content.overlays.ButtonOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.CustomVideoControls;
import com.telmevia.brochure.galapagos.content.overlays.CustomVideoView;
import com.telmevia.brochure.galapagos.content.overlays.FullscreenVideoActivity;
import com.telmevia.brochure.galapagos.content.overlays.ImageOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.ImagePanOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.ImageSequenceOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.MultiStateOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.ScrollableFrameOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.VideoOverlayView;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayActionTasks;
import com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService;
import com.telmevia.brochure.galapagos.content.overlays.web.WebOverlayView;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.entitlement.DirectEntitlementParser;
import com.telmevia.brochure.galapagos.entitlement.DirectEntitlementService;
import com.telmevia.brochure.galapagos.entitlement.EntitlementService;
import com.telmevia.brochure.galapagos.entitlement.EntitlementXmlParser;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.folioview.FolioActivity;
import com.telmevia.brochure.galapagos.folioview.cache.ArticleCacheUtilities;
import com.telmevia.brochure.galapagos.folioview.controller.ArticleContentViewController;
import com.telmevia.brochure.galapagos.folioview.controller.ArticleViewController;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewController;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.folioview.controller.NavigationController;
import com.telmevia.brochure.galapagos.folioview.controller.ViewControllerFactory;
import com.telmevia.brochure.galapagos.folioview.model.ContentViewModel;
import com.telmevia.brochure.galapagos.folioview.model.FolioViewModel;
import com.telmevia.brochure.galapagos.folioview.model.VideoOverlayViewModel;
import com.telmevia.brochure.galapagos.folioview.toc.TocListAdapter;
import com.telmevia.brochure.galapagos.folioview.toc.TocListItemView;
import com.telmevia.brochure.galapagos.folioview.toc.TocListView;
import com.telmevia.brochure.galapagos.folioview.view.ArticleInfoView;
import com.telmevia.brochure.galapagos.folioview.view.ScrollView2D;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.image.BitmapPool;
import com.telmevia.brochure.galapagos.instantviewing.InstantDownloadUtils;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.jsapi.AnalyticsApi;
import com.telmevia.brochure.galapagos.jsapi.ConfigurationApi;
import com.telmevia.brochure.galapagos.jsapi.DeviceApi;
import com.telmevia.brochure.galapagos.jsapi.DialogApi;
import com.telmevia.brochure.galapagos.jsapi.JsApiMediator;
import com.telmevia.brochure.galapagos.jsapi.LibraryApi;
import com.telmevia.brochure.galapagos.jsapi.LibraryApiMediator;
import com.telmevia.brochure.galapagos.jsapi.ReadingApiMediator;
import com.telmevia.brochure.galapagos.jsapi.TransactionApi;
import com.telmevia.brochure.galapagos.library.CoverGridView;
import com.telmevia.brochure.galapagos.library.CoverView;
import com.telmevia.brochure.galapagos.library.EntitlementBannerView;
import com.telmevia.brochure.galapagos.library.FolioOpenController;
import com.telmevia.brochure.galapagos.library.HtmlLibraryView;
import com.telmevia.brochure.galapagos.library.PreviewCachingStrategyFactory;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.model.LibraryViewModel;
import com.telmevia.brochure.galapagos.library.operation.ArticleParse;
import com.telmevia.brochure.galapagos.library.operation.BaseFolioDownload;
import com.telmevia.brochure.galapagos.library.operation.BaseSectionDownload;
import com.telmevia.brochure.galapagos.library.operation.DownloadManager;
import com.telmevia.brochure.galapagos.library.operation.FolioArchive;
import com.telmevia.brochure.galapagos.library.operation.FolioDownload;
import com.telmevia.brochure.galapagos.library.operation.FolioParse;
import com.telmevia.brochure.galapagos.library.operation.FolioPurchase;
import com.telmevia.brochure.galapagos.library.operation.FolioUpdate;
import com.telmevia.brochure.galapagos.library.operation.LibraryUpdate;
import com.telmevia.brochure.galapagos.library.operation.LoadPreview;
import com.telmevia.brochure.galapagos.library.operation.OperationFactory;
import com.telmevia.brochure.galapagos.library.operation.OperationManager;
import com.telmevia.brochure.galapagos.library.operation.PartDownload;
import com.telmevia.brochure.galapagos.library.operation.PersistenceUtils;
import com.telmevia.brochure.galapagos.library.operation.RegisterReceipt;
import com.telmevia.brochure.galapagos.library.operation.SectionDownload;
import com.telmevia.brochure.galapagos.library.operation.SectionUpdate;
import com.telmevia.brochure.galapagos.library.operation.SignIn;
import com.telmevia.brochure.galapagos.library.operation.SignOut;
import com.telmevia.brochure.galapagos.library.operation.StackDownloadManager;
import com.telmevia.brochure.galapagos.library.operation.Subscribe;
import com.telmevia.brochure.galapagos.library.operation.ViewFolio;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProviderDependencyFactory;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.FolioFactory;
import com.telmevia.brochure.galapagos.model.OtherFolioPart;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.model.Subscription;
import com.telmevia.brochure.galapagos.net.HttpUrlConnectionFactory;
import com.telmevia.brochure.galapagos.pdf.PdfManager;
import com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper;
import com.telmevia.brochure.galapagos.persistence.ModelObjectCache;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.persistence.UpgradeHelper;
import com.telmevia.brochure.galapagos.placeholder.SdcardBrowserActivity;
import com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory;
import com.telmevia.brochure.galapagos.signal.SignalFactory;
import com.telmevia.brochure.galapagos.signal.collection.SignalingArrayList;
import com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap;
import com.telmevia.brochure.galapagos.utils.ActivityLifecycleService;
import com.telmevia.brochure.galapagos.utils.AlertUtils;
import com.telmevia.brochure.galapagos.utils.BitmapUtils;
import com.telmevia.brochure.galapagos.utils.ConnectivityBroadcastReceiver;
import com.telmevia.brochure.galapagos.utils.DeviceUtils;
import com.telmevia.brochure.galapagos.utils.ExternalIntentHandler;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.FolioDescriptorUtils;
import com.telmevia.brochure.galapagos.utils.HttpUtils;
import com.telmevia.brochure.galapagos.utils.JsonUtils;
import com.telmevia.brochure.galapagos.utils.MediaUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.NotificationHelper;
import com.telmevia.brochure.galapagos.utils.RenditionUtils;
import com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils;
import com.telmevia.brochure.galapagos.utils.factories.ScrollerFactory;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;
import com.telmevia.brochure.galapagos.utils.factories.ViewFactory;
import com.telmevia.brochure.galapagos.web.WebViewUtils;
import com.telmevia.brochure.galapagos.webview.DpsAbstractWebView;
import com.telmevia.brochure.galapagos.webview.DpsWebViewClient;
import com.telmevia.brochure.galapagos.webview.DpsWebViewGestureListener;
import com.telmevia.brochure.galapagos.webview.DpsWebViewJavascriptInterface;
import com.telmevia.brochure.galapagos.webview.JavascriptEventToViewerGesture;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module(
        library = true,
        injects = {
                ActivityLifecycleService.class,
                AlertUtils.class,
                AnalyticsAppStartCloseMonitor.class,
                AnalyticsApi.class,
                AnalyticsFolioController.class,
                AnalyticsOverlayTrackingMonitor.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleCacheUtilities.class,
                ArticleContentViewController.class,
                ArticleInfoView.class,
                ArticleParse.class,
                ArticleViewController.class,
                AssetView.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,
                BackgroundExecutor.class,
                BitmapFactory.class,
                BitmapPool.class,
                BitmapUtils.class,
                ButtonOverlayView.class,
                SettingsService.class,
                ConnectivityBroadcastReceiver.class,
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,
                ContentViewModel.class,
                CoverGridView.class,
                CoverView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,
                DeviceApi.class,
                ConfigurationApi.class,
                DeviceUtils.class,
                DialogApi.class,
                DirectEntitlementParser.class,
                DirectEntitlementService.class,
                DistributionService.class,
                DpsAbstractWebView.class,
                DpsWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,
                EntitlementBannerView.class,
                EntitlementService.class,
                EntitlementXmlParser.class,
                ExternalIntentHandler.class,
                FileUtils.class,
                Folio.class,
                FolioActivity.class,
                FolioArchive.class,
                FolioDescriptorUtils.class,
                FolioFactory.class,
                FolioDownload.class,
                FolioOpenController.class,
                FolioParse.class,
                FolioPreviewProvider.class,
                FolioPreviewProviderDependencyFactory.class,
                FolioPurchase.class,
                FolioUpdate.class,
                FolioViewController.class,
                FolioViewModel.class,
                FolioViewUtils.class,
                FolioXmlReader.class,
                FullscreenVideoActivity.class,
                HtmlLibraryFragment.class,
                HtmlLibraryView.class,
                HtmlAssetView.class,
                HttpUrlConnectionFactory.class,
                HttpUtils.class,
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,
                JavascriptEventToViewerGesture.class,
                JsApiMediator.class,
                JsonUtils.class,
                LibraryActivity.class,
                LibraryApi.class,
                LibraryApiMediator.class,
                LibraryModel.class,
                LibraryUpdate.class,
                LibraryViewModel.class,
                LoadPreview.class,
                MediaPlaybackManager.class,
                MediaUtils.class,
                MemoryManager.class,
                ModelObjectCache.class,
                MultiStateOverlayView.class,
                NativeLibraryFragment.class,
                NavigationController.class,
                NetworkUtils.class,
                NotificationHelper.class,
                OmnitureTracker.class,
                OperationFactory.class,
                OperationManager.class,
                OtherFolioPart.class,
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,
                OverlayStartTracker.class,
                OverlayTracker.class,
                PartDownload.class,
                PdfManager.class,
                PersistenceManager.class,
                PersistenceUtils.class,
                PreviewCachingStrategyFactory.class,
                PurchasingServiceFactory.class,
                ReadingApiMediator.class,
                RegisterReceipt.class,
                RendererFactory.class,
                RenditionUtils.class,
                ScrollableFrameOverlayView.class,
                ScrollerFactory.class,
                ScrollView2D.class,
                SdcardBrowserActivity.class,
                ViewerSdkService.SdkBinder.class,
                Section.class,
                SectionDownload.class,
                SectionUpdate.class,
                SharedPreferencesFactory.class,
                SignalFactory.class,
                SignIn.class,
                SignOut.class,
                InstantDownloadUtils.class,
                InstantViewingUtils.class,
                StackDownloadManager.class,
                StreamFactory.class,
                Subscription.class,
                Subscribe.class,
                TransactionApi.class,
                ThreadUtils.class,
                TocListAdapter.class,
                TocListView.class,
                TocListItemView.class,
                TrackerService.class,
                TimeUtils.class,
                UpgradeHelper.class,
                VideoOverlayTracker.class,
                VideoOverlayView.class,
                VideoOverlayViewModel.class,
                ViewControllerFactory.class,
                ViewerSdkService.class,
                ViewFactory.class,
                ViewFolio.class,
                WebOverlayView.class,
                WebViewActivity.class,
                WebViewUtils.class
        },
        staticInjections = {
                BitmapFactory.class,
                FolioViewUtils.class,
                BaseFolioDownload.class,
                BaseSectionDownload.class,
                FolioArchive.class,
                Article.class,
                Folio.class,
                OtherFolioPart.class,
                Section.class,
                SignalingHashMap.class,
                SignalingArrayList.class,
                Subscription.class,
                ARApp.class
        })
public class ApplicationModule {
    // Application behind most providers. Only the one-argument constructor sets it; after the
    // no-argument constructor it is null, so the plain getters return null and providers that call
    // methods on it throw NullPointerException.
    private MainApplication _app;

    public ApplicationModule(final MainApplication app) {
        _app = app;
    }

    // Lets the graph create the module by itself; see the note on _app for what that leaves unset.
    public ApplicationModule() {
    }

    @Provides
    Application provideApplication() {
        // Application, MainApplication and Context requests all receive this same object.
        return _app;
    }

    @Provides
    MainApplication provideMainApplication() {
        return _app;
    }

    @Provides
    Context provideContext() {
        // Context resolves to the application object itself, never to an Activity.
        return _app;
    }

    @Provides
    ObjectGraph provideGraph() {
        // Returns whatever graph the application holds at the time of the request; nothing is
        // cached here.
        return _app.getApplicationGraph();
    }

    @Provides
    Resources provideResources() {
        // Unscoped, so every request fetches Resources from the application again.
        return _app.getResources();
    }

    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(final Context context) {
        // Registers the helper class with ORMLite's OpenHelperManager before getHelper(), so the
        // manager knows which class to construct.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // getHelper returns ORMLite's shared helper and counts one use of it. With @Singleton this
        // happens once per graph, and the count is balanced only by a matching
        // OpenHelperManager.releaseHelper() call.
        final ApplicationOpenHelper openHelper = OpenHelperManager.getHelper(context, ApplicationOpenHelper.class);
        // ORMLite, not Dagger, constructs the helper, so its @Inject fields are set here through
        // the application's graph. This works only because ApplicationOpenHelper is in the injects
        // list.
        _app.getApplicationGraph().inject(openHelper);

        return openHelper;
    }

    @Provides
    @Singleton
    DownloadManager provideDownloadManager() {
        // One StackDownloadManager, built with the application, backs every DownloadManager
        // request in the graph.
        return new StackDownloadManager(_app);
    }

    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Uses the static MainApplication.getAppContext() rather than _app, so this provider does
        // not depend on how the module was constructed. The cast is needed because
        // getSystemService returns Object.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(final SettingsService settingsService) {
        // Chooses the implementation once. If settings report content-viewer mode, it fetches
        // DistributionService from the graph; otherwise it fetches EntitlementService. Both are
        // obtained with get(), so the graph builds and injects them like any other listed type.
        // Because the result is @Singleton, a later change to the setting does not switch
        // providers in an existing graph.
        return settingsService.isAdobeContentViewer() ? _app.getApplicationGraph().get(DistributionService.class)
                : _app.getApplicationGraph().get(EntitlementService.class);
    }

    @Provides
    @Singleton
    ImageLoader provideImageLoader() {
        // Like provideConnectivityManager, reads the static app context instead of _app.
        final Context context = MainApplication.getAppContext();
        // Default options for every display request that brings none of its own: loaded images go
        // to the disk cache and are not kept in the memory cache.
        final DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc(true).cacheInMemory(false)
                .build();
        // Loader threads run at NORM_PRIORITY - 2, that is 5 - 2 = 3, below the default thread
        // priority. The disk cache has no size limit, lives in the directory returned by
        // StorageUtils.getIndividualCacheDirectory, and names files by an MD5 hash of the URI.
        // Queued tasks run last-in, first-out, so the most recently requested image loads first.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .defaultDisplayImageOptions(defaultOptions)
                .discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context), new Md5FileNameGenerator() {
                    @Override
                    public String generate(String imageUri) {
                        // The cache file name ignores the query string of the image URI.
                        final int queryStart = imageUri.indexOf("?");
                        // Example: img/a.jpg?v=2 and img/a.jpg?v=3 both hash img/a.jpg and share
                        // one cache file. A URI without ? gives indexOf -1 and is hashed whole.
                        return super.generate(queryStart < 0 ? imageUri : imageUri.substring(0, queryStart));
                    }
                }))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // Configures the process-wide ImageLoader instance and then returns that same instance.
        // @Singleton keeps this provider from running more than once per graph.
        ImageLoader.getInstance().init(config);
        return ImageLoader.getInstance();
    }
}
