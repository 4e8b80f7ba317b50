/*
 * Lets Dagger create AnalyticsOverlayTrackingMonitor through its no-argument constructor, with no
 * fields or parameters to inject.
 */
package com.syvatro.staug.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection adapter used by Dagger to inject dependencies into
 * AnalyticsOverlayTrackingMonitor.
 */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {

  public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
    // Passes the provider key, the members key, true for singleton scope, and the class that
    // requires this binding.
    super("com.syvatro.staug.analytics.AnalyticsOverlayTrackingMonitor", "members/com.syvatro.staug.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
  }

  @Override
  public AnalyticsOverlayTrackingMonitor get() {
    // Each call builds a new instance; nothing here caches it.
    AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();
    return result;
  }

}
