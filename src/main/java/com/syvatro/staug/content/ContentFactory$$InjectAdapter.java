package com.syvatro.staug.content;

import com.syvatro.staug.folioview.controller.FolioViewUtils;
import com.syvatro.staug.folioview.model.FolioViewModel;
import com.syvatro.staug.image.BitmapFactory;
import com.syvatro.staug.pdf.PdfManager;
import com.syvatro.staug.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of com.syvatro.staug.content.ContentFactory.  Used internally
 * by Dagger to inject values into newly-created instances
 * of {@code com.syvatro.staug.content.ContentFactory}.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // ContentFactory.
    super("com.syvatro.staug.content.ContentFactory", "members/com.syvatro.staug.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name; the second argument names ContentFactory as the
    // requester of the binding.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.syvatro.staug.content.RendererFactory", ContentFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syvatro.staug.folioview.controller.FolioViewUtils", ContentFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syvatro.staug.image.BitmapFactory", ContentFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.syvatro.staug.pdf.PdfManager", ContentFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syvatro.staug.folioview.model.FolioViewModel", ContentFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", ContentFactory.class);
  }

  /**
   * Used internally provide a list of all dependencies (types) of this binding's
   * factory/constructor so that the framework can resolve dependency bindings
   * recursively to construct object graphs
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is registered as a members-injection binding and none as a constructor
    // binding, since the constructor takes no arguments.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Used internally to inject values into fields (directly) annotated with @Inject,
   * if any, in the injectable class, in order of dependency
   */
  @Override
  public void injectMembers(ContentFactory object) {
    // These fields are package-visible in ContentFactory, which lets the adapter assign them
    // directly; making them private would break this injection.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._signalFactory = _signalFactory.get();
  }

  /**
   * Used internally to instantiate the requested type (by calling the
   * constructor of the injectable class with its corresponding dependencies),
   * and inject values into its fields (directly) annotated with @Inject, if any.
   */
  @Override
  public ContentFactory get() {
    // Fields are injected after construction, so ContentFactory must not use its injected fields
    // in the constructor.
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }
}
