package com.syvatro.staug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.model.Folio;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * For the library jobs' tests: each test runs in a fresh app process, and a test can start the
 * process again over the same files (database, preferences): what a new process would have fresh
 * is forgotten (AppTestSupport.newInstall) before MainApplication builds its graph again.
 */
public abstract class LibraryJobsSupport extends AppTestSupport {
	@Before
	public void freshProcess() throws Exception {
		restartProcess();
	}

	/** Ends the app's process (its open database too) and starts it again over the same files. */
	protected static void restartProcess() throws Exception {
		// OrmLite's static helper, read before newInstall drops it.
		OrmLiteSqliteOpenHelper helper = (OrmLiteSqliteOpenHelper) field(OpenHelperManager.class, "helper").get(null);
		// Null when no app code has asked for a helper since the last newInstall.
		if (helper != null) {
			// Closed so the old process's database connection is not left open under the new one.
			helper.close();
		}
		newInstall();
		// Must follow newInstall; otherwise the rebuilt graph would reuse the DAOs of the closed
		// helper.
		MainApplication.getApplication().init();
	}

	/** Sets a setting in the map SettingsService read from application_settings. */
	@SuppressWarnings("unchecked")
	protected static void setSetting(String key, String value) throws Exception {
		((Map<String, Object>) field(SettingsService.class, "_localSettings").get(get(SettingsService.class))).put(key, value);
	}

	/** Waits until no state-changing library operation runs. */
	protected static void waitForLibraryIdle() throws Exception {
		final LibraryModel model = get(LibraryModel.class);
		// Passes at once if no operation has started yet, so call it only after the operation to
		// wait for has begun.
		waitFor("the library's operation to end", () -> model.getCurrentStateChangingOperation() == null);
	}

	/** The device's network as ConnectivityManager reports it; a change is broadcast, as the system does. */
	protected static void setNetwork(boolean connected, boolean broadcast) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi network that is available, with the detailed and plain states both connected or
		// both disconnected.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		if (broadcast) {
			// Receivers registered for the change run during the idle that follows, before this
			// method returns.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The options menu as the activity builds and prepares it (its fragments add their items). */
	protected static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		// Create, then prepare, as the system builds a panel; items that fragments add in either
		// step end up in the menu.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected static void clickMenu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
	}

	protected static List<CoverView> covers(Activity activity) {
		List<CoverView> out = new ArrayList<>();
		findCovers(root(activity), out);
		return out;
	}

	protected static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collectText(root(activity), out);
		return out;
	}

	private static void findCovers(android.view.View view, List<CoverView> out) {
		// Unlike AppStartTest's search, covers not yet laid out count too.
		if (view instanceof CoverView && view.isShown()) {
			out.add((CoverView) view);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				findCovers(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
