package com.syvatro.staug.library;

import com.syvatro.staug.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<EntitlementBannerView>} implementation that injects the
 * members of an existing {@code EntitlementBannerView}.
 */
public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    // A null provide key means this adapter only injects members into views that already exist;
    // the graph never constructs them.
    super(null, "members/com.syvatro.staug.library.EntitlementBannerView", NOT_SINGLETON, EntitlementBannerView.class);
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
    _webViewUtils = (Binding<WebViewUtils>)linker.requestBinding("com.syvatro.staug.web.WebViewUtils", EntitlementBannerView.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency because the field is set after construction, not
    // passed to a constructor.
    injectMembersBindings.add(_webViewUtils);
  }

  /**
   * Injects the fields of the given EntitlementBannerView.
   */
  @Override
  public void injectMembers(EntitlementBannerView object) {
    // Called from the view constructor before applyViewerConfig, which needs this field to be set.
    object._webViewUtils = _webViewUtils.get();
  }
}
