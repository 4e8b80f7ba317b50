package com.syvatro.staug.model.vo;

import java.io.Serializable;

/**
 * Bean storing the properties of a single Section.
 *
 * Note: all member vars are public.
 */
public class SectionDescriptor
        implements Serializable
{
    /**
     * Both fields start null. serverVersion is boxed so that "absent" stays distinct from zero.
     */
    public String name = null;
    public Integer serverVersion = null;
}
