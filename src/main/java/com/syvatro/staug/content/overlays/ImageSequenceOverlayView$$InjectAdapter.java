/*
 * Dagger member-injection adapter that fills five package-visible fields of an existing
 * ImageSequenceOverlayView: the signal factory, background executor, memory manager,
 * instant-viewing helper and file helper. attach resolves each binding through the Linker by its
 * type-name key, getDependencies lists the same bindings as member-injection dependencies, and
 * injectMembers assigns each binding's value to the matching field. attach must run before
 * injectMembers, because the binding fields stay null until it does.
 */
package com.syvatro.staug.content.overlays;

import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ImageSequenceOverlayView>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class ImageSequenceOverlayView$$InjectAdapter extends Binding<ImageSequenceOverlayView>
    implements MembersInjector<ImageSequenceOverlayView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MemoryManager> _memoryManager;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<FileUtils> _fileUtils;

  public ImageSequenceOverlayView$$InjectAdapter() {
    // The null provide key means this binding only injects fields into instances created elsewhere
    // and never constructs one; false marks it as not a singleton.
    super(null, "members/com.syvatro.staug.content.overlays.ImageSequenceOverlayView", false, ImageSequenceOverlayView.class);
  }

  /**
   * Requests the bindings for the injected fields.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Every key is a fully qualified type name, and ImageSequenceOverlayView.class is passed as
    // the class requiring each binding.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", ImageSequenceOverlayView.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", ImageSequenceOverlayView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.syvatro.staug.content.MemoryManager", ImageSequenceOverlayView.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syvatro.staug.instantviewing.InstantViewingUtils", ImageSequenceOverlayView.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", ImageSequenceOverlayView.class);
  }

  /**
   * Adds the bindings used for member injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_fileUtils);
  }

  /**
   * Injects the members of {@code object}.
   */
  @Override
  public void injectMembers(ImageSequenceOverlayView object) {
    // Each field gets the value its binding returns at the moment of injection, in the same order
    // the bindings were requested in attach.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._memoryManager = _memoryManager.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
