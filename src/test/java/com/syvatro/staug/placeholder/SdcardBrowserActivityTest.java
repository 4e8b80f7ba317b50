/*
 * Copies three article folders of the sample folio into one folder on external storage. It then
 * opens the SD card browser from the library fragment's menu and checks that the browser lists
 * that folder. Opening the entry must give a folio with three articles. Each started intent is
 * taken from Robolectric's shadows and launched by hand, so control passes from the library to the
 * browser to the reader.
 */
package com.syvatro.staug.placeholder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.syvatro.staug.R;
import com.syvatro.staug.folioview.FolioReadingSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** The library menu's SD card entry lists a folio folder on external storage and opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class SdcardBrowserActivityTest extends FolioReadingSupport {
	@Test
	public void listsASideLoadedFolioAndOpensIt() throws Exception {
		// The sample's article folders, in reading order, in one folder on the SD card.
		File folioDir = new File(Environment.getExternalStorageDirectory(), "sideloaded");
		// The index prefix gives folder names 0cover, 1pdfpage and 2htmlpage; the last assert
		// expects the first article's id to be plain cover.
		String[] articles = { "cover", "pdfpage", "htmlpage" };
		for (int i = 0; i < articles.length; i++) {
			copy(new File("stubs/standin/content/may2014", articles[i]).toPath(), new File(folioDir, i + articles[i]).toPath());
		}

		library = launchLibrary().get();
		Fragment fragment = library.getFragmentManager().findFragmentByTag("libraryFragmentTag");
		// Calls the fragment's menu handler directly with the SD card item, without opening a
		// menu.
		fragment.onOptionsItemSelected(new RoboMenuItem(R.id.option_sdcard));
		Intent browse = shadowOf(library).getNextStartedActivity();
		// setup() takes the browser through its lifecycle up to resumed and visible, with the
		// intent the library started.
		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class, browse).setup().get();
		ListView list = (ListView) find(root(browser), v -> v instanceof ListView);
		assertEquals(1, list.getAdapter().getCount());
		// The single entry is the folio folder itself, as a File.
		assertEquals(folioDir, list.getAdapter().getItem(0));

		// Clicks the first row; the browser's next started activity is the reader, which openFrom
		// takes.
		list.performItemClick(list.getChildAt(0), 0, 0);
		openFrom(shadowOf(browser).getNextStartedActivity());
		assertEquals("sideloaded", folio.getId());
		assertEquals(3, folio.getArticles().size());
		assertEquals("cover", folio.getArticles().get(0).getId());
	}

	private static void copy(Path from, Path to) throws Exception {
		// Files.walk visits a directory before its contents, so each target directory exists
		// before files are copied into it; REPLACE_EXISTING lets a copy overwrite one left by an
		// earlier run.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// The source root's relative path is empty, so it maps to the target folder
				// itself, which createDirectories makes along with any missing parents.
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
