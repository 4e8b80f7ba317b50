package com.syvatro.staug.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manager class that creates DAOs backed by the {@link ApplicationOpenHelper} and the {@link ModelObjectCache}.
 */

@Singleton
public class PersistenceManager
{
    @Inject ModelObjectCache _modelObjectCache;
    @Inject ApplicationOpenHelper _helper;

    @Inject
    public PersistenceManager()
    {
        super();
    }

    /**
     * Return a new DAO for the class type specified, creating its table if it does not exist
     *
     * @param clazz
     *            The class for which a DAO is created for.
     * @param idType
     *            The class of the id.
     * @return A DAO of the class type specified.
     * @throws java.sql.SQLException
     *             Thrown if there is a SQL problem.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idType) throws SQLException {
        // _helper and _modelObjectCache are field-injected, so call this only on an injected
        // instance.
        ConnectionSource connSource = _helper.getConnectionSource();
        // Creates the table on first use, which is why onCreate does nothing. This is a no-op when
        // the table already exists.
        TableUtils.createTableIfNotExists(connSource, clazz);
        Dao<T, ID> dao = DaoManager.createDao(connSource, clazz);
        // Sharing one cache means objects loaded through any DAO pass through ModelObjectCache.put
        // and get injected when they are PostConstruct.
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    /**
     * Return a new DAO with String ids for the class type specified
     *
     * @param clazz
     *            The class for which a DAO is created for.
     * @return A DAO of the class type specified.
     * @throws java.sql.SQLException
     *             Thrown if there is a SQL problem.
     */
    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        return createDao(clazz, String.class);
    }

}
