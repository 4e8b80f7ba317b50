package com.syvatro.staug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvatro.staug.configuration.SettingsService;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.library.model.LibraryModel;
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioUpdate;
import com.syvatro.staug.library.operation.SectionDownload;
import com.syvatro.staug.library.operation.SectionUpdate;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.OtherFolioPart;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.model.Subscription;
import com.syvatro.staug.persistence.ApplicationOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * For the library jobs' tests: each test runs in a fresh app process, and a test can start the
 * process again over the same files (database, preferences). Robolectric keeps the classes of one
 * JVM, so what a new process would have fresh (the static DAOs, OrmLite's open helper, the image
 * loader) is dropped before MainApplication builds its graph again, and after each test, so the
 * next test's app starts fresh too.
 */
public abstract class LibraryJobsSupport extends AppTestSupport {
	private static final Class<?>[] STATIC_DAOS = { Folio.class, Section.class, Article.class, OtherFolioPart.class, Subscription.class,
			SectionDownload.class, SectionUpdate.class, FolioArchive.class, FolioUpdate.class, FolioDownload.class };

	/**
	 * The host's graphics library sets up its JNI class references on first use, and two threads
	 * doing that at once abort the JVM ("JniConstants: Class not found"), as the covers' disk-cache
	 * loads do. A device has them set up before any app starts; here one decode on the main thread
	 * (once per JVM) does it.
	 */
	private static boolean _graphicsSetUp;

	private static void setUpGraphics() throws Exception {
		if (_graphicsSetUp) {
			return;
		}
		_graphicsSetUp = true;
		File png = File.createTempFile("graphics", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.decodeFile(png.getPath());
		png.delete();
	}

	@Before
	public void freshProcess() throws Exception {
		setUpGraphics();
		restartProcess();
	}

	@After
	public void endProcess() throws Exception {
		server.setDown(false);
		forgetProcess();
	}

	/** Ends the app's process (its open database too) and starts it again over the same files. */
	protected static void restartProcess() throws Exception {
		OrmLiteSqliteOpenHelper helper = (OrmLiteSqliteOpenHelper) field(OpenHelperManager.class, "helper").get(null);
		if (helper != null) {
			helper.close();
		}
		forgetProcess();
		MainApplication.getApplication().init();
	}

	private static void forgetProcess() throws Exception {
		OpenHelperManager.setHelper(null);
		((AtomicInteger) field(ApplicationOpenHelper.class, "_instanceCount").get(null)).set(0);
		for (Class<?> c : STATIC_DAOS) {
			field(c, "_dao").set(null, null);
		}
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	protected static <T> T get(Class<T> type) {
		return MainApplication.getApplication().getApplicationGraph().get(type);
	}

	/** Sets a setting in the map SettingsService read from application_settings. */
	@SuppressWarnings("unchecked")
	protected static void setSetting(String key, String value) throws Exception {
		((Map<String, Object>) field(SettingsService.class, "_localSettings").get(get(SettingsService.class))).put(key, value);
	}

	/** Waits until no state-changing library operation runs. */
	protected static void waitForLibraryIdle() throws Exception {
		final LibraryModel model = get(LibraryModel.class);
		waitFor("the library's operation to end", () -> model.getCurrentStateChangingOperation() == null);
	}

	/** The device's network as ConnectivityManager reports it; a change is broadcast, as the system does. */
	protected static void setNetwork(boolean connected, boolean broadcast) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		if (broadcast) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The options menu as the activity builds and prepares it (its fragments add their items). */
	protected static Menu optionsMenu(Activity activity) {
		Menu menu = new RoboMenu(activity);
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
		if (view instanceof CoverView && view.isShown()) {
			out.add((CoverView) view);
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				findCovers(((android.view.ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	protected static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
