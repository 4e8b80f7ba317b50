package com.syvatro.staug.utils;

import com.syvatro.staug.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@link com.syvatro.staug.utils.HttpUtils}.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils>
    implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("com.syvatro.staug.utils.HttpUtils", "members/com.syvatro.staug.utils.HttpUtils", true, HttpUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   * Assigns to local, non-static members: {@code this._httpFactory}
   */
  @Override public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("com.syvatro.staug.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  /**
   * Used internally retrieve this object's dependencies.
   * Adds to {@code injectMembersBindings}: {@code this._httpFactory}
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // _httpFactory is a field, so it belongs in the members set, not in getBindings.
    injectMembersBindings.add(_httpFactory);
  }

  /**
   * Injects and returns a value.
   */
  @Override public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    // Without this step createConnection would throw NullPointerException on a null _httpFactory.
    injectMembers(result);
    return result;
  }

  /**
   * Injects members on {@code handler}.
   * Assigns {@link com.syvatro.staug.utils.HttpUtils#_httpFactory}
   */
  @Override public void injectMembers(HttpUtils handler) {
    // Each call to get() creates a new instance; the singleton flag passed to super makes the
    // graph cache the first one.
    handler._httpFactory = _httpFactory.get();
  }
}
