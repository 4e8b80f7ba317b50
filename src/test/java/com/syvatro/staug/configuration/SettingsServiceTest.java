/*
 * Checks that SettingsService turns the Marketplace setting into the Marketplace enum each time it
 * is read, and that PurchasingServiceFactory chooses its service from that value. setSetting, get
 * and restartProcess come from LibraryJobsSupport. The Amazon case runs after restartProcess, with
 * both services fetched again through get.
 */
package com.syvatro.staug.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.library.model.Marketplace;
import com.syvatro.staug.purchasing.AmazonPurchasingService;
import com.syvatro.staug.purchasing.PurchasingServiceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Marketplace setting names the store, and the purchasing service follows it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest extends LibraryJobsSupport {
	@Test
	public void theMarketplaceSettingChoosesTheStore() throws Exception {
		SettingsService settings = get(SettingsService.class);
		// With no override, the bundled setting gives GOOGLE.
		assertEquals(Marketplace.GOOGLE, settings.getMarketplace());
		setSetting("Marketplace", "Samsung");
		assertEquals(Marketplace.SAMSUNG, settings.getMarketplace());
		// A store name the enum has no entry for reads as NONE, and the factory then returns no
		// purchasing service.
		setSetting("Marketplace", "Nook");
		assertEquals(Marketplace.NONE, settings.getMarketplace());
		assertNull(get(PurchasingServiceFactory.class).getPurchasingService());

		// After the restart, nothing from before is reused: SettingsService and the factory are
		// looked up afresh.
		restartProcess();
		setSetting("Marketplace", "Amazon");
		assertEquals(Marketplace.AMAZON, get(SettingsService.class).getMarketplace());
		assertTrue(get(PurchasingServiceFactory.class).getPurchasingService() instanceof AmazonPurchasingService);
	}
}
