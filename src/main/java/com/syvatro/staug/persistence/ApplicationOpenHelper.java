package com.syvatro.staug.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.syvatro.staug.R;
import com.syvatro.staug.persistence.datatypes.FolioPartType;
import com.syvatro.staug.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Database helper class used to manage the creation and upgrading of your application's database.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{

	/**
	 * Raising this makes the helper call onUpgrade with the old and new versions, which
	 * UpgradeHelper then handles.
	 */
	private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "com.syvatro.staug.db";
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);

	@Inject UpgradeHelper _upgradeHelper;

    @Inject
	public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

		// Rolls the count back before throwing, so a rejected second construction leaves the
		// counter at 1 for the surviving instance.
		if (_instanceCount.incrementAndGet() != 1)
		{
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}

        // Registered in the constructor so these persisters exist before any DAO touching
        // FolioPartType or OperationType columns is created.
        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());

	}

	/**
	 * This is called when the database is first created. Nothing is done here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
	}

	/**
	 * This is called when your application is upgraded and it has a higher version number. This allows you to adjust the various data to
	 * match the new version number.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		// _upgradeHelper is field-injected after construction, so the database must not be opened
		// before injection completes.
		_upgradeHelper.upgradeDatabase(db, oldVersion, newVersion);
	}

}
