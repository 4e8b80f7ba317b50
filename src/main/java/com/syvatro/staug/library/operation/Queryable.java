/*
 * Finds one object by its string id; readers treat null as not found.
 */
package com.syvatro.staug.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {
    public T queryForId(String id) throws SQLException;
}
