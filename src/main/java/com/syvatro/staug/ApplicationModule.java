/*
 * Builds the application's Dagger object graph. The module annotation lists which classes the
 * graph may inject, and which classes get their static fields filled. The provider methods supply
 * the stored application under several types, the graph itself and a set of singletons. Every
 * provider reads the one `_app` field set by the constructor. Several providers also call back
 * into the graph returned by `_app.getApplicationGraph()`, so that graph must already be available
 * whenever they run. Singleton providers run at most once per graph, and later requests reuse the
 * first result.
 */
package com.syvatro.staug;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.syvatro.staug.analytics.AnalyticsAppStartCloseMonitor;
import com.syvatro.staug.analytics.AnalyticsFolioController;
import com.syvatro.staug.analytics.AnalyticsOverlayTrackingMonitor;
import com.syvatro.staug.analytics.OmnitureTracker;
import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.analytics.TrackerServiceUtils;
import com.syvatro.staug.analytics.overlays.OverlayStartTracker;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.analytics.overlays.VideoOverlayTracker;
import com.syvatro.staug.auth.AuthProgressDialogFactory;
import com.syvatro.staug.auth.AuthenticationHandler;
import com.syvatro.staug.auth.AuthenticationHandlerFactory;
import com.syvatro.staug.auth.AuthenticationProvider;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.content.AssetView;
import com.syvatro.staug.content.ContentFactory;
import com.syvatro.staug.content.CrossfadeView;
import com.syvatro.staug.content.HtmlAssetView;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.content.RendererFactory;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegateFactory;
import com.syvatro.staug.content.overlays.ButtonOverlayView;
import com.syvatro.staug.content.overlays.CrossfadeOverlayView;
import com.syvatro.staug.content.overlays.CustomVideoControls;
import com.syvatro.staug.content.overlays.CustomVideoView;
import com.syvatro.staug.content.overlays.FullscreenVideoActivity;
import com.syvatro.staug.content.overlays.ImageOverlayView;
import com.syvatro.staug.content.overlays.ImagePanOverlayView;
import com.syvatro.staug.content.overlays.ImageSequenceOverlayView;
import com.syvatro.staug.content.overlays.MultiStateOverlayView;
import com.syvatro.staug.content.overlays.ScrollableFrameOverlayView;
import com.syvatro.staug.content.overlays.VideoOverlayView;
import com.syvatro.staug.content.overlays.binding.OverlayActionTasks;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.content.overlays.web.WebOverlayView;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.entitlement.DirectEntitlementParser;
import com.syvatro.staug.entitlement.DirectEntitlementService;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.entitlement.EntitlementXmlParser;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.folioview.FolioActivity;
import com.syvatro.staug.folioview.cache.ArticleCacheUtilities;
import com.syvatro.staug.folioview.controller.ArticleContentViewController;
import com.syvatro.staug.folioview.controller.ArticleViewController;
import com.syvatro.staug.folioview.controller.FolioViewController;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.folioview.controller.ViewControllerFactory;
import com.syvatro.staug.folioview.model.ContentViewModel;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.folioview.model.VideoOverlayViewModel;
import com.syvatro.staug.folioview.toc.TocListAdapter;
import com.syvatro.staug.folioview.toc.TocListItemView;
import com.syvatro.staug.folioview.toc.TocListView;
import com.syvatro.staug.folioview.view.ArticleInfoView;
import com.syvatro.staug.folioview.view.ScrollView2D;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.BitmapPool;
import com.syvatro.staug.instantviewing.InstantDownloadUtils;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.jsapi.AnalyticsApi;
import com.syvatro.staug.jsapi.ConfigurationApi;
import com.syvatro.staug.jsapi.DeviceApi;
import com.syvatro.staug.jsapi.DialogApi;
import com.syvatro.staug.jsapi.FolioDataApi;
import com.syvatro.staug.jsapi.JsApiMediator;
import com.syvatro.staug.jsapi.LibraryApi;
import com.syvatro.staug.jsapi.LibraryApiMediator;
import com.syvatro.staug.jsapi.ReadingApi;
import com.syvatro.staug.jsapi.ReadingApiMediator;
import com.syvatro.staug.jsapi.SettingsApi;
import com.syvatro.staug.jsapi.TransactionApi;
import com.syvatro.staug.library.CoverGridView;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.library.EntitlementBannerView;
import com.syvatro.staug.library.FolioOpenController;
import com.syvatro.staug.library.HtmlLibraryView;
import com.syvatro.staug.library.PreviewCachingStrategyFactory;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.model.LibraryViewModel;
import com.syvatro.staug.library.operation.ArticleParse;
import com.syvatro.staug.library.operation.BaseFolioDownload;
import com.syvatro.staug.library.operation.BaseSectionDownload;
import com.syvatro.staug.library.operation.DownloadManager;
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioParse;
import com.syvatro.staug.library.operation.FolioPurchase;
import com.syvatro.staug.library.operation.FolioUpdate;
import com.syvatro.staug.library.operation.GetFolioInfo;
import com.syvatro.staug.library.operation.LibraryUpdate;
import com.syvatro.staug.library.operation.LoadPreview;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.library.operation.OperationManager;
import com.syvatro.staug.library.operation.PartDownload;
import com.syvatro.staug.library.operation.PersistenceUtils;
import com.syvatro.staug.library.operation.RegisterReceipt;
import com.syvatro.staug.library.operation.SectionDownload;
import com.syvatro.staug.library.operation.SectionUpdate;
import com.syvatro.staug.library.operation.SignIn;
import com.syvatro.staug.library.operation.SignOut;
import com.syvatro.staug.library.operation.StackDownloadManager;
import com.syvatro.staug.library.operation.Subscribe;
import com.syvatro.staug.library.operation.ViewFolio;
import com.syvatro.staug.library.preview.FolioPreviewProvider;
import com.syvatro.staug.library.preview.FolioPreviewProviderDependencyFactory;
import com.syvatro.staug.library.settings.SettingsActivity;
import com.syvatro.staug.library.settings.SettingsFragment;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.OtherFolioPart;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.model.Subscription;
import com.syvatro.staug.net.HttpUrlConnectionFactory;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.persistence.ApplicationOpenHelper;
import com.syvatro.staug.persistence.ModelObjectCache;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.persistence.UpgradeHelper;
import com.syvatro.staug.placeholder.SdcardBrowserActivity;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.signal.collection.SignalingArrayList;
import com.syvatro.staug.signal.collection.SignalingHashMap;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.AlertUtils;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.ConnectivityBroadcastReceiver;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.FolioDescriptorUtils;
import com.syvatro.staug.utils.HttpUtils;
import com.syvatro.staug.utils.JsonUtils;
import com.syvatro.staug.utils.MediaUtils;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.NotificationHelper;
import com.syvatro.staug.utils.PreferencesService;
import com.syvatro.staug.utils.RenditionUtils;
import com.syvatro.staug.utils.SharedPreferencesFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.utils.factories.ScrollerFactory;
import com.syvatro.staug.utils.factories.StreamFactory;
import com.syvatro.staug.utils.factories.ViewFactory;
import com.syvatro.staug.web.WebViewUtils;
import com.syvatro.staug.webview.DpsAbstractWebView;
import com.syvatro.staug.webview.DpsWebViewClient;
import com.syvatro.staug.webview.DpsWebViewGestureListener;
import com.syvatro.staug.webview.DpsWebViewJavascriptInterface;
import com.syvatro.staug.webview.JavascriptEventToViewerGesture;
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

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

