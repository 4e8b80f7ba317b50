/*
 * Builds a VideoOverlayView's dependencies for the Dagger 1 object graph by filling in its fields
 * rather than by constructing it. The linker calls attach first to resolve one binding per
 * dependency. getDependencies then reports those six bindings to the graph, and injectMembers
 * copies each binding's current value into the matching view field. injectMembers relies on attach
 * having run, since the binding fields stay null until then.
 */
package com.syvatro.staug.content.overlays;

import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Code injection helper for {@link VideoOverlayView}.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView>
    implements MembersInjector<VideoOverlayView> {

  /**
   * Each field holds the binding the linker resolved for one view field; all six are null until
   * attach is called.
   */
  private Binding<FolioViewGestureDetector> _gestureDetector;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  public VideoOverlayView$$InjectAdapter() {
    // A null provide key plus a members key means this binding only injects into an existing view
    // and cannot create one; false marks it as not a singleton.
    super(null, "members/com.syvatro.staug.content.overlays.VideoOverlayView", false,
        VideoOverlayView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // The key string is the dependency's fully qualified class name, and VideoOverlayView.class is
    // the requester named in the linker's errors.
    _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding(
        "com.syvatro.staug.folioview.gesture.FolioViewGestureDetector",
        VideoOverlayView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding(
        "com.syvatro.staug.folioview.model.FolioViewModel", VideoOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.syvatro.staug.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding(
        "com.syvatro.staug.content.MediaPlaybackManager", VideoOverlayView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
        "com.syvatro.staug.utils.concurrent.ThreadUtils", VideoOverlayView.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding(
        "com.syvatro.staug.instantviewing.InstantViewingUtils", VideoOverlayView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members-injection set, not the get set, because the values are assigned to
    // fields after the view exists.
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_instantViewingUtils);
  }

  @Override
  public void injectMembers(VideoOverlayView object) {
    // Each get() is evaluated per call, so every injected view gets whatever its binding yields at
    // that moment.
    object._gestureDetector = _gestureDetector.get();
    object._folioViewModel = _folioViewModel.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
  }
}
