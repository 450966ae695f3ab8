/*
 * Abstract base for the items stored in a folio. It holds persisted identity, size, checksum and
 * download priority fields, plus links to an owning folio and section. Those links load lazily: a
 * part read from the database reloads each owner through its DAO on first access, while a part
 * built with a NewInstanceKey already holds live objects. The association methods update this
 * part's field under the write lock and then add or remove the part in the owner's parts map, so
 * both sides stay consistent. Each field change marks the part unpersisted, and compareTo orders
 * parts by download priority.
 */
package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.ArticleInstallationDescriptor;
import com.telmevia.brochure.galapagos.model.vo.DownloadPriority;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>> {

    /**
     * Filled by member injection; delete relies on it to remove the part's files from disk.
     */
    @Inject
    FileUtils _fileUtils;

    /**
     * Plain flag with no lock around it, read and written only through isReadyToBeParsed and
     * setReadyToBeParsed.
     */
    private boolean _readyToBeParsed = false;

    /**
     * Column names for the ORMLite mapping; several also serve as property names in the
     * PropertyChange records that subclasses emit.
     */
    public static final String ID = "id";
    public static final String SERVER_ID = "serverId";
    public static final String FOLIO = "folioId";
    public static final String SECTION = "section";
    public static final String DOWNLOAD_SIZE = "downloadSize";
    public static final String UNCOMPRESSED_SIZE = "uncompressedSize";
    public static final String MD5 = "md5";
    public static final String DOWNLOAD_PRIORITY = "downloadPriority";

    @DatabaseField(columnName = ID)
    protected String _id = null;

    protected String _serverId = null;

    /**
     * Becomes true once _folio holds a fully loaded object. While it is false, _getFolio replaces
     * the stored reference with a DAO query by its local storage id. The AtomicBoolean is also the
     * monitor for that one-time load.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * Stored as a foreign key in the folioId column; _haveLoadedFolio decides when the full object
     * is read.
     */
    @DatabaseField(foreign = true, columnName=FOLIO)
    protected Folio _folio = null;

    /**
     * Same role for _section as _haveLoadedFolio has for _folio.
     */
    private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    @DatabaseField(foreign = true, columnName=SECTION)
    protected Section _section = null;

    /**
     * Stays -1 until a descriptor provides a size.
     */
    @DatabaseField(columnName = DOWNLOAD_SIZE)
    protected long _downloadSize = -1l;

    @DatabaseField(columnName = UNCOMPRESSED_SIZE)
    protected long _uncompressedSize = -1;

    @DatabaseField(columnName = MD5)
    protected String _md5 = null;

    /**
     * Parts start at LOW unless a descriptor supplies a priority.
     */
    @DatabaseField(columnName=DOWNLOAD_PRIORITY)
    protected DownloadPriority _downloadPriority = DownloadPriority.LOW;

    /**
     * Reached from the subclass no-argument constructor that the injection adapter calls; the load
     * flags stay false, so folio and section are reloaded on first access.
     */
    FolioPart() {
    }

    public FolioPart(NewInstanceKey newInstanceKey) {
        super(newInstanceKey);

        // A new part holds the real folio and section objects it was given, so there is nothing to
        // reload from the database.
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
    }

    /**
     * Looks the id up among articles first, then among other folio parts; returns null when
     * neither table has it.
     */
    public static FolioPart<?> queryForId(String id) throws SQLException {
        FolioPart<?> part = (FolioPart<?>)Article.getDao().queryForId(id);
        if (part == null) {
            part = (FolioPart<?>)OtherFolioPart.getDao().queryForId(id);
            if (part == null) {
                part = null;
            }
        }
        return part;
    }

    /**
     * Takes the appropriate steps for associating a particular section with this folio part.
     *
     * @param section the section you want to associate this part with.
     */
    public void associateSection(Section section, boolean sendEvents) {
        Section removedPart = null;

        // A null section is ignored: the current association stays and no events are sent.
        if (section != null) {
            boolean setSection = true;
            // Three cases follow. With no current section, the new one is set. With a different
            // section, it is set, and the old one is remembered for removal when events are on.
            // With the same section, the write is skipped but membership is still refreshed below.
            if (_section != null) {
                if (_getSection() != section) {
                    if (_getSection() != null && sendEvents) {
                        removedPart = _getSection();
                    }
                } else {
                    setSection = false;
                }
            }

            if (setSection) {
                _writeLock.lock();
                try {
                    _section = section;
                    _persisted.set(false);
                } finally {
                    _writeLock.unlock();
                }
            }

            // With events on, the part is dropped from the old section and added to the new
            // section's parts map if missing. With events off, the maps are left for the caller,
            // as OtherFolioPart.updateWith handles them after releasing its lock.
            if (sendEvents) {
                updateSectionParts(removedPart);

            }
        }
    }

    /**
     * Take the appropriate steps for associating a particular folio with this folio part.
     *
     * @param folio the folio you want to associate this part with.
     */
    public void associateFolio(Folio folio) {
        // Same three cases as associateSection, except that the old folio always drops the part at
        // once, with no events flag.
        boolean folioChanged = true;
        if (folio != null) {
            if (_folio != null) {
                if (_getFolio() != folio) {
                    if (_getFolio() != null) {
                        _getFolio().removePart(this);
                    }
                }
                else {
                    folioChanged = false;
                }
            }

            if (folioChanged) {
                _writeLock.lock();
                try {
                    _folio = folio;
                    _persisted.set(false);
                } finally {
                    _writeLock.unlock();
                }
            }

            // Runs even when the folio did not change, so a part whose field already points at the
            // folio but is absent from its parts map is added back.
            if (!_getFolio().getPartsMap().containsValue(this)) {
                _getFolio().addPart(this);
            }
        }
    }

    @Override
    public boolean canUpdate() {
        boolean couldUpdate = false;
        // Stays false while new state-changing operations are not allowed; otherwise it is true
        // whenever the installed and current server versions differ, for example installed 3 and
        // server 4.
        if (isNewStateChangingOperationAllowed()) {
            _readLock.lock();
            try {
                couldUpdate = _installedVersion != _currentServerVersion;
            } finally {
                _readLock.unlock();
            }
        }
        return couldUpdate;
    }

    /**
     * Detaches from the section first, then from the folio. Each owner drops the part from its map
     * before the field is cleared, and each step runs only when that owner is present.
     */
    public void orphan() {
        if (_getSection() != null) {
            _getSection().removePart(this);
            _writeLock.lock();
            try {
                _section = null;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
        if (_getFolio() != null) {
            _getFolio().removePart(this);
            _writeLock.lock();
            try {
                _folio = null;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
            }
        }
    }

    /**
     * Applies the article fields through updateWith and then the installation fields, all under
     * the write lock. Null descriptor fields leave current values alone. The result is true if
     * updateWith reported a change or any installation field differs. For example, if updateWith
     * returns false but isInstalled moves from false to true, the method returns true and marks
     * the part unpersisted.
     */
    public boolean updateInstallationWith(ModificationKey modificationKey, ArticleInstallationDescriptor descriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        if (descriptor == null) {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        boolean returnValue = true;
        _writeLock.lock();

        try {
            returnValue = updateWith(modificationKey, descriptor);

            if (descriptor.installedVersion != null) {
                if (_installedVersion != descriptor.installedVersion) {
                    _installedVersion = descriptor.installedVersion;
                    _persisted.set(false);
                    returnValue = true;
                }
            }
            if (descriptor.localStorageId != null) {
                if (_localStorageId != descriptor.localStorageId) {
                    _localStorageId = descriptor.localStorageId;
                    _persisted.set(false);
                    returnValue = true;
                }
            }
            if (descriptor.isInstalled != null) {
                if (_isInstalled != descriptor.isInstalled) {
                    _isInstalled = descriptor.isInstalled;
                    _persisted.set(false);
                    returnValue = true;
                }
            }
        }
        finally {
            _writeLock.unlock();
        }
        return returnValue;
    }


    /**
     * @return the id
     */
    public String getId() {
        _readLock.lock();
        try {
            return _id;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Removes this part from the given section unless that section is still the current one, then
     * makes sure the current section's parts map contains the part. Passing null performs only the
     * second step.
     */
    protected void updateSectionParts(Section section) {
        if (section != null && section != _getSection()) {
            section.removePart(this);
        }

        if (_getSection() != null && !_getSection().getPartsMap().containsValue(this)) {
            _getSection().addPart(this);
        }
    }

    /**
     * @return the serverId
     */
    public String getServerId() {
        _readLock.lock();
        try {
            return _serverId;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the downloadSize
     */
    @Override
    public long getDownloadSize() {
        _readLock.lock();
        try {
            return _downloadSize;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the uncompressedSize
     */
    public long getUncompressedSize() {
        _readLock.lock();
        try {
            return _uncompressedSize;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the md5
     */
    public String getMd5() {
        _readLock.lock();
        try {
            return _md5;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the folio
     */
    public Folio getFolio() {
        return _getFolio();
    }

    /**
     * On the first call for a part loaded from the database, replaces the stored folio reference
     * with the row read by its local storage id. The flag is set before the query, so a failed
     * query is logged and not retried, and the earlier reference stays. The value returned is read
     * under the read lock.
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        _readLock.lock();
        try {
            return _folio;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the section
     */
    public Section getSection() {
        return _getSection();
    }

    /**
     * Same lazy load as _getFolio, skipped when no section is stored, in which case the method
     * returns null.
     */
    protected Section _getSection() {
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true) && _section != null) {
                try {
                    _section = Section.getDao().queryForId(_section.getLocalStorageId());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        _readLock.lock();
        try {
            return _section;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the downloadPriority
     */
    public DownloadPriority getDownloadPriority() {
        _readLock.lock();
        try {
            return _downloadPriority;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Collects the temp file and root directory that exist on disk and removes the database row
     * while holding the write lock. It deletes the files only after releasing the lock. A failed
     * database removal is logged, not thrown, and the files are deleted anyway.
     */
    public void delete() throws SQLException {
        List<File> filesToDelete = new ArrayList<File>(2);
        _writeLock.lock();
        try {
            if (_tempFile != null && _tempFile.exists()) {
                filesToDelete.add(_tempFile);
            }
            if (_root != null && _root.exists()) {
                filesToDelete.add(_root);
            }
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the database", this);
            }
        }
        finally {
            _writeLock.unlock();
        }
        for (File file : filesToDelete) {
            _fileUtils.recursiveDelete(file, null);
        }
    }

    /**
     * Orders by download priority in reverse of the enum's natural order, so a priority declared
     * later in DownloadPriority sorts first. A null priority on this part sorts ahead of a
     * non-null one, and a null other, or one without a priority, sorts ahead of this part. Two
     * null priorities compare equal.
     */
    @Override
    public int compareTo(FolioPart<?> other) {
        if (other == null || other.getDownloadPriority() == null) {
            if (_downloadPriority == null) {
                return 0;
            }
            else {
                return 1;
            }
        }
        else if (_downloadPriority == null) {
            return -1;
        }

        return other.getDownloadPriority().compareTo(_downloadPriority);
    }

    /**
     * Subclasses apply the descriptor's fields and report whether anything changed;
     * updateInstallationWith calls it while holding the write lock.
     */
    public abstract boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor);

    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        _readLock.lock();
        try {
            // A key is valid if it opens this part or its section. A null section opens nothing.
            Section section = _getSection();
            return super.validateKey(modificationKey) || (section != null && section.validateKey(modificationKey));
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Subclasses build a descriptor of the part and add installation fields only when the flag is
     * set.
     */
    public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean returnInstallationInformation);

    public boolean isReadyToBeParsed() {
        return _readyToBeParsed;
    }

    public void setReadyToBeParsed(boolean readyToBeParsed) {
        _readyToBeParsed = readyToBeParsed;
    }
}
