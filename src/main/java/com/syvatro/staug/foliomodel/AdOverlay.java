/*
 * An ad placement overlay model: a provider and a slot name, plus optional keyword sets and
 * key-value pairs, all initialized empty rather than null.
 */
package com.syvatro.staug.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay
{
    public String provider = "";           // required
    public String slotName = "";           // required
    /**
     * Linked collections keep keywords and key-value pairs in insertion order, and the sets drop
     * duplicate keywords.
     */
    public Set<String> keywords = new LinkedHashSet<String>();             // optional
    public Set<String> blockingKeywords = new LinkedHashSet<String>();     // optional
    public Map<String, String> keyValues = new LinkedHashMap<String, String>();      // optional key-value pairs passed to the ad service

    public AdOverlay(String id)
    {
        super(id);
    }
}
