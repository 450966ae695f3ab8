/*
 * Single SQLite open helper for the app's ORMLite database. Construction registers the custom data
 * persisters once and refuses a second instance. onCreate leaves table creation to
 * PersistenceManager.createDao, and onUpgrade hands version changes to the injected UpgradeHelper.
 */
package com.telmevia.brochure.galapagos.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.persistence.datatypes.FolioPartType;
import com.telmevia.brochure.galapagos.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Must match the highest step in UpgradeHelper.upgradeDatabase, currently the oldVersion < 4
	 * block. Raising this value requires adding a new step there.
	 */
	private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "com.telmevia.brochure.galapagos.db";

	private static final AtomicInteger _instanceCount = new AtomicInteger(0); // Counts instances to prevent more than one
	@Inject
	UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

		// Make sure there aren't multiple instances
		int instanceCount = _instanceCount.incrementAndGet();
		// Example: the first construction gets 1 and registers both persisters globally. A second
		// construction gets 2, is decremented back to 1 and throws, so the count never passes 1.
		// The superclass constructor has already run by that point.
		if (instanceCount == 1)
		{
			DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
			DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
		}
		else
		{
			_instanceCount.decrementAndGet();
			throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. " +
				"Use Dagger Injection!");
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
	{
		// We only use this for upgrades
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		// _upgradeHelper is set by members injection after the constructor returns, so this call
		// only works once injection has completed.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}
}
