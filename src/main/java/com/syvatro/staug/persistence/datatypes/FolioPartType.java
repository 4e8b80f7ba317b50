/*
 * ORMLite persister that stores a `FolioPart` reference as its local storage id string. When
 * writing, `javaToSqlArg` returns that id. When reading, `resultToSqlArg` fetches the string
 * column and `sqlArgToJava` turns it into an object by querying the `Article` table first and then
 * the `OtherFolioPart` table. A single shared instance is exposed through `getSingleton`.
 */
package com.syvatro.staug.persistence.datatypes;

import com.syvatro.staug.model.Article;
import com.syvatro.staug.model.FolioPart;
import com.syvatro.staug.model.OtherFolioPart;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

public class FolioPartType extends BaseDataType {
	private static final FolioPartType _singleton = new FolioPartType();
	private static final String[] _associatedClassNames = {
		"com.syvatro.staug.model.FolioPart"
	};
	private FolioPartType() {
		// The parent constructor receives no classes, so the persister is linked to no Java type
		// this way.
		super(SqlType.STRING, new Class<?>[0]);
	}
	protected FolioPartType(SqlType sqlType, Class<?>[] classes) {
		super(sqlType, classes);
	}
	
	public static FolioPartType getSingleton() {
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
		// `sqlArg` is the string produced by `resultToSqlArg`.
		String id = (String)sqlArg;

		FolioPart result;
		// `Article` is tried first, so if an id exists in both tables the `Article` row wins.
		result = (FolioPart) Article.getDao().queryForId(id);
		if(result == null) {
			result = (FolioPart) OtherFolioPart.getDao().queryForId(id);
			if(result == null) {
				// An id with no matching row is an error here, which makes reading the referencing
				// row fail.
				throw new SQLException("Could not find FolioPart for id: " + id);
			}
		}

		return result;
	}

	/**
	 * Returns the SQL argument that is stored for the passed in Java object.
	 */
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object object) throws SQLException {
		try {
			// Any `ClassCastException` from this cast is caught below and rethrown as an
			// `SQLException`.
			FolioPart folioPart = (FolioPart)object;
			if(folioPart == null) {
				return null;
			}

			// This is the value that `sqlArgToJava` later searches for with `queryForId`.
			return folioPart.getLocalStorageId();
		} catch (Exception e) {
			throw SqlExceptionUtil.create("Could not serialize FolioPart: " + object, e);
		}
	}
	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		throw new SQLException("Default values for FolioPart types are not supported");
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}
	
	@Override
	public boolean isValidForField(Field field) {
		// Any field whose declared type is `FolioPart` or a subtype qualifies.
		return FolioPart.class.isAssignableFrom(field.getType());
	}
	
	@Override
	public boolean isComparable() {
		return true;
	}
	
	@Override
	public boolean isAppropriateId() {
		return false;
	}
	
	@Override
	public Class<?> getPrimaryClass() {
		return FolioPart.class;
	}
}
