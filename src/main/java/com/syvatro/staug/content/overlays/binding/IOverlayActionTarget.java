package com.syvatro.staug.content.overlays.binding;

import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.foliomodel.OverlayAction;

/**
 * An object that knows how to perform OverlayActions.
 *
 * IMPORTANT:
 *	- SYNCRONOUS ACTIONS : Call ExecutionDelegate.done() immediately prior to returning
 *	- ASYNCRONOUS ACTIONS : Call ExecutionDelegate.done() after action completes,
 *	                        or if action times out call ExecutionDelegate.cancel();
 *
 */
public interface IOverlayActionTarget {

	/**
	 * Exactly one of done() or cancel() is expected per executeAction call.
	 */
	public interface ExecutionDelegate {
		void done();
		void cancel();
	}

	/**
	 * The event type is the one that triggered this action.
	 */
	void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);
}
