/*
 * Checks that the committed ormlite_config raw resource matches what OrmLiteConfigUtil writes for
 * the classes that ViewerDatabaseConfigUtil lists. It also checks that Folio's DAO carries that
 * table config, and that a folio persisted through FolioFactory reads back both by raw SQL and by
 * the DAO. A file not regenerated after an entity change fails the first check. A config whose
 * table or column names differ from the schema fails the raw query.
 */
package com.syvatro.staug.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.syvatro.staug.LibraryJobsSupport;
import com.syvatro.staug.R;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.model.FolioFactory;
import com.syvatro.staug.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The app's database opens with the table config ViewerDatabaseConfigUtil writes (res/raw/ormlite_config). */
@RunWith(RobolectricTestRunner.class)
public class ApplicationOpenHelperTest extends LibraryJobsSupport {
	@Test
	public void theDaosUseTheGeneratedConfigAndKeepAFolio() throws Exception {
		// The committed file is what ViewerDatabaseConfigUtil writes for its classes (but the date line).
		java.lang.reflect.Field classes = Class.forName("ViewerDatabaseConfigUtil").getDeclaredField("CLASSES");
		classes.setAccessible(true);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Written to memory, so the check leaves the committed file unchanged.
		OrmLiteConfigUtil.writeConfigFile(written, (Class<?>[]) classes.get(null));
		try (InputStream committed = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.ormlite_config)) {
			// The date line is removed from both sides, since it differs on each generation.
			assertEquals(withoutDate(new String(committed.readAllBytes(), StandardCharsets.UTF_8)), withoutDate(written.toString("UTF-8")));
		}

		// The app's DAOs are built from that config, not from the annotations.
		DatabaseTableConfig<Folio> config = ((BaseDaoImpl<Folio, String>) Folio.getDao()).getTableConfig();
		assertNotNull(config);
		// The table name here is the one the raw query below selects from.
		assertEquals("folio", config.getTableName());
		List<String> fields = new ArrayList<>();
		for (DatabaseFieldConfig field : config.getFieldConfigs()) {
			fields.add(field.getFieldName());
		}
		// The field names go into the failure message, so a wrong count shows which fields are
		// there.
		assertEquals(fields.toString(), 39, fields.size());

		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = "staug-test";
		descriptor.folioNumber = "Test Issue";
		descriptor.productId = "com.syvatro.staug.test";
		descriptor.isFree = true;
		descriptor.serverVersion = 3;
		get(FolioFactory.class).createFolio(descriptor).persist();
		// Raw SQL by column name, so a column named differently in the config fails here; the
		// descriptor's serverVersion of 3 must come back from currentServerVersion.
		String[] row = Folio.getDao().queryRaw("select folioNumber, productId, currentServerVersion from folio where id = ?", "staug-test").getFirstResult();
		assertEquals("[Test Issue, com.syvatro.staug.test, 3]", java.util.Arrays.toString(row));
		assertEquals("Test Issue", Folio.getDao().queryForEq("id", "staug-test").get(0).getFolioNumber());
	}

	private static String withoutDate(String config) {
		// Drops only the first "# generated on" line, up to and including its newline; text
		// without such a line comes back unchanged.
		return config.replaceFirst("# generated on [^\n]*\n", "");
	}
}
