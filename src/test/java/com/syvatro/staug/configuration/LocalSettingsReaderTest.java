/*
 * Reads the bundled settings through LocalSettingsReader on the Robolectric application and checks
 * the flat map it returns. Keys are section paths joined by slashes. Most values are strings, but
 * SupportedRenditions holds a collection of TargetDimension objects.
 */
package com.syvatro.staug.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvatro.staug.foliomodel.TargetDimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Map;

/** The bundled res/raw/application_settings, read the way the app reads it. */
@RunWith(RobolectricTestRunner.class)
public class LocalSettingsReaderTest {
	@Test
	public void readsTheBundledSettingsIntoFlatKeys() {
		Map<String, Object> settings = new LocalSettingsReader(RuntimeEnvironment.getApplication()).getSettings();

		// Only the loopback prefix is fixed, so any port passes.
		assertTrue(((String) settings.get("Endpoints/FulfillmentOrigin")).startsWith("http://127.0.0.1:"));
		assertTrue(settings.containsKey("Endpoints/EntitlementOrigin"));
		// Boolean-looking settings stay the string "true" rather than a Boolean.
		assertEquals("true", settings.get("Analytics/ShowOptInDialog"));
		// <Amazon> with a child comes before <GooglePlay/>, and the last marketplace listed wins.
		assertEquals("GooglePlay", settings.get("Marketplace"));
		assertEquals("staug.subscription.monthly", settings.get("Marketplace/Amazon/DefaultSubscription"));
		// The cast holds because this key's value is a collection, unlike the string entries
		// above.
		Collection<?> renditions = (Collection<?>) settings.get("SupportedRenditions");
		assertEquals(1, renditions.size());
		TargetDimension rendition = (TargetDimension) renditions.iterator().next();
		// The single rendition prints as width x height.
		assertEquals("1024x768", rendition.toString());
	}
}
