/*
 * Supplies and fills OverlayFactory instances for Dagger's run-time object graph. The constructor
 * registers this binding under the type's key and its members key. attach asks the Linker for one
 * binding per injected field, getDependencies reports those bindings, and get and injectMembers
 * read each binding to set the matching field. attach must run before get or injectMembers,
 * because the binding fields stay null until then and reading them earlier throws
 * NullPointerException.
 */
package com.syvatro.staug.content.overlays;

import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.RendererFactory;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.MediaUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OverlayFactory>} implementation which satisfies Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields
 * <li>Including bindings for each annotated field.
 * </ul>
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  public OverlayFactory$$InjectAdapter() {
    // The first key is the provide key and the second is the members-injection key; true marks the
    // binding as a singleton to match @Singleton on OverlayFactory, and the class is passed as the
    // requiring type.
    super("com.syvatro.staug.content.overlays.OverlayFactory", "members/com.syvatro.staug.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Keys are fully qualified class names, and every request names OverlayFactory as the
    // requester; the casts are unchecked because requestBinding returns an untyped binding.
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.syvatro.staug.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("com.syvatro.staug.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>)linker.requestBinding("com.syvatro.staug.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>)linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.syvatro.staug.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>)linker.requestBinding("com.syvatro.staug.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>)linker.requestBinding("com.syvatro.staug.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("com.syvatro.staug.utils.BitmapUtils", OverlayFactory.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.syvatro.staug.content.MediaPlaybackManager", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>)linker.requestBinding("com.syvatro.staug.utils.MediaUtils", OverlayFactory.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("com.syvatro.staug.instantviewing.InstantViewingUtils", OverlayFactory.class);
  }

  /**
   * Used internally gather the complete list of injections and
   * their own injections to return the full list of all injections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none into getBindings, since
    // OverlayFactory gets all of its dependencies through fields and has a no-argument
    // constructor.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
    injectMembersBindings.add(_instantViewingUtils);
  }

  /**
   * Returns a fully-constructed instance of {@code OverlayFactory}
   * with all of its fields injected.
   */
  @Override public OverlayFactory get() {
    // Each call builds a new object with the no-argument constructor, so its fields are null until
    // injectMembers returns.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override public void injectMembers(OverlayFactory object) {
    // OverlayFactory's fields are package-private, which lets this adapter in the same package
    // assign them directly. Each binding's get may build that dependency on demand, so one
    // injection can build a whole tree of objects. Every line only assigns a field, so the order
    // of the lines does not change the result.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
  }
}
