package com.syvatro.staug.persistence;

/**
 * Marker interface for persistable objects
 */
@SuppressWarnings({"unused", "UnnecessaryInterfaceModifier"})
public interface Persistable
{

}
