package com.syvatro.staug.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Modification of {@link ReferenceObjectCache} that can supply an {@link ObjectGraph} instance for injection logic.
 *
 * Objects put into the cache that implement {@link PostConstruct} and request it get their dependencies injected
 * from the application {@link ObjectGraph} and then have {@link PostConstruct#postConstruct()} called.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
    @Inject ObjectGraph applicationGraph;

    /**
     * Construct the weak reference cache.
     */
    @Inject
    public ModelObjectCache() {
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        // Skipped when this exact instance is already cached, so re-putting an object never
        // injects it or runs postConstruct a second time.
        if (get(clazz, id) != data) {
            super.put(clazz, id, data);

            // Detect if the object is Injectable and can support the building of an object graph.
            // If so, then inject dependencies and call postConstruct
            if (data instanceof PostConstruct && ((PostConstruct) data).shouldPostConstruct()) {
                // Injection comes first so that postConstruct can rely on injected fields.
                applicationGraph.inject(data);
                ((PostConstruct) data).postConstruct();
            }
        }
    }

    /**
     * Puts the object into the cache without running injection or {@link PostConstruct#postConstruct()}.
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
    {
        super.put(clazz, id, data);
    }
}
