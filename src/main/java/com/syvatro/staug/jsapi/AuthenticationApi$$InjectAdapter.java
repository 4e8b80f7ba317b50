package com.syvatro.staug.jsapi;

import com.syvatro.staug.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<AuthenticationApi>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the fields of AuthenticationApi
 * </ul>
 * @generated
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi>
    implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    super("com.syvatro.staug.jsapi.AuthenticationApi", "members/com.syvatro.staug.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by Dagger at Injector-creation time.  It
   * should not be invoked by application code.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.syvatro.staug.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.syvatro.staug.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by Dagger when resolving the transitive
   * dependencies of objects on which other objects depend.  It should
   * not be invoked by application code.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  /** {@inheritDoc} */
  @Override
  public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method is invoked by both Dagger when creating an object
   * as well as injector-created objects injecting their members.
   * Invoking this method explicitly can be useful, but is typically
   * unnecessary.
   */
  @Override
  public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
