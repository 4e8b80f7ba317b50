/*
 * Dagger members-injection binding for LibraryApiMediator, used when the graph injects an instance
 * built elsewhere, as happens from the JsApiMediator constructor. attach looks up one binding per
 * injected service by class-name key, plus the members binding of JsApiMediator. injectMembers
 * fills each service field from its binding and then lets the supertype binding fill the inherited
 * _threadUtils. All lookups are reported as complete dependencies.
 */
package com.syvatro.staug.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<LibraryApiMediator>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.
 * <li>Delegating to the super class for other members.
 * </ul>
 * This binding is a "members injector" for LibraryApiMediator.
 */
public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    // With a null provide key this adapter cannot create instances; it only injects into an
    // existing one, matched by the members key.
    super(null, "members/com.syvatro.staug.jsapi.LibraryApiMediator", false, LibraryApiMediator.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.syvatro.staug.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("com.syvatro.staug.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.syvatro.staug.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.syvatro.staug.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.syvatro.staug.jsapi.DeviceApi", LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>) linker.requestBinding("com.syvatro.staug.jsapi.SettingsApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.syvatro.staug.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.syvatro.staug.jsapi.AnalyticsApi", LibraryApiMediator.class);
    // Supertype members binding, so inherited @Inject fields are filled through JsApiMediator's
    // own adapter.
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/com.syvatro.staug.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> complete) {
    // Every binding goes into the complete set, and none into the plain bindings set.
    complete.add(_authenticationApi);
    complete.add(_libraryApi);
    complete.add(_transactionApi);
    complete.add(_dialogApi);
    complete.add(_deviceApi);
    complete.add(_settingsApi);
    complete.add(_configurationApi);
    complete.add(_analyticsApi);
    complete.add(supertype);
  }

  @Override
  public void injectMembers(LibraryApiMediator object) {
    // Each get() yields the instance its binding provides. For @Singleton services such as
    // LibraryApi that is the shared instance, so every mediator talks to the same service object.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // Runs after the subclass fields are set; the two sets of fields are disjoint.
    supertype.injectMembers(object);
  }
}
