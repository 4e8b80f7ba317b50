/*
 * Drives the overlays of the free sample folio with touch events sent to the activity, advancing
 * Robolectric's main looper by hand. Each test opens the folio in @Before. Helpers find a shown
 * overlay view by its model id and build MotionEvents in screen coordinates from fractions of a
 * view's size. Results are read from drawn pixels, MediaPlayer shadow states, web view URLs and
 * the folio's focus index. Media overlays need their files registered with the shadow player
 * first. Video also needs a surface texture handed to its TextureView before it can play. The
 * fullscreen test builds the second activity from the intent the first one started.
 */
package com.syvatro.staug.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.R;
import com.syvatro.staug.content.MediaPlaybackManager;
import com.syvatro.staug.content.delegates.IPlayable;
import com.syvatro.staug.content.overlays.web.WebOverlayView;
import com.syvatro.staug.foliomodel.AudioOverlay;
import com.syvatro.staug.foliomodel.ImageSequenceOverlay;
import com.syvatro.staug.foliomodel.WebviewOverlay;
import com.syvatro.staug.folioview.FolioReadingSupport;
import com.syvatro.staug.folioview.model.VideoOverlayViewModel;
import com.syvatro.staug.folioview.view.ScrollView2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;

/**
 * Each overlay kind OverlayFactory builds, in the free sample folio opened from its cover, driven
 * by touches through the activity where a reader would touch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class OverlayFactoryTest extends FolioReadingSupport {
	/**
	 * The down time of the gesture in progress. It is set on each ACTION_DOWN and reused for every
	 * later event of that gesture, as MotionEvent.obtain expects.
	 */
	private long _downTime;



	@Before
	public void open() throws Exception {
		openFreeFolio();
	}

	@Test
	public void buttonAndHyperlinkShowTheirDownLookWhilePressedAndRunTheirLinkOnRelease() throws Exception {
		// Each row gives a button's id and the article index its link should focus.
		String[][] cases = { { "toPdf", "1" }, { "toHtml", "2" } };
		for (String[] c : cases) {
			// Each case starts back on the cover, because the previous link moved away from it.
			navigateTo(0);
			ButtonOverlayView button = overlay(ButtonOverlayView.class, c[0]);
			waitFor(c[0] + " looks", () -> button.getDrawable() != null);
			StateListDrawable looks = (StateListDrawable) button.getDrawable();
			touch(MotionEvent.ACTION_DOWN, button, 0.5f, 0.5f);
			// While the button is held, the current drawable is the one at state index 0; after
			// release it is the one at index 1.
			assertSame(c[0], looks.getStateDrawable(0), looks.getCurrent());
			touch(MotionEvent.ACTION_UP, button, 0.5f, 0.5f);
			assertSame(c[0], looks.getStateDrawable(1), looks.getCurrent());
			// The link's effect is seen through the folio's focus index.
			waitFor(c[0] + " link", () -> folio.getScrollPosition().getFocusIndex() == Integer.parseInt(c[1]));
		}
	}

	@Test
	public void slideshowPlaysByItselfAndChangesSlideByTapSwipeAndItsButtons() throws Exception {
		MultiStateOverlayView gallery = overlay(MultiStateOverlayView.class, "gallery");
		ButtonOverlayView first = overlay(ButtonOverlayView.class, "gallery-p0");
		ButtonOverlayView second = overlay(ButtonOverlayView.class, "gallery-p1");
		assertState(gallery, "slide1");
		// The current slide's button shows as pressed.
		assertTrue(first.isPressed());
		// 3100 ms of looper time is enough for the slideshow to move to slide2 by itself.
		idle(3100);
		assertState(gallery, "slide2");
		// With two slides, a tap moves on and wraps from the last slide back to the first.
		tap(gallery);
		assertState(gallery, "slide1");
		// Dragging right to left shows the next slide, and left to right the previous one; the
		// matching button follows.
		swipe(gallery, 0.8f, 0.5f, 0.2f, 0.5f);
		assertState(gallery, "slide2");
		assertTrue(second.isPressed() && !first.isPressed());
		swipe(gallery, 0.2f, 0.5f, 0.8f, 0.5f);
		assertState(gallery, "slide1");
		tap(second);
		assertState(gallery, "slide2");
		// None of these gestures changed the article, so focus stays on article 0.
		assertEquals(0, folio.getScrollPosition().getFocusIndex());
	}

	@Test
	public void containerChangesStateBySwipeAndByAButtonThatShowsItAsSelected() throws Exception {
		// The page's image is missing from the article: the page's overlays still show and work.
		assertTrue(new File(folio.getArticles().get(0).getRoot(), "page2.png").delete());
		// Reopens so that the folio is shown again with page2.png gone.
		reopen();
		toSecondPage();
		MultiStateOverlayView facts = overlay(MultiStateOverlayView.class, "facts");
		ButtonOverlayView showTwo = overlay(ButtonOverlayView.class, "showFactTwo");
		assertState(facts, "one");
		assertFalse(showTwo.isPressed());
		// The button sets the container's state and then shows as pressed; swiping away from that
		// state clears it.
		tap(showTwo);
		assertState(facts, "two");
		assertTrue(showTwo.isPressed());
		swipe(facts, 0.2f, 0.5f, 0.8f, 0.5f);
		assertState(facts, "one");
		assertFalse(showTwo.isPressed());
		swipe(facts, 0.8f, 0.5f, 0.2f, 0.5f);
		assertState(facts, "two");
		assertEquals(0, folio.getScrollPosition().getFocusIndex());
	}

	@Test
	public void scrollableFrameScrollsItsChildrenAndImagePanShowsOnTapThenPansAndZooms() throws Exception {
		toSecondPage();
		ImageOverlayView notes = overlay(ImageOverlayView.class, "notesText");
		// The scrollable frame being dragged is the notes image's grandparent.
		View frame = (View) notes.getParent().getParent();
		int[] before = onScreen(notes);
		swipe(frame, 0.5f, 0.9f, 0.5f, 0.3f);
		// Dragging up across 60% of the frame's height moves the notes up by more than 100 px.
		assertTrue(onScreen(notes)[1] < before[1] - 100);
		// The scroll view two levels above the frame still reads 1024, the second page's offset,
		// so the drag scrolled the frame and not the page.
		assertEquals(1024, ((View) frame.getParent().getParent()).getScrollY());

		// The image pan's view is the scroll view at its bounds (400,1300 on the page).
		ScrollView2D map = (ScrollView2D) find(root(activity), v -> v instanceof ScrollView2D && v.getLeft() == 400 && v.getTop() == 1300);
		View image = map.getContentView().getChildAt(0);
		// The pan's image stays hidden until the first tap.
		assertFalse(image.isShown());
		tap(map);
		assertTrue(image.isShown());
		int[] start = { map.getScrollX(), map.getScrollY() };
		swipe(map, 0.7f, 0.7f, 0.3f, 0.3f);
		// Dragging toward the upper left scrolls the content right and down.
		assertTrue(map.getScrollX() > start[0] && map.getScrollY() > start[1]);
		// Pinching from a 290 px to a 180 px span zooms out, leaving the image between 300 and 600
		// px wide.
		pinch(map, 290, 180);
		assertTrue(image.getWidth() < 600 && image.getWidth() >= 300);
	}

	@Test
	public void imageSequenceShowsTheFramesASwipeRunsOverAndPlaysOnTap() throws Exception {
		toSecondPage();
		ImageSequenceOverlayView spin = overlay(ImageSequenceOverlayView.class, "spin");
		waitFor("first frame", () -> frameShown(spin, 0));
		// A drag across 80% of the width steps two frames forward, from 0 to 2; the shorter
		// reverse drag of 40% steps back one.
		swipe(spin, 0.9f, 0.5f, 0.1f, 0.5f);
		waitFor("third frame", () -> frameShown(spin, 2));
		swipe(spin, 0.3f, 0.5f, 0.7f, 0.5f);
		waitFor("second frame", () -> frameShown(spin, 1));
		// A tap plays on from frame 1, through 2 and round to 0.
		tap(spin);
		waitFor("played on", () -> frameShown(spin, 2));
		waitFor("played round", () -> frameShown(spin, 0));
		// A second tap stops playback, so the centre pixel stays the same for the next second.
		tap(spin);
		int still = centre(spin);
		idle(1000);
		assertEquals(still, centre(spin));
	}

	@Test
	public void audioPlaysAndPausesOnTapThroughTheMediaPlaybackManager() throws Exception {
		navigateTo(1);
		AudioOverlayView audio = overlay(AudioOverlayView.class, "theme");
		// The file must be known to the shadow player before the tap that opens it.
		playable(((AudioOverlay) audio.getData()).uri);
		MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
		tap(audio);
		// Waits until the manager has focus content whose private _mediaPlayer shadow is STARTED.
		waitFor("playing", () -> manager.getFocusContent() != null
				&& shadowOf((MediaPlayer) field(manager.getFocusContent(), "_mediaPlayer")).getState() == ShadowMediaPlayer.State.STARTED);
		IPlayable player = manager.getFocusContent().getPlayDelegate();
		assertEquals(IPlayable.PlayState.PLAYING, player.getPlayState());
		MediaPlayer media = field(manager.getFocusContent(), "_mediaPlayer");
		// Each further tap toggles the state, seen both in the play delegate and in the shadow
		// player.
		tap(audio);
		assertEquals(IPlayable.PlayState.PAUSED, player.getPlayState());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(media).getState());
		tap(audio);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(media).getState());

		// A PLAY_PAUSE press on a headset, broadcast by its action to the receiver the manifest declares.
		for (ShadowMediaPlayer.State expected : new ShadowMediaPlayer.State[] { ShadowMediaPlayer.State.PAUSED, ShadowMediaPlayer.State.STARTED }) {
			// Each down/up pair toggles playback once: the first pair pauses and the second starts
			// again. The looper is idled after each pair so that the broadcast is handled.
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
						.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(expected, shadowOf(media).getState());
		}
	}

	@Test
	public void webOverlayLoadsItsPageWhenInView() throws Exception {
		WebOverlayView[] web = new WebOverlayView[1];
		// The found view is stored in an array so the lambda can assign it; the loop waits until a
		// WebOverlayView has been built.
		waitFor("poll built", () -> (web[0] = (WebOverlayView) find(root(activity), v -> v instanceof WebOverlayView)) != null);
		// While article 0 is in view, the web view is built but has loaded nothing.
		assertEquals(null, shadowOf(web[0]).getLastLoadedUrl());
		navigateTo(1);
		waitFor("poll loaded", () -> shadowOf(web[0]).getLastLoadedUrl() != null);
		// The loaded URL is the overlay's own uri as a string.
		assertEquals(((WebviewOverlay) web[0].getData()).uri.toString(), shadowOf(web[0]).getLastLoadedUrl());
		assertTrue(web[0].isShown());
		navigateTo(2);
		// Leaving its article unloads the page by loading about:blank.
		waitFor("poll unloaded", () -> "about:blank".equals(shadowOf(web[0]).getLastLoadedUrl()));
	}

	@Test
	public void videoPlaysInlineThenFullscreenAndBackKeepingItsPosition() throws Exception {
		navigateTo(1);
		VideoOverlayView video = overlay(VideoOverlayView.class, "clip");
		// Registers the clip as ten seconds long so the shadow player can prepare it.
		playable(video.getData().uri);
		CustomVideoView inline = (CustomVideoView) video.findViewById(R.id.video_view);
		tap(video);
		// The tap comes first, and then the TextureView is handed its surface.
		surfaceAvailable(inline);
		waitFor("inline playing", () -> inline.getState() == CustomVideoView.State.PLAYING);
		idle(1000);
		tap(video);
		touch(MotionEvent.ACTION_DOWN, video.findViewById(R.id.fullscreen), 0.5f, 0.5f);
		touch(MotionEvent.ACTION_UP, video.findViewById(R.id.fullscreen), 0.5f, 0.5f);

		// Robolectric records the started intent instead of launching it, so the test builds
		// FullscreenVideoActivity from that intent itself.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
		// The inline activity is paused before the fullscreen one is set up, and resumed only
		// after back is pressed and the fullscreen one is paused.
		controller.pause();
		ActivityController<FullscreenVideoActivity> full = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup();
		CustomVideoView fullscreen = full.get().findViewById(R.id.fullscreenVideoView);
		surfaceAvailable(fullscreen);
		waitFor("fullscreen playing", () -> fullscreen.getState() == CustomVideoView.State.PLAYING);
		// Fullscreen playback picks up from the inline position, at least 1000 ms.
		assertTrue(fullscreen.getProgress() >= 1000);
		idle(2000);
		full.get().onBackPressed();
		full.pause();
		controller.resume();
		full.stop().destroy();
		VideoOverlayViewModel model = field(video, "_videoViewModel");
		// After 1 s inline and 2 s in fullscreen, the saved seek time is at least 3000 ms.
		assertTrue(model.getSeekTime() >= 3000);
		waitFor("inline playing again", () -> inline.getState() == CustomVideoView.State.PLAYING);
		// Inline playback resumes at or past the saved seek time.
		assertTrue(inline.getProgress() >= model.getSeekTime());
	}

	@Test
	public void videoWhoseFileCannotBeOpenedStopsPreparingAndPlaying() throws Exception {
		navigateTo(1);
		VideoOverlayView video = overlay(VideoOverlayView.class, "clip");
		// The clip's file is missing: the host's player fails to open it, as a device's does.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), video.getData().uri),
				new FileNotFoundException("video.mp4"));
		CustomVideoView inline = (CustomVideoView) video.findViewById(R.id.video_view);
		tap(video);
		surfaceAvailable(inline);
		// Preparing fails, so the view stays UNPREPARED and the play delegate never reports
		// PLAYING.
		assertEquals(CustomVideoView.State.UNPREPARED, inline.getState());
		assertFalse(video.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING);
	}

	// ---- helpers ----

	/** What the compositor does for a shown TextureView: the player gets a surface to draw on. */
	private static void surfaceAvailable(CustomVideoView view) throws Exception {
		waitFor("texture view", () -> view.getChildCount() > 0);
		TextureView texture = (TextureView) view.getChildAt(0);
		// Sets a SurfaceTexture with texture name 0, then calls the listener's
		// onSurfaceTextureAvailable with the view's size.
		texture.setSurfaceTexture(new SurfaceTexture(0));
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(texture.getSurfaceTexture(), view.getWidth(), view.getHeight());
		// 50 ms of looper time lets the player act on the new surface.
		idle(50);
	}

	/** The host's media player knows the file (ten seconds long). */
	private static void playable(Uri uri) {
		// Duration 10000 ms, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** The view draws the image of that frame (compared at its centre). */
	private static boolean frameShown(ImageSequenceOverlayView view, int index) {
		// Idles 20 ms on each check, so repeated polling by waitFor also advances playback and
		// animation time.
		idle(20);
		// Decodes the frame at that index from the portrait assets on disk.
		Bitmap frame = BitmapFactory.decodeFile(((ImageSequenceOverlay) view.getData()).portraitAssets.get(index).uri.getPath());
		return centre(view) == frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
	}

	/** The colour the view draws at its centre. */
	private static int centre(View view) {
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	/** Scrolls the cover to its second page with a swipe up, as a reader does. */
	private void toSecondPage() throws Exception {
		// Drags the first shown ScrollView2D from 90% to 30% of its height.
		swipe(find(root(activity), v -> v instanceof ScrollView2D && v.isShown()), 0.5f, 0.9f, 0.5f, 0.3f);
		// The second page counts as reached when some ScrollView2D scrolls to 1024 px, the
		// configured screen height at mdpi.
		waitFor("second page", () -> find(root(activity), v -> v instanceof ScrollView2D && v.getScrollY() == 1024) != null);
	}

	private static int[] onScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at;
	}

	/** Two fingers on the view's centre line, their distance going from one span to the other. */
	private void pinch(View view, int fromSpan, int toSpan) {
		// The view's centre, in screen coordinates.
		float cx = onScreen(view)[0] + view.getWidth() / 2f, cy = onScreen(view)[1] + view.getHeight() / 2f;
		// Pointer index 1 placed in the action's pointer-index bits, so POINTER_DOWN and
		// POINTER_UP refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The first finger goes down alone, at the left end of the starting span.
		touchAt(MotionEvent.ACTION_DOWN, cx - fromSpan / 2f, cy);
		for (int i = 0; i <= 10; i++) {
			// The span is interpolated over eleven steps; 290 to 180 gives 290, 279, …, 180, and
			// half of each is a finger's distance from the centre.
			float half = (fromSpan + (toSpan - fromSpan) * i / 10f) / 2;
			// Step 0 adds the second finger, and steps 1 to 10 move both.
			send(i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, cx - half, cy, cx + half, cy);
		}
		// The second finger lifts first, then the first.
		send(MotionEvent.ACTION_POINTER_UP | second, cx - toSpan / 2f, cy, cx + toSpan / 2f, cy);
		touchAt(MotionEvent.ACTION_UP, cx - toSpan / 2f, cy);
		idle(400);
	}

	/** A touch event of one or two pointers (x, y pairs), through the activity as the window passes it. */
	private void send(int action, float... xy) {
		// The pointer count is half the number of coordinates; an odd trailing value is ignored.
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Meta state 0, button state 0, precision 1 by 1, device 0, edge flags 0, source 0 and
		// flags 0, with the gesture's stored down time.
		MotionEvent event = MotionEvent.obtain(_downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// Dispatched to the activity so that the whole view tree routes it, as events from the
		// window are routed.
		activity.dispatchTouchEvent(event);
		event.recycle();
		// 10 ms of looper time after each event gives the events of a gesture rising times and
		// lets posted work run.
		idle(10);
	}

	/** The state is current and its view is the only one shown (waits for loads and fades). */
	private static void assertState(MultiStateOverlayView view, String id) throws Exception {
		// Each try idles 50 ms before checking, so loads and fades can finish while waitFor polls.
		waitFor(id, () -> {
			idle(50);
			for (int i = 0; i < view.getChildCount(); i++) {
				StateView state = (StateView) view.getChildAt(i);
				// Fails while any child's visibility disagrees with whether it is the named state.
				if (state.isShown() != id.equals(state.getName())) {
					return false;
				}
			}
			return id.equals(view.getCurrentState().id);
		});
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The shown overlay view of the given type whose model has the id (waits for it). */
	private <T extends View> T overlay(Class<T> type, String id) throws Exception {
		Object[] found = new Object[1];
		// The search result is stored in an array so the lambda can assign it.
		waitFor(id, () -> (found[0] = search(root(activity), type, id)) != null);
		return type.cast(found[0]);
	}

	private static View search(View view, Class<?> type, String id) {
		// Depth-first in child order. A view matches only if it is shown, of the type, an
		// IOverlayView, and its data id equals the one given.
		if (type.isInstance(view) && view.isShown() && view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = search(((ViewGroup) view).getChildAt(i), type, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A touch at the given fraction of the view's size, in screen coordinates. */
	private void touch(int action, View view, float fx, float fy) {
		// Fractions of the view's width and height, offset by its position on screen.
		touchAt(action, onScreen(view)[0] + fx * view.getWidth(), onScreen(view)[1] + fy * view.getHeight());
	}

	private void touchAt(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) {
			// Only a down starts a new gesture time; moves and ups keep it.
			_downTime = SystemClock.uptimeMillis();
		}
		send(action, x, y);
	}

	private void tap(View view) {
		touch(MotionEvent.ACTION_DOWN, view, 0.5f, 0.5f);
		touch(MotionEvent.ACTION_UP, view, 0.5f, 0.5f);
		// 400 ms of looper time after release lets the tap's posted work run.
		idle(400);
	}

	/** A drag across the view between two fractions of its size (as it was at the start), in ten moves. */
	private void swipe(View view, float fx1, float fy1, float fx2, float fy2) {
		int[] at = onScreen(view);
		float x1 = at[0] + fx1 * view.getWidth(), y1 = at[1] + fy1 * view.getHeight();
		float x2 = at[0] + fx2 * view.getWidth(), y2 = at[1] + fy2 * view.getHeight();
		touchAt(MotionEvent.ACTION_DOWN, x1, y1);
		// Ten evenly spaced moves. For example, going from 0.8 to 0.2 across a 500 px wide view
		// steps x by 30 px: 370, 340, …, 100.
		for (int i = 1; i <= 10; i++) {
			touchAt(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touchAt(MotionEvent.ACTION_UP, x2, y2);
		idle(400);
	}
}
