/*
 * Builds and fills a FolioActivity for Dagger's object graph. attach must run first: it looks up
 * one binding for each of the activity's eighteen injected fields, plus a members-injection
 * binding for DpsActivity. getDependencies reports all of them so the graph can be checked. get
 * creates an activity and passes it to injectMembers, which copies one value from each binding
 * into the matching field and then fills the inherited DpsActivity fields. Before attach every
 * binding field is null, so calling get or injectMembers first fails with a NullPointerException.
 */
package com.syvatro.staug.folioview;

import com.syvatro.staug.content.ContentFactory;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.RendererFactory;
import com.syvatro.staug.foliomodel.parser.FolioXmlReader;
import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.folioview.controller.ViewControllerFactory;
import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;
import com.syvatro.staug.folioview.gesture.FolioViewGestureListener;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.image.BitmapPool;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.OperationFactory;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.persistence.PersistenceManager;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.DpsActivity;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioActivity>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * - Injecting the annotated dependencies.
 * - Providing the corresponding output provider.
 * - Static linking the provider with those of its dependencies.
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity>
    implements Provider<FolioActivity>, MembersInjector<FolioActivity> {
  /**
   * Each binding field is null until attach sets it. After that, getDependencies reads it and
   * injectMembers calls get on it, so all three methods depend on attach having run.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<NavigationController> _navigationController;
  private Binding<ContentFactory> _contentFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationFactory> _operationFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<FolioViewModel> _viewModel;
  private Binding<RendererFactory> _rendererFactory;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<PdfManager> _pdfManager;
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewGestureListener> _gestureListener;
  /**
   * Unlike the eighteen fields above, this binding supplies no value. It injects the fields that
   * FolioActivity inherits from DpsActivity into the same object.
   */
  private Binding<DpsActivity> supertype;

  /**
   * The graph creates this adapter with no arguments and only calls attach once linking starts.
   */
  public FolioActivity$$InjectAdapter() {
    // The arguments are the provide key, the members key, a singleton flag and the requesting
    // class. The flag is false, so each get call builds a new FolioActivity.
    super("com.syvatro.staug.folioview.FolioActivity", "members/com.syvatro.staug.folioview.FolioActivity", false, com.syvatro.staug.folioview.FolioActivity.class);
  }

  /**
   * Used internally to link bindings/provides together.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified name of the field's type. Passing FolioActivity.class
    // records which class asked for the binding.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", com.syvatro.staug.folioview.FolioActivity.class);
    _navigationController = (Binding<NavigationController>) linker.requestBinding("com.syvatro.staug.folioview.controller.NavigationController", com.syvatro.staug.folioview.FolioActivity.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.syvatro.staug.content.ContentFactory", com.syvatro.staug.folioview.FolioActivity.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.syvatro.staug.foliomodel.parser.FolioXmlReader", com.syvatro.staug.folioview.FolioActivity.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.syvatro.staug.folioview.controller.ViewControllerFactory", com.syvatro.staug.folioview.FolioActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", com.syvatro.staug.folioview.FolioActivity.class);
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.syvatro.staug.library.operation.OperationFactory", com.syvatro.staug.folioview.FolioActivity.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", com.syvatro.staug.folioview.FolioActivity.class);
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", com.syvatro.staug.folioview.FolioActivity.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.syvatro.staug.content.RendererFactory", com.syvatro.staug.folioview.FolioActivity.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syvatro.staug.image.BitmapFactory", com.syvatro.staug.folioview.FolioActivity.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.syvatro.staug.image.BitmapPool", com.syvatro.staug.folioview.FolioActivity.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.syvatro.staug.pdf.PdfManager", com.syvatro.staug.folioview.FolioActivity.class);
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.syvatro.staug.content.MediaPlaybackManager", com.syvatro.staug.folioview.FolioActivity.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syvatro.staug.persistence.PersistenceManager", com.syvatro.staug.folioview.FolioActivity.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", com.syvatro.staug.folioview.FolioActivity.class);
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.syvatro.staug.folioview.gesture.FolioViewGestureDetector", com.syvatro.staug.folioview.FolioActivity.class);
    _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.syvatro.staug.folioview.gesture.FolioViewGestureListener", com.syvatro.staug.folioview.FolioActivity.class);
    // The "members/" prefix asks for the DpsActivity members injector rather than a provider. The
    // inherited fields are filled on this object and no separate DpsActivity is built.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.syvatro.staug.utils.DpsActivity", com.syvatro.staug.folioview.FolioActivity.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and getBindings stays empty, because the
    // activity is built with a no-argument constructor and so has no constructor dependencies. If
    // attach has not run, this adds nulls.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_gestureListener);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<FolioActivity>}.
   */
  @Override
  public FolioActivity get() {
    // Built with the plain constructor. None of the injected fields are set until the next call.
    FolioActivity result = new FolioActivity();
    // Injection has to happen after construction. Returning result before this call would hand
    // back an activity whose eighteen fields are all null.
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<FolioActivity>}.
   */
  @Override
  public void injectMembers(FolioActivity object) {
    // The assignments follow the same order as attach. Each field is written directly, so
    // FolioActivity must keep these fields visible within the package. Whether a call returns a
    // new or a shared instance depends on that type's own binding.
    object._deviceUtils = _deviceUtils.get();
    object._navigationController = _navigationController.get();
    object._contentFactory = _contentFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._controllerFactory = _controllerFactory.get();
    object._libraryModel = _libraryModel.get();
    object._operationFactory = _operationFactory.get();
    object._executor = _executor.get();
    // This fills the view model field directly. Any other code that sets it must run after
    // injection or its value will be overwritten here.
    object._viewModel = _viewModel.get();
    object._rendererFactory = _rendererFactory.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._bitmapPool = _bitmapPool.get();
    object._pdfManager = _pdfManager.get();
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._persistenceManager = _persistenceManager.get();
    object._threadUtils = _threadUtils.get();
    // The gesture detector and gesture listener come from separate bindings and are stored
    // separately. Any wiring between them happens elsewhere, not in this adapter.
    object._gestureDetector = _gestureDetector.get();
    object._gestureListener = _gestureListener.get();
    // This runs last, so the DpsActivity fields are set only after all of FolioActivity's own
    // fields. A failure in any earlier get stops it, and the inherited fields stay unset.
    supertype.injectMembers(object);
  }

}
