/*
 * Dagger member-injection adapter that fills three package-visible fields of an existing
 * ImagePanOverlayView. attach looks up each dependency by its type-name key through the Linker,
 * getDependencies reports those same bindings as member-injection dependencies, and injectMembers
 * copies each binding's value into the view. attach must run before injectMembers, because the
 * binding fields stay null until then.
 */
package com.syvatro.staug.content.overlays;

import com.syvatro.staug.content.RendererFactory;
import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ImagePanOverlayView>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>
    implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding injects fields into
    // an instance that already exists rather than creating one; false marks it as not a singleton.
    super(null, "members/com.syvatro.staug.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  /**
   * Requests the bindings for the injected fields.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified type name, and ImagePanOverlayView.class is
    // passed as the class that requires it.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.syvatro.staug.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.syvatro.staug.content.RendererFactory", ImagePanOverlayView.class);
  }

  /**
   * Adds the bindings used for member injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }

  /**
   * Injects the members of {@code object}.
   */
  @Override
  public void injectMembers(ImagePanOverlayView object) {
    // get() is called at injection time, so every injection reads the bindings linked in attach.
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }
}
