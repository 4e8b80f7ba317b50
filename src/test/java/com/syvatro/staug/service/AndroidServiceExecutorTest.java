/*
 * Checks that AndroidServiceExecutor queues tasks until its service binding arrives and hands
 * later tasks straight to the bound service. The test builds the service with Robolectric and
 * registers the service's binder for its component, so the executor's bind connects to it. It then
 * submits two tasks before the main looper delivers the connection and one after. The tasks may
 * run off the test thread, so they record themselves in a concurrent set and count down a shared
 * latch.
 */
package com.syvatro.staug.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Tasks given before the service is bound wait for it; later ones go straight to it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidServiceExecutorTest {
	@Test
	public void tasksRunOnTheBoundService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AndroidServiceExecutor.AndroidService service = Robolectric.setupService(AndroidServiceExecutor.AndroidService.class);
		// The binder returned by onBind is what the executor's bindService receives once the
		// looper runs.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AndroidServiceExecutor.AndroidService.class), service.onBind(null));
		AndroidServiceExecutor executor = new AndroidServiceExecutor(app);
		Set<String> ran = ConcurrentHashMap.newKeySet();
		CountDownLatch done = new CountDownLatch(3);

		executor.execute(() -> { ran.add("first"); done.countDown(); });
		executor.execute(() -> { ran.add("second"); done.countDown(); });
		shadowOf(Looper.getMainLooper()).idle();	// the binding arrives
		executor.execute(() -> { ran.add("bound"); done.countDown(); });

		// await returns false if any of the three tasks has not run within ten seconds, and the
		// assertion then fails.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(Set.of("first", "second", "bound"), ran);
	}
}
