package com.syvatro.staug.model;

import com.syvatro.staug.signal.collection.SignalingMap;

/**
 * A model object that holds folio parts by id (a folio or one of its sections).
 */
public interface PartGroup<T> {

	/**
	 * Parts of this group, keyed by their id.
	 */
	SignalingMap<String, FolioPart<?>> getPartsMap();
}
