/*
 * Drives the library's options menu through Robolectric. The About item must show an alert whose
 * message starts with the app name and ends with a version. The privacy-policy item must start a
 * view intent for the URL the settings hold. The opt-in test answers the analytics prompt with
 * yes, checks that a pause and resume do not show it again, then turns tracking off from the
 * settings screen the menu opens.
 */
package com.syvatro.staug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.syvatro.staug.analytics.TrackerService;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.settings.SettingsActivity;
import com.syvatro.staug.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The library menu's About dialog, privacy-policy link and settings, and the analytics opt-in prompt. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibraryFragmentTest extends LibraryJobsSupport {
	@Test
	public void aboutShowsTheVersionAndThePrivacyPolicyOpensItsUrl() throws Exception {
		LibraryActivity activity = launchLibrary().get();
		clickMenu(activity, R.id.option_about);
		String about = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(about, about.startsWith(activity.getString(R.string.app_name) + "\n\n"));
		String version = get(DeviceUtils.class).getClientVersion();
		// When getClientVersion returns an empty string the message must end with "v" and the
		// viewer's compact version; otherwise it ends with the client version itself.
		assertTrue(about, about.endsWith(version.isEmpty() ? "v" + MainApplication.VIEWER_VERSION.toCompactString() : version));

		// The device's browser takes http links.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		IntentFilter http = new IntentFilter(Intent.ACTION_VIEW);
		http.addCategory(Intent.CATEGORY_DEFAULT);
		http.addDataScheme("http");
		// The browser activity and its http filter are registered before the click, so the view
		// intent has a matching activity; the test then reads the intent the library activity
		// started.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, http);
		clickMenu(activity, R.id.privacy_policy);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(get(SettingsService.class).getString("PrivacyPolicyUrl")), started.getData());
	}

	@Test
	public void theOptInAnswerIsKeptNotAskedAgainAndShownInTheSettings() throws Exception {
		ActivityController<LibraryActivity> library = launchLibrary();
		AlertDialog prompt = optInPrompt(library.get());
		assertNotNull(prompt);
		// Idling the main looper runs whatever the click posted before the tracker state is read.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(get(TrackerService.class).getTrackerEnabled());

		// With the answer kept, a pause and resume followed by a settled library must not bring
		// the prompt back.
		library.pause().resume();
		waitForLibraryIdle();
		assertNull(optInPrompt(library.get()));

		clickMenu(library.get(), R.id.option_analytics_privacy);
		Intent settings = shadowOf(library.get()).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		// The settings activity's preference fragment is looked up in the content frame, where the
		// test expects it.
		PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		CheckBoxPreference checkbox = (CheckBoxPreference) fragment.findPreference(screen.getString(R.string.pref_enable_tracking));
		assertTrue(checkbox.isChecked());
		// Unchecking the box must turn tracking off at once, with no looper idle in between.
		checkbox.setChecked(false);
		assertFalse(get(TrackerService.class).getTrackerEnabled());
	}

	/** The opt-in prompt if it is showing. */
	private static AlertDialog optInPrompt(LibraryActivity activity) {
		// The shown-dialog list may hold dialogs already dismissed, so a match must still be
		// showing, be an AlertDialog, and carry the share-usage-data title.
		for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& activity.getString(R.string.share_usage_data_title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}
}
