package com.syvatro.staug.content.overlays.binding;

import android.view.View;

import com.syvatro.staug.content.overlays.IOverlayView;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.BindableOverlay;
import com.syvatro.staug.foliomodel.IOverlayBinding;
import com.syvatro.staug.foliomodel.MatchOverlayBinding;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.Overlay;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Folio;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the overlay views of the current folio by article and overlay id, and turns the events and
 * property changes of bindable overlays into their bindings: event bindings become action tasks on
 * a shared scheduler, match bindings are evaluated on the overlays that declared them.
 */
@Singleton
public class OverlayBindingActionService {

	/**
	 * Action tasks block while they sleep or wait for their target, so a few run side by side.
	 */
	private static final int MAX_SIMULTANEOUS_TASKS = 4;

	private final OverlayActionTaskScheduler _scheduler;
	/**
	 * Maps article, then overlay id, to the registered view. It is guarded by this, and an
	 * article's map is removed once it empties.
	 */
	private final Map<Article, Map<String, View>> _viewsByArticle = new HashMap<Article, Map<String, View>>();
	private Folio _currentFolio = null;

	/**
	 * Held here because signals keep their handlers weakly; one handler serves every view, the
	 * payload naming the view that fired.
	 */
	private final Signal.Handler<IBindableOverlayView.Event> _eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
		@Override
		public void onDispatch(IBindableOverlayView.Event event) {
			handleEvent(event);
		}
	};

	private final Signal.Handler<IBindableOverlayView.PropertyChange> _propertyChangeHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
		@Override
		public void onDispatch(IBindableOverlayView.PropertyChange change) {
			handlePropertyChange(change);
		}
	};

	@Inject
	public OverlayBindingActionService(BackgroundExecutor executor) {
		_scheduler = new OverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
	}

	/**
	 * Changing folios cancels every pending action and forgets all registered overlays.
	 */
	public void setCurrentFolio(Folio folio) {
		// Views are collected under the lock and detached after it is released, because detaching
		// calls into the views.
		List<View> dropped = new ArrayList<View>();
		synchronized (this) {
			// Identity check: setting the same folio again keeps its pending actions and its
			// registrations.
			if (folio == _currentFolio) {
				return;
			}
			_scheduler.cancelAll();
			for (Map<String, View> views : _viewsByArticle.values()) {
				dropped.addAll(views.values());
			}
			_viewsByArticle.clear();
			_currentFolio = folio;
		}
		for (View view : dropped) {
			detach(view);
		}
	}

	/**
	 * Called on every lifecycle step, so registering the same view again does nothing. A new view
	 * for the same overlay replaces the old one.
	 */
	public void registerOverlay(Article article, Overlay overlay, View view) {
		View previous;
		synchronized (this) {
			Map<String, View> views = _viewsByArticle.get(article);
			if (views == null) {
				views = new HashMap<String, View>();
				_viewsByArticle.put(article, views);
			}
			// put returns the view that held this id before; the code below compares it with the
			// new view.
			previous = views.put(overlay.id, view);
		}
		// The same view again already has its handlers attached, and they must not be added twice.
		if (previous == view) {
			return;
		}
		if (previous != null) {
			// The replaced view's handlers come off before the new view's handlers go on.
			detach(previous);
		}

		if (view instanceof IBindableOverlayView) {
			IBindableOverlayView bindable = (IBindableOverlayView) view;
			bindable.getEventSignal().add(_eventHandler);
			bindable.getPropertyChangeSignal().add(_propertyChangeHandler);
			bindable.registerChildrenForBinding(this);
		}
	}

	/**
	 * Forgets the overlay and cancels the actions its events started.
	 */
	public void unregisterOverlay(Article article, Overlay overlay) {
		View view = null;
		synchronized (this) {
			Map<String, View> views = _viewsByArticle.get(article);
			if (views != null) {
				view = views.remove(overlay.id);
				if (views.isEmpty()) {
					_viewsByArticle.remove(article);
				}
			}
			// Cancels by id even when no view was registered, so the actions started by this
			// overlay's events stop either way.
			_scheduler.cancelTasksById(overlay.id);
		}
		if (view != null) {
			detach(view);
		}
	}

	public synchronized View getOverlayById(Article article, String id) {
		Map<String, View> views = _viewsByArticle.get(article);
		return views != null ? views.get(id) : null;
	}

	public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type type, String overlayId) {
		_scheduler.cancelTasksByIdAndEventType(overlayId, type);
	}

	private void detach(View view) {
		if (view instanceof IBindableOverlayView) {
			IBindableOverlayView bindable = (IBindableOverlayView) view;
			bindable.getEventSignal().remove(_eventHandler);
			bindable.getPropertyChangeSignal().remove(_propertyChangeHandler);
			bindable.unregisterChildrenForBinding(this);
		}
	}

	/**
	 * Schedules the action of every event binding of the firing overlay that matches the event type.
	 * A binding with a target runs its action on that overlay, unless the action names its own.
	 */
	private synchronized void handleEvent(IBindableOverlayView.Event event) {
		// Runs under the lock. getOverlayById below takes the same lock again, which Java's
		// reentrant monitors allow.
		Overlay overlay = event.view.getData();
		if (!(overlay instanceof BindableOverlay)) {
			return;
		}
		for (IOverlayBinding binding : ((BindableOverlay) overlay).bindings) {
			if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == event.type) {
				OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
				IOverlayView sender = event.view;
				if (eventBinding.target != null) {
					View target = getOverlayById(event.view.getArticle(), eventBinding.target);
					// A target that is not registered for this article, or is not an overlay view,
					// drops only this binding; the loop goes on to the next.
					if (!(target instanceof IOverlayView)) {
						DpsLog.w(DpsLogCategory.OVERLAYS, "Bindings - target '%s' of overlay '%s' is not loaded", eventBinding.target, overlay.id);
						continue;
					}
					sender = (IOverlayView) target;
				}
				// Tasks are keyed by the firing overlay's id and the event type, which
				// unregisterOverlay and cancelEventTasksForOverlay cancel by. A null task
				// schedules nothing.
				Runnable task = OverlayActionTasks.createTaskForAction(eventBinding.action, sender, overlay.id, event.type, this);
				if (task != null) {
					DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - '%s' fired %s", overlay.id, event.type);
					_scheduler.schedule(task, overlay.id, event.type);
				}
			}
		}
	}

	/**
	 * Evaluates the match bindings that watch the changed property of the firing overlay, on the
	 * registered overlays of the same article that declared them.
	 */
	private void handlePropertyChange(IBindableOverlayView.PropertyChange change) {
		String sourceId = change.view.getData().id;
		List<IBindableOverlayView> owners = new ArrayList<IBindableOverlayView>();
		List<MatchOverlayBinding> matches = new ArrayList<MatchOverlayBinding>();
		synchronized (this) {
			Map<String, View> views = _viewsByArticle.get(change.view.getArticle());
			if (views == null) {
				return;
			}
			for (View view : views.values()) {
				if (view instanceof IBindableOverlayView && ((IBindableOverlayView) view).getData() instanceof BindableOverlay) {
					IBindableOverlayView owner = (IBindableOverlayView) view;
					for (IOverlayBinding binding : ((BindableOverlay) owner.getData()).bindings) {
						if (binding instanceof MatchOverlayBinding
							&& sourceId.equals(((MatchOverlayBinding) binding).target)
							&& change.name.equals(((MatchOverlayBinding) binding).attributeToMatch)) {
							// owners and matches are parallel lists. An owner appears once for
							// each of its bindings that matches.
							owners.add(owner);
							matches.add((MatchOverlayBinding) binding);
						}
					}
				}
			}
		}
		// Called outside the lock: the owners may post to their own threads or call back in here.
		for (int i = 0; i < owners.size(); i++) {
			// Objects.equal is null-safe: a null value matches only a null valueToMatch.
			owners.get(i).handleMatch(matches.get(i), Objects.equal(change.value, matches.get(i).valueToMatch));
		}
	}
}
