/*
 * Archives one Folio as an operation that is also stored as a database row, with the folio held as
 * a foreign column. doWork writes the row, informs the DownloadManager and resets the folio; when
 * running as the content viewer with no authenticated user, it also removes the folio from the
 * library model and deletes the folio's own row. Because a restored row may hold a folio object
 * with only its id set, _getFolio reloads the full folio once. persist and unpersist share a lock,
 * and after unpersist the row is never written again. On completion the row is deleted unless the
 * operation failed and that failure is not terminal.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.auth.AuthenticationProvider;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.model.LibraryModel;
import com.telmevia.brochure.galapagos.library.operation.exceptions.OperationException;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.persistence.Persistable;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * An asynchronous operation that archives an installed Folio by resetting it.
 */

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable
{
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject DownloadManager _downloadManager;
    @Inject BackgroundExecutor _executor;
    @Inject FileUtils _fileUtils;
    @DatabaseField(columnName = FOLIO, foreign = true) private Folio _folio;
    @Inject LibraryModel _libraryModel;
    @Inject SettingsService _settingsService;

    /**
     * False until setFolio runs or _getFolio first loads the folio; _getFolio also uses it as its
     * lock.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    private final Object _persistenceLock = new Object();
    /**
     * One-way flag: once set by unpersist it stops every later persist.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private static Dao<FolioArchive, String> _dao = null;
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Column name of the foreign key to the folio, used by the _folio field's annotation.
     */
    public static final String FOLIO = "folioId";

    /**
     * Gets the default DAO
     * @throws java.sql.SQLException
     */
    public static Dao<FolioArchive, String> getDao() throws SQLException
    {
        // Created on the first call from the statically injected persistence manager, so static
        // injection must have run before this.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }

        return _dao;
    }

    protected FolioArchive()
    {
        super(true);
    }


    /**
     * Resumes the operation if it was restored in the paused state
     */
    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // An operation restored from the database in the PAUSED state resumes right after
        // construction.
        if (getState().equals(OperationState.PAUSED))
        {
            resume();
        }
    }

    /**
     * Sets the Folio associated with this operation
     */
    public void setFolio(Folio folio)
    {
        _folio = folio;

        // Marking the folio as loaded stops _getFolio from replacing this object with a database
        // copy.
        _haveLoadedFolio.set(true);
        setOwner(_folio);
    }


    @Override
    public void persist() throws SQLException
    {
        // A persist after unpersist does nothing, so a late call cannot recreate a deleted row.
        if (!_unpersisted.get())
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
            synchronized (_persistenceLock)
            {
                getDao().createOrUpdate(this);
            }
        }
    }

    @Override
    public void unpersist() throws SQLException
    {
        // getAndSet lets only the first caller delete the row, even when calls race.
        if (!_unpersisted.getAndSet(true))
        {
            synchronized (_persistenceLock)
            {
                getDao().delete(this);
            }
        }
    }

    /**
     * Gets the Folio that this operation is associated with (from the DB if no object was previously assigned)
     */
    protected Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            // Only the first caller queries the database; if the query throws, the flag is already
            // set, so the partial folio stays in place and the load is not retried.
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    // Note that _folio should already have its localStorageId set, so we can just get it straight from the DAO
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }



    @Override
    protected void doWork() throws Throwable
    {
        // The operation's row is written before the folio is changed.
        persist();

        _downloadManager.informOfArchive(_folio);
        _folio.reset(_key);

        if (_settingsService.isAdobeContentViewer())
        {
            // When running as the content viewer AND the user is unauthenticated...
            if (!_authenticationProvider.isAuthenticated())
            {
                // ...remove the Folio and move along.
                List<Folio> foliosToDeliver = new ArrayList<Folio>();
                foliosToDeliver.add(_folio);
                _libraryModel.removeFolios(_key, foliosToDeliver);

                // The folio is removed from the model and its row deleted before the model itself
                // is persisted.
                _folio.unpersist();
                _libraryModel.persist();
            }
        }
    }

    @Override
    protected void triggerCompletion(boolean success)  throws OperationException
    {
        super.triggerCompletion(success);


        // The row survives only when the operation failed, ended in FAILED and the failure is not
        // terminal; any success, any other end state or a terminal failure removes it.
        if (success ||
                getState() != OperationState.FAILED ||
                (isFailureTerminal()))
        {
            try
            {
                unpersist(); // Remove this operation from the database
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    @Override
    protected OperationState setState(OperationState state)
    {
        return super.setState(state);
    }
}
