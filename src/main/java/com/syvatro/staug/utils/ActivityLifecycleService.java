/*
 * Turns the application's activity lifecycle callbacks into one signal per lifecycle event that
 * other components can subscribe to. The constructor registers a private listener on the
 * application and builds the signals from the factory. Each callback then dispatches either the
 * activity, or the activity paired with its bundle, on the matching signal. As a singleton only
 * one instance exists in the graph, so the listener is added to the application once; every
 * further construction would add another listener.
 */
package com.syvatro.staug.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syvatro.staug.MainApplication;
import com.syvatro.staug.signal.Signal;
import com.syvatro.staug.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ActivityLifecycleService
{
	/**
	 * Created and save-state signals have no getter here, so nothing outside this class can
	 * subscribe to them.
	 */
	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
	/**
	 * Fired inside the same resumed callback, right after the resumed signal.
	 */
	private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
	private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
	private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;

	@Inject
	public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory)
	{
		// Each call adds a listener to the application, and the listener reads the signal fields
		// below whenever the application invokes it.
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

		// Create all of the activity lifecycle signals
		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();
	}

	public Signal<Activity> getActivityStartedSignal()
	{
		return _activityStartedSignal;
	}

	public Signal<Activity> getActivityStoppedSignal()
	{
		return _activityStoppedSignal;
	}

	public Signal<Activity> getActivityResumedSignal()
	{
		return _activityResumedSignal;
	}

	public Signal<Activity> getActivityPostResumedSignal()
	{
		return _activityPostResumedSignal;
	}

	public Signal<Activity> getActivityPausedSignal()
	{
		return _activityPausedSignal;
	}


	public Signal<Activity> getActivityDestroyedSignal()
	{
		return _activityDestroyedSignal;
	}

	/**
	 * Carries an activity together with the bundle from a create or save-state callback. On a
	 * fresh create the bundle is null, because there is no saved state.
	 */
	public static class ActivityBundle
	{
		public final Activity activity;
		public final Bundle bundle;

		public ActivityBundle(Activity activity, Bundle bundle)
		{
			this.activity = activity;
			this.bundle = bundle;
		}
	}

	private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks
	{
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			_activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}

		public void onActivityStarted(Activity activity)
		{
			_activityStartedSignal.dispatch(activity);
		}

		public void onActivityResumed(Activity activity)
		{
			// Resumed is dispatched before post-resumed, so post-resumed subscribers are notified
			// only after the resumed dispatch call has returned.
			_activityResumedSignal.dispatch(activity);
			_activityPostResumedSignal.dispatch(activity);
		}

		public void onActivityPaused(Activity activity)
		{
			_activityPausedSignal.dispatch(activity);
		}

		public void onActivityStopped(Activity activity)
		{
			_activityStoppedSignal.dispatch(activity);
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
		{
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, bundle));
		}

		public void onActivityDestroyed(Activity activity)
		{
			_activityDestroyedSignal.dispatch(activity);
		}
	}
}
