package com.adobe.dps.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;

import javax.inject.Inject;

/**
 * The service SDK clients bind to; binding hands them the SdkBinder.
 */
public class ViewerSdkService extends Service {
	@Inject SdkBinder _binder;

	@Override
	public void onCreate() {
		super.onCreate();
		// Android creates the service, so its members are injected here.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		DpsLog.d(DpsLogCategory.SDK, "ViewerSdkService created");
	}

	@Override
	public IBinder onBind(Intent intent) {
		DpsLog.d(DpsLogCategory.SDK, "ViewerSdkService bound: %s", intent);
		// Every bind gets this same injected binder, so all clients share one handle for the
		// service's lifetime.
		return _binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DpsLog.d(DpsLogCategory.SDK, "ViewerSdkService unbound: %s", intent);
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}

	/**
	 * The connection handle of a bound SDK client; one per service instance.
	 */
	public static class SdkBinder extends Binder {
		@Inject
		public SdkBinder() {
		}
	}
}
