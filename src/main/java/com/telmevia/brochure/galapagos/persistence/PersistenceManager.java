/*
 * Builds ORMLite DAOs on the shared database. For each DAO, the table is created if it is absent,
 * and the DAO is pointed at the shared ModelObjectCache, whose put injects and post-constructs
 * loaded objects.
 */
package com.telmevia.brochure.galapagos.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager {
	@Inject
	ModelObjectCache _modelObjectCache;

	@Inject
	ApplicationOpenHelper _helper;

	@Inject
	public PersistenceManager() {
		super();
	}

	public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException
	{
		ConnectionSource connectionSource = _helper.getConnectionSource();
		// Table creation happens here rather than in ApplicationOpenHelper.onCreate.
		TableUtils.createTableIfNotExists(connectionSource, clazz);
		Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);
		dao.setObjectCache(_modelObjectCache);
		return dao;
	}

	public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException
	{
		// Shortcut for entities keyed by a String.
		return createDao(clazz, String.class);
	}
}
