/*
 * Wraps the system notification service for callers that build a notification with the returned
 * builder, then post or cancel it by id.
 */
package com.syvatro.staug.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.syvatro.staug.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {

    private NotificationManager _notificationManager;

    @Inject public NotificationHelper() {
        // The manager is looked up once here, so the application context must already be available
        // when this singleton is first injected.
        _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Notification.Builder getNewBuilder() {
        return new Notification.Builder(MainApplication.getAppContext());
    }

    public void managerNotify(int id, Notification notification) {
        _notificationManager.notify(id, notification);
    }


    public void managerCancel(int id) {
        _notificationManager.cancel(id);
    }
}
