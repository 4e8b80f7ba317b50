package com.syvatro.staug.content.overlays.binding;

import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Supplies the background executor to ParallelActionTask, whose constructor calls inject before
 * building its child tasks.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    super(null, "members/com.syvatro.staug.content.overlays.binding.OverlayActionTasks$ParallelActionTask", NOT_SINGLETON, OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }

  /**
   * Invoked to retrieve the direct dependencies of a binding.
   *
   * @param getBindings a mutable set for this binding's immediate injectable dependencies.
   * @param injectMembersBindings a mutable set for this binding's direct members injections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Injects dependencies into the fields of {@code object}.
   */
  @Override public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // This must run before run() is called, or runActions would dereference a null executor.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
