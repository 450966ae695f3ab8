/*
 * Concrete folio part, distinct from Article, persisted in its own ORMLite table. A part is built
 * from an ArticleDescriptor and later refreshed with updateWith, which compares each supplied
 * field and records a PropertyChange for every difference. Those changes are dispatched on the
 * changed signal once the write lock is released. A section move is applied during the update
 * without events, and the old section is told afterwards. The DAO is created lazily from a
 * statically injected PersistenceManager, so static injection must run before the first database
 * call.
 */
package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.ArticleInstallationDescriptor;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

    static @Inject PersistenceManager _persistenceManager;

    /**
     * Created by the first getDao call and reused after that.
     */
    static Dao<OtherFolioPart, String> _dao = null;
    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        if (_dao == null) {
                _dao = _persistenceManager.<OtherFolioPart>createDao(OtherFolioPart.class);
        }
        return _dao;
    }

    /**
     * Used by the injection adapter's provider; fields stay at their defaults until loaded or set.
     */
    OtherFolioPart() {
    }

    /**
     * Builds a new part from a server descriptor. The folio is stored directly, so this does not
     * add the part to the folio's parts map. The section is looked up by name in the folio's
     * sections, with the empty name used when the descriptor names none, and is associated with
     * events on. A name with no matching section leaves the part without one.
     */
    OtherFolioPart(ArticleDescriptor articleDescriptor, Folio folio) {
        super(NEW_INSTANCE);

        _folio = folio;
        _id = articleDescriptor.id;
        _serverId = articleDescriptor.serverId;
        _currentServerVersion = safeAssign(articleDescriptor.serverVersion);
        _downloadSize = safeAssign(articleDescriptor.downloadSize);
        _uncompressedSize = safeAssign(articleDescriptor.uncompressedSize);
        _md5 = articleDescriptor.md5;
        _downloadPriority = articleDescriptor.downloadPriority;

        if (articleDescriptor.section != null) {
            associateSection(_folio.getSections().get(articleDescriptor.section), true);
        }
        else {
            associateSection(_folio.getSections().get(""), true);
        }
    }

    @Override
    public void postConstruct() {
        // Registers the instance in the cache for its class before the base class runs its own
        // post-construction steps.
        addToCache(OtherFolioPart.class);

        super.postConstruct();
    }

    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean returnInstallationInformation) {
        String sectionName;
        // Read before taking the read lock because _getSection may query the database and lock on
        // its own. A missing section gives an empty name.
        Section section = _getSection();
        sectionName = section == null ? "" : section.getName();

        _readLock.lock();
        try {
            if (_id == null) {
                throw new IllegalArgumentException("Invalid OtherFolioPart because its ID is null");
            }
            ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
            descriptor.id = _id;
            descriptor.serverId = _serverId;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.downloadSize = _downloadSize;
            descriptor.uncompressedSize = _uncompressedSize;
            descriptor.md5 = _md5;
            descriptor.downloadPriority = _downloadPriority;
            descriptor.section = sectionName;

            // Root, installed version, install state and local storage id are copied only on
            // request; otherwise they stay at the descriptor's defaults.
            if (returnInstallationInformation) {
                descriptor.root = _root;
                descriptor.installedVersion = _installedVersion;
                descriptor.isInstalled = _isInstalled;
                descriptor.localStorageId = _localStorageId;
            }
            return descriptor;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Derives the root on first use from the folio's root path plus this part's id and keeps it
     * for later calls. For example, folio root /data/folio1 and id page2 give /data/folio1/page2.
     * A root already set through setRoot is returned as is.
     */
    @Override
    public File getRoot() {
        if (_root == null) {
            _root = new File(_getFolio().getRoot().getAbsolutePath() + File.separator + getId());
        }
        return _root;
    }

    /**
     * Requires a key accepted by validateKey, either this part's or its section's; otherwise it
     * throws IllegalArgumentException.
     */
    public void setRoot(ModificationKey modificationKey, File root) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            _root = root;
            _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Lets persistence code in the base classes reach this table's DAO.
     */
    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Applies the non-null fields of a descriptor that has the same id and returns true when any
     * field changed. Each difference adds a PropertyChange with its old and new values. For
     * example, downloadSize 2048 against a stored 1024 records DOWNLOAD_SIZE from 1024 to 2048. A
     * descriptor with a different id throws IllegalArgumentException.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor) {
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Read before the write lock is taken. The old section is compared by name below and, if
        // the section changes, notified after the lock is released.
        Section oldSection = _getSection();
        String oldSectionName = oldSection == null ? "" : oldSection.getName();
        Section sectionToNotify = null;
        SignalingMap<String, Section> sections = _getFolio().getSections();
        _writeLock.lock();
        List<PropertyChange<OtherFolioPart>> changes = new ArrayList<PropertyChange<OtherFolioPart>>();
        try {
            // Snapshot taken before any field changes. It is handed to getCalculatedChanges only
            // when a direct change occurred, and those derived changes join the same list.
            Queue<Object> calculatedProperties = getCalculatedPropertyValues();
            if (!_id.equals(descriptor.id)) {
                throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
            }
            if (descriptor.serverId != null) {
                if (_serverId == null || !_serverId.equals(descriptor.serverId)) {
                    changes.add(new PropertyChange<OtherFolioPart>(this, SERVER_ID, _serverId, descriptor.serverId));
                    _serverId = descriptor.serverId;
                }
            }
            if (descriptor.serverVersion != null) {
                if (_currentServerVersion != descriptor.serverVersion) {
                    changes.add(new PropertyChange<OtherFolioPart>(this, "currentServerVersion", _currentServerVersion, descriptor.serverVersion));
                    _currentServerVersion = descriptor.serverVersion;
                }
            }
            if (descriptor.downloadSize != null) {
                if (_downloadSize != descriptor.downloadSize) {
                    changes.add(new PropertyChange<OtherFolioPart>(this, DOWNLOAD_SIZE, _downloadSize, descriptor.downloadSize));
                    _downloadSize = descriptor.downloadSize;
                }
            }
            if (descriptor.uncompressedSize != null) {
                if (_uncompressedSize != descriptor.uncompressedSize) {
                    changes.add(new PropertyChange<OtherFolioPart>(this, UNCOMPRESSED_SIZE, _uncompressedSize, descriptor.uncompressedSize));
                    _uncompressedSize = descriptor.uncompressedSize;
                }
            }
            if (descriptor.md5 != null) {
                if (_md5 == null || !_md5.equals(descriptor.md5)) {
                    changes.add(new PropertyChange<OtherFolioPart>(this, MD5, _md5, descriptor.md5));
                    _md5 = descriptor.md5;
                }
            }
            if (descriptor.downloadPriority != null) {
                if (_downloadPriority == null || !_downloadPriority.equals(descriptor.downloadPriority)) {
                    changes.add(new PropertyChange<OtherFolioPart>(this, DOWNLOAD_PRIORITY, _downloadPriority, descriptor.downloadPriority));
                    _downloadPriority = descriptor.downloadPriority;
                }
            }
            if (descriptor.section != null) {
                // Compared by name, with no section treated as the empty name, so moving from no
                // section to the section named "" records nothing.
                if (!oldSectionName.equals(descriptor.section)) {
                    Section newSection = sections.get(descriptor.section);
                    //change the section here. we will notify after the update is complete
                    associateSection(newSection, false);
                    changes.add(new PropertyChange<OtherFolioPart>(this, SECTION, oldSection, newSection));
                    sectionToNotify = oldSection;
                }
            }


            boolean returnValue;
            if (changes.isEmpty()) {
                returnValue = false;
            }
            else {
                returnValue = true;
                // Only an actual change marks the part unpersisted and pulls in the calculated
                // changes.
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(calculatedProperties));
            }
            return returnValue;
        }
        finally {
            // Released before the old section is updated and listeners are called, so those steps
            // run without the write lock this method took.
            _writeLock.unlock();
            // Removes the part from the old section and adds it to the new section's parts map
            // when it is missing there.
            if (sectionToNotify != null) {
                updateSectionParts(sectionToNotify);
            }
            if (!changes.isEmpty()) {
                _changedSignal.dispatch(changes);
            }
        }
    }

    @Override
    public int compareTo(FolioPart<?> other) {
        int comparableCompare = super.compareTo(other);

        // With equal priority, other folio parts sort ahead of articles.
        if (comparableCompare == 0 && other instanceof Article) {
            comparableCompare = -1;
        }

        return comparableCompare;
    }

    /**
     * Reads the id through getId, so it takes the read lock.
     */
    @Override
    public String toString() {
        return "[OtherFolioPart " + getId() + "]";
    }
}
