package com.syvatro.staug.utils;

/**
 * A binding for {@code dagger.ObjectGraph.get(NotificationHelper)}, typically
 * installed in the injector for the Application, Activity, or Fragment which
 * declared the {@code @inject NotificationHelper} field.
 */
public final class NotificationHelper$$InjectAdapter extends dagger.internal.Binding<com.syvatro.staug.utils.NotificationHelper> implements javax.inject.Provider<com.syvatro.staug.utils.NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    // Singleton binding with no dependencies, so there is nothing to attach or report.
    super("com.syvatro.staug.utils.NotificationHelper", "members/com.syvatro.staug.utils.NotificationHelper", true, com.syvatro.staug.utils.NotificationHelper.class);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding.
   */
  @Override
  public com.syvatro.staug.utils.NotificationHelper get() {
    // The helper takes no graph dependencies and gets its context from MainApplication.
    return new com.syvatro.staug.utils.NotificationHelper();
  }

}
