/*
 * Lets the Dagger 1 object graph create and fill a DpsWebViewClient. attach resolves the
 * NetworkUtils binding through the linker, getDependencies reports it as a members dependency, and
 * get or injectMembers copy its value into the client's field. attach must run before get or
 * injectMembers, because the binding field stays null until then.
 */
package com.syvatro.staug.webview;

import com.syvatro.staug.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DpsWebViewClient}. Conforms to a {@code Binding} and a {@code MembersInjector}.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;

  public DpsWebViewClient$$InjectAdapter() {
    // Registers both a provide key and a members key, so the graph can build new clients as well
    // as fill existing ones; the false flag leaves it unscoped.
    super("com.syvatro.staug.webview.DpsWebViewClient", "members/com.syvatro.staug.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }
  @Override public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.syvatro.staug.utils.NetworkUtils", DpsWebViewClient.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
  }
  @Override public DpsWebViewClient get() {
         DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
  }
}