@dagger.Module(
		injects = {
				// Services
				ActivityLifecycleService.class, CustomVideoView.class, CustomVideoControls.class, FullscreenVideoActivity.class, PreferencesService.class,
				MediaPlaybackManager.class, MediaUtils.class, ViewerSdkService.SdkBinder.class, ViewerSdkService.class, WebViewUtils.class,
				NotificationHelper.class, FileUtils.class, AlertUtils.class, ConnectivityBroadcastReceiver.class, SettingsService.class,
				BackgroundExecutor.class, ThreadUtils.class,

				// Analytics
				AnalyticsAppStartCloseMonitor.class, AnalyticsFolioController.class, AnalyticsOverlayTrackingMonitor.class,
				TrackerService.class, TrackerServiceUtils.class,

				// Activities
				LibraryActivity.class, FolioActivity.class, SdcardBrowserActivity.class, WebViewActivity.class, SettingsActivity.class,

				// Api's
				JsApiMediator.class, DialogApi.class, ConfigurationApi.class, FolioDataApi.class, DeviceApi.class,
				ReadingApiMediator.class, ReadingApi.class, TransactionApi.class, AnalyticsApi.class,
				LibraryApiMediator.class, LibraryApi.class, SettingsApi.class,
				JavascriptEventToViewerGesture.class,

				// Fragment classes
				NativeLibraryFragment.class, HtmlLibraryFragment.class, SettingsFragment.class,

				// Web classes
				DpsAbstractWebView.class, DpsWebViewClient.class, DpsWebViewJavascriptInterface.class, DpsWebViewGestureListener.class,
				CrossfadeView.class, HtmlAssetView.class,

				// Folio Model
				Article.class, Folio.class, OtherFolioPart.class, Section.class, Subscription.class, FolioParse.class, FolioArchive.class,
				ArticleParse.class, FolioXmlReader.class, FolioViewModel.class, VideoOverlayViewModel.class, ModelObjectCache.class,
				FolioFactory.class,

				// Persistence
				ApplicationOpenHelper.class, PersistenceManager.class, PersistenceUtils.class, UpgradeHelper.class,

				// Library Model
				LibraryModel.class, LibraryViewModel.class, LibraryUpdate.class, FolioUpdate.class,
				ArticleInfoView.class, ArticleViewController.class, FolioDescriptorUtils.class, InstantViewingUtils.class, 
				ContentLifecycleDelegateFactory.class, JsonUtils.class,

				// Folio View
				MemoryManager.class, ContentFactory.class, AssetView.class, VideoOverlayTracker.class,
				NavigationController.class, ContentViewModel.class, OverlayStartTracker.class, OmnitureTracker.class, OverlayTracker.class,
				ArticleCacheUtilities.class, PdfManager.class, RendererFactory.class,

				// Folio View Controllers
				ViewControllerFactory.class, ArticleContentViewController.class, FolioViewController.class,

				// Folio View Views
				ScrollView2D.class, TocListAdapter.class,

				// Folio Open Controllers
				FolioOpenController.class,

				// Operations
				OperationManager.class, OperationFactory.class, Subscribe.class,
				SectionDownload.class, SectionUpdate.class, FolioDownload.class,
				StackDownloadManager.class, RegisterReceipt.class, PartDownload.class, SignIn.class, SignOut.class, ViewFolio.class,
				FolioPurchase.class, SignalFactory.class, LoadPreview.class, GetFolioInfo.class,

				// Library UI Elements
				HtmlLibraryView.class, CoverGridView.class, CoverView.class, EntitlementBannerView.class,

				// Preview Caching Strategies
				PreviewCachingStrategyFactory.class,

				// Folio Preview Provider
				FolioPreviewProvider.class, FolioPreviewProviderDependencyFactory.class,

				// Authentication
				AuthenticationHandler.class, AuthenticationHandlerFactory.class, AuthProgressDialogFactory.class,

				// Account classes
				DistributionService.class, EntitlementService.class, EntitlementXmlParser.class, SharedPreferencesFactory.class,
				DirectEntitlementParser.class, DirectEntitlementService.class,

				// Purchasing Service
				PurchasingServiceFactory.class,

				// Networking and device utilities
				DeviceUtils.class, ExternalIntentHandler.class, HttpUrlConnectionFactory.class, HttpUtils.class,
				NetworkUtils.class, RenditionUtils.class,

				// Factories
				ScrollerFactory.class, StreamFactory.class, ViewFactory.class,

				// UI
				TocListView.class,TocListItemView.class, FolioViewUtils.class,

				// Overlay action tasks
				OverlayBindingActionService.class, OverlayActionTasks.OpenLinkActionTask.class, OverlayActionTasks.ParallelActionTask.class,
				
				// Image Manipulation
				ButtonOverlayView.class, BitmapPool.class, ImageOverlayView.class, ImageSequenceOverlayView.class, MultiStateOverlayView.class, ImagePanOverlayView.class,
				BitmapFactory.class, BitmapUtils.class,
				
				// Scrollable frame 
				ScrollableFrameOverlayView.class,
						
				// Video Overlay
				VideoOverlayView.class,

				// Web Overlay
				WebOverlayView.class,
				
				CrossfadeOverlayView.class,

				// Instant publishing
				InstantDownloadUtils.class

		},
		library = true,
		staticInjections = {
				BitmapFactory.class, FolioViewUtils.class, BaseFolioDownload.class,
				FolioArchive.class, BaseSectionDownload.class, 
				Folio.class, Section.class, Subscription.class, OtherFolioPart.class,
				SignalingHashMap.class, SignalingArrayList.class, Article.class, ARApp.class})
