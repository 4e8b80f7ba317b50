/*
 * Checks that binding the SDK service with an explicit intent gives back the service's SdkBinder.
 * The app's static database state is forgotten through AppTestSupport.newInstall before the class
 * and after each test, called statically because this test does not extend that class.
 */
package com.adobe.dps.sdk;

import com.syvatro.staug.AppTestSupport;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;


import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An SDK client's bind intent reaches the service the manifest declares, which hands back its SdkBinder. */
@RunWith(RobolectricTestRunner.class)
public class ViewerSdkServiceTest {
	@BeforeClass
	public static void newInstall() throws Exception {
		AppTestSupport.newInstall();
	}

	@After
	public void newInstallNext() throws Exception {
		AppTestSupport.newInstall();
	}



	@Test
	public void bindingReturnsTheSdkBinder() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent(app, ViewerSdkService.class);
		// resolveService finds the service only if the manifest declares it, so a missing
		// declaration fails here, before Robolectric builds and binds the service.
		assertNotNull(app.getPackageManager().resolveService(bind, 0));
		ViewerSdkService service = Robolectric.buildService(ViewerSdkService.class, bind).create().bind().get();
		assertTrue(service.onBind(bind) instanceof ViewerSdkService.SdkBinder);
	}
}
