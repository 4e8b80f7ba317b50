/*
 * Dagger binding that builds RendererFactory. attach() looks up bindings for the one constructor
 * argument and the five injected fields, and getDependencies() reports them. get() constructs the
 * factory with the executor and then fills the fields through injectMembers(). attach() must run
 * before get() or injectMembers(), because both read the bindings it sets.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.utils.FileUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> executor;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;

  public RendererFactory$$InjectAdapter() {
    // The two keys name the factory for construction and for member injection; true marks the
    // binding as a singleton, matching the class annotation.
    super("com.syvatro.staug.content.RendererFactory", "members/com.syvatro.staug.content.RendererFactory", true, RendererFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", RendererFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.syvatro.staug.pdf.PdfManager", RendererFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", RendererFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syvatro.staug.image.BitmapFactory", RendererFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", RendererFactory.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syvatro.staug.utils.FileUtils", RendererFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the executor is needed to call the constructor, so it goes into getBindings; the other
    // five are needed only for field injection.
    getBindings.add(executor);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public RendererFactory get() {
    // Fields are filled after construction, so the RendererFactory constructor must not touch
    // _pdfManager or the other injected fields; it uses only the executor.
    RendererFactory result = new RendererFactory(executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
    object._pdfManager = _pdfManager.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
