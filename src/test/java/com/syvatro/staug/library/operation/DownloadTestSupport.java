package com.syvatro.staug.library.operation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.syvatro.staug.AppTestSupport;
import com.syvatro.staug.LibraryActivity;
import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.library.CoverView;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;

import org.junit.After;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/** Covers of the library as the user taps them, and a way to catch a part download half-way. */
public abstract class DownloadTestSupport extends AppTestSupport {
	/**
	 * Id of the free folio that every download test taps.
	 */
	static final String FREE = "staug-2014-05";

	/** Taps the free folio's cover and waits until the folio is installed. */
	static Folio downloadFromCover(LibraryActivity activity) throws Exception {
		CoverView cover = cover(activity, FREE);
		Folio folio = folioOf(cover);
		cover.performClick();
		waitFor("installed", () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		return folio;
	}

	static CoverView cover(LibraryActivity activity, String folioId) throws Exception {
		// One-element array, because a lambda can only capture effectively final locals.
		CoverView[] found = new CoverView[1];
		waitFor("cover of " + folioId, () -> (found[0] = find(root(activity), folioId)) != null);
		return found[0];
	}

	private static CoverView find(View view, String folioId) throws Exception {
		// Only a shown cover whose folio is already bound counts, so hidden covers for the same
		// folio are skipped.
		if (view instanceof CoverView && view.isShown() && folioOf((CoverView) view) != null && folioId.equals(folioOf((CoverView) view).getId())) {
			return (CoverView) view;
		}
		// Depth-first through the children; the first match wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CoverView cover = find(((ViewGroup) view).getChildAt(i), folioId);
			if (cover != null) {
				return cover;
			}
		}
		return null;
	}

	static Folio folioOf(CoverView cover) throws Exception {
		// Reads CoverView's private field by reflection; renaming that field breaks every test
		// using this.
		Field field = CoverView.class.getDeclaredField("_folio");
		field.setAccessible(true);
		return (Folio) field.get(cover);
	}

	static String detail(CoverView cover) {
		TextView detail = cover.findViewById(R.id.library_cover_detail);
		// A hidden detail reads as "", which the tests take to mean installed.
		return detail.isShown() ? detail.getText().toString() : "";
	}

	/** Opens the cover's overflow menu and taps the item. */
	static void menu(CoverView cover, int itemId) {
		cover.findViewById(R.id.library_cover_overflow).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the menu's click listener directly with the item instead of tapping the popup.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The messages of the alerts on screen. */
	static List<String> shownMessages() {
		List<String> messages = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dialogs already dismissed may still be listed, so only those still showing count.
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				messages.add(message((AlertDialog) dialog));
			}
		}
		return messages;
	}

	/** The download's last progress adds up its parts: every byte of the folio, once. */
	static void assertAllBytesCounted(Operation<FolioDownloadProgress> download, Folio folio) {
		FolioDownloadProgress progress = download.getProgress();
		// The expected total is the sum of the article download sizes.
		long size = folio.getArticles().stream().mapToLong(Article::getDownloadSize).sum();
		assertEquals(FolioDownloadProgress.State.COMPLETED, progress.getState());
		assertEquals(size, progress.getTotalBytes());
		assertEquals(size, progress.getBytesDownloaded());
		assertEquals(size, progress.getBytesExtracted());
	}

	/** The part's download file in the cache folder (named after the part's local id). */
	static File tempFile(Folio folio, String articleId) {
		// get() throws if the folio has no article with this id.
		String prefix = folio.getArticles().stream().filter(a -> a.getId().equals(articleId)).findFirst().get().getLocalStorageId();
		// A part's temp file starts with its local storage id and ends in "temp_folio"; null means
		// none is left.
		File[] files = MainApplication.getAppContext().getCacheDir().listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith("temp_folio"));
		return files.length == 0 ? null : files[0];
	}

	/**
	 * Stops the next download of the article's part at its first progress report (one chunk in):
	 * {@code held} counts down, and the part goes on when the returned latch is released.
	 */
	static CountDownLatch holdPart(String articleId, CountDownLatch held) {
		CountDownLatch release = new CountDownLatch(1);
		Signal.Handler<Operation<PartDownload.Progress>> hold = part -> {
			PartDownload.Progress progress = part.getProgress();
			// Holds only once, and only mid-part: after the first chunk and before the last byte.
			if (held.getCount() > 0 && progress.getBytesDownloaded() > 0 && progress.getBytesDownloaded() < progress.getTotalBytes()) {
				held.countDown();
				try {
					// Blocks the download's thread, not the test's, until the test releases it.
					release.await();
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared.
					Thread.currentThread().interrupt();
				}
			}
		};
		// Kept here because signals hold handlers weakly and this one would otherwise be
		// collected.
		HANDLERS.add(hold);
		onPartDownload(download -> {
			if (download.getPart().getId().equals(articleId)) {
				// Attached only to the named article's part download.
				download.getProgressSignal().add(hold);
			}
		});
		return release;
	}

	/** Calls back with each part download the app creates from now on. */
	static void onPartDownload(Consumer<PartDownload> callback) {
		// The add signal hands over lists of new operations; only part downloads are passed on.
		Signal.Handler<List<Operation<?>>> watch = added -> added.stream().filter(PartDownload.class::isInstance).forEach(o -> callback.accept((PartDownload) o));
		HANDLERS.add(watch);
		MainApplication.getApplication().getApplicationGraph().get(OperationManager.class).getCurrentOperations().getAddSignal().add(watch);
	}

	/** Signals hold their handlers weakly: these stay reachable for the test's time. */
	static final List<Object> HANDLERS = new ArrayList<>();

	@After
	public void dropHandlers() {
		// Lets this test's handlers be collected so they stop reacting in later tests.
		HANDLERS.clear();
	}
}
