package com.syvatro.staug.content.overlays.binding;

import com.syvatro.staug.content.overlays.IOverlayView;
import com.syvatro.staug.foliomodel.MatchOverlayBinding;
import com.syvatro.staug.foliomodel.OnEventOverlayBinding;
import com.syvatro.staug.signal.Signal;

/**
 * Methods needed for an overlay to handle
 * bindings.
 */
public interface IBindableOverlayView extends IOverlayView {
	/**
	 * Fires when a bound property of this view changes, carrying its name and new string value.
	 */
	Signal<PropertyChange> getPropertyChangeSignal();

	Signal<Event> getEventSignal();

	/**
	 * Pairs with unregisterChildrenForBinding; children registered here should be unregistered
	 * with the same service.
	 */
	void registerChildrenForBinding(OverlayBindingActionService actionService);

	void unregisterChildrenForBinding(OverlayBindingActionService actionService);

	/**
	 * Invoked by the binding system for the view to show/
	 * hide itself or whatever else is required for the match.
	 * note: The match binding will only be called for matches
	 * that were registered by this view
	 */
	void handleMatch(MatchOverlayBinding binding, boolean isMatch);

	/**
	 * Payload for the property change signal; fields are public and mutable.
	 */
	final class PropertyChange {
		public IBindableOverlayView view;
		public String name;
		public String value;
	}

	final class Event {
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}
}
