/*
 * Supplies AssetUtils to the Dagger graph. attach links the application's Context binding,
 * getDependencies reports it as a constructor dependency, and get passes its value to the
 * constructor.
 */
package com.syvatro.staug.utils;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code AssetUtils}
 */
public final class AssetUtils$$InjectAdapter
        extends Binding<AssetUtils> implements Provider<AssetUtils> {
  private Binding<Context> context;

  public AssetUtils$$InjectAdapter() {
    super("com.syvatro.staug.utils.AssetUtils", "members/com.syvatro.staug.utils.AssetUtils", true, AssetUtils.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key is the Context class name, and the second argument names AssetUtils as the type that
    // requires it.
    context = (Binding<Context>) linker.requestBinding("android.content.Context", AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }

  @Override
  public AssetUtils get() {
    return new AssetUtils(context.get());
  }

}
