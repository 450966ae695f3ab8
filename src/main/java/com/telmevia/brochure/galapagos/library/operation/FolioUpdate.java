package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.FolioPart;
import com.telmevia.brochure.galapagos.model.OtherFolioPart;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Updates an installed folio to the version on the server. It runs like a FolioDownload, but only
 * for sections that are missing or out of date, and each of them through a SectionUpdate, which
 * replaces the changed parts. The parts it replaced are removed once the section is done.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
    /**
     * Lazily created and shared; the null check is not synchronized.
     */
    private static Dao<FolioUpdate, String> _dao = null;

    /**
     * Gets the default DAO
     */
    public static Dao<FolioUpdate, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }

        return _dao;
    }

    //------------------------------------------------
    //      Initialization
    //------------------------------------------------

    @Override
    public void postConstruct()
    {
        // Without an id the object cannot be keyed in the cache, so it is left out.
        if (getId() != null)
        {
            try
            {
                // Relies on the DAO's object cache being a ModelObjectCache; any other cache type
                // fails here with a ClassCastException.
                ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
                cache.silentPut(FolioUpdate.class, getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }

        // Runs whether or not caching succeeded; a database error only costs the cache entry.
        super.postConstruct();
    }

    //------------------------------------------------
    //      Overrides / Implements BaseFolioDownload
    //------------------------------------------------

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    /**
     * A section is updated when it is not installed, or when its installed version differs from
     * the server's.
     */
    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        // Installed 3 and server 3 is skipped; installed 3 with server 4, or server 2, or nothing
        // installed, is updated.
        return !section.isInstalled() || section.getInstalledVersion() != section.getCurrentServerVersion();
    }

    @Override
    protected void downloadSection(Section section)
    {
        // The factory has already registered the update but has not started it.
        final Operation sectionUpdate = _operationFactory.createSectionUpdate(section);

        // Watched before start(), so the done handler is attached before the update can finish.
        watchOperation(section);

        try
        {
            sectionUpdate.start(_executor);
        }
        catch (DoubleStartException e)
        {
            // An update that was already started is only logged; the section stays watched.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    /**
     * Once a section update has ended for good (completed, or cancelled, after which the folio is
     * reset), the parts it replaced are removed with their files, including the backup folders of
     * non-article parts. A failed update is resumed later with the same SectionUpdate, so its
     * replaced parts are kept until then.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
    {
        // Only a SectionUpdate carries backup info about replaced parts.
        if (!(operation instanceof SectionUpdate))
        {
            return;
        }

        OperationState state = operation.getState();
        // PAUSED, SUSPENDED and FAILED updates keep their replaced parts for a later resume.
        if (state != OperationState.COMPLETED && state != OperationState.CANCELLED)
        {
            return;
        }

        SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();
        ArrayList<FolioPart<?>> orphanedParts = backupInfo.getOrphanedParts();

        // The list is locked while it is emptied, so other code that synchronizes on it sees it
        // either full or cleared.
        synchronized (orphanedParts)
        {
            for (FolioPart<?> part : orphanedParts)
            {
                deleteOrphanedPart(part);
            }

            // Cleared even when a removal failed and was only logged, so such a part is not tried
            // again.
            orphanedParts.clear();
        }
    }

    private void deleteOrphanedPart(FolioPart<?> part)
    {
        try
        {
            // A non-article part whose folder could not be moved to its backup still has the
            // folder the new part was extracted into, so only its database row is removed.
            if (part instanceof OtherFolioPart
                    && !part.getRoot().getAbsolutePath().endsWith(SectionUpdate.NONARTICLE_PART_BACKUP_SUFFIX))
            {
                part.unpersist();
            }
            else
            {
                part.delete();
            }
        }
        catch (SQLException e)
        {
            // A failure is logged and the remaining parts are still removed.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove replaced part [%s]", part);
        }
    }

    //------------------------------------------------
    //      Overrides / Implements Tracked Operation
    //------------------------------------------------

    // The tracker has no events for folio updates, so none of these report anything.

    @Override
    protected void trackStartResume()
    {
    }

    @Override
    protected void trackComplete()
    {
    }

    @Override
    protected void trackFailure(Throwable exception)
    {
    }

    @Override
    protected void trackCancel()
    {
    }

    @Override
    protected void trackRecoverableError(Throwable error)
    {
    }

    @Override
    protected void trackPaused()
    {
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
    }
}
