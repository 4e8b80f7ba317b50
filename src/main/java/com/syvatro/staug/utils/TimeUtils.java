/*
 * Injectable singleton that returns the wall-clock time in milliseconds.
 */
package com.syvatro.staug.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
  @Inject
  public TimeUtils() {

  }

  public long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
