package com.syvatro.staug.model;

import com.syvatro.staug.library.operation.OperationOwner;
import com.syvatro.staug.persistence.Persistable;

/**
 * This is the most distant ancestor of any classes that represent installed content.
 */
public interface Content<T> extends OperationOwner, Persistable {
    /**
     * @return How large is this download
     */
    long getDownloadSize();

    /**
     * @return A key that maps to a directory on disk to persist values to
     */
    String getLocalStorageId();
}
