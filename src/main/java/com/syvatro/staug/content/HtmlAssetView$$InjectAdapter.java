/*
 * Dagger members-injection binding for HtmlAssetView. attach resolves bindings for the three
 * injected fields and for the DpsAbstractWebView members binding, and getDependencies reports all
 * four so they are linked beforehand. injectMembers fills this class's fields, then hands the
 * object to the supertype binding so that the superclass's injected fields are filled too. attach
 * must run before injectMembers, because every binding field is null until then.
 */
package com.syvatro.staug.content;

import com.syvatro.staug.content.delegates.ContentLifecycleDelegateFactory;
import com.syvatro.staug.utils.NetworkUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;
import com.syvatro.staug.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of HtmlAssetView, including the members of its DpsAbstractWebView
 * supertype. Note that this implementation does not support injection of the constructor.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView> implements MembersInjector<HtmlAssetView> {
  private Binding<DpsAbstractWebView> supertype;
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;

  public HtmlAssetView$$InjectAdapter() {
    // Only a members key is given and no provider key, so this binding serves field injection
    // only.
    super(null, "members/com.syvatro.staug.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.syvatro.staug.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syvatro.staug.utils.concurrent.ThreadUtils", HtmlAssetView.class);
    // The supertype is requested under its members key, so it injects fields declared on
    // DpsAbstractWebView rather than providing an instance.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.syvatro.staug.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // This class's own fields are set before the supertype's fields.
    supertype.injectMembers(object);
  }
}
