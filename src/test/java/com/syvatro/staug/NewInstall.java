package com.syvatro.staug;

import com.j256.ormlite.android.apptools.OpenHelperManager;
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

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric keeps the classes of one JVM from app to app: what a new install's process would have
 * fresh (the open helper OrmLite keeps statically, the helper's instance count, the DAOs model classes
 * keep in static fields) is forgotten here, so the next app opens its own new database.
 */
public final class NewInstall {
	public static void forgetTheDatabase() throws Exception {
		OpenHelperManager.setHelper(null);
		field(OpenHelperManager.class, "instanceCount").set(null, 0);
		((AtomicInteger) field(ApplicationOpenHelper.class, "_instanceCount").get(null)).set(0);
		for (Class<?> type : new Class<?>[] { Folio.class, Section.class, Article.class, OtherFolioPart.class, Subscription.class,
				FolioDownload.class, FolioUpdate.class, FolioArchive.class, SectionDownload.class, SectionUpdate.class }) {
			field(type, "_dao").set(null, null);
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
