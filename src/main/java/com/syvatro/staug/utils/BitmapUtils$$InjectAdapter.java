/*
 * Supplies the BitmapUtils singleton to the Dagger graph. The class has no dependencies, so get
 * calls the no-argument constructor directly.
 */
package com.syvatro.staug.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code BitmapUtils}
 */
public final class BitmapUtils$$InjectAdapter
        extends Binding<BitmapUtils> implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("com.syvatro.staug.utils.BitmapUtils", "members/com.syvatro.staug.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    return new BitmapUtils();
  }

}
