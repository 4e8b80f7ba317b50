/*
 * Checks how OverlayBindingActionService dispatches event and match bindings, and how it runs the
 * action tasks it builds, including groups, loop counts and cancellation. Each test Overlay
 * registers itself with the service when constructed, keeps its bindings in its ButtonOverlay
 * model, and pushes events and property changes through its own signals. The service answers by
 * calling executeAction or handleMatch back on the overlays. executeAction appends "id:Action" to
 * the shared log and reports done, either at once or, for slow overlays, 20 ms later on a new
 * thread. Tasks run asynchronously, so the tests poll the log through await and awaitLog; awaitLog
 * clears the log after each check.
 */
package com.syvatro.staug.content.overlays.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.foliomodel.BaseOverlayAction;
import com.syvatro.staug.foliomodel.ButtonOverlay;
import com.syvatro.staug.foliomodel.MatchOverlayBinding;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.OverlayAction;
import com.syvatro.staug.foliomodel.OverlayActionGroup;
import com.syvatro.staug.foliomodel.PauseOverlayAction;
import com.syvatro.staug.foliomodel.ResetOverlayAction;
import com.syvatro.staug.foliomodel.SleepOverlayAction;
import com.syvatro.staug.foliomodel.StartOverlayAction;
import com.syvatro.staug.foliomodel.StopOverlayAction;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Event and match bindings as the service dispatches them, and the action tasks it builds for them
 * (groups, loop counts), on overlays that log what they are asked to do.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayBindingActionServiceTest {
	/**
	 * The service runs its tasks on the BackgroundExecutor taken from the application graph, so
	 * results appear asynchronously and the tests poll for them.
	 */
	private final OverlayBindingActionService service = new OverlayBindingActionService(get(BackgroundExecutor.class));
	private final Article article = get(Article.class);
	/**
	 * Synchronized because entries arrive from executor threads and from the helper threads of
	 * slow overlays; awaitLog also locks on it so that sorting and clearing are not interleaved
	 * with additions.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	@Test
	public void eventBindingsRunTheirActionOnTheOverlayTheyName() throws Exception {
		// Each overlay registers with the service in its constructor; the bindings added below
		// still take effect when a fires.
		Overlay a = new Overlay("a", article, false);
		Overlay b = new Overlay("b", article, false);
		Overlay c = new Overlay("c", article, false);
		// A null binding target runs the action on the overlay that fired the event.
		a.bind(OnEventOverlayBinding.Type.CLICK, null, new StartOverlayAction());
		a.bind(OnEventOverlayBinding.Type.DOUBLECLICK, null, new PauseOverlayAction());
		a.bind(OnEventOverlayBinding.Type.CLICK, "b", new StopOverlayAction());
		// The action's own target "c" overrides the binding's target "b": the log expects c:Reset,
		// not b:Reset.
		ResetOverlayAction reset = new ResetOverlayAction();
		reset.target = "c";
		a.bind(OnEventOverlayBinding.Type.CLICK, "b", reset);
		// "notLoaded" names no registered overlay, so nothing is logged for it; awaitLog would
		// fail on a fourth entry.
		a.bind(OnEventOverlayBinding.Type.CLICK, "notLoaded", new PauseOverlayAction());

		a.fire(OnEventOverlayBinding.Type.CLICK);
		awaitLog(false, "a:Start", "b:Stop", "c:Reset");
		// Once b is unregistered, both b-targeted bindings produce nothing, including the Reset
		// whose action names c. Only a's own actions are logged.
		service.unregisterOverlay(article, b.model);
		a.fire(OnEventOverlayBinding.Type.DOUBLECLICK);
		a.fire(OnEventOverlayBinding.Type.CLICK);
		awaitLog(false, "a:Pause", "a:Start");

		// After a folio is set, a is no longer found under the article, and its events run
		// nothing.
		service.setCurrentFolio(get(Folio.class));
		assertNull(service.getOverlayById(article, "a"));
		a.fire(OnEventOverlayBinding.Type.CLICK);
		// An absence cannot be polled for, so the test sleeps to give any queued task time to log.
		Thread.sleep(200);
		assertTrue(log.toString(), log.isEmpty());
	}

	@Test
	public void matchBindingsTellTheOverlaysThatWatchTheChangedProperty() {
		Overlay a = new Overlay("a", article, false);
		Overlay watcher = new Overlay("watcher", article, false);
		Overlay otherProperty = new Overlay("otherProperty", article, false);
		Overlay otherArticle = new Overlay("otherArticle", get(Article.class), false);
		// The watcher is told when a's "state" becomes or stops being "two".
		watcher.watch("a", "state", "two");
		otherProperty.watch("a", "visible", "two");
		otherArticle.watch("a", "state", "two");
		// x has the right property and value but is not the watched target, so handleMatch is not
		// called.
		new Overlay("x", article, false).change("state", "two");
		assertNull(watcher.matched);
		// Matches are handled synchronously during dispatch, so the flag is checked without
		// waiting.
		a.change("state", "two");
		assertEquals(Boolean.TRUE, watcher.matched);
		a.change("state", "one");
		assertEquals(Boolean.FALSE, watcher.matched);
		// otherProperty watches "visible", so a change to "state" leaves it untouched.
		assertNull(otherProperty.matched);
		// otherArticle was registered under the Article from a second graph lookup, and it hears
		// nothing of a's change.
		assertNull(otherArticle.matched);
	}

	@Test
	public void groupsRunTheirActionsInOrderAsOftenAsTheirLoopCountSays() throws Exception {
		// A sequence waits for each action to be done (here later, on another thread) before the next.
		Overlay a = new Overlay("a", article, true);
		// Slow overlay with a two-loop sequence: the ordered log shows each action finish (the "."
		// entry) before the next one is asked, which gives 2 loops × 2 actions × 2 entries = 8.
		a.bind(OnEventOverlayBinding.Type.CLICK, null, group(OverlayActionGroup.Type.SEQUENCE, 2, new StartOverlayAction(), new PauseOverlayAction()));
		a.fire(OnEventOverlayBinding.Type.CLICK);
		awaitLog(true, "a:Start", "a:Start.", "a:Pause", "a:Pause.", "a:Start", "a:Start.", "a:Pause", "a:Pause.");

		// Loop count 0 runs nothing; a parallel group runs all its actions each loop, also when it
		// has a single action.
		Overlay b = new Overlay("b", article, false);
		// Loop count 0: the Stop never runs, so b's CLICK adds nothing to the log.
		b.bind(OnEventOverlayBinding.Type.CLICK, null, group(OverlayActionGroup.Type.SEQUENCE, 0, new StopOverlayAction()));
		// Parallel group with two loops: Start and Pause each run twice, so four entries in any
		// order.
		b.bind(OnEventOverlayBinding.Type.DOUBLECLICK, null, group(OverlayActionGroup.Type.PARALLEL, 2, new StartOverlayAction(), new PauseOverlayAction()));
		b.bind(OnEventOverlayBinding.Type.ENTERVIEW, null, group(OverlayActionGroup.Type.PARALLEL, 0, new ResetOverlayAction()));
		// Two ENTERVIEW bindings: the zero-loop Reset adds nothing and the two-loop Stop adds two.
		// With the DOUBLECLICK group, that makes the six entries below.
		b.bind(OnEventOverlayBinding.Type.ENTERVIEW, null, group(OverlayActionGroup.Type.PARALLEL, 2, new StopOverlayAction()));
		b.fire(OnEventOverlayBinding.Type.CLICK);
		b.fire(OnEventOverlayBinding.Type.DOUBLECLICK);
		b.fire(OnEventOverlayBinding.Type.ENTERVIEW);
		awaitLog(false, "b:Pause", "b:Pause", "b:Start", "b:Start", "b:Stop", "b:Stop");

		// A negative loop count repeats until the overlay is unregistered.
		Overlay c = new Overlay("c", article, true);
		// Loop count -1 on a slow overlay: Start repeats about every 20 ms, and each round adds
		// two entries.
		c.bind(OnEventOverlayBinding.Type.ENTERVIEW, null, group(OverlayActionGroup.Type.SEQUENCE, -1, new StartOverlayAction()));
		c.fire(OnEventOverlayBinding.Type.ENTERVIEW);
		// Six entries mean at least three full rounds have run.
		await(() -> log.size() >= 6);
		service.unregisterOverlay(article, c.model);
		// The first sleep lets an in-flight helper thread add its "." entry; after that the size
		// must stay the same.
		Thread.sleep(100);
		int size = log.size();
		Thread.sleep(200);
		assertEquals(size, log.size());
	}

	@Test
	public void unregisteringAnOverlayWithRunningTasksStartsTheQueuedOnes() throws Exception {
		// Four sleeping tasks of a fill the scheduler, so the task of b waits in the queue.
		Overlay a = new Overlay("a", article, false);
		// Each binding is a one-action sequence that sleeps 2000 ms. The test relies on four of
		// these occupying every slot, so b's task cannot start.
		for (int i = 0; i < 4; i++) {
			SleepOverlayAction sleep = new SleepOverlayAction();
			sleep.timeInMs = 2000;
			a.bind(OnEventOverlayBinding.Type.CLICK, null, group(OverlayActionGroup.Type.SEQUENCE, 1, sleep));
		}
		Overlay b = new Overlay("b", article, false);
		b.bind(OnEventOverlayBinding.Type.CLICK, null, new StartOverlayAction());
		a.fire(OnEventOverlayBinding.Type.CLICK);
		b.fire(OnEventOverlayBinding.Type.CLICK);
		Thread.sleep(200);
		assertTrue(log.toString(), log.isEmpty());

		// Cancelling the tasks of a frees their slots for b.
		service.unregisterOverlay(article, a.model);
		// b's queued Start runs only after a's tasks are cancelled by unregistering a.
		awaitLog(false, "b:Start");
	}

	/**
	 * Builds a group of the given type and loop count from a fixed-size list of the actions.
	 */
	private static OverlayActionGroup group(OverlayActionGroup.Type type, int loopCount, BaseOverlayAction... actions) {
		OverlayActionGroup group = new OverlayActionGroup(type);
		group.loopCount = loopCount;
		group.actions = Arrays.asList(actions);
		return group;
	}

	/** Waits for the log to hold these entries (in this order when ordered), then clears it. */
	private void awaitLog(boolean ordered, String... expected) throws Exception {
		List<String> want = new ArrayList<>(Arrays.asList(expected));
		// Waits for at least as many entries as expected.
		await(() -> log.size() >= want.size());
		// The extra 100 ms lets any surplus entries arrive, so the equality check below catches
		// them.
		Thread.sleep(100);
		synchronized (log) {
			if (!ordered) {
				// Unordered checks sort both lists and compare them as multisets. For example,
				// ["b:Start","b:Pause"] equals ["b:Pause","b:Start"], but duplicate counts must
				// still agree.
				Collections.sort(want);
				Collections.sort(log);
			}
			assertEquals(want, log);
			log.clear();
		}
	}

	/**
	 * Polls every 10 ms and fails with "timed out" after 10 s; an exception thrown by the
	 * condition propagates.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	private static <T> T get(Class<T> type) {
		// Looks the instance up from the application's object graph.
		return MainApplication.getApplication().getApplicationGraph().get(type);
	}

	/**
	 * A bindable overlay registered with the service, that logs each action it is asked to run
	 * ("id:Action"), and when it is slow also when it reports it done ("id:Action.").
	 */
	private class Overlay extends View implements IBindableOverlayView, IOverlayActionTarget {
		final ButtonOverlay model;
		final Article article;
		final boolean slow;
		/**
		 * The service reads these signals through getPropertyChangeSignal and getEventSignal, and
		 * subscribes to them when the overlay registers.
		 */
		final SignalFactory.SignalImpl<PropertyChange> changes = new SignalFactory().createSignal();
		final SignalFactory.SignalImpl<Event> events = new SignalFactory().createSignal();
		/**
		 * Null until handleMatch is first called. It is volatile because the test reads it, and
		 * the service's calling thread is not fixed.
		 */
		volatile Boolean matched;

		Overlay(String id, Article article, boolean slow) {
			super(RuntimeEnvironment.getApplication());
			this.model = new ButtonOverlay(id);
			this.article = article;
			this.slow = slow;
			service.registerOverlay(article, model, this);
		}

		void bind(OnEventOverlayBinding.Type type, String target, BaseOverlayAction action) {
			OnEventOverlayBinding binding = new OnEventOverlayBinding(type);
			binding.target = target;
			binding.action = action;
			model.bindings.add(binding);
		}

		void watch(String target, String attribute, String value) {
			MatchOverlayBinding binding = new MatchOverlayBinding();
			binding.target = target;
			binding.attributeToMatch = attribute;
			binding.valueToMatch = value;
			// The attribute to set is fixed here; handleMatch only records whether the value
			// matched.
			binding.attributeToSet = "selected";
			model.bindings.add(binding);
		}

		void fire(OnEventOverlayBinding.Type type) {
			Event event = new Event();
			event.type = type;
			event.view = this;
			events.dispatch(event);
		}

		void change(String name, String value) {
			PropertyChange change = new PropertyChange();
			change.view = this;
			change.name = name;
			change.value = value;
			changes.dispatch(change);
		}

		@Override
		public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType) {
			// Builds the entry from the id and the class name minus "OverlayAction"; for example,
			// StartOverlayAction on overlay a gives "a:Start".
			String entry = model.id + ":" + action.getClass().getSimpleName().replace("OverlayAction", "");
			log.add(entry);
			if (!slow) {
				// Fast overlays report done on the calling thread before returning.
				delegate.done();
				return;
			}
			// Slow overlays report done 20 ms later from a new thread. If that thread is
			// interrupted, it returns without logging the "." entry and without calling done.
			new Thread(() -> {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
				log.add(entry + ".");
				delegate.done();
			}).start();
		}

		public void handleMatch(MatchOverlayBinding binding, boolean isMatch) { matched = isMatch; }
		public Signal<PropertyChange> getPropertyChangeSignal() { return changes; }
		public Signal<Event> getEventSignal() { return events; }
		public void registerChildrenForBinding(OverlayBindingActionService actionService) { }
		public void unregisterChildrenForBinding(OverlayBindingActionService actionService) { }
		public ButtonOverlay getData() { return model; }
		public Article getArticle() { return article; }
		public View getView() { return this; }
		public boolean setLayerType(int layerType) { return false; }
		public IContentLifecycle getLifecycleDelegate() { return null; }
		public int getMemoryEstimate(IContentLifecycle.LifecycleState state) { return 0; }
	}
}
