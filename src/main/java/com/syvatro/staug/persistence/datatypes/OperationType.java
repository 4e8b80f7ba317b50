/*
 * ORMLite persister that stores an `Operation` reference as its id string and looks it up again on
 * read. `resultToSqlArg` fetches the column string. `sqlArgToJava` then queries four DAOs in a
 * fixed order and returns null when none holds the id. When writing, `javaToSqlArg` returns the id
 * only for operations that implement `Persistable`; anything else is stored as null. A single
 * shared instance is exposed through `getSingleton`.
 */
package com.syvatro.staug.persistence.datatypes;

import com.syvatro.staug.library.operation.FolioDownload;
import com.syvatro.staug.library.operation.FolioUpdate;
import com.syvatro.staug.library.operation.Operation;
import com.syvatro.staug.library.operation.SectionDownload;
import com.syvatro.staug.library.operation.SectionUpdate;
import com.syvatro.staug.persistence.Persistable;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class OperationType extends BaseDataType {
	private static final OperationType _singleton = new OperationType();
	private static final String[] _associatedClassNames = {
		"com.syvatro.staug.utils.operation.Operation"
	};
	private OperationType() {
		super(SqlType.STRING, new Class<?>[0]);
	}
	protected OperationType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	public static OperationType getSingleton() {
		return _singleton;
	}
	
	@Override
	public String[] getAssociatedClassNames() {
		return _associatedClassNames;
	}

	/**
	 * Returns the Java object that is associated with the passed in results 'columnPos' column number. Before this method
	 * is called, the JDBC wrapper will call either {@link #resultToSqlArg(FieldType, DatabaseResults, int)} or some
	 * {@link SqlType} specific method.
	 */
	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		String id = (String)sqlArg;

		Operation result;
		// The order is `SectionDownload`, `SectionUpdate`, `FolioDownload`, then `FolioUpdate`,
		// and the first match wins when the same id appears in more than one table.
		result = (Operation) SectionDownload.getDao().queryForId(id);
		if(result == null) {
			result = (Operation) SectionUpdate.getDao().queryForId(id);
			if(result == null) {
				result = (Operation) FolioDownload.getDao().queryForId(id);
				if(result == null) {
					result = (Operation) FolioUpdate.getDao().queryForId(id);
					if(result == null) {
						result = null;
					}
				}
			}
		}

		// Unlike `FolioPartType`, an id that matches nothing does not throw; the field is simply
		// read as null.
		return result;
	}

	/**
	 * Returns the SQL argument that is stored for the passed in Java object.
	 */
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object object) throws SQLException {
		try {
			Operation operation = (Operation)object;
			// A null `object` fails the `instanceof` test and is stored as null, as is any
			// operation that does not implement `Persistable`.
			if(operation instanceof Persistable) {
				return operation.getId();
			} else {
				return null;
			}
		} catch (Exception e) {
			// Only a failed cast or an exception from `getId` reaches this point; both are wrapped
			// as an `SQLException`.
			throw SqlExceptionUtil.create("Could not serialize Operation: " + object, e);
		}
	}
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		throw new SQLException("Default values for Operation types are not supported");
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}
	
	@Override
	public boolean isValidForField(Field field) {
		// Any field whose declared type is `Operation` or a subtype qualifies.
		return Operation.class.isAssignableFrom(field.getType());
	}
	
	@Override
	public boolean isComparable() {
		return false;
	}
	
	@Override
	public boolean isAppropriateId() {
		// Returning false means an `Operation` field cannot serve as the id column of its table.
		return false;
	}
	
	@Override
	public Class<?> getPrimaryClass() {
		return Operation.class;
	}
}
