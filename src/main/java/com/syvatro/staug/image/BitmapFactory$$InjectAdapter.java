/*
 * Supplies BitmapFactory instances to a Dagger object graph and fills their seven injected fields.
 * The linker calls attach first, which looks up one binding per field type by its class-name key;
 * getDependencies then reports those bindings as members-injection dependencies so they are linked
 * before use. get builds a BitmapFactory with its no-argument constructor and hands it to
 * injectMembers, which copies each binding's value into the matching package-visible field.
 * injectMembers needs attach to have run first, since the binding fields start as null.
 */
package com.syvatro.staug.image;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.content.MemoryManager;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.instantviewing.InstantViewingUtils;
import com.syvatro.staug.utils.BitmapUtils;
import com.syvatro.staug.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs {@link BitmapFactory} and injects its
 * members.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory>
        implements Provider<BitmapFactory>, MembersInjector<BitmapFactory> {
    private Binding<BitmapPool> _bitmapPool;
    private Binding<BitmapUtils> _bitmapUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<InstantViewingUtils> _instantViewingUtils;
    private Binding<MemoryManager> _memoryManager;
    private Binding<FolioViewModel> _model;
    private Binding<SettingsService> _settingService;

    public BitmapFactory$$InjectAdapter() {
      // The first key names the provided type and the second the members-injection key; true marks
      // the binding as a singleton, matching BitmapFactory's @Singleton annotation.
      super("com.syvatro.staug.image.BitmapFactory", "members/com.syvatro.staug.image.BitmapFactory", true, BitmapFactory.class);
    }
    
    /**
     * Requests the bindings for each injected field.
     *
     * @param linker the linker this binding is registered with.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
      _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.syvatro.staug.utils.FileUtils", BitmapFactory.class);
      _settingService = (Binding<SettingsService>)linker.requestBinding("com.syvatro.staug.configuration.SettingsService", BitmapFactory.class);
      _bitmapUtils = (Binding<BitmapUtils>)linker.requestBinding("com.syvatro.staug.utils.BitmapUtils", BitmapFactory.class);
      _bitmapPool = (Binding<BitmapPool>)linker.requestBinding("com.syvatro.staug.image.BitmapPool", BitmapFactory.class);
      _model = (Binding<FolioViewModel>)linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", BitmapFactory.class);
      _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("com.syvatro.staug.instantviewing.InstantViewingUtils", BitmapFactory.class);
      _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.syvatro.staug.content.MemoryManager", BitmapFactory.class);
    }
    
    /**
     * Adds the field bindings as members injection dependencies.
     *
     * @param getBindings an output parameter of this binding's dependencies
     * @param injectMembersBindings an output parameter of this binding's
     * members injection dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Only the members-injection set is filled: the constructor takes no arguments, so get has
      // no constructor dependencies to report.
      injectMembersBindings.add(_fileUtils);
      injectMembersBindings.add(_settingService);
      injectMembersBindings.add(_bitmapUtils);
      injectMembersBindings.add(_bitmapPool);
      injectMembersBindings.add(_model);
      injectMembersBindings.add(_instantViewingUtils);
      injectMembersBindings.add(_memoryManager);
    }
    
  @Override public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    // The BitmapFactory constructor also injects itself through the application graph, so these
    // assignments run after that self-injection and overwrite the same fields.
    injectMembers(result);
    return result;
  }
    
    /**
     * Perform field injections on {@code bitmapFactory}.
     */
    @Override public void injectMembers(BitmapFactory bitmapFactory) {
      bitmapFactory._fileUtils = _fileUtils.get();
      bitmapFactory._settingService = _settingService.get();
      bitmapFactory._bitmapUtils = _bitmapUtils.get();
      bitmapFactory._bitmapPool = _bitmapPool.get();
      bitmapFactory._model = _model.get();
      bitmapFactory._instantViewingUtils = _instantViewingUtils.get();
      bitmapFactory._memoryManager = _memoryManager.get();
    }
  }
