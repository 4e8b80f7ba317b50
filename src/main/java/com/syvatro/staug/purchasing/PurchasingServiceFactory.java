package com.syvatro.staug.purchasing;

import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.library.model.Marketplace;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {
	@Inject SettingsService _settingsService;
	private PurchasingService enabledPurchasingService = null;

	@Inject
	public PurchasingServiceFactory()
	{
	}
	
	/**
	 * Chosen once, from the marketplace setting at the first call. If the marketplace is neither
	 * Google nor Amazon, this returns null and checks again on the next call. The method is
	 * synchronized so concurrent first calls cannot create two services.
	 */
	public synchronized PurchasingService getPurchasingService() {
		if (enabledPurchasingService == null) {
			// This app is able to support Google or Amazon in-app purchases, but only one or the other, not both.
			// Therefore, once we initialize the PurchasingService implementation, we do not allow the
			// purchasing service to be changed.
			if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
				DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
				enabledPurchasingService = new GooglePurchasingService();
			} else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
				DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
				enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
			}
		}

		return enabledPurchasingService;
	}
}
