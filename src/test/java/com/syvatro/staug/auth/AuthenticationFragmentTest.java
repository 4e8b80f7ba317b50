/*
 * Signs in and out through the library's menu and its sign-in dialog. signIn fills both fields,
 * clicks the login button and waits until no library operation runs and the progress dialog is
 * gone. It then returns the error text the dialog shows, prefixed when the error view is hidden,
 * or null once the dialog has closed. The first test checks each validation message, the
 * entitlement preferences a good sign-in saves, and the menu title switching both ways. The second
 * turns on content-viewer mode and goes through an offline, a server-down and a successful sign-in
 * with the distribution service.
 */
package com.syvatro.staug.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.R;
import com.syvatro.staug.distribution.DistributionService;
import com.syvatro.staug.entitlement.EntitlementService;
import com.syvatro.staug.library.model.LibraryModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign in and out from the library's menu, through the sign-in dialog. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationFragmentTest extends LibraryJobsSupport {
	@Test
	public void signInFromTheMenuValidatesSignsInAListedAccountAndSignsOut() throws Exception {
		LibraryActivity activity = launchLibrary().get();
		waitForLibraryIdle();
		// optionsMenu builds and prepares a new menu each call, so the title shows the sign-in
		// state at that moment.
		assertEquals("Sign In", optionsMenu(activity).findItem(R.id.option_sign_in).getTitle().toString());

		AuthenticationFragment dialog = openSignIn(activity);
		// An empty user, then a missing password, then a wrong one: each message is checked while
		// the same dialog stays open for the next try.
		assertEquals(activity.getString(R.string.SignInNoAuthIdException), signIn(dialog, "", ""));
		assertEquals(activity.getString(R.string.SignInNoPasswordException), signIn(dialog, "reader@example.com", ""));
		assertEquals(activity.getString(R.string.SignInLoginPasswordException), signIn(dialog, "reader@example.com", "wrong"));
		assertFalse(get(LibraryModel.class).isSignedIn());

		// The return value is not used: on success the dialog closes, and the wait below checks
		// that the fragment with that tag is gone.
		signIn(dialog, "reader@example.com", "letmein");
		waitFor("the dialog to close", () -> activity.getFragmentManager().findFragmentByTag("authDialog") == null);
		assertTrue(get(LibraryModel.class).isSignedIn());
		// Sign-in state is read back from the private preference file of that name.
		SharedPreferences prefs = prefs("EntitlementPrefs");
		assertTrue(prefs.getBoolean("entitlementLoggedIn", false));
		assertNotNull(prefs.getString("entitlementTicket", null));
		assertEquals("reader@example.com", get(EntitlementService.class).getUserName());
		waitForLibraryIdle();
		assertEquals("Sign Out", optionsMenu(activity).findItem(R.id.option_sign_in).getTitle().toString());

		// While signed in the same menu item signs out directly, with no dialog.
		clickMenu(activity, R.id.option_sign_in);
		waitForLibraryIdle();
		assertFalse(get(LibraryModel.class).isSignedIn());
		assertFalse(prefs.getBoolean("entitlementLoggedIn", true));
		assertNull(prefs.getString("entitlementToken", null));
		assertEquals("Sign In", optionsMenu(activity).findItem(R.id.option_sign_in).getTitle().toString());
	}

	/**
	 * In content-viewer mode the account signs in to the distribution server, and only then is the
	 * library listed. Offline the dialog says so; a server error it says is temporary. After a
	 * sign-out and a second sign-in the list is whole again.
	 */
	@Test
	public void inContentViewerModeSignInGoesThroughTheDistributionService() throws Exception {
		// The setting goes into SettingsService's loaded map before the library launches, and the
		// network is set down without a broadcast, so the app finds it offline from the start.
		setSetting("AdobeContentViewer", "true");
		setNetwork(false, false);
		LibraryActivity activity = launchLibrary().get();
		waitForLibraryIdle();
		// With the mode on and no account signed in, no folio is listed.
		assertTrue(get(LibraryModel.class).getFolios().isEmpty());

		AuthenticationFragment dialog = openSignIn(activity);
		assertEquals(activity.getString(R.string.SignInNoNetworkException), signIn(dialog, "reader@example.com", "letmein"));
		// The network is restored and broadcast before the server is set down, so the next error
		// comes from the server and not from the network check.
		setNetwork(true, true);
		server.setDown(true);
		assertEquals(activity.getString(R.string.SignInTemporaryServerException), signIn(dialog, "reader@example.com", "letmein"));
		// Neither failed attempt leaves the account signed in.
		assertFalse(get(LibraryModel.class).isSignedIn());

		server.setDown(false);
		signIn(dialog, "reader@example.com", "letmein");
		waitFor("the folios of the signed-in account", () -> !get(LibraryModel.class).getFolios().isEmpty());
		assertTrue(get(LibraryModel.class).isSignedIn());
		assertTrue(get(DistributionService.class).isAuthenticated());
		assertNotNull(prefs("DistributionPrefs").getString("distributionTicket", null));
		// In this mode the ticket is kept in the distribution preferences, and the entitlement
		// login flag stays false.
		assertFalse(prefs("EntitlementPrefs").getBoolean("entitlementLoggedIn", false));

		// Sign-out drops the folios not installed; signing in again lists them all again.
		int listed = get(LibraryModel.class).getFolios().keySet().size();
		clickMenu(activity, R.id.option_sign_in);
		waitForLibraryIdle();
		assertTrue(get(LibraryModel.class).getFolios().isEmpty());
		signIn(openSignIn(activity), "reader@example.com", "letmein");
		waitFor("the whole list again", () -> get(LibraryModel.class).getFolios().keySet().size() == listed);
	}

	private static AuthenticationFragment openSignIn(LibraryActivity activity) throws Exception {
		clickMenu(activity, R.id.option_sign_in);
		// The fragment is found by its tag right after the click; its dialog may not be showing
		// yet, hence the wait.
		AuthenticationFragment dialog = (AuthenticationFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
		assertNotNull(dialog);
		waitFor("the sign-in dialog", () -> dialog.getDialog() != null && dialog.getDialog().isShowing());
		return dialog;
	}

	/** Fills the dialog, taps Sign In, waits for the sign-in to end and returns the error it shows. */
	private static String signIn(AuthenticationFragment dialog, String user, String password) throws Exception {
		((EditText) dialog.getDialog().findViewById(R.id.authid_edit)).setText(user);
		((EditText) dialog.getDialog().findViewById(R.id.password_edit)).setText(password);
		dialog.getDialog().findViewById(R.id.login_button).performClick();
		waitForLibraryIdle();
		// getFragmentManager returns null once the fragment is detached, which also ends the wait.
		waitFor("the progress dialog to go", () -> dialog.getFragmentManager() == null
				|| dialog.getFragmentManager().findFragmentByTag("AuthProgressDialog") == null);
		// With the dialog gone there is no error view left to read.
		if (dialog.getDialog() == null) return null;
		TextView error = (TextView) dialog.getDialog().findViewById(R.id.error_view);
		// A hidden error view still gives its text, prefixed, so a failed assertion shows what the
		// view held.
		return error.isShown() ? error.getText().toString() : "(not shown) " + error.getText();
	}

	private static SharedPreferences prefs(String name) {
		// MODE_PRIVATE opens the app's own preference file of that name.
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
