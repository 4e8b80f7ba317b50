/*
 * Checks that launching the library with a banner page supplied as an asset shows an
 * EntitlementBannerView, loaded from that asset, with a working page bridge. The asset is supplied
 * before each test and removed after it, so the page exists only while this class runs. The test
 * finds the view, wraps it in a PageBridge, greets it as "banner" and then inspects the initialize
 * payload.
 */
package com.syvatro.staug.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.jsapi.PageBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A publisher's banner page (assets/banner/index.html) shows above the native cover grid with its bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class EntitlementBannerViewTest extends LibraryJobsSupport {
	@Before
	public void supplyBanner() throws Exception {
		PageBridge.supplyAsset("banner/index.html");
	}

	@After
	public void removeBanner() {
		PageBridge.removeAssets();
	}

	@Test
	public void bannerLoadsItsPageAndBridge() throws Exception {
		EntitlementBannerView banner = PageBridge.findView(root(launchLibrary().get()), EntitlementBannerView.class);
		assertEquals(View.VISIBLE, banner.getVisibility());
		PageBridge page = new PageBridge(banner);
		assertEquals("file:///android_asset/banner/index.html", page.pageUrl);
		// The checks on initialize come after this greeting. The payload must hold eight entries,
		// and the first must be the authentication service's update carrying isUserAuthenticated.
		page.hello("banner");
		assertEquals(8, page.initialize.length());
		assertEquals("authenticationService", page.initialize.getJSONObject(0).getString("path"));
		assertTrue(page.initialize.getJSONObject(0).getJSONObject("update").has("isUserAuthenticated"));
	}
}
