package com.syvatro.staug.content;

import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a type, in that it can compute dependencies and
 * inject fields and methods into instances of that type,
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AssetView$$InjectAdapter() {
    // Members-only binding: it injects fields into an existing AssetView and has no provider key,
    // so it never constructs one.
    super(null, "members/com.syvatro.staug.content.AssetView", false, AssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the keys the providing modules register.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.syvatro.staug.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.syvatro.staug.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", AssetView.class);
  }

  /**
   * Returns the binding's dependencies.
   *
   * @param injectMembersBindings A set which accepts members bindings required
   * by this binding.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members dependencies are listed; AssetView is never created through this binding.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  /**
   * Copies the injections on {@code instance} to this instance. This is
   * used to implement field injection on ancestor types.
   *
   * @param instance The instance onto which to inject members.
   */
  public void injectMembers(AssetView instance) {
    // Fills the package-private fields; AssetView calls this from its constructor, before the
    // fields are first used.
    instance._threadUtils = _threadUtils.get();
    instance._memoryManager = _memoryManager.get();
    instance._bitmapUtils = _bitmapUtils.get();
    instance._folioViewModel = _folioViewModel.get();
  }

}
