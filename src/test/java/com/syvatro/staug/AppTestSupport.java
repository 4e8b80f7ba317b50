package com.syvatro.staug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syvatro.staug.library.operation.FolioArchive;
import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioUpdate;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.OperationManager;
import com.syvatro.staug.library.operation.SectionDownload;
import com.syvatro.staug.library.operation.SectionUpdate;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.OtherFolioPart;
import com.syvatro.staug.model.Section;
import com.syvatro.staug.model.Subscription;
import com.syvatro.staug.persistence.ApplicationOpenHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

/**
 * The host's part for tests that run the app from its start: the stand-in servers on this machine,
 * the store's billing service registered for its bind intent, and waiting while the app's
 * background work and main looper run. Robolectric keeps the classes of one JVM from app to app, so
 * what a new install's process would have fresh (the open helper OrmLite keeps statically, the
 * helper's instance count, the DAOs model classes keep in static fields, the image loader) is
 * forgotten before the first test and after each one: every test's app opens its own new database.
 */
public abstract class AppTestSupport {
	/** The paid sample folio's product, which the store lists but never sells. */
	protected static final String PAID_PRODUCT = "com.syvatro.staug.june2014";
	protected static StandInServer server;

	private static final Class<?>[] STATIC_DAOS = { Folio.class, Section.class, Article.class, OtherFolioPart.class, Subscription.class,
			FolioDownload.class, FolioUpdate.class, FolioArchive.class, SectionDownload.class, SectionUpdate.class };
	private static boolean _graphicsSetUp;

	@BeforeClass
	public static void startServer() throws Exception {
		newInstall();
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void newInstallNext() throws Exception {
		server.setDown(false);
		// Operations still under way would reach the next app's database through what newInstall forgets.
		MainApplication app = MainApplication.getApplication();
		if (app != null && app.getApplicationGraph() != null) {
			OperationManager operations = app.getApplicationGraph().get(OperationManager.class);
			waitFor("the app's operations to settle", () -> operations.getCurrentOperations().values().stream().noneMatch(Operation::isActive));
		}
		newInstall();
	}

	/** Forgets the app's static database state (see the class comment). */
	public static void newInstall() throws Exception {
		OpenHelperManager.setHelper(null);
		field(OpenHelperManager.class, "instanceCount").set(null, 0);
		((AtomicInteger) field(ApplicationOpenHelper.class, "_instanceCount").get(null)).set(0);
		for (Class<?> type : STATIC_DAOS) {
			field(type, "_dao").set(null, null);
		}
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/**
	 * The device as a phone has it: external storage (where folios go) mounted with free space, and
	 * the graphics library's JNI class references set up. The host sets those up on first use, and
	 * two threads doing that at once abort the JVM ("JniConstants: Class not found"), as the covers'
	 * disk-cache loads do; one decode on the main thread, once per JVM, sets them up first.
	 */
	@Before
	public void setUpDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
		if (!_graphicsSetUp) {
			_graphicsSetUp = true;
			File png = File.createTempFile("graphics", ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			BitmapFactory.decodeFile(png.getPath());
			png.delete();
		}
	}

	@Before
	public void registerBillingService() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService(Collections.singletonMap(PAID_PRODUCT, "$2.99")));
	}

	/** Starts the launcher activity, as the manifest declares it. */
	protected ActivityController<LibraryActivity> launchLibrary() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(LibraryActivity.class, intent).setup();
	}

	/** Runs the main looper until the condition holds; background threads run meanwhile. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** The text of every shown TextView under the view, in layout order. */
	protected static void collectText(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	protected static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	protected static <T> T get(Class<T> type) {
		return MainApplication.getApplication().getApplicationGraph().get(type);
	}

	protected static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
