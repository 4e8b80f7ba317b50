/*
 * Dagger binding for TimeUtils that returns a new instance from the no-argument constructor; with
 * no dependencies it needs no attach or member-injection step.
 */
package com.syvatro.staug.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils>
    implements Provider<TimeUtils> {
  public TimeUtils$$InjectAdapter() {
    super(
        "com.syvatro.staug.utils.TimeUtils",
        "members/com.syvatro.staug.utils.TimeUtils",
        true,
        TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    return new TimeUtils();
  }
}
