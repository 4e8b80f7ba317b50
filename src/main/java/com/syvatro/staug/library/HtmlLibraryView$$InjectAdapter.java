package com.syvatro.staug.library;

import com.syvatro.staug.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<HtmlLibraryView>} implementation that injects the
 * members of an existing {@code HtmlLibraryView}.
 */
public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;

  public HtmlLibraryView$$InjectAdapter() {
    // Members-only binding: views come from layout inflation and the graph only fills in their
    // fields.
    super(null, "members/com.syvatro.staug.library.HtmlLibraryView", NOT_SINGLETON, HtmlLibraryView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Looked up by fully qualified name, so renaming or moving WebViewUtils breaks linking at run
    // time.
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.syvatro.staug.web.WebViewUtils", HtmlLibraryView.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_webViewUtils);
  }

  /**
   * Injects the fields of the given HtmlLibraryView.
   */
  @Override
  public void injectMembers(HtmlLibraryView object) {
    // Must run before the HtmlLibraryView constructor goes on to use the field.
    object._webViewUtils = _webViewUtils.get();
  }
}