public class ApplicationModule
{
	// The single application instance behind every provider. It is never reassigned after
	// construction, and it stays null when the no-argument constructor is used.
	private MainApplication _app;
	
	// Use this constructor for a working graph, because every provider that dereferences `_app`
	// needs it to be non-null.
	public ApplicationModule(MainApplication app)
	{
		this._app = app;
	}
	
	// Leaves `_app` null. The application, context and application-class providers would then
	// return null, and the graph, resources, database helper and authentication providers would
	// throw `NullPointerException` if asked for.
	public ApplicationModule()
	{}

	// Binds the same stored object that `provideMainApplication` and `provideContext` return.
	// Dependents can ask for whichever type they need and still receive one shared instance, even
	// without `@Singleton`.
	@Provides
	Application provideApplication()
	{
		return _app;
	}
	
	// Dependents that need members specific to the application class get the concrete
	// `MainApplication` type here, rather than plain `Application`.
	@Provides
	MainApplication provideMainApplication()
	{
		return _app;
	}

	// Any injected `Context` is the application context, so it outlives individual activities.
	// That makes it suitable for the singletons below that keep it.
	@Provides
	Context provideContext()
	{
		return _app;
	}

	// Classes can receive the graph itself and resolve or inject objects later on demand. The
	// value is whatever `getApplicationGraph()` returns at the moment of the request.
	@Provides
	ObjectGraph provideGraph()
	{
		return _app.getApplicationGraph();
	}

