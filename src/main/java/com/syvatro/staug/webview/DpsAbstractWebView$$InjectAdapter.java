/*
 * Injects six dependencies into the fields of an existing DpsAbstractWebView through Dagger's
 * binding model. attach looks up each dependency by its class-name key through the linker.
 * getDependencies reports those bindings so the graph can link them, and injectMembers copies one
 * value from each into the matching field. attach has to run first, because until then every
 * binding field is null and the other two methods would fail or report nulls.
 */
package com.syvatro.staug.webview;

import com.syvatro.staug.folioview.gesture.FolioViewGestureDetector;
import com.syvatro.staug.folioview.gesture.FolioViewGestureListener;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.syvatro.staug.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsAbstractWebView$$InjectAdapter extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<FolioViewGestureDetector> _centralGestureDetector;
  private Binding<FolioViewGestureListener> _centralGestureListener;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<WebViewUtils> _webViewUtils;

  public DpsAbstractWebView$$InjectAdapter() {
    // The key has the "members/" prefix and no provide key is given, so this binding only fills
    // fields of an instance made elsewhere; false marks it as not a singleton.
    super(null, "members/com.syvatro.staug.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }

  @Override public void attach(Linker linker) {
    // Each lookup names DpsAbstractWebView as the requester, so a key that cannot be bound is
    // reported against that class.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syvatro.staug.signal.SignalFactory", DpsAbstractWebView.class);
    _centralGestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.syvatro.staug.folioview.gesture.FolioViewGestureDetector", DpsAbstractWebView.class);
    _centralGestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.syvatro.staug.folioview.gesture.FolioViewGestureListener", DpsAbstractWebView.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syvatro.staug.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", DpsAbstractWebView.class);
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.syvatro.staug.web.WebViewUtils", DpsAbstractWebView.class);
  }

  @Override public void getDependencies(Set<Binding<?>> dependencies, Set<Binding<?>> dependentsNonTransitive) {
    // All six go only into the non-transitive set, as direct field dependencies of this one type;
    // the first set is left untouched.
    dependentsNonTransitive.add(_signalFactory);
    dependentsNonTransitive.add(_centralGestureDetector);
    dependentsNonTransitive.add(_centralGestureListener);
    dependentsNonTransitive.add(_backgroundExecutor);
    dependentsNonTransitive.add(_networkUtils);
    dependentsNonTransitive.add(_webViewUtils);
  }

  @Override public void injectMembers(DpsAbstractWebView object) {
    // get() is called once per field on each injection; whether it returns a new or a shared
    // instance depends on each binding.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._centralGestureListener = _centralGestureListener.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._webViewUtils = _webViewUtils.get();
  }
}
