package com.syvatro.staug.persistence;

/**
 * An interface which allows an object model class to hook into being put
 * into the {@link ModelObjectCache}
 */
public interface PostConstruct
{
    /**
     * Returns true if the object should undergo post-construction phase when it is {@link ModelObjectCache#put(Class, Object, Object)}
     */
    public boolean shouldPostConstruct();

    /**
     * Callback triggered after the object has been injected and {@link ModelObjectCache#put(Class, Object, Object)}
     */
    public void postConstruct();
}