	// Looked up from the application on each request, because this provider is not marked
	// `@Singleton`.
	@Provides
	Resources provideResources()
	{
		return _app.getResources();
	}
	
	// ORMLite, not Dagger, constructs the database helper. As a singleton, it is obtained once and
	// shared by every consumer in this graph.
	@Provides @Singleton
	ApplicationOpenHelper providesApplicationOpenHelper(Context context)
	{
		// Registers the helper class with ORMLite's manager before `getHelper`, so the manager
		// knows which class to create for this context.
		OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
		// `OpenHelperManager` keeps a reference count for the helper it hands out. Releasing it
		// would go through the same manager.
		ApplicationOpenHelper helper = OpenHelperManager.getHelper(context, ApplicationOpenHelper.class);
		// Dagger did not create the helper, so its `@Inject` fields would stay unset without this
		// explicit injection. This requires the application graph to exist already.
		_app.getApplicationGraph().inject(helper);
		return helper;
	}
	
	// Requests for the `DownloadManager` interface get a `StackDownloadManager` built on the
	// application. `@Singleton` means all dependents share one download manager.
	@Provides @Singleton
	DownloadManager provideDownloadManager()
	{
		return new StackDownloadManager(_app);
	}
	
	// Reads the context through the static `MainApplication.getAppContext()` instead of `_app`.
	// The cast assumes the system service returned for `CONNECTIVITY_SERVICE` is a
	// `ConnectivityManager`.
	@Provides @Singleton
	ConnectivityManager provideConnectivityManager()
	{
		Context context = MainApplication.getAppContext();
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	// Selects the authentication implementation from a setting. If `isAdobeContentViewer()` is
	// true, callers get the graph's `DistributionService`; otherwise they get its
	// `EntitlementService`. Only the selected service is requested from the graph here. Because
	// the result is a singleton, the choice is fixed at first use, and a later change to the
	// setting does not switch providers in this graph.
	@Provides @Singleton
	AuthenticationProvider provideAuthenticationProvider(final SettingsService settingsService)
	{
		
		if (settingsService.isAdobeContentViewer())
		{
			return _app.getApplicationGraph().get(DistributionService.class);
		}
		else
		{
			return _app.getApplicationGraph().get(EntitlementService.class);
		}
		
	}

	// Sets up the global Universal Image Loader once and returns its shared instance. Callers
	// therefore receive a loader that is already configured.
	@Provides @Singleton
	ImageLoader provideImageLoader()
	{
		// Like the connectivity provider, this reads the context from the static accessor rather
		// than from `_app`.
		Context context = MainApplication.getAppContext();
		// By default, images are cached on disk but not in memory. Repeat displays reload from the
		// disk cache instead of holding bitmaps in the heap.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.cacheInMemory(false)
			.build();
		
		// Loader threads run at `NORM_PRIORITY - 2`, which is 5 − 2 = 3, below normal threads. The
		// disk cache has no size limit and lives in the app's individual cache directory. LIFO
		// ordering makes the most recently requested images load first, which favours what was
		// asked for last.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.defaultDisplayImageOptions(options)
			.discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context), new Md5FileNameGenerator()
			{
				// Cache file names ignore the query part of the image URI
				@Override
				public String generate(String imageUri)
				{
					// `indexOf` returns −1 when the URI has no `?`. For example, `cover.jpg` is
					// hashed unchanged, while `cover.jpg?size=large` is cut to `cover.jpg`. Both
					// therefore map to the same MD5 cache file name, so URIs that differ only in
					// their query share one cached file.
					int queryStart = imageUri.indexOf("?");
					return super.generate(queryStart < 0 ? imageUri : imageUri.substring(0, queryStart));
				};
			}))
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build();
		
		// Initialises the library's process-wide singleton. `@Singleton` on this provider keeps
		// this graph from running the configuration more than once.
		ImageLoader.getInstance().init(config);
		// Returns the same global instance that was just initialised, so code that calls
		// `ImageLoader.getInstance()` directly sees this configuration too.
		return ImageLoader.getInstance();
	}
	
	// A single shared scheduler for delayed and periodic work across the app, because the provider
	// is a singleton.
	@Provides @Singleton
	ScheduledExecutorService provideScheduledExecutor()
	{
		// Keeps six core threads, so up to six scheduled tasks can run at the same time. Their
		// threads come from `ThreadUtils`' named factory with the label `ScheduledExecutor`.
		return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
	}
	
}
