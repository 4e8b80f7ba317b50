/*
 * Lets the Dagger 1 graph fill the fields of an existing DpsWebViewJavascriptInterface; its
 * provide key is null, so the graph never constructs one itself. attach resolves the
 * NavigationController and ExternalIntentHandler bindings through the linker, and getDependencies
 * reports both as members dependencies. injectMembers copies their current values into the
 * object's two fields. attach must run before injectMembers, because the binding fields stay null
 * until then.
 */
package com.syvatro.staug.webview;

import com.syvatro.staug.folioview.controller.NavigationController;
import com.syvatro.staug.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link DpsWebViewJavascriptInterface}. Conforms to a {@code Binding} and a {@code MembersInjector}.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface> implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    super(null, "members/com.syvatro.staug.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }
  @Override public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>)linker.requestBinding("com.syvatro.staug.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding("com.syvatro.staug.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_externalIntentHandler);
  }
  @Override public void injectMembers(DpsWebViewJavascriptInterface object) {
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}
