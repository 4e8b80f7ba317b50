/*
 * Supplies the AlertUtils singleton to the Dagger graph. There are no dependencies to link, so get
 * just calls the no-argument constructor.
 */
package com.syvatro.staug.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code AlertUtils}
 */
public final class AlertUtils$$InjectAdapter
        extends Binding<AlertUtils> implements Provider<AlertUtils> {

  public AlertUtils$$InjectAdapter() {
    super("com.syvatro.staug.utils.AlertUtils", "members/com.syvatro.staug.utils.AlertUtils", true, AlertUtils.class);
  }

  @Override
  public AlertUtils get() {
    return new AlertUtils();
  }

}
