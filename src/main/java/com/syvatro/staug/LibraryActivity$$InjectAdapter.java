package com.syvatro.staug;

import com.syvatro.staug.auth.AuthProgressDialogFactory;
import com.syvatro.staug.auth.AuthenticationHandlerFactory;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.purchasing.PurchasingActivity;
import com.syvatro.staug.utils.AssetUtils;
import com.syvatro.staug.utils.DeviceUtils;
import com.syvatro.staug.utils.ExternalIntentHandler;
import com.syvatro.staug.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<LibraryActivity>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Awareness of circular dependencies
 * <li>Being attached to a graph
 * <li>Being wrappable by DelegateBindings
 * <li>Linking to its dependencies
 * <li>Being injected by {@code ObjectGraph.inject}
 * <li>Being included in {@code ObjectGraph.dump}
 * </ul>
 * <p>Note: This was pregenerated at compile-time.
 *
 * @see java.lang.Override
 */
public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity>
    implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
  /**
   * One binding per injected field in LibraryActivity; attach fills them, and the supertype
   * binding injects the fields PurchasingActivity declares.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AssetUtils> _assetUtils;
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // The constructor name matches the class name, and the members key is the same name with the
    // "members/" prefix.
    super("com.syvatro.staug.LibraryActivity", "members/com.syvatro.staug.LibraryActivity", false, LibraryActivity.class);
  }

  /**
   * {@inheritDoc}
   *
   *
   * At injection time we'll need bindings to:
   * <ul>
   * <li>{@link com.syvatro.staug.LibraryActivity#_deviceUtils}
   * <li>{@link com.syvatro.staug.LibraryActivity#_libraryModel}
   * <li>{@link com.syvatro.staug.LibraryActivity#_externalIntentHandler}
   * <li>{@link com.syvatro.staug.LibraryActivity#_authenticationHandlerFactory}
   * <li>{@link com.syvatro.staug.LibraryActivity#_authProgressDialogFactory}
   * <li>{@link com.syvatro.staug.LibraryActivity#_networkUtils}
   * <li>{@link com.syvatro.staug.LibraryActivity#_settingsService}
   * <li>{@link com.syvatro.staug.LibraryActivity#_assetUtils}
   * </ul>
   * We also need access to injectable members from this type's supertype.
   * */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key must equal the field type's fully qualified name, or linking fails for that
    // dependency.
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syvatro.staug.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syvatro.staug.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.syvatro.staug.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.syvatro.staug.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.syvatro.staug.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.syvatro.staug.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.syvatro.staug.utils.AssetUtils", LibraryActivity.class);
    // The supertype is requested by its "members/" key, so only its fields are injected and no
    // PurchasingActivity is ever built. The false and true flags are passed to the linker as
    // given.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.syvatro.staug.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method <b>does not</b> directly inject dependencies.  Instead, it
   * adds transitive dependencies to the {@code injectMembersBindings} set.  A
   * subsequent call to {@link #injectMembers(LibraryActivity)} will perform
   * actual injection.
   *
   * <p>This method is <b>managed</b>.  Do not modify the implementation.
   *
   * @param injectMembersBindings The set of dependencies in which to add
   *     transitive {@code members/} bindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding that injectMembers reads is listed here, supertype included, so the linker can
    // check the whole graph.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method injects dependencies to the object supplied by
   * {@link #get()}.  It should be invoked on the most derived instance of
   * an object before it is returned by {@code get()}.
   *
   * <p>This method is <b>managed</b>.  Do not modify the implementation.
   */
  @Override public void injectMembers(LibraryActivity object) {
    // Direct field writes need these LibraryActivity fields to stay accessible from this package
    // and to keep these names.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // Fields declared in the superclass are injected last, after this class's own fields.
    supertype.injectMembers(object);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method injects dependencies to the object supplied by
   * {@link #get()}.  It should be invoked on the most derived instance of
   * an object before it is returned by {@code get()}.
   *
   * <p>This method is <b>not managed</b>.  Subclass this implementation to
   * customize construction.
   */
  @Override public LibraryActivity get() {
    // LibraryActivity's constructor already injects through the application graph, so an instance
    // from here is injected twice.
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }
}
