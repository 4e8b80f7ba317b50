/*
 * An injectable singleton with no members beyond its empty constructor.
 */
package com.syvatro.staug.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils
{
    @Inject
    public JsonUtils()
    {
    }
}
