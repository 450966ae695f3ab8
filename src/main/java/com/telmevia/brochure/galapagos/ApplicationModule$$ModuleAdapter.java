/*
 * Wires ApplicationModule into Dagger's runtime object graph. It declares which types the module
 * may inject members into and which classes get static injection, creates a module when the graph
 * needs one, and registers one Binding per provider method under the key of the type that method
 * returns. Each nested binding keeps the module instance. Bindings that have dependencies ask the
 * Linker for them in attach(), report them in getDependencies(), and pass them to the matching
 * provider method in get(). The graph must therefore attach a binding before calling its get(),
 * and every key string here must match the module's annotation and its method return types
 * exactly.
 */
package com.telmevia.brochure.galapagos;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.library.operation.BaseFolioDownload;
import com.telmevia.brochure.galapagos.library.operation.BaseSectionDownload;
import com.telmevia.brochure.galapagos.library.operation.DownloadManager;
import com.telmevia.brochure.galapagos.library.operation.FolioArchive;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.OtherFolioPart;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.model.Subscription;
import com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper;
import com.telmevia.brochure.galapagos.signal.collection.SignalingArrayList;
import com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link ModuleAdapter} for {@link ApplicationModule}.  Do not modify
 * directly.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {

  /**
   * Members-injection keys: the prefix members/ followed by the binary class name, in the same
   * order as the module's injects attribute. Nested classes use $, as in
   * OverlayActionTasks$OpenLinkActionTask, and the list also holds non-application types such as
   * android.support.v4.util.TimeUtils. Dagger compares ObjectGraph.inject() and get() requests
   * against this list and rejects any type that is missing or spelled differently.
   */
  private static final String[] INJECTS =  new String[] {
      "members/com.telmevia.brochure.galapagos.utils.ActivityLifecycleService",
      "members/com.telmevia.brochure.galapagos.utils.AlertUtils",
      "members/com.telmevia.brochure.galapagos.analytics.AnalyticsAppStartCloseMonitor",
      "members/com.telmevia.brochure.galapagos.jsapi.AnalyticsApi",
      "members/com.telmevia.brochure.galapagos.analytics.AnalyticsFolioController",
      "members/com.telmevia.brochure.galapagos.analytics.AnalyticsOverlayTrackingMonitor",
      "members/com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper",
      "members/com.telmevia.brochure.galapagos.model.Article",
      "members/com.telmevia.brochure.galapagos.folioview.cache.ArticleCacheUtilities",
      "members/com.telmevia.brochure.galapagos.folioview.controller.ArticleContentViewController",
      "members/com.telmevia.brochure.galapagos.folioview.view.ArticleInfoView",
      "members/com.telmevia.brochure.galapagos.library.operation.ArticleParse",
      "members/com.telmevia.brochure.galapagos.folioview.controller.ArticleViewController",
      "members/com.telmevia.brochure.galapagos.content.AssetView",
      "members/com.telmevia.brochure.galapagos.auth.AuthenticationHandler",
      "members/com.telmevia.brochure.galapagos.auth.AuthenticationHandlerFactory",
      "members/com.telmevia.brochure.galapagos.auth.AuthProgressDialogFactory",
      "members/com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor",
      "members/com.telmevia.brochure.galapagos.image.BitmapFactory",
      "members/com.telmevia.brochure.galapagos.image.BitmapPool",
      "members/com.telmevia.brochure.galapagos.utils.BitmapUtils",
      "members/com.telmevia.brochure.galapagos.content.overlays.ButtonOverlayView",
      "members/com.telmevia.brochure.galapagos.configuration.SettingsService",
      "members/com.telmevia.brochure.galapagos.utils.ConnectivityBroadcastReceiver",
      "members/com.telmevia.brochure.galapagos.content.ContentFactory",
      "members/com.telmevia.brochure.galapagos.content.delegates.ContentLifecycleDelegateFactory",
      "members/com.telmevia.brochure.galapagos.folioview.model.ContentViewModel",
      "members/com.telmevia.brochure.galapagos.library.CoverGridView",
      "members/com.telmevia.brochure.galapagos.library.CoverView",
      "members/com.telmevia.brochure.galapagos.content.CrossfadeView",
      "members/com.telmevia.brochure.galapagos.content.overlays.CustomVideoControls",
      "members/com.telmevia.brochure.galapagos.content.overlays.CustomVideoView",
      "members/com.telmevia.brochure.galapagos.jsapi.DeviceApi",
      "members/com.telmevia.brochure.galapagos.jsapi.ConfigurationApi",
      "members/com.telmevia.brochure.galapagos.utils.DeviceUtils",
      "members/com.telmevia.brochure.galapagos.jsapi.DialogApi",
      "members/com.telmevia.brochure.galapagos.entitlement.DirectEntitlementParser",
      "members/com.telmevia.brochure.galapagos.entitlement.DirectEntitlementService",
      "members/com.telmevia.brochure.galapagos.distribution.DistributionService",
      "members/com.telmevia.brochure.galapagos.webview.DpsAbstractWebView",
      "members/com.telmevia.brochure.galapagos.webview.DpsWebViewClient",
      "members/com.telmevia.brochure.galapagos.webview.DpsWebViewGestureListener",
      "members/com.telmevia.brochure.galapagos.webview.DpsWebViewJavascriptInterface",
      "members/com.telmevia.brochure.galapagos.library.EntitlementBannerView",
      "members/com.telmevia.brochure.galapagos.entitlement.EntitlementService",
      "members/com.telmevia.brochure.galapagos.entitlement.EntitlementXmlParser",
      "members/com.telmevia.brochure.galapagos.utils.ExternalIntentHandler",
      "members/com.telmevia.brochure.galapagos.utils.FileUtils",
      "members/com.telmevia.brochure.galapagos.model.Folio",
      "members/com.telmevia.brochure.galapagos.folioview.FolioActivity",
      "members/com.telmevia.brochure.galapagos.library.operation.FolioArchive",
      "members/com.telmevia.brochure.galapagos.utils.FolioDescriptorUtils",
      "members/com.telmevia.brochure.galapagos.model.FolioFactory",
      "members/com.telmevia.brochure.galapagos.library.operation.FolioDownload",
      "members/com.telmevia.brochure.galapagos.library.FolioOpenController",
      "members/com.telmevia.brochure.galapagos.library.operation.FolioParse",
      "members/com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider",
      "members/com.telmevia.brochure.galapagos.library.preview.FolioPreviewProviderDependencyFactory",
      "members/com.telmevia.brochure.galapagos.library.operation.FolioPurchase",
      "members/com.telmevia.brochure.galapagos.library.operation.FolioUpdate",
      "members/com.telmevia.brochure.galapagos.folioview.controller.FolioViewController",
      "members/com.telmevia.brochure.galapagos.folioview.model.FolioViewModel",
      "members/com.telmevia.brochure.galapagos.folioview.controller.FolioViewUtils",
      "members/com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader",
      "members/com.telmevia.brochure.galapagos.content.overlays.FullscreenVideoActivity",
      "members/com.telmevia.brochure.galapagos.HtmlLibraryFragment",
      "members/com.telmevia.brochure.galapagos.library.HtmlLibraryView",
      "members/com.telmevia.brochure.galapagos.content.HtmlAssetView",
      "members/com.telmevia.brochure.galapagos.net.HttpUrlConnectionFactory",
      "members/com.telmevia.brochure.galapagos.utils.HttpUtils",
      "members/com.telmevia.brochure.galapagos.content.overlays.ImageOverlayView",
      "members/com.telmevia.brochure.galapagos.content.overlays.ImagePanOverlayView",
      "members/com.telmevia.brochure.galapagos.content.overlays.ImageSequenceOverlayView",
      "members/com.telmevia.brochure.galapagos.webview.JavascriptEventToViewerGesture",
      "members/com.telmevia.brochure.galapagos.jsapi.JsApiMediator",
      "members/com.telmevia.brochure.galapagos.utils.JsonUtils",
      "members/com.telmevia.brochure.galapagos.LibraryActivity",
      "members/com.telmevia.brochure.galapagos.jsapi.LibraryApi",
      "members/com.telmevia.brochure.galapagos.jsapi.LibraryApiMediator",
      "members/com.telmevia.brochure.galapagos.library.model.LibraryModel",
      "members/com.telmevia.brochure.galapagos.library.operation.LibraryUpdate",
      "members/com.telmevia.brochure.galapagos.library.model.LibraryViewModel",
      "members/com.telmevia.brochure.galapagos.library.operation.LoadPreview",
      "members/com.telmevia.brochure.galapagos.content.MediaPlaybackManager",
      "members/com.telmevia.brochure.galapagos.utils.MediaUtils",
      "members/com.telmevia.brochure.galapagos.content.MemoryManager",
      "members/com.telmevia.brochure.galapagos.persistence.ModelObjectCache",
      "members/com.telmevia.brochure.galapagos.content.overlays.MultiStateOverlayView",
      "members/com.telmevia.brochure.galapagos.NativeLibraryFragment",
      "members/com.telmevia.brochure.galapagos.folioview.controller.NavigationController",
      "members/com.telmevia.brochure.galapagos.utils.NetworkUtils",
      "members/com.telmevia.brochure.galapagos.utils.NotificationHelper",
      "members/com.telmevia.brochure.galapagos.analytics.OmnitureTracker",
      "members/com.telmevia.brochure.galapagos.library.operation.OperationFactory",
      "members/com.telmevia.brochure.galapagos.library.operation.OperationManager",
      "members/com.telmevia.brochure.galapagos.model.OtherFolioPart",
      "members/com.telmevia.brochure.galapagos.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
      "members/com.telmevia.brochure.galapagos.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
      "members/com.telmevia.brochure.galapagos.content.overlays.binding.OverlayBindingActionService",
      "members/com.telmevia.brochure.galapagos.analytics.overlays.OverlayStartTracker",
      "members/com.telmevia.brochure.galapagos.analytics.overlays.OverlayTracker",
      "members/com.telmevia.brochure.galapagos.library.operation.PartDownload",
      "members/com.telmevia.brochure.galapagos.pdf.PdfManager",
      "members/com.telmevia.brochure.galapagos.persistence.PersistenceManager",
      "members/com.telmevia.brochure.galapagos.library.operation.PersistenceUtils",
      "members/com.telmevia.brochure.galapagos.library.PreviewCachingStrategyFactory",
      "members/com.telmevia.brochure.galapagos.purchasing.PurchasingServiceFactory",
      "members/com.telmevia.brochure.galapagos.jsapi.ReadingApiMediator",
      "members/com.telmevia.brochure.galapagos.library.operation.RegisterReceipt",
      "members/com.telmevia.brochure.galapagos.content.RendererFactory",
      "members/com.telmevia.brochure.galapagos.utils.RenditionUtils",
      "members/com.telmevia.brochure.galapagos.content.overlays.ScrollableFrameOverlayView",
      "members/com.telmevia.brochure.galapagos.utils.factories.ScrollerFactory",
      "members/com.telmevia.brochure.galapagos.folioview.view.ScrollView2D",
      "members/com.telmevia.brochure.galapagos.placeholder.SdcardBrowserActivity",
      "members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder",
      "members/com.telmevia.brochure.galapagos.model.Section",
      "members/com.telmevia.brochure.galapagos.library.operation.SectionDownload",
      "members/com.telmevia.brochure.galapagos.library.operation.SectionUpdate",
      "members/com.telmevia.brochure.galapagos.utils.SharedPreferencesFactory",
      "members/com.telmevia.brochure.galapagos.signal.SignalFactory",
      "members/com.telmevia.brochure.galapagos.library.operation.SignIn",
      "members/com.telmevia.brochure.galapagos.library.operation.SignOut",
      "members/com.telmevia.brochure.galapagos.instantviewing.InstantDownloadUtils",
      "members/com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils",
      "members/com.telmevia.brochure.galapagos.library.operation.StackDownloadManager",
      "members/com.telmevia.brochure.galapagos.utils.factories.StreamFactory",
      "members/com.telmevia.brochure.galapagos.model.Subscription",
      "members/com.telmevia.brochure.galapagos.library.operation.Subscribe",
      "members/com.telmevia.brochure.galapagos.jsapi.TransactionApi",
      "members/com.telmevia.brochure.galapagos.utils.concurrent.ThreadUtils",
      "members/com.telmevia.brochure.galapagos.folioview.toc.TocListAdapter",
      "members/com.telmevia.brochure.galapagos.folioview.toc.TocListView",
      "members/com.telmevia.brochure.galapagos.folioview.toc.TocListItemView",
      "members/com.telmevia.brochure.galapagos.analytics.TrackerService",
      "members/android.support.v4.util.TimeUtils",
      "members/com.telmevia.brochure.galapagos.persistence.UpgradeHelper",
      "members/com.telmevia.brochure.galapagos.analytics.overlays.VideoOverlayTracker",
      "members/com.telmevia.brochure.galapagos.content.overlays.VideoOverlayView",
      "members/com.telmevia.brochure.galapagos.folioview.model.VideoOverlayViewModel",
      "members/com.telmevia.brochure.galapagos.folioview.controller.ViewControllerFactory",
      "members/com.adobe.dps.sdk.ViewerSdkService",
      "members/com.telmevia.brochure.galapagos.utils.factories.ViewFactory",
      "members/com.telmevia.brochure.galapagos.library.operation.ViewFolio",
      "members/com.telmevia.brochure.galapagos.content.overlays.web.WebOverlayView",
      "members/com.telmevia.brochure.galapagos.WebViewActivity",
      "members/com.telmevia.brochure.galapagos.web.WebViewUtils",
  };

  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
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
      ARApp.class,
  };

  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public ApplicationModule$$ModuleAdapter() {
    // Arguments in order are the injectable keys, the static-injection classes, overrides=false
    // (these bindings may not replace another module's binding for the same key), includes,
    // complete=true (the module's dependencies are expected to resolve without other modules) and
    // library=true (bindings no class uses are not reported as errors).
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Called when the graph must create the module itself. The no-argument constructor leaves the
   * module's application field null, so providers that use it only work when the graph is built
   * from an instance made with ApplicationModule(MainApplication).
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

  /**
   * Registers the ten provider bindings, each keyed by the fully qualified name of the provided
   * type with no members/ prefix. The linker looks dependencies up by these exact strings; for
   * example, the Context requested by the ApplicationOpenHelper binding resolves to the entry
   * added for android.content.Context. All bindings share the single module instance in the module
   * field.
   */
  @Override public void getBindings(Map<String, Binding<?>> map) {
    // Application, MainApplication and Context are three separate keys, but the module backs all
    // three with the same stored application object.
    map.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.put("com.telmevia.brochure.galapagos.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.put("android.content.Context", new ProvideContextProvidesAdapter(module));
    // Binding the graph under its own type lets injected classes call get() or inject() on it to
    // build further objects on demand.
    map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.put("com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.put("com.telmevia.brochure.galapagos.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
    map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.put("com.telmevia.brochure.galapagos.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideImageLoader()}.
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
    /**
     * Module whose provideImageLoader() this binding calls; set once in the constructor.
     */
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      // The third argument, true, marks the binding as a singleton, so the linker keeps the first
      // ImageLoader returned by get() and hands it out afterwards. The null second argument means
      // this binding offers no members-injection key, and the last argument names the provider
      // method in Dagger's error messages.
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "com.telmevia.brochure.galapagos.ApplicationModule.provideImageLoader()");
      this.module = module;
      // Flags the binding as coming from a library module, so the graph does not complain when no
      // class depends on it.
      setLibrary(true);
    }

    @Override public ImageLoader get() {
      // Runs the provider every time it is called; any reuse across requests comes from the
      // singleton flag, not from this method.
      return module.provideImageLoader();
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideAuthenticationProvider(com.telmevia.brochure.galapagos.configuration.SettingsService)}.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    /**
     * Dependency binding, filled by attach(). It stays null until the linker attaches this
     * binding, so calling get() before linking throws NullPointerException.
     */
    private Binding<SettingsService> settingsService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.telmevia.brochure.galapagos.auth.AuthenticationProvider", null, true, "com.telmevia.brochure.galapagos.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Looks up SettingsService by its key string and names ApplicationModule as the requirer, so
      // a missing binding is reported against this module. The cast is unchecked; only the key
      // string ties it to the type.
      settingsService = (Binding<SettingsService>) linker.requestBinding("com.telmevia.brochure.galapagos.configuration.SettingsService", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Declares SettingsService as a get-time dependency so graph validation sees it. Nothing
      // goes into injectMembersBindings because this binding never injects members.
      getBindings.add(settingsService);
    }

    @Override public AuthenticationProvider get() {
      // Resolves SettingsService first, then hands it to the module, whose provider chooses
      // between two implementations. Because the binding is a singleton, that choice is made once
      // per graph.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideConnectivityManager()}.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Singleton flag set, matching @Singleton on provideConnectivityManager. The provider has no
      // parameters, so this binding overrides neither attach() nor getDependencies().
      super("android.net.ConnectivityManager", null, true, "com.telmevia.brochure.galapagos.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideDownloadManager()}.
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      // Singleton: every requester of DownloadManager shares the one instance created on the first
      // get().
      super("com.telmevia.brochure.galapagos.library.operation.DownloadManager", null, true, "com.telmevia.brochure.galapagos.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }

    @Override public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#providesApplicationOpenHelper(android.content.Context)}.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Context binding supplied by this same module, so the open helper receives the application
     * object.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      super("com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper", null, true, "com.telmevia.brochure.galapagos.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }

    @Override public void attach(Linker linker) {
      // Resolves through the key android.content.Context to the ProvideContextProvidesAdapter
      // registered in getBindings.
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reports Context as the only dependency, so the linker links it before this binding is
      // used.
      getBindings.add(appContext);
    }

    @Override public ApplicationOpenHelper get() {
      // Passes the current Context to the module. Since the binding is a singleton, the module
      // method, which acquires the database helper and injects its members, runs only once per
      // graph.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideResources()}.
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      // Singleton flag false, matching the absence of @Singleton on provideResources, so each
      // get() asks the module again.
      super("android.content.res.Resources", null, false, "com.telmevia.brochure.galapagos.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideGraph()}.
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      // Not a singleton: each get() asks the application for its graph anew instead of keeping the
      // first result.
      super("dagger.ObjectGraph", null, false, "com.telmevia.brochure.galapagos.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideContext()}.
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      // Not cached by the linker, but the module returns its single stored application reference,
      // so every call yields the same object.
      super("android.content.Context", null, false, "com.telmevia.brochure.galapagos.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Context get() {
      return module.provideContext();
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideMainApplication()}.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Unscoped like the Application and Context bindings, and backed by the same stored object.
      super("com.telmevia.brochure.galapagos.MainApplication", null, false, "com.telmevia.brochure.galapagos.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public MainApplication get() {
      // Exposes the concrete MainApplication type for classes that need its own methods, such as
      // getApplicationGraph().
      return module.provideMainApplication();
    }
  }

  /**
   * A {@link Binding} which implements
   * {@link com.telmevia.brochure.galapagos.ApplicationModule#provideApplication()}.
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application> implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // Unscoped; the module returns the stored application, so the result is the same object as
      // for the Context and MainApplication keys.
      super("android.app.Application", null, false, "com.telmevia.brochure.galapagos.ApplicationModule.provideApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override public Application get() {
      return module.provideApplication();
    }
  }
}
