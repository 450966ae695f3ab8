/*
 * Re-downloads a section whose parts changed on the server and records which parts it retired and
 * which it added. When the operation is ACTIVE, createQueuesAndProgress sorts each part of the
 * section into orphans (gone from the server, or an outdated installed copy) and new parts (fresh
 * replacements or never-installed parts). It queues the new ones and seeds progress with the bytes
 * already in place. persist serializes the two lists into one Base64 column, and the first access
 * through _getOrphanedParts or _getNewParts reads them back. getSectionBackupInfo hands out those
 * same two lists.
 */
package com.telmevia.brochure.galapagos.library.operation;

import android.util.Base64;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.FolioFactory;
import com.telmevia.brochure.galapagos.model.FolioPart;
import com.telmevia.brochure.galapagos.model.OtherFolioPart;
import com.telmevia.brochure.galapagos.model.vo.ArticleInstallationDescriptor;
import com.telmevia.brochure.galapagos.persistence.ModelObjectCache;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class SectionUpdate
        extends BaseSectionDownload<SectionUpdate>
{
    private static Dao<SectionUpdate, String> _dao = null;

    /**
     * Built on the first call through the persistence manager and reused afterwards.
     */
    public static Dao<SectionUpdate, String> getDao()
            throws SQLException
    {
        if (_dao == null)
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        return _dao;
    }

    /**
     * Builds the replacement Article or OtherFolioPart for each outdated installed part.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * Set before the first read attempt, so stored data is decoded at most once per instance, even
     * when that attempt fails.
     */
    private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
    /**
     * Base64 text holding the orphaned list and then the new list; persist writes it and
     * loadSerializedData reads it back in the same order.
     */
    @DatabaseField(columnName = SERIALIZED_PERSISTENCE_UPDATED_PARTS)
    protected String _serializedUpdatedParts;

    /**
     * Parts retired by this update; reach it only through _getOrphanedParts so stored data is
     * loaded first, and likewise _newParts through _getNewParts.
     */
    private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
    private ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

    public static final String SERIALIZED_PERSISTENCE_UPDATED_PARTS = "serializedUpdatedParts";
    /**
     * Appended straight to the directory path with no separator, so /x/part becomes
     * /x/partTEMP_BACKUP.
     */
    public static final String NONARTICLE_PART_BACKUP_SUFFIX = "TEMP_BACKUP";

    SectionUpdate()
    {

    }

    @Override
    public void postConstruct()
    {
        if (getId() != null)
        {
            try
            {
                ((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionUpdate.class, getId(), this);
            }
            catch (SQLException ex)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache",ex);
            }
        }

        super.postConstruct();
    }

    @Override
    public void persist()
            throws SQLException
    {
        // The getters load any stored data first, so stored text is never replaced before it has
        // been read; when both lists are still empty the column keeps its previous value.
        if (_getOrphanedParts().size() > 0 || _getNewParts().size() > 0)
        {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(),
                    getSection());

            // Index 0 must hold the orphans and index 1 the new parts, to match the read order in
            // loadSerializedData.
            ArrayList<Collection<?>> collections = new ArrayList<Collection<?>>(2);
            collections.add(0, _getOrphanedParts());
            collections.add(1, _getNewParts());

            try
            {
                _serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
            }
            catch (IOException ex)
            {
                // On failure the previous serialized text stays, and super.persist still saves the
                // record.
                DpsLog.e(DpsLogCategory.DOWNLOAD, ex,
                        "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
            }
        }
        super.persist();
    }

    public SectionBackupInfo getSectionBackupInfo()
    {
        // Wraps the live lists themselves, so later changes to them show through the returned
        // object.
        return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
    }

    public static class SectionBackupInfo
    {
        private ArrayList<FolioPart<?>> _orphanedParts;
        private ArrayList<FolioPart<?>> _newParts;

        SectionBackupInfo(ArrayList<FolioPart<?>> orphanedParts, ArrayList<FolioPart<?>> newParts)
        {
            _orphanedParts = orphanedParts;
            _newParts = newParts;
        }

        public ArrayList<FolioPart<?>> getOrphanedParts()
        {
            return _orphanedParts;
        }

        public ArrayList<FolioPart<?>> getNewParts()
        {
            return _newParts;
        }
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao()
            throws SQLException
    {
        return getDao();
    }

    @Override
    protected void createQueuesAndProgress()
    {
        DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());
        // Outside the ACTIVE state the base class builds the queues; only an active update
        // compares the section's parts against the server.
        if (getState() != OperationState.ACTIVE)
        {
            super.createQueuesAndProgress();
        }
        else
        {
            long articlesTotalSize = 0;
            long articlesDownloadedSize = 0;
            long articlesValidatedSize = 0;
            long articlesUncompressedSize = 0;

            SignalingMap<String, FolioPart<?>> partsMap = getSection().getPartsMap();

            synchronized (_downloadQueue)
            {
                ArrayList<FolioPart<?>> orphans = new ArrayList<FolioPart<?>>();
                ArrayList<FolioPart<?>> updates = new ArrayList<FolioPart<?>>();

                // Iterates over a copy of the map values.
                for (FolioPart<?> ffp : new ArrayList<FolioPart<?>>(partsMap.values()))
                {
                    ArticleInstallationDescriptor descriptor;
                    FolioPart<?> newPart;

                    // A server version of -1 marks a part no longer on the server; it becomes an
                    // orphan and adds nothing to the total size.
                    if (ffp.getCurrentServerVersion() == -1)
                    {
                        orphans.add(ffp);
                        continue;
                    }

                    articlesTotalSize += ffp.getDownloadSize();

                    // An installed part with nothing newer counts as fully downloaded, validated
                    // and extracted. Example: parts of 100 bytes (current), 50 bytes (updatable)
                    // and one with server version -1 give a total of 150 and 100 downloaded.
                    if (ffp.isInstalled() && !ffp.canUpdate())
                    {
                        articlesDownloadedSize += ffp.getDownloadSize();
                        articlesValidatedSize += ffp.getDownloadSize();
                        articlesUncompressedSize += ffp.getDownloadSize();
                    }
                    else if (ffp.getInstalledVersion() > -1)
                    {
                        // Reached for a part that has an installed version but is not current: its
                        // progress entry is dropped, the old part becomes an orphan, and a new
                        // part built from its descriptor takes its place in the queue.
                        Progress._partProgressMap.remove(ffp);

                        descriptor = ffp.createArticleInstallationDescriptor(false);

                        if (ffp instanceof Article)
                        {
                            newPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
                        }
                        else if (ffp instanceof OtherFolioPart)
                        {
                            // backup the folder
                            backupOtherFolioPartDir(ffp);

                            // After the backup, the old part's root points at the renamed
                            // directory when the rename succeeded.
                            newPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
                        }
                        else
                        {
                            newPart = null;
                        }
                        DpsLog.d(DpsLogCategory.DOWNLOAD,
                                "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
                                ffp.getLocalStorageId(), newPart.getLocalStorageId());

                        orphans.add(ffp);
                        updates.add(newPart);
                    }
                    else
                    {
                        // A part that was never installed goes into the queue unchanged.
                        updates.add(ffp);
                    }

                }
                for (FolioPart<?> orphan : orphans)
                {
                    // Each orphan is marked, saved and stripped of its progress entry; a failed
                    // save is only logged and the loop continues.
                    orphan.orphan();
                    try
                    {
                        orphan.persist();
                    }
                    catch (SQLException ex)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, ex);
                    }

                    Progress._partProgressMap.remove(orphan);
                }
                _getOrphanedParts().addAll(orphans);

                for (FolioPart<?> ffp : updates)
                {
                    ffp.associateSection(_getSection(), true);
                    ffp.associateFolio(_getSection().getFolio());

                    // Skips parts already waiting or downloading, so none is queued twice.
                    if (!_getDownloadQueue().contains(ffp) && !_getActiveDownloads().contains(ffp))
                    {
                        _getDownloadQueue().add(ffp);
                    }
                    try
                    {
                        ffp.persist();
                    }
                    catch (SQLException ex)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, ex);
                    }

                    Progress._partProgressMap.remove(ffp);
                }
                _getNewParts().addAll(updates);

                // Parts may have been replaced, so the folio's articles need
                // to be sorted by index again.
                Collections.sort(
                        _getSection().getFolio().getArticles(),
                        new Folio.ArticleComparatorByIndex(_getSection().getFolio()
                                .isRightBinding()));
            }

            // Parts already current count as done from the start, so progress covers only the
            // bytes still to fetch.
            Progress progress = new Progress(_getSection(), articlesTotalSize);
            progress._bytesDownloaded = articlesDownloadedSize;
            progress._bytesValidated = articlesValidatedSize;
            progress._bytesExtracted = articlesUncompressedSize;
            updateProgress(progress);
        }
    }

    @Override
    protected void preDownloadSection()
    {
        try
        {
            // Unlike SectionDownload, the queue is not reordered here; a failed persist is logged
            // and skips setting the installed version.
            persist();
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
        }
        catch (SQLException ex)
        {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", ex.toString());
        }
    }

    private ArrayList<FolioPart<?>> _getOrphanedParts()
    {
        loadSerializedData();
        return _orphanedParts;
    }

    private ArrayList<FolioPart<?>> _getNewParts()
    {
        loadSerializedData();
        return _newParts;
    }

    private void loadSerializedData()
    {
        synchronized (_haveLoadedSerializedData)
        {
            if (!_haveLoadedSerializedData.getAndSet(true))
            {
                try
                {
                    synchronized (_orphanedParts)
                    {
                        synchronized (_newParts)
                        {
                            // Decoded only when text is stored and both lists are still empty, so
                            // parts already in memory are neither overwritten nor duplicated.
                            if (_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0
                                    && _orphanedParts.size() == 0 && _newParts.size() == 0)
                            {
                                byte[] redecoded = Base64.decode(_serializedUpdatedParts, Base64.DEFAULT);
                                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(redecoded));

                                // Lets readPersistedObjectCollection look up parts by id through
                                // FolioPart.queryForId.
                                Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>()
                                {

                                    @Override
                                    public FolioPart<?> queryForId(String id)
                                            throws SQLException
                                    {
                                        return FolioPart.queryForId(id);
                                    }
                                };

                                // Read in the order persist wrote them: orphans first, then new
                                // parts.
                                _persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, queryable);
                                _persistenceUtils.readPersistedObjectCollection(ois, _newParts, queryable);

                                ois.close();
                            }
                        }
                    }
                }
                catch (SQLException ex)
                {
                    // Errors are only logged; the flag stays set, so no later call retries and the
                    // lists keep whatever was read.
                    DpsLog.w(DpsLogCategory.DATABASE, ex, "Unable to read persisted data for sectionupdate [%s]", this);
                }
                catch (IOException ex)
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, ex, "Unable to read persisted data for sectionupdate [%s]", this);
                }
            }
        }
    }

    private void backupOtherFolioPartDir(FolioPart<?> ffp)
    {
        // Only an OtherFolioPart whose root is an existing directory is renamed.
        if (ffp instanceof OtherFolioPart)
        {
            File folderDir = ffp.getRoot();
            if (folderDir != null)
            {
                try
                {
                    if (folderDir.isDirectory())
                    {
                        File oldFolderDir = new File(folderDir.getAbsolutePath() + NONARTICLE_PART_BACKUP_SUFFIX);
                        DpsLog.d(DpsLogCategory.DOWNLOAD,
                                "create new directory for non artilce. old filename=%s, new filename=%s",
                                ffp.getRoot().getAbsolutePath(),
                                oldFolderDir.getAbsolutePath());

                        // On success the part's root follows the renamed directory; on failure the
                        // root is unchanged and only a warning is logged.
                        if (folderDir.renameTo(oldFolderDir))
                        {
                            ((OtherFolioPart)ffp).setRoot(_key, oldFolderDir);
                        }
                        else
                        {
                            DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed",
                                    oldFolderDir.getAbsolutePath());
                        }
                    }
                }
                catch (SecurityException e)
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD,
                            "rename file [%s] to new file failed because of SecurityException",
                            folderDir.getAbsolutePath());
                }
                catch (NullPointerException e)
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD,
                            "rename file [%s] to new file failed because of NullPointerException",
                            folderDir.getAbsolutePath());
                }
            }

        }
    }
}
