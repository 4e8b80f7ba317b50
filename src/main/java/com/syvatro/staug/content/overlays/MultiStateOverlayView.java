/*
 * Shows one state of a multi-state overlay at a time by stacking one full-size child view per
 * state and hiding the others with visibility blockers keyed to this view. A state change can come
 * from a swipe, a binding action, slideshow playback or a reset. It sets _currentState and _index,
 * tells the neighbouring state views which lifecycle band they are in by circular distance, and
 * waits for the new view to report ready. Then it either crossfades through SlideshowAnimator or
 * swaps the views at once. The nested lifecycle delegate passes the overlay's own lifecycle
 * changes down to the state views and fires ENTERVIEW once. PlaySlideshowTask steps through the
 * states on a timer, and a Snapshot in the data store carries the current state across view
 * recreation.
 */
package com.syvatro.staug.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.syvatro.staug.analytics.overlays.ITrackableOverlay;
import com.syvatro.staug.analytics.overlays.OverlayStartTracker;
import com.syvatro.staug.analytics.overlays.OverlayTracker;
import com.syvatro.staug.content.IContent;
import com.syvatro.staug.content.IScalableContent;
import com.syvatro.staug.content.delegates.ContentLifecycleDelegate;
import com.syvatro.staug.content.delegates.IContentLifecycle;
import com.syvatro.staug.content.delegates.IContentLifecycle.LifecycleState;
import com.syvatro.staug.content.delegates.IContentLifecycle.ReadyState;
import com.syvatro.staug.content.overlays.binding.IBindableOverlayView;
import com.syvatro.staug.content.overlays.binding.IOverlayActionTarget;
import com.syvatro.staug.content.overlays.binding.OverlayBindingActionService;
import com.syvatro.staug.debug.log.DpsLog;
import com.syvatro.staug.debug.log.DpsLogCategory;
import com.syvatro.staug.foliomodel.ChangeStateOverlayAction;
import com.syvatro.staug.foliomodel.IOverlayBinding;
import com.syvatro.staug.foliomodel.MatchOverlayBinding;
import com.syvatro.staug.foliomodel.MultiStateOverlay;
import com.syvatro.staug.foliomodel.MultiStateOverlay.State;
import com.syvatro.staug.foliomodel.MultiStateOverlay.SwipeBehavior;
import com.syvatro.staug.foliomodel.NextStateOverlayAction;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding.Type;
import com.syvatro.staug.foliomodel.OverlayAction;
import com.syvatro.staug.foliomodel.PlaySlideshowOverlayAction;
import com.syvatro.staug.foliomodel.ResetOverlayAction;
import com.syvatro.staug.foliomodel.StopOverlayAction;
import com.syvatro.staug.foliomodel.parser.OverlayType;
import com.syvatro.staug.folioview.controller.WindowLocation;
import com.syvatro.staug.folioview.gesture.HasOnDoubleTapListener;
import com.syvatro.staug.folioview.gesture.HasOnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener.ScrollDescriptor;
import com.syvatro.staug.folioview.gesture.OnGestureListener.SimpleOnGestureListener;
import com.syvatro.staug.folioview.gesture.OnGestureListener.Vector2D;
import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.Orientation;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.Signal.Handler;
import com.syvatro.staug.signal.SignalFactory;
import com.syvatro.staug.utils.ActivityLifecycleService;
import com.syvatro.staug.utils.DpsIterator;
import com.syvatro.staug.utils.DpsIterator.TraversalType;
import com.syvatro.staug.utils.UiUtils;
import com.syvatro.staug.utils.concurrent.ThreadUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Most state-changing methods lock this view and also _animationLock, which SlideshowAnimator
 * shares, so a switch and the start or end of an animation never interleave.
 */
