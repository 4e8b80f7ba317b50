/*
 * An empty class with no fields or methods.
 */
package com.syvatro.staug.utils;

public class ModificationKey
{
}
