/*
 * Launches the library from the package's launch intent and waits until two covers are laid out
 * with their images loaded. It then draws the decor view into a PNG and writes the visible text
 * under target, and checks that both folio titles appear. The wait rebuilds the cover list on each
 * poll, since covers can be added or replaced while the main looper runs.
 */
package com.syvatro.staug;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.staug.library.CoverView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app comes up from the launcher and its library shows the folios the server lists, with their
 * covers. Also the README's start example: it writes target/library.png (a screenshot) and
 * target/library.txt (the visible text).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class AppStartTest extends AppTestSupport {
	@Test
	public void libraryShowsTheServersFoliosWithCovers() throws Exception {
		final LibraryActivity activity = launchLibrary().get();
		final List<CoverView> covers = new ArrayList<>();
		// The list is cleared on each poll so covers found by an earlier pass are not counted
		// twice; withImage counts only covers whose image view already holds a drawable.
		waitFor("two covers with their images", () -> {
			covers.clear();
			findCovers(root(activity), covers);
			int withImage = 0;
			for (CoverView cover : covers) {
				ImageView image = cover.findViewById(R.id.library_cover_image);
				withImage += image.getDrawable() != null ? 1 : 0;
			}
			return covers.size() == 2 && withImage == 2;
		});

		List<String> text = new ArrayList<>();
		collectText(root(activity), text);
		View root = root(activity);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target/library.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The lines are joined with newlines and written as UTF-8, in the depth-first order
		// collectText visits the views.
		Files.write(new File("target/library.txt").toPath(), String.join("\n", text).getBytes(StandardCharsets.UTF_8));

		assertTrue(text.toString(), text.contains("May 2014"));
		assertTrue(text.toString(), text.contains("June 2014"));
	}

	/**
	 * Only shown covers with a nonzero width count, so a cover not yet laid out does not end the
	 * wait; the search does not descend into a CoverView's own children.
	 */
	private static void findCovers(View view, List<CoverView> out) {
		if (view instanceof CoverView && view.isShown() && view.getWidth() > 0) {
			out.add((CoverView) view);
		} else if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				findCovers(group.getChildAt(i), out);
			}
		}
	}
}
