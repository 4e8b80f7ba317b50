/*
 * Distribution channels for analytics, each holding the lowercase label that toString returns; the
 * label for NONE is empty. Two factories pick a channel: one from an installer package name by its
 * prefix, and one from the library's Marketplace value.
 */
package com.syvatro.staug.analytics;

import com.syvatro.staug.library.model.Marketplace;
import com.google.common.base.Strings;

/**
 * MarketPlace represents the channel where Folios are downloaded
 *
 */

// Marketplace Suffix = .amazonStore .androidStore .samsungStore .otherStore
// LOWER CAMELCASE STANDARD
public enum AnalyticsMarketPlace
{
	AMAZON_STORE	("amazonStore"),
	ANDROID_STORE	("androidStore"),
	SAMSUNG_STORE	("samsungStore"),
	OTHER_STORE	    ("otherStore"),
	NONE			("");

	String _marketPlace;
	AnalyticsMarketPlace(String marketPlace) {
		_marketPlace = marketPlace;
	}

	@Override public String toString()
	{
		return _marketPlace;
	}

	/**
	 * A null or empty name gives NONE, and a known prefix gives its store; for example,
	 * "com.amazon.venezia" gives AMAZON_STORE. Any other package gives OTHER_STORE.
	 */
	public static AnalyticsMarketPlace getDistributionChannel(String installerPackage) {
		if (Strings.isNullOrEmpty(installerPackage)) {
			return AnalyticsMarketPlace.NONE;
		} else if (installerPackage.startsWith("com.android.vending")) {
			return AnalyticsMarketPlace.ANDROID_STORE;
		} else if (installerPackage.startsWith("com.amazon.venezia")) {
			return AnalyticsMarketPlace.AMAZON_STORE;
		}  else if (installerPackage.startsWith("com.sec.android.app.samsungapps")) {
			return AnalyticsMarketPlace.SAMSUNG_STORE;
		}else {
			return AnalyticsMarketPlace.OTHER_STORE;
		}
	}

	/**
	 * Unlike getDistributionChannel, this never returns OTHER_STORE. Any Marketplace other than
	 * GOOGLE, AMAZON or SAMSUNG, including null, maps to NONE.
	 */
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace mktplace) {

		if (mktplace == Marketplace.GOOGLE) {
			return ANDROID_STORE;
		} else if (mktplace == Marketplace.AMAZON) {
			return AMAZON_STORE;
		} else if (mktplace == Marketplace.SAMSUNG) {
			return SAMSUNG_STORE;
		} else {
			return NONE;
		}
	}
}