public class MultiStateOverlayView extends ViewGroup implements
		ITrackableOverlay,
		IScalableContent, 
		IOverlayView,
		IBindableOverlayView,
		IOverlayActionTarget,
		HasOnDoubleTapListener,
		HasOnGestureListener {

	// memory factors
	private enum Window {
		/**
		 * Each number is how many circular-distance steps fall into that band, counted outward
		 * from the current state. With IN_VIEW(1,0,1,0), distance 0 gets onInView, distance 1 gets
		 * onFar(0) because the far limit is 1+0+1=2, and distance 2 ends the walk. With NEAR,
		 * distance 0 gets onNear(0) and distance 1 gets onFar(0). With FAR, distance 0 gets
		 * onFar(0) and distance 1 gets onOutside. With OUTSIDE, distances 0 and 1 both get
		 * onOutside.
		 */
		IN_VIEW(1, 0, 1, 0), NEAR(0, 1, 1, 0), FAR(0, 0, 1, 1), OUTSIDE(0, 0, 0, 2);
		public final int inView;
		public final int near;
		public final int far;
		public final int outside;

		private Window(final int inView, final int near, final int far, final int outside) {
			this.inView = inView;
			this.near = near;
			this.far = far;
			this.outside = outside;
		}
	};

	/**
	 * doScroll adds up horizontal deltas until the total passes this bound in either direction.
	 * With deltas of 8, 8 and 8, the total is 24 after the third, which is over 20, so exactly one
	 * state change happens for that gesture.
	 */
	private final int _minimumOnScrollDistanceX = 20;

	/**
	 * Set when didFinishLoadNewState runs before the view has a Handler. onAttachedToWindow clears
	 * it and repeats the finishing step for the current state.
	 */
	private boolean _needsLoadOnAttach = false;

	/**
	 * Set by processEnterView when the current state view is not yet FULL. The next
	 * didFinishLoadNewState on an attached view fires the delayed ENTERVIEW and clears it.
	 */
	private boolean _needsDispatchEnterViewOnLoad = false;

	private Article _article = null;
	private MultiStateOverlay _overlay;
	private final Orientation _orientation;
	private final ThreadUtils _threadUtils;
	private final OverlayFactory _overlayFactory;

	/**
	 * Both lists follow the iteration order of _overlay.states. getDefaultState uses them to map a
	 * default state that has no children here to the state at the same position in this
	 * orientation.
	 */
	private List<State> _statesInThisOrientation = new ArrayList<State>();
	private List<State> _statesInOtherOrientation = new ArrayList<State>();
	private final ActivityLifecycleService _activityLifecycleService;
	private final SignalFactory _signalFactory;
	private final OverlayBindingActionService _bindingService;
	/**
	 * The crossfade that is running now. It is set inside the runnable posted by startAnimations
	 * and cleared by that animator's completion handler, with _animationLock held in both places.
	 */
	private SlideshowAnimator _animator;
	private final OverlayStartTracker _tracker;
	private final ContentLifecycleDelegate _lifecycleDelegate;
	/**
	 * The slideshow that is playing or paused. executePlayAction compares a newly built task with
	 * it through equals to choose between toggling this one and replacing it.
	 */
	private PlaySlideshowTask _playSlideshowTask;
	private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
	private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
	private final SignalFactory.SignalImpl<Event> _eventSignal;
	/**
	 * Carries the newly shown StateView after a non-animated switch that asks for notification,
	 * and after each crossfade ends. PlaySlideshowTask listens to it to schedule its next step.
	 */
	private final SignalFactory.SignalImpl<StateView> _stateChangedSignal;

	/**
	 * Set once in the constructor from CLICK and DOUBLECLICK bindings. Together with the swipe
	 * setting, these flags decide whether onDown claims a gesture at all.
	 */
	private boolean _willRespondToTap = false;
	private boolean _willRespondToDoubleTap = false;

	/**
	 * Keeps ENTERVIEW to one dispatch until resetToInitialState(true) clears it. It is saved in
	 * the Snapshot, so a recreated view does not fire ENTERVIEW again.
	 */
	private boolean _processedEnterView = false;

	/**
	 * Position of the current state's view in _stateViews, or -1 when there is no current state.
	 * Every circular-distance calculation measures from this value.
	 */
	private int _index = -1;
	private State _currentState = null;

	/**
	 * Keyed by State.id and holding only the states that have children in this orientation.
	 */
	private final Map<String, StateView> _stateViewsById;
	/**
	 * Insertion order here sets what "next" and "previous" mean and is the index space used by
	 * _index.
	 */
	private final List<StateView> _stateViews;
	/**
	 * The state views that loadStates handled in its most recent pass, including the skipped one.
	 * In the next pass, views that are not reached again are sent outside.
	 */
	private final HashSet<StateView> _loadedStates;
	// last window passed to loadStates: inView, near, far, outside, skipped index
	private final int[] _lastLifecycleWindows = new int[5];
	/**
	 * Stored per overlay on exit-far and read back while the state views are being built. A
	 * recreated view therefore resumes the same state, the ENTERVIEW flag and the start-tracking
	 * flag.
	 */
	private static final class Snapshot {
		String currentId;
		boolean processedEnterView;
		boolean haveTrackedOverlayStart;
	}


	/**
	 * Also passed to every SlideshowAnimator as its synchronizer, so animator start and
	 * termination are serialized with state switches.
	 */
	private final Object _animationLock = new Object();

	/**
	 * When the activity pauses, this pauses any slideshow and clears the start-tracked flag so the
	 * next start is counted again. It is added in the constructor, removed and re-added on attach
	 * so it is never registered twice, and removed on detach.
	 */
	private Handler<Activity> _pausedHandler = new Handler<Activity>() {
		@Override
		public void onDispatch(final Activity activity) {
			if (_playSlideshowTask != null) {
				_playSlideshowTask.pause();
			}
			_tracker.setStartAlreadyTracked(false);
		}

	};

	/**
	 * A state with no children for an orientation counts as absent there. It gets no StateView and
	 * is left out of that orientation's list.
	 */
	private static boolean shouldHideState(final State state, final Orientation orientation) {
		return (orientation == Orientation.LANDSCAPE ? state.landscapeChildren
				: state.portraitChildren).isEmpty();
	}

	/**
	 * Walks outward from index, higher indexes first and wrapping around, and gives each state
	 * view the lifecycle call its band earns. The window is recorded in _lastLifecycleWindows for
	 * processAnySkippedStates. skippedIndex is the previously current view. It stays loaded but
	 * gets no call here, so a view that is on its way out is not sent outside in the middle of a
	 * transition.
	 */
	private void loadStates(final int index, final Window window, final int skippedIndex) {
		_lastLifecycleWindows[0] = window.inView;
		_lastLifecycleWindows[1] = window.near;
		_lastLifecycleWindows[2] = window.far;
		_lastLifecycleWindows[3] = window.outside;
		_lastLifecycleWindows[4] = skippedIndex;

		// mark loaded states that we haven't updated this time
		final Set<StateView> idleStates = (Set<StateView>) _loadedStates.clone();
		_loadedStates.clear();

		final WindowLocation windowLocation = _lifecycleDelegate.getWindowLocation();

		// With no current state the walk is skipped, so every previously loaded view except the
		// skipped one is treated as idle.
		if (index >= 0) {
			final DpsIterator<StateView> it =
					new DpsIterator<StateView>(_stateViews, index, TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
			while (it.hasNext()) {
				final int newIndex = it.getIndexOfNextItem();
				final int indexDelta = Math.abs(index - newIndex);
				// circular distance: the first view is also next to the last
				// view
				final int circularIndexDelta = Math.min(indexDelta, _stateViews.size() - indexDelta);
				final StateView stateView = it.next();
				// A view already handled in this pass means the traversal has reached it from the
				// other side. Stopping here keeps each view to one lifecycle call per pass.
				if (_loadedStates.contains(stateView)) {
					// gone through a circular array
					break;
				}
				// The outgoing view is kept in the loaded set and out of the idle set without a
				// call. processAnySkippedStates settles its band after the transition.
				if (newIndex == skippedIndex) {
					_loadedStates.add(stateView);
					idleStates.remove(stateView);
					continue;
				}

				if (window.inView > 0 && circularIndexDelta < window.inView) {
					_loadedStates.add(stateView);
					idleStates.remove(stateView);
					stateView.getLifecycleDelegate().onInView();
				}
				else if (window.near > 0 && circularIndexDelta < window.inView + window.near) {
					_loadedStates.add(stateView);
					idleStates.remove(stateView);
					// The offset passed is the distance beyond the in-view band. In the NEAR
					// window, the current view at distance 0 gets onNear(0).
					stateView.getLifecycleDelegate().onNear(circularIndexDelta - window.inView, windowLocation);
				}
				else if (window.far > 0 && circularIndexDelta < window.inView + window.near + window.far) {
					_loadedStates.add(stateView);
					idleStates.remove(stateView);
					stateView.getLifecycleDelegate().onFar(circularIndexDelta - window.inView - window.near,
							windowLocation);
				}
				else if (window.outside > 0
						&& circularIndexDelta < window.inView + window.near + window.far + window.outside) {
					_loadedStates.add(stateView);
					idleStates.remove(stateView);
					stateView.getLifecycleDelegate().onOutside();
				}
				else {
					// The first view beyond every band ends the walk. Any views past it that were
					// loaded before stay in idleStates and are sent outside below.
					break;
				}
			}
		}
		// always add the last skipped index to load states
		if (skippedIndex > -1 && skippedIndex < _stateViews.size()) {
			final StateView stateView = _stateViews.get(skippedIndex);
			_loadedStates.add(stateView);
			idleStates.remove(stateView);
		}

		if (!idleStates.isEmpty()) {
			for (final StateView stateView : idleStates) {
				stateView.getLifecycleDelegate().onOutside();
				stateView.getLifecycleDelegate().onUnfocus();
			}
		}
		// if the MSO is focused, focus the current state and unfocus the
		// other loaded ones
		if (index >= 0 && getLifecycleDelegate().isFocused()) {
			final StateView toFocusView = _stateViews.get(index);
			for (final StateView loadedState : _loadedStates) {
				if (loadedState == toFocusView) {
					loadedState.getLifecycleDelegate().onFocus();
				}
				else {
					loadedState.getLifecycleDelegate().onUnfocus();
				}
			}
		}
	}

	/**
	 * Runs when a transition finishes. It gives the previously current view the call its distance
	 * from the new _index earns under the last recorded window. Example: IN_VIEW window with 6
	 * views, moving from 2 to 3, gives distance 1 and onFar(0). A view beyond every band is
	 * dropped from the loaded set and sent outside. The recorded skipped index stays until the
	 * next loadStates, so calling this again repeats the same result.
	 */
	private void processAnySkippedStates() {
		final int skippedIndex = this._lastLifecycleWindows[4];
		if (skippedIndex > -1) {
			final int inView = this._lastLifecycleWindows[0];
			final int near = this._lastLifecycleWindows[1];
			final int far = this._lastLifecycleWindows[2];
			final int outside = this._lastLifecycleWindows[3];

			final StateView skippedView = _stateViews.get(skippedIndex);

			final int skippedIndexDelta = Math.abs(this._index - skippedIndex);
			// circular distance: the first view is also next to the last view
			final int circularIndexDelta = Math.min(skippedIndexDelta, this._stateViews.size() - skippedIndexDelta);

			if (inView > 0 && circularIndexDelta < inView) {
				skippedView.getLifecycleDelegate().onInView();
			}
			else if (near > 0 && circularIndexDelta < inView + near) {
				final WindowLocation windowLocation = _lifecycleDelegate.getWindowLocation();
				skippedView.getLifecycleDelegate().onNear(circularIndexDelta - inView, windowLocation);
			}
			else if (far > 0 && circularIndexDelta < inView + near + far) {
				final WindowLocation windowLocation = _lifecycleDelegate.getWindowLocation();
				skippedView.getLifecycleDelegate().onFar(circularIndexDelta - inView - near, windowLocation);
			}
			else if (outside > 0 && circularIndexDelta < inView + near + far + outside) {
				skippedView.getLifecycleDelegate().onOutside();
			}
			else {
				_loadedStates.remove(skippedView);
				skippedView.getLifecycleDelegate().onOutside();
			}
		}

	}

	/**
	 * Fields are set in order: the collections must exist before initializeStateViews, which
	 * builds the children, restores any saved state and runs the first loadStates. The gesture
	 * listener is built after that, and the pause handler is registered last.
	 */
	MultiStateOverlayView(final Article article, final MultiStateOverlay overlay, final IOverlayDataStore store,
			final Context context, final Orientation orientation, final OverlayFactory overlayFactory,
			final ActivityLifecycleService activityLifecycleService,
			final PlaySlideshowTaskFactory playSlideshowTaskFactory,
			final SignalFactory signalFactory, final ThreadUtils threadUtils,
			final OverlayBindingActionService bindingService) {
		super(context);

		_article = article;
		_overlay = overlay;
		_orientation = orientation;
		_threadUtils = threadUtils;
		_overlayFactory = overlayFactory;
		_activityLifecycleService = activityLifecycleService;
		_signalFactory = signalFactory;
		_bindingService = bindingService;

		_tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);

		_lifecycleDelegate = new MsoLifecycleDelegate(this, _bindingService, store, signalFactory);
		// A hidden-until-triggered overlay starts with no state to load, so it is marked fully
		// ready here. In other cases FULL is set once a state view reports ready.
		if (_overlay.hiddenUntilTriggered) {
			_lifecycleDelegate.setReadyState(ReadyState.FULL);
		}

		if(overlay.contentDescriptionForAutomation != null) {
				setContentDescription(overlay.contentDescriptionForAutomation);
		}
		
		_playSlideshowTaskFactory = playSlideshowTaskFactory;
		_propertyChangeSignal = signalFactory.createSignal();
		_eventSignal = signalFactory.createSignal();
		_stateChangedSignal = signalFactory.createSignal();
		 
		_stateViewsById = new HashMap<String, StateView>();
		_stateViews = new ArrayList<StateView>();
		_loadedStates = new HashSet<StateView>();

		initializeStateViews(store);

		// FIXME this is ignoring whether or not the bindings actually exist/are
		// impacted
		if (_overlay.bindings != null) {
			// Only the binding types are checked, and any number of CLICK or DOUBLECLICK bindings
			// sets the same flag.
			for (final IOverlayBinding binding : _overlay.bindings) {
				if (binding instanceof OnEventOverlayBinding) {
					final OnEventOverlayBinding onEvent = (OnEventOverlayBinding) binding;
					if (onEvent.type == Type.CLICK) {
						_willRespondToTap = true;
					}
					else if (onEvent.type == Type.DOUBLECLICK) {
						_willRespondToDoubleTap = true;
					}
				}
			}
		}
		_gestureListener = new SimpleOnGestureListener() {
			// Reverse swipe behaviours subtract each horizontal delta instead of adding it, so a
			// given finger movement goes to the opposite neighbour.
			final boolean reverseSwipeGestures = _overlay.swipeBehavior == SwipeBehavior.HORIZONTAL_REVERSE
					|| _overlay.swipeBehavior == SwipeBehavior.VERTICAL_REVERSE;
			final boolean swipeToChangeState = _overlay.swipeBehavior != SwipeBehavior.NONE;
			// The fields below are per-gesture state and are reset in onDown.
			boolean swipeToChangeResponded = false;
			int cummulativeScroll = 0;
			// Three values: null while the direction is undecided, true once the gesture is
			// horizontal and consumed here, false once it is vertical and left to the parent.
			Boolean consumeScrolls = null;

			@Override
			public boolean onDown(final MotionEvent e) {
				// Returning true claims the gesture so later events arrive. When nothing would
				// respond, returning false lets the parent handle it.
				if (swipeToChangeState || _willRespondToTap || _willRespondToDoubleTap) {
					cummulativeScroll = 0;
					swipeToChangeResponded = false;
					consumeScrolls = null;
					return true;
				}

				return false;
			}

			@Override
			public boolean onSingleTapConfirmed(final MotionEvent e) {
				if (_willRespondToTap) {
					handleTap();
				}
				return _willRespondToTap;
			}

			@Override
			public boolean onDoubleTap(final MotionEvent e) {
				if (_willRespondToDoubleTap) {
					handleDoubleTap();
				}
				return _willRespondToDoubleTap;
			}

			@Override
			public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
				// A fling is consumed only when this gesture was already judged horizontal.
				if (consumeScrolls != null) {
					return consumeScrolls;
				}
				return false;
			}

			@Override
			public OnGestureListener.ScrollDescriptor canScroll(Vector2D velocity) {
				ScrollDescriptor ret = null;

				if (swipeToChangeState) {
					if (consumeScrolls == null || consumeScrolls) {
						ScrollDescriptor result = new ScrollDescriptor();

						// the first movement decides whether this gesture
						// is a horizontal swipe we consume
						if (consumeScrolls == null) {
							// Example: a first velocity of (5, 2) is horizontal and consumed. (2,
							// 5) sets consumeScrolls to false and returns null. (3, 3) leaves it
							// null, so the next movement decides.
							if (Math.abs(velocity.x) > Math.abs(velocity.y)) {
								consumeScrolls = true;
							} else {
								if (Math.abs(velocity.y) > Math.abs(velocity.x)) {
									consumeScrolls = false;
								}
								return ret;
							}
						}

						// Nothing is left as remaining delta, and the whole movement is reported
						// as consumed, so the parent does not scroll during a horizontal swipe.
						result.delta.x = 0;
						result.delta.y = 0;

						result.consumed.x = velocity.x;
						result.consumed.y = velocity.y;

						ret = result;
					}
				}

				return ret;
			}

			@Override
			public Vector2D doScroll(
					Vector2D current,
					Vector2D velocity,
					ScrollDescriptor result) {
				// Only the first time the threshold is crossed in a gesture changes the state.
				// Later movement is consumed but ignored until the next onDown.
				if (!swipeToChangeResponded) {
					if (reverseSwipeGestures) {
						cummulativeScroll -= velocity.x;
					}
					else {
						cummulativeScroll += velocity.x;
					}
					if (cummulativeScroll > _minimumOnScrollDistanceX) {
						swipeToChangeResponded = true;
						// A manual swipe ends any slideshow and counts as a start that was not
						// caused by ENTERVIEW.
						stopPlayingSlideshow();
						_tracker.trackStart(false);
						switchToNextState(_overlay.circularViewEnabled);
					}
					else if (cummulativeScroll < -_minimumOnScrollDistanceX) {
						swipeToChangeResponded = true;
						stopPlayingSlideshow();
						_tracker.trackStart(false);
						switchToPreviousState(_overlay.circularViewEnabled);
					}
				}
				return result.consumed;
			}

		};
		_activityLifecycleService.getActivityPausedSignal().add(_pausedHandler);
	}

	/**
	 * Relays each lifecycle transition of the overlay to its state views through loadStates with
	 * the matching window, passing -1 because no view is mid-transition. It pauses slideshow
	 * playback whenever the overlay leaves view.
	 */
	final private class MsoLifecycleDelegate extends OverlayLifecycleDelegate {
		private final IOverlayDataStore store;

		public MsoLifecycleDelegate(final IOverlayView overlayView,
				final OverlayBindingActionService bindingService,
				final IOverlayDataStore store,
				final SignalFactory signalFactory) {
			super(overlayView, bindingService, signalFactory);
			this.store = store;
		}

		@Override
		public void onNear(final int slidesToNext, final WindowLocation windowLocation) {
			super.onNear(slidesToNext, windowLocation);

			if (_playSlideshowTask != null) {
				_playSlideshowTask.pause();
			}

			loadStates(_index, Window.NEAR, -1);
		}

		@Override
		public void onInView() {
			super.onInView();
			_tracker.trackView();
			loadStates(_index, Window.IN_VIEW, -1);

			// Each entry into view republishes the current state to bindings before ENTERVIEW is
			// considered.
			dispatchStateChangeForBindings(_currentState);
			processEnterView();
		}

		@Override
		public void onFar(final int slidesToNext, final WindowLocation windowLocation) {
			super.onFar(slidesToNext, windowLocation);

			if (_playSlideshowTask != null) {
				_playSlideshowTask.pause();
			}

			loadStates(_index, Window.FAR, -1);
		}

		@Override
		public void onOutside() {
			super.onOutside();

			if (_playSlideshowTask != null) {
				_playSlideshowTask.pause();
			}

			loadStates(_index, Window.OUTSIDE, -1);
		}

		@Override
		public void onExitFar() {
			super.onExitFar();
			// Saves before the state views exit, so the Snapshot reflects the state that was on
			// screen.
			storeIntoDataStore(store);
			if (_playSlideshowTask != null) {
				_playSlideshowTask.pause();
			}

			for (final StateView stateView : _stateViews) {
				stateView.getLifecycleDelegate().onExitFar();
				stateView.getLifecycleDelegate().onUnfocus();
			}
		}

		@Override
		public void onFocus() {
			super.onFocus();

			final StateView stateView = getCurrentStateView();
			if (stateView != null) {
				stateView.getLifecycleDelegate().onFocus();
			}
			// don't resume playing slideshow
		}

		@Override
		public void onUnfocus() {
			super.onUnfocus();

			// Losing focus returns to the initial state with ENTERVIEW and tracking forgotten, so
			// they can fire again on the next visit.
			resetToInitialState();
			for (final StateView stateView : _stateViewsById.values()) {
				stateView.getLifecycleDelegate().onUnfocus();
			}

		}

		@Override
		public boolean removeVisibilityBlocker(Object o) {
			// A blocker on the overlay is copied to every state view. When the base delegate
			// reports the blocker removed, ENTERVIEW gets another chance to fire.
			for (final StateView stateView : _stateViewsById.values()) {
				stateView.getLifecycleDelegate().removeVisibilityBlocker(o);
			}

			if (super.removeVisibilityBlocker(o)) {
				processEnterView();
				return true;
			}
			return false;
		}

		@Override
		public boolean addVisibilityBlocker(Object o) {
			for (final StateView stateView : _stateViewsById.values()) {
				stateView.getLifecycleDelegate().addVisibilityBlocker(o);
			}

			return super.addVisibilityBlocker(o);
		}

		/**
		 * Fires ENTERVIEW at most once, and only while IN_VIEW with no blockers. If the current
		 * view is not FULL yet, the dispatch waits in _needsDispatchEnterViewOnLoad for
		 * didFinishLoadNewState.
		 */
		private void processEnterView() {
			if (_processedEnterView) {
				return;
			}

			if (_state == LifecycleState.IN_VIEW && _visibilityBlockers.isEmpty()) {
				_processedEnterView = true;

				final StateView stateView = getCurrentStateView();

				// wait until the current state view is fully loaded before
				// dispatching ENTERVIEW
				if (stateView != null && stateView.getLifecycleDelegate().getReadyState() != ReadyState.FULL) {
					_needsDispatchEnterViewOnLoad = true;
				}
				else {
					_needsDispatchEnterViewOnLoad = false;
					dispatchEvent(Type.ENTERVIEW);
				}
			}
		}

	}

	/**
	 * A single-use fade. When a fade-in view is given, only that view is animated from alpha 0 to
	 * 1. A fade-out animation is built only when there is no fade-in view. Termination runs once
	 * under the shared lock. It hides the fade-out view with a blocker and calls the handler with
	 * the fade-in view.
	 */
	static class SlideshowAnimator implements AnimationListener {
		private final MultiStateOverlayView _msoView;
		private final StateView _fadeInView;
		private final StateView _fadeOutView;
		private final Animation _fadeInAnimation;
		private final Animation _fadeOutAnimation;
		private final Object _synchronizer;
		private final boolean _needsSoftwareRendering;
		private boolean _isCanceled = false;
		private boolean _isFadeInDone = false;
		private boolean _isFadeOutDone = false;

		private Handler<StateView> _handler;

		public SlideshowAnimator(
				final MultiStateOverlayView msoView,
				final StateView fadeInView,
				final StateView fadeOutView,
				final int duration,
				final SignalFactory signalFactory,
				final Object synchronizer) {
			_msoView = msoView;
			_fadeInView = fadeInView;
			_fadeOutView = fadeOutView;

			if (fadeInView != null) {
				_fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
				_fadeInAnimation.setDuration(duration);
				_fadeInAnimation.setAnimationListener(this);
				_fadeOutAnimation = null;
			}
			else if (fadeOutView != null) {
				_fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
				_fadeOutAnimation.setDuration(duration);
				_fadeOutAnimation.setAnimationListener(this);
				_fadeInAnimation = null;
			}
			else {
				// Both views null is rejected, so exactly one of the two animations exists.
				throw new InvalidParameterException("Cannot create a crossfade animation without view objects");
			}

			_synchronizer = synchronizer;
			// The animation that was not built counts as done, so onAnimationEnd for the single
			// real animation completes the fade.
			_isFadeInDone = _fadeInAnimation == null;
			_isFadeOutDone = _fadeOutAnimation == null;
			// on API 15 the fading views are switched to software layers
			// while animating
			_needsSoftwareRendering = Build.VERSION.SDK_INT == 15;
		}

		public void setAnimationsCompleteHandler(final Handler<StateView> handler) {
			_handler = handler;
		}

		/**
		 * Nothing happens if the animator was already cancelled. Removing the blocker makes the
		 * fade-in view visible just as its alpha animation starts at 0.
		 */
		public void start() {
			synchronized (_synchronizer) {
				if (!_isCanceled) {
					if (_fadeInAnimation != null) {

						if (_needsSoftwareRendering) {
							_fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
						}
						_fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
						_fadeInView.getView().startAnimation(_fadeInAnimation);
					}
					if (_fadeOutAnimation != null) {

						if (_needsSoftwareRendering) {
							_fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
						}
						_fadeOutView.getView().startAnimation(_fadeOutAnimation);
					}
				}
			}
		}

		public void cancel() {
			terminate(false);
		}

		/**
		 * animationsDone is true when called from onAnimationEnd, which skips clearing the
		 * animations. cancel passes false, which clears them and restores hardware layers where
		 * software ones were set. Both paths hide the fade-out view and call the handler, and a
		 * second call does nothing.
		 */
		private void terminate(boolean animationsDone) {
			synchronized (_synchronizer) {
				if (!_isCanceled) {
					_isCanceled = true;

					if (!animationsDone) {
						if (_fadeInAnimation != null) {
							_fadeInView.getView().clearAnimation();
							_fadeInAnimation.cancel();
							if (_needsSoftwareRendering) {
								_fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
							}
						}

						if (_fadeOutAnimation != null) {
							_fadeOutView.getView().clearAnimation();
							_fadeOutAnimation.cancel();
							if (_needsSoftwareRendering) {
								_fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
							}
						}
					}

					if (_fadeOutView != null) {
						_fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
					}

					if (_handler != null) {
						// The handler receives the fade-in view, which is null for a fade-out-only
						// animator.
						_handler.onDispatch(_fadeInView);
					}
				}
			}
		}

		@Override
		public void onAnimationStart(final Animation animation) {
			// do nothing for now
		}

		@Override
		public void onAnimationEnd(final Animation animation) {
			if (animation == _fadeInAnimation) {
				_isFadeInDone = true;
			}
			else if (animation == _fadeOutAnimation) {
				_isFadeOutDone = true;
			}
			else {
				// Only this animator's own animations are expected. Any other animation throws.
				throw new InvalidParameterException("Animation unrecognized");
			}

			if (_isFadeInDone && _isFadeOutDone) {
				terminate(true);
			}
		}

		@Override
		public void onAnimationRepeat(final Animation animation) {
			// do nothing for now
		}

	}

	private void handleTap() {
		dispatchEvent(Type.CLICK);
	}

	private void handleDoubleTap() {
		dispatchEvent(Type.DOUBLECLICK);
	}

	/**
	 * Publishes the "state" property as the state's id, or null when no state is shown.
	 */
	private void dispatchStateChangeForBindings(final State state) {
		final PropertyChange propertyChange = new PropertyChange();
		propertyChange.name = "state";
		propertyChange.value = state != null ? state.id : null;
		propertyChange.view = this;
		_propertyChangeSignal.dispatch(propertyChange);
	}

	private void dispatchEvent(final Type type) {
		final Event event = new Event();
		event.type = type;
		event.view = this;

		_eventSignal.dispatch(event);
	}

	/**
	 * The same object serves as both the gesture listener and the double-tap listener.
	 */
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycleDelegate;
	}

	@Override
	public OverlayTracker getTracker() {
		return _tracker;
	}

	/**
	 * Completes a switch once the new state view is ready. If the view is not attached yet, this
	 * is deferred to onAttachedToWindow. If newState is still current, bindings are updated and
	 * the view is either crossfaded or swapped in. If another switch has happened in the meantime,
	 * the views of both this newState and oldState are hidden, unless oldState is current again.
	 * Running off the main thread is logged but still proceeds.
	 */
	private synchronized void didFinishLoadNewState(
			final State newState,
			final State oldState,
			final boolean animate,
			final boolean notifyStateChanged) {
		if (!_threadUtils.isMainThread()) {
			DpsLog.e(DpsLogCategory.MSO,
					"Should not call this on a background thread due to view access For example, we can "
							+
							"call setVisibility() but it won't work properly and can cause incorrect states "
							+
							"to display. Also, calling on a background thread was causing rare deadlocks between the MSO and StateViews accessing each other.");
		}

		// getHandler() is null until the view is attached to a window.
		if (getHandler() == null) {
			// not attached to a window yet, finish when attached
			_needsLoadOnAttach = true;
		}
		else {
			if (_needsDispatchEnterViewOnLoad) {
				_needsDispatchEnterViewOnLoad = false;
				dispatchEvent(Type.ENTERVIEW);
			}

			synchronized (_animationLock) {

				// A late callback for a state that is no longer current fails this check and only
				// hides views.
				if (_currentState != null && _currentState.equals(newState)) {
					dispatchStateChangeForBindings(newState);

					if (animate) {
						startAnimations(newState, oldState, _overlay.stateTransitionDuration);

					}
					else {
						// An immediate swap cancels any crossfade, unhides the new view and brings
						// it to the top of the stack. Layout is requested through a posted
						// runnable.
						if (_animator != null) {
							_animator.cancel();
						}

						final StateView newViewToDisplay = _stateViewsById.get(newState.id);
						if (newViewToDisplay != null) {
							newViewToDisplay.getLifecycleDelegate().removeVisibilityBlocker(this);
							bringChildToFront(newViewToDisplay.getView());
							_threadUtils.postOnUiThread(_requestLayoutRunnable, 0, true);
						}

						// The old view is hidden unless it has become current again.
						if (oldState != null && !oldState.equals(_currentState)) {
							final StateView oldViewToDisplay = _stateViewsById.get(oldState.id);
							if (oldViewToDisplay != null) {
								oldViewToDisplay.getLifecycleDelegate().addVisibilityBlocker(this);
							}
						}

						processAnySkippedStates();

						if (notifyStateChanged) {
							// newViewToDisplay can be null when the state has no view in this
							// orientation.
							_stateChangedSignal.dispatch(newViewToDisplay);
						}
					}
				}
				else {
					if (_currentState != null) {
						final StateView newViewToDisplay = _stateViewsById.get(newState.id);
						if (newViewToDisplay != null) {
							newViewToDisplay.getLifecycleDelegate().addVisibilityBlocker(this);
						}
						if (oldState != null && !_currentState.equals(oldState)) {
							final StateView oldViewToDisplay = _stateViewsById.get(oldState.id);
							if (oldViewToDisplay != null) {
								oldViewToDisplay.getLifecycleDelegate().addVisibilityBlocker(this);
							}
						}
					}
				}

			}
		}
	}

	private final Runnable _requestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	/**
	 * Does nothing when both states are null or they are equal. If the old view has ReadyState
	 * NONE, the whole switch is abandoned and the current state stays as it was. Otherwise the
	 * current state and index are updated first, the neighbours are loaded with the old index
	 * skipped, and completion waits for the new view to be ready.
	 */
	private synchronized void switchToState(
			final State newState,
			final boolean dispatchBindings,
			final boolean animate) {

		synchronized (_animationLock) {
			// Examples: from A to A does nothing, from null to null does nothing, and from A to
			// null goes ahead and hides A.
			if ((_currentState != null || newState != null) &&
					(_currentState == null || !_currentState.equals(newState))) {

				final StateView newView = newState != null ? _stateViewsById.get(newState.id) : null;
				final State oldState = _currentState;
				final StateView oldView = oldState != null ? _stateViewsById.get(oldState.id) : null;
				if (oldView != null && oldView.getLifecycleDelegate().getReadyState() == ReadyState.NONE) {
					DpsLog.d(DpsLogCategory.MSO,
							"!!! Skipping switch of state to %s because old state is not ready",
							newState);
					return;
				}

				// setting current state so that getCurrentStateView() works
				final int oldIndex = _index;
				_currentState = newState;
				// _index becomes -1 when newState is null or has no view here, because
				// indexOf(null) finds nothing.
				_index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;

				// load the states around the new one for the current lifecycle window
				switch (_lifecycleDelegate.getLifecycleState()) {
					default:
						loadStates(_index, Window.OUTSIDE, oldIndex);
						break;
					case IN_VIEW:
						loadStates(_index, Window.IN_VIEW, oldIndex);
						break;
					case NEAR:
						loadStates(_index, Window.NEAR, oldIndex);
						break;
					case FAR:
						loadStates(_index, Window.FAR, oldIndex);
						break;
				}

				// once the new state view is ready, flash it
				if (newView != null) {
					// pre-load it, register for callback, and call right away
					final ContentLifecycleDelegate requestedLifecycleDelegate = newView.getLifecycleDelegate();
					// Adding the handler and checking readiness both happen while holding the
					// delegate's monitor.
					synchronized (requestedLifecycleDelegate) {

						final Handler<IContent> handler1 = new Handler<IContent>() {
							@Override
							public void onDispatch(final IContent content) {
								final Handler<IContent> handler = this;
								// The readiness check runs on the UI thread. The handler removes
								// itself only when the view is ready, so a dispatch with
								// ReadyState NONE leaves it registered for a later one.
								_threadUtils.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (content.getLifecycleDelegate().getReadyState() != ReadyState.NONE) {
											requestedLifecycleDelegate.removeReadyToDisplayHandler(handler);
											getLifecycleDelegate().setReadyState(ReadyState.FULL);
											didFinishLoadNewState(newState, oldState, animate, true);
										}
									}
								});
							}

						};
						requestedLifecycleDelegate.addReadyToDisplayHandler(handler1);

						// handler checks ready, could be switching from loaded
						// state back to initial state
						if (requestedLifecycleDelegate.getReadyState() != ReadyState.NONE) {
							// An already-ready view is finished straight away. Removing the
							// handler is still left to the posted runnable.
							handler1.onDispatch(newView);
						}
					}
				}
				else if (oldView != null) {
					if (animate) {
						// with just the old view we can still animate
						// but just fade out instead of crossfade
						startAnimations(null, oldState, _overlay.stateTransitionDuration);
					}
					else {
						if (_animator != null) {
							_animator.cancel();
						}

						// Switching to no state hides the old view and publishes a null state.
						oldView.getLifecycleDelegate().addVisibilityBlocker(this);
						if (dispatchBindings) {
							dispatchStateChangeForBindings(_currentState);
						}
					}
				}
			}
		}
	}

	/**
	 * A fade is used only while the overlay is IN_VIEW and the transition duration is positive.
	 * Bindings are always updated.
	 */
	private void switchToState(final State state) {
		// if we're at all "in view" do a nice load fade
		final boolean shouldUseLoadFade = 
				_lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW &&
				_overlay.stateTransitionDuration > 0;

		switchToState(state, true, shouldUseLoadFade);
	}

	private void switchToFirstState() {
		final State firstState = getFirstState();

		switchToState(firstState);
	}

	private void switchToLastState() {
		final State lastState = getLastState();

		switchToState(lastState);

	}

	/**
	 * Indexes outside the range are ignored. The view's name is used as the key into
	 * _overlay.states.
	 */
	private void switchToNthState(final int n) {
		if (n < 0 || n >= _stateViews.size()) {
			return;
		}

		final String name = _stateViews.get(n).getName();
		final State stateToShow = _overlay.states.get(name);

		switchToState(stateToShow);
	}

	/**
	 * A loop count of 0 completes at once. Otherwise a candidate task is built and compared with
	 * the running one, using only delay, stopAtEnd, reverse and toggle. If they match and toggle
	 * is set, the running task is paused or resumed. If they match without toggle, it is left
	 * alone. If they differ, the old task stops and the new one plays.
	 */
	synchronized void executePlayAction(
			final PlaySlideshowOverlayAction action,
			final IOverlayActionTarget.ExecutionDelegate executionDelegate,
			final Type triggeringEvent) {

		// nothing to play
		if (action.loopCount == 0) {
			executionDelegate.done();
			return;
		}

		final PlaySlideshowTask playSlideshowTaskToBe =
				_playSlideshowTaskFactory.create(this, action);

		if (_playSlideshowTask != null && _playSlideshowTask.equals(playSlideshowTaskToBe)) {
			if (action.toggle) {
				// toggle: pause a playing slideshow, otherwise resume it
				if (_playSlideshowTask.isPlaying()) {
					_playSlideshowTask.pause();
					executionDelegate.done();
				}
				else {
					_playSlideshowTask.play(executionDelegate);
					// A start triggered by ENTERVIEW is tracked as an automatic start.
					_tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
				}
			}
		}
		else {
			stopPlayingSlideshow();
			_playSlideshowTask = playSlideshowTaskToBe;
			_playSlideshowTask.play(executionDelegate);
			_tracker.trackStart(triggeringEvent == Type.ENTERVIEW);
		}
	}

	/**
	 * Keyed by the overlay's data object, which is also the key used to restore.
	 */
	private void storeIntoDataStore(IOverlayDataStore store) {
		final Snapshot snapshot = new Snapshot();
		snapshot.currentId = _currentState != null ? _currentState.id : null;
		snapshot.processedEnterView = _processedEnterView;
		snapshot.haveTrackedOverlayStart = _tracker.isStartAlreadyTracked();
		store.storeDataForOverlay(getData(), snapshot);
	}

	/**
	 * Only a Snapshot is accepted. A saved id that no longer matches a state leaves _currentState
	 * null and _index -1. It runs after the state views exist, so indexOf can find the view.
	 */
	private void restoreFromDataStore(final IOverlayDataStore store) {

		final Object savedData = store.retrieveDataForOverlay(getData());
		if (savedData instanceof Snapshot) {
			final Snapshot snapshot = (Snapshot) savedData;
			_currentState = snapshot.currentId != null ? _overlay.states.get(snapshot.currentId) : null;
			_index = _currentState != null ? _stateViews.indexOf(_stateViewsById.get(_currentState.id)) : -1;

			_processedEnterView = snapshot.processedEnterView;
			_tracker.setStartAlreadyTracked(snapshot.haveTrackedOverlayStart);
		}
	}

	/**
	 * Stops the slideshow and switches to the initial state without animation. The initial state
	 * is null when the overlay is hidden until triggered. Each state view is then reset. With
	 * true, as on unfocus, ENTERVIEW and tracking are forgotten. A Reset action passes false and
	 * keeps them.
	 */
	private synchronized void resetToInitialState(final boolean alsoForgetTracker) {
		stopPlayingSlideshow();

		if (alsoForgetTracker) {
			// reset so that on re-entry we can re-trigger ENTERVIEW for any
			// binds
			_processedEnterView = false;
			_tracker.trackStop();
		}

		switchToState(getDefaultStateForInitialization(), true, false);

		for (final StateView stateView : _stateViewsById.values()) {
			stateView.resetToInitialState();
		}
	}

	public synchronized void resetToInitialState() {
		resetToInitialState(true);
	}

	public synchronized State getCurrentState() {
		return _currentState;
	}

	/**
	 * A null value hides every state.
	 */
	public synchronized void setCurrentState(final State value) {
		switchToState(value);
	}

	/**
	 * An unknown id is ignored.
	 */
	public synchronized void setCurrentStateById(final String stateId) {
		final State toSwitchTo = _overlay.states.get(stateId);
		if (toSwitchTo != null) {
			switchToState(toSwitchTo);
		}
	}

	/**
	 * Switch to the previous state slide, looping if at the start and argument
	 * is true
	 * @param reset
	 */
	public void switchToPreviousState(boolean reset) {
		// Example with 4 views: from index 2 it goes to 1. From index 0 it goes to the last view
		// only when reset is true. With no current state it goes to the first view.
		synchronized (_animationLock) {
			if (_currentState == null) {
				switchToFirstState();
			}
			else if (_currentState.equals(getFirstState())) {
				if (reset) {
					switchToLastState();
				}
			}
			else {
				// if we're not at the first or last, switch to current minus
				// one

				int currentViewIndex = getCurrentViewIndex();
				if (currentViewIndex >= 0 && currentViewIndex > 0) {
					currentViewIndex--;
					switchToNthState(currentViewIndex);
				}

			}
		}
	}

	/**
	 * Example with 4 views: from index 1 it goes to 2. From index 3 it wraps to the first view
	 * only when reset is true. An index past the end would be ignored by switchToNthState.
	 */
	public void switchToNextState(boolean reset) {
		synchronized (_animationLock) {
			if (_currentState == null) {
				switchToFirstState();
			}
			else if (_currentState.equals(getLastState())) {
				if (reset) {
					switchToFirstState();
				}
			}
			else {
				// if we're not at the first or last, switch to current plus one

				int currentViewIndex = getCurrentViewIndex();

				if (currentViewIndex >= 0 && currentViewIndex < _stateViews.size()) {
					currentViewIndex++;
					switchToNthState(currentViewIndex);
				}
			}
		}

	}

	/**
	 * If the default state has no children in this orientation, its position in the other
	 * orientation is clamped into this orientation's list. Example: default at index 2 there and 2
	 * states here gives min(max(2,0),1) = 1, the second state. A default that is absent there
	 * gives index -1, which is raised to 0. This relies on at least one state having children
	 * here.
	 */
	State getDefaultState() {
		State result;

		if (_overlay.defaultState != null) {
			if (!shouldHideState(_overlay.defaultState, _orientation)) {
				result = _overlay.defaultState;
			}
			else {
				// obtain the state we want to be in based on the index
				// in the other orientation
				final int indexInOther = Math.min(
						Math.max(_statesInOtherOrientation.indexOf(_overlay.defaultState), 0),
						_statesInThisOrientation.size() - 1);
				result = _statesInThisOrientation.get(indexInOther);
			}
		}
		else {
			result = getFirstState();
		}

		return result;
	}

	/**
	 * Returns no state when the overlay is hidden until triggered, otherwise
	 * the default state.
	 */
	State getDefaultStateForInitialization() {
		// Null here means no view is shown at first, and every state view keeps its visibility
		// blocker.
		return _overlay.hiddenUntilTriggered ? null : getDefaultState();
	}

	/**
	 * Needs at least one state view. The first and last states come from _stateViews order, not
	 * from map order.
	 */
	public synchronized State getFirstState() {
		String name = _stateViews.get(0).getName();
		return _overlay.states.get(name);
	}

	public synchronized State getLastState() {
		String name = _stateViews.get(_stateViews.size() - 1).getName();
		return _overlay.states.get(name);
	}

	private synchronized StateView getCurrentStateView() {
		return _currentState != null ? _stateViewsById.get(_currentState.id) : null;
	}

	public View getCurrentView() {
		return getCurrentStateView();
	}

	public int getCurrentViewIndex() {
		return _index;
	}

	public int getStateCount() {
		return _stateViews != null ? _stateViews.size() : 0;
	}

	/**
	 * Kept so that children added later through addView get the same scaling and viewport.
	 */
	private float _anchorScalingFactor = 1;
	private float _currentScalingFactor = 1;
	private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
	private final Rect _viewportRect = new Rect(0, 0, 0, 0);

	/**
	 * Acts only when the factor changes or forceLayout is set, and only for a factor above 0, so a
	 * factor of 0 is ignored. It works out this view's viewport relative to the parent's and
	 * passes it to every state view.
	 */
	@Override
	public void setScalingFactor(
			float anchorScalingFactor,
			final float floatingScalingFactor,
			Rect parentViewportRect,
			boolean forceLayout) {
		synchronized (this) {
			if ((floatingScalingFactor != _currentScalingFactor || forceLayout) && floatingScalingFactor > 0) {

				_anchorScalingFactor = anchorScalingFactor;
				_currentScalingFactor = floatingScalingFactor;

				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, parentViewportRect,
						_viewportRect);

				if (_stateViewsById != null) {
					for (final StateView stateView : _stateViewsById.values()) {
						stateView.setScalingFactor(anchorScalingFactor, floatingScalingFactor, _viewportRect,
								forceLayout);
					}
				}

				requestLayout();
			}
		}
	}

	@Override
	public void setViewportWhenScaled(
			Rect parentViewportRect,
			boolean forceLayout) {
		synchronized (this) {
			// Only the current state view gets the new viewport.
			final StateView stateView = getCurrentStateView();
			if (stateView != null) {
				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, parentViewportRect,
						_viewportRect);

				stateView.setViewportWhenScaled(_viewportRect, forceLayout);

				requestLayout();
			}
		}
	}

	@Override
	public void addView(
			View child,
			int index,
			ViewGroup.LayoutParams params) {

		// Scaling is applied before the child joins the hierarchy. During construction these are
		// still the initial values: factors of 1 and an empty viewport.
		if (child instanceof IScalableContent) {
			((IScalableContent) child).setScalingFactor(
					_anchorScalingFactor, _currentScalingFactor,
					_viewportRect,
					true);
		}

		super.addView(child, index, params);

	}

	@Override
	protected void onMeasure(
			int widthMeasureSpec,
			int heightMeasureSpec) {
		// The spec sizes are used whatever the spec modes are.
		final int myWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int myHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(myWidth, myHeight);

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			if (child.getVisibility() != View.GONE) {
				// children may be at most as large as this view
				child.measure(
						MeasureSpec.makeMeasureSpec(myWidth, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(myHeight, MeasureSpec.AT_MOST));
			}
		}
	}

	@Override
	protected void onLayout(
			boolean changed,
			int l,
			int t,
			int r,
			int b) {
		// Every visible child fills the whole view, so stacking order decides which one is seen.
		// That is why switches call bringChildToFront.
		int myWidth = getWidth();
		int myHeight = getHeight();

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);

			if (child.getVisibility() != View.GONE) {
				child.layout(
						0,
						0,
						myWidth,
						myHeight);
			}
		}
	}

	// Animation
	// any calls to Android land require that we lock _animationLock

	SlideshowAnimator getAnimator() {
		// Read by PlaySlideshowTask.pause without _animationLock. The cancel it then makes is
		// posted to the UI thread.
		return _animator;
	}

	/**
	 * PlaySlideshowTask adds and removes its step handler here.
	 */
	Signal<StateView> getStateChangedSignal() {
		return _stateChangedSignal;
	}

	/**
	 * The animator is built now but started in a posted runnable. The runnable cancels any
	 * previous animator, whose handler clears _animator, then installs and starts this one. On
	 * completion the old view is hidden if it is no longer current, the state-changed signal
	 * fires, and the skipped view's band is settled.
	 */
	private void startAnimations(
			final State newState,
			final State oldState,
			final int duration) {
		final SlideshowAnimator animator =
				new SlideshowAnimator(this,
						newState != null ? _stateViewsById.get(newState.id) : null,
						oldState != null ? _stateViewsById.get(oldState.id) : null,
						duration,
						_signalFactory,
						_animationLock);

		animator.setAnimationsCompleteHandler(new Handler<StateView>() {

			@Override
			public void onDispatch(StateView value) {
				StateView oldStateView = null;
				synchronized (_animationLock) {
					// Compares the current state with the old one by reference to decide whether
					// the old view is still on screen.
					if (_currentState != oldState) {
						oldStateView = oldState != null ? _stateViewsById.get(oldState.id) : null;
						if (oldStateView != null) {
							oldStateView.getLifecycleDelegate().addVisibilityBlocker(MultiStateOverlayView.this);
						}
					}
					_animator = null;
				}
				_stateChangedSignal.dispatch(value);

				processAnySkippedStates();

			}
		});

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (_animationLock) {
					if (_animator != null) {
						_animator.cancel();
					}

					if (newState != null) {
						final StateView newStateView = _stateViewsById.get(newState.id);
						// Assumes the new state has a view in this orientation.
						bringChildToFront(newStateView.getView());
					}

					_animator = animator;
					_animator.start();
				}
			}
		});

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Removing first keeps the handler from being registered twice, since the constructor
		// already added it.
		_activityLifecycleService.getActivityPausedSignal().remove(_pausedHandler);
		_activityLifecycleService.getActivityPausedSignal().add(_pausedHandler);

		if (_needsLoadOnAttach) {
			_needsLoadOnAttach = false;
			// Finishes a deferred load for the current state, with no old state, no animation and
			// no state-changed signal.
			didFinishLoadNewState(_currentState, null, false, false);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		_activityLifecycleService.getActivityPausedSignal().remove(_pausedHandler);
		super.onDetachedFromWindow();
	}

	/**
	 * Uses the same readiness wait as switchToState, but for the state chosen during construction.
	 * When it completes it marks the overlay FULL and finishes without notification.
	 */
	void loadHelper() {
		final StateView currentValue = getCurrentStateView();

		if (currentValue != null) {
			// pre-load it, register for callback, and call right away
			final ContentLifecycleDelegate lifecycleDelegate = currentValue.getLifecycleDelegate();
			synchronized (lifecycleDelegate) {

				final Handler<IContent> handler1 = new Handler<IContent>() {
					@Override
					public void onDispatch(final IContent content) {

						final Handler<IContent> handler = this;
						_threadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (content.getLifecycleDelegate().getReadyState() != ReadyState.NONE) {
									lifecycleDelegate.removeReadyToDisplayHandler(handler);
									getLifecycleDelegate().setReadyState(ReadyState.FULL);
									didFinishLoadNewState(_currentState, null, false, false);
								}
							}
						});
					}

				};
				lifecycleDelegate.addReadyToDisplayHandler(handler1);

				// handler checks ready, could be switching from loaded state
				// back to initial state
				if (lifecycleDelegate.getReadyState() != ReadyState.NONE) {
					handler1.onDispatch(currentValue);
				}
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Sums the memory estimates of state views by the same bands loadStates uses, with the band
	 * limits made cumulative. Example: IN_VIEW with 3 views and _index 0 gives view 0's IN_VIEW
	 * estimate plus the FAR estimates of views 1 and 2, which are both at circular distance 1. It
	 * returns 0 when there is no current state.
	 */
	@Override
	public int getMemoryEstimate(LifecycleState lifecycleState) {
		int ret = 0;

		final Window window;
		switch (lifecycleState) {
			case FAR:
				window = Window.FAR;
				break;
			case IN_VIEW:
				window = Window.IN_VIEW;
				break;
			case NEAR:
				window = Window.NEAR;
				break;
			case OUTSIDE:
				window = Window.OUTSIDE;
				break;
			default:
				throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
		}

		final int inView = window.inView;
		final int near = inView + window.near;
		final int far = near + window.far;
		final int outside = far + window.outside;

		final Set<StateView> idleStates = new HashSet<StateView>();

		if (_index != -1) {
			final DpsIterator<StateView> it =
					new DpsIterator<StateView>(_stateViews, _index, TraversalType.OUTWARD_HIGH_INDEX_FIRST, true);
			while (it.hasNext()) {
				final int newIndex = it.getIndexOfNextItem();
				final int indexDelta = Math.abs(_index - newIndex);
				// circular distance: the first view is also next to the last view
				final int circularIndexDelta = Math.min(indexDelta, _stateViews.size() - indexDelta);
				final StateView stateView = it.next();
				// Here the set only tracks views already counted, to stop when the traversal
				// wraps.
				if (idleStates.contains(stateView)) {
					// gone through a circular array
					break;
				}

				if (window.inView > 0 && circularIndexDelta < window.inView) {
					idleStates.add(stateView);
					ret += stateView.getMemoryEstimate(LifecycleState.IN_VIEW);
				}
				else if (window.near > 0 && circularIndexDelta < near) {
					idleStates.add(stateView);
					ret += stateView.getMemoryEstimate(LifecycleState.NEAR);

				}
				else if (window.far > 0 && circularIndexDelta < far) {
					idleStates.add(stateView);
					ret += stateView.getMemoryEstimate(LifecycleState.FAR);
				}
				else if (window.outside > 0 && circularIndexDelta < outside) {
					idleStates.add(stateView);
					ret += stateView.getMemoryEstimate(LifecycleState.OUTSIDE);
				}
				else {
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Applies the layer type to every state view.
	 */
	@Override
	public boolean setLayerType(int layerType) {
		boolean ret = false;

		for (final IContent stateView : _stateViews) {
			boolean upd = stateView.setLayerType(layerType);
			// Every view is updated, and the result is true if any one of them reported a change.
			ret = ret ? true : upd;
		}

		return ret;
	}

	/**
	 * executePlayAction builds every candidate task through this factory before comparing it with
	 * the running task.
	 */
	static class PlaySlideshowTaskFactory {
		public PlaySlideshowTask create(
				final MultiStateOverlayView view,
				final PlaySlideshowOverlayAction action) {
			return new PlaySlideshowTask(view, action);
		}
	}

	int getFinalIndexForSlideshowPlay(boolean stopAtEnd, boolean reverseDirection)
	{
		// With stopAtEnd, the target is the last index, or 0 when reversed. Otherwise it is the
		// current index, so a loop ends on returning to where playback began, or the default
		// state's index when nothing is shown. Example: 5 views with stopAtEnd forward gives 4,
		// and a looping play from index 2 gives 2.
		return stopAtEnd ? (reverseDirection ? 0 : _stateViews.size() - 1) :
				(_currentState != null ? getCurrentViewIndex() : 
				_stateViews.indexOf(_stateViewsById.get(getDefaultState().id)));
	}

	/**
	 * If we receive a STOP from outside the MSO, it's possible there are pending enterview events
	 * to  play out, because an autoplay is triggered. In this case, we need to cancel those. 
	 */
	private void cancelPendingAutoplayTasks() {
		if (_bindingService != null) {
			// Cancels ENTERVIEW tasks still queued for this overlay in this article, so an
			// autoplay cannot restart a slideshow that was just stopped.
			_bindingService.cancelEventTasksForOverlay(_article, Type.ENTERVIEW, _overlay.id);
		}
	}

	private synchronized void stopPlayingSlideshow() {
		if (_playSlideshowTask != null) {
			// The task stays paused and is then dropped, so the next play action builds a fresh
			// task. trackStop is called only when a task existed, while pending autoplays are
			// cancelled in every case.
			_playSlideshowTask.pause();

			// _playSlideshowTask being set to null affects the path through executePlayAction
			// so set to null after the pause call above
			_playSlideshowTask = null;
			_tracker.trackStop();
		}
		cancelPendingAutoplayTasks();
	}

	// Runnable that advances the slideshow one state; keeps its own copy of
	// the action's settings
	static class PlaySlideshowTask implements Runnable {

		private MultiStateOverlayView _view;
		private final int _delayInMs;
		private final boolean _stopAtEnd;
		private final boolean _reverseDirection;
		private final boolean _toggle;

		private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
		private int _finalIndex;
		private boolean _playing;

		private boolean _isFirstSlideChange=false;
		private final int _loopCountFromAction;
		/**
		 * Counts down each time playback reaches the final index. Because the handler decrements
		 * only positive values, a negative count never reaches 0 and playback runs until paused or
		 * stopped.
		 */
		private int _loopCount;
		

		public PlaySlideshowTask(
				final MultiStateOverlayView view,
				final PlaySlideshowOverlayAction action) {
			_view = view;
			// Worked out when the task is created for comparison, and worked out again in play.
			_finalIndex = _view.getFinalIndexForSlideshowPlay(action.stopAtEnd, action.reverseDirection);

			_loopCount = _loopCountFromAction = action.loopCount;
			_delayInMs = action.delayInMs;
			_stopAtEnd = action.stopAtEnd;
			_reverseDirection = action.reverseDirection;
			_toggle = action.toggle;

			_playing = false;
		}

		boolean isPlaying() {
			return _playing;
		}

		void play(
				final IOverlayActionTarget.ExecutionDelegate executionDelegate) {
			if (!isPlaying()) {
				// A task whose count already reached 0 completes its delegate and restores the
				// action's count instead of playing.
				if (_loopCount == 0) {
					if (executionDelegate != null) {
						executionDelegate.done();
					}
					_playing = false;
					_loopCount = _loopCountFromAction;
					return;
				}

				// recompute, the current state may have changed since this
				// task was created
				_finalIndex = _view.getFinalIndexForSlideshowPlay(_stopAtEnd, _reverseDirection);

				// Example: stopAtEnd forward with 5 views while already at index 4 completes
				// immediately without playing.
				if (_finalIndex == _view.getCurrentViewIndex() && _stopAtEnd) {
					if (executionDelegate != null) {
						executionDelegate.done();
					}
				}
				else {
					_currentExecutionDelegate = executionDelegate;
					_view.getStateChangedSignal().add(_onSlideChangedHandler);
					_playing = true;
					if (_view.getCurrentState() == null) {
						_isFirstSlideChange = true;
						// The switch leads to a state-changed dispatch. The handler treats it as
						// the first change and does not count it toward the loops.
						_view.switchToState(_view.getDefaultState());
					}
					else {
						_isFirstSlideChange = false;
						// post instead of running directly, this may be
						// called from a click
						_view.postDelayed(this, _delayInMs);
					}
				}
			}
		}

		 /**
		  * Cancels the pending delegate, removes the queued step and the state-changed listener,
		  * and posts a cancel for any running crossfade. The loop count is kept, so resuming
		  * continues the same count.
		  */
		 void pause() {
			if (_currentExecutionDelegate != null) {
				_currentExecutionDelegate.cancel();
				_currentExecutionDelegate = null;
			}
			_playing = false;

			// cancel a running crossfade
			final SlideshowAnimator animator = _view.getAnimator();
			if (animator != null) {
				_view.post(new Runnable() {
					@Override
					public void run() {
						animator.cancel();
					}
				});
			}

			_view.removeCallbacks(this);
			_view.getStateChangedSignal().remove(_onSlideChangedHandler);
		}

		@Override
		public boolean equals(
				final Object o) {
			// Two tasks count as equal when delay, stopAtEnd, reverse and toggle match. The loop
			// count and final index are not compared.
			boolean ret = true;

			if (this != o)
			{
				if (o instanceof PlaySlideshowTask) {
					final PlaySlideshowTask other = (PlaySlideshowTask) o;

					if (_delayInMs != other._delayInMs ||
							_stopAtEnd != other._stopAtEnd ||
							_reverseDirection != other._reverseDirection ||
							_toggle != other._toggle) {
						ret = false;
					}
				}
				else {
					ret = false;
				}
			}

			return ret;
		}

		/**
		 * Moves one step and wraps at either end. Stopping is decided by the loop count in the
		 * handler, not here. Example: a looping forward play with loopCount 2 over 4 views
		 * starting at 1 visits 2,3,0,1, which brings the count to 1, then 2,3,0,1 again, which
		 * reaches 0 and stops.
		 */
		@Override
		public void run() {
			if (_loopCount == 0) {
				throw new InvalidParameterException("Cannot run a slideshow with a loop count of 0.");
			}
			if (_reverseDirection) {
				_view.switchToPreviousState(true);
			}
			else {
				_view.switchToNextState(true);
			}
		}

		private Handler<StateView> _onSlideChangedHandler;
		{
			// Runs on every state-changed dispatch while registered. It counts arrivals at the
			// final index, stops at 0, and otherwise schedules the next step after the delay.
			_onSlideChangedHandler = new Handler<StateView>() {
				@Override
				public void onDispatch(
						StateView value) {
					if (_loopCount > 0 && _view.getCurrentViewIndex() == _finalIndex && !_isFirstSlideChange)
					{
						_loopCount--;
						if (_loopCount == 0) {
							if (_currentExecutionDelegate != null) {
								_currentExecutionDelegate.done();
								_currentExecutionDelegate = null;
							}
							_view.stopPlayingSlideshow();
							return; // no re-post
						}
					}
					_isFirstSlideChange=false;
					_view.postDelayed(PlaySlideshowTask.this, _delayInMs);
				}
			};
		}
	}

	/**
	 * Next, change and reset actions first stop any slideshow and then post the actual switch.
	 * Their delegate is completed before the posted work runs. A play action completes its
	 * delegate through the task. Any other action completes at once.
	 */
	@Override
	public void executeAction(
			final OverlayAction action,
			final ExecutionDelegate executionDelegate,
			final Type triggeringEvent) {
		if (action instanceof NextStateOverlayAction) {
			stopPlayingSlideshow();

			final NextStateOverlayAction nextStateAction = (NextStateOverlayAction) action;
			// Without stopAtEnd, stepping past either end wraps around.
			boolean allowCircular = !nextStateAction.stopAtEnd;
			if (nextStateAction.isForwardDirection) {
				post(new Runnable() {
					@Override
					public void run() {
						_tracker.trackStart(false);
						switchToNextState(allowCircular);
					}
				});
			}
			else {
				post(new Runnable() {
					@Override
					public void run() {
						_tracker.trackStart(false);
						switchToPreviousState(allowCircular);
					}
				});
			}
			executionDelegate.done();
		}
		else if (action instanceof ChangeStateOverlayAction) {
			stopPlayingSlideshow();

			final ChangeStateOverlayAction changeStateAction = (ChangeStateOverlayAction) action;
			final String stateName = changeStateAction.state;
			final State state = _overlay.states.get(stateName);
			if (state != null) {
				post(new Runnable() {
					@Override
					public void run() {
						_tracker.trackStart(false);
						switchToState(state);
					}
				});
			}
			else {
				// A missing state is only logged, and the delegate is still completed.
				DpsLog.w(DpsLogCategory.OVERLAYS,
						"Could not find state: " + stateName + ", for MultiStateOverlay: " + this);
			}
			executionDelegate.done();
		}
		else if (action instanceof StopOverlayAction) {
			stopPlayingSlideshow();
			executionDelegate.done();
		}
		else if (action instanceof PlaySlideshowOverlayAction) {
			post(new Runnable() {
				@Override
				public void run() {
					executePlayAction((PlaySlideshowOverlayAction) action, executionDelegate, triggeringEvent);
				}
			});
		}
		else if (action instanceof ResetOverlayAction) {
			stopPlayingSlideshow();
			post(new Runnable() {
				@Override
				public void run() {
					// false keeps the ENTERVIEW flag and tracking, so a reset from a binding does
					// not fire ENTERVIEW again.
					resetToInitialState(false);
				}
			});
			executionDelegate.done();
		}
		else {
			executionDelegate.done();
		}

	}


	@Override
	public void handleMatch(MatchOverlayBinding matchOverlayBinding, boolean matchValue) {
		// no-op
	}

	@Override
	public Signal<PropertyChange> getPropertyChangeSignal() {
		return _propertyChangeSignal;
	}

	@Override
	public Signal<Event> getEventSignal() {
		return _eventSignal;
	}

	@Override
	public void registerChildrenForBinding(final OverlayBindingActionService bindingService) {
		if (_stateViewsById != null) {
			for (final StateView stateView : _stateViewsById.values()) {
				stateView.registerChildrenForBinding(bindingService);
			}
		}
	}

	@Override
	public void unregisterChildrenForBinding(final OverlayBindingActionService bindingService) {
		for (final StateView stateView : _stateViewsById.values()) {
			stateView.unregisterChildrenForBinding(bindingService);
		}
	}

	@Override
	public MultiStateOverlay getData() {
		return _overlay;
	}
	
	@Override
	public Article getArticle() {
		return _article;
	}

	/**
	 * Sorts each state into the two orientation lists and creates a child only for states shown in
	 * this orientation, each one starting hidden. Then it restores saved state or falls back to
	 * the initial state, starts the readiness wait for that state, and loads the neighbours with
	 * the OUTSIDE window.
	 */
	private void initializeStateViews(final IOverlayDataStore store) {
		final Orientation otherOrientation = _orientation == Orientation.PORTRAIT ?
				Orientation.LANDSCAPE : Orientation.PORTRAIT;

		for (final State state : _overlay.states.values()) {
			final String stateId = state.id;

			if (!shouldHideState(state, otherOrientation)) {
				_statesInOtherOrientation.add(state);
			}
			if (!shouldHideState(state, _orientation)) {
				_statesInThisOrientation.add(state);

				final StateView stateView = _overlayFactory
						.createStateView(getContext(), _article, state, store, _orientation, _tracker);
				// The blocker is keyed to this view and is removed when the state is shown.
				stateView.getLifecycleDelegate().addVisibilityBlocker(this);
				_stateViews.add(stateView);
				_stateViewsById.put(stateId, stateView);
				addView(stateView.getView());
			}
		}

		restoreFromDataStore(store);

		// no saved state: use the initial one
		if (_currentState == null) {
			// Stays null for an overlay that is hidden until triggered, which leaves _index at -1.
			_currentState = getDefaultStateForInitialization();
		}

		if (_currentState != null) {
			_index = _stateViews.indexOf(_stateViewsById.get(_currentState.id));
			loadHelper();
		}

		// if no current state is set, load outside all so navigating back to
		// the initial state can work
		loadStates(_index, Window.OUTSIDE, -1);
	}

}
