package com.syvatro.staug.foliomodel;

// Interface supported by Overlays that may "bind" to interaction with another overlay.
public interface IOverlayBinding { }
