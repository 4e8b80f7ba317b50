package com.syvatro.staug.foliomodel;

// Objects that may contain actions to be performed on the trigger of an event.
public interface IOverlayActionContainer { }
