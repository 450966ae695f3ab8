package com.telmevia.brochure.galapagos.model;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.model.vo.SectionDescriptor;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.signal.collection.SignalingHashMap;
import com.telmevia.brochure.galapagos.signal.collection.SignalingMap;
import com.telmevia.brochure.galapagos.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A named group of folio parts that is downloaded as one unit. Every folio has the default
 * section, named "". Parts are keyed by their local storage id, so a replacement part with the
 * same id can live beside the part it replaces.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section> {

    public static final String FOLIO = "folioId";
    public static final String NAME = "name";

    /**
     * Static field filled by static injection. It must be set before getDao is first called.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<Section, String> _dao = null;

    /**
     * Creates the DAO on the first call and returns the same one afterwards.
     */
    public static Dao<Section, String> getDao() throws SQLException {
        // _persistenceManager must have been injected before this first call, or it throws
        // NullPointerException.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Section.class);
        }
        return _dao;
    }

    /**
     * Stays false while _folio holds only the id-bearing foreign object read from the table.
     */
    private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * As a foreign field only the folio's id is stored in the folioId column, so a section read
     * from the table holds a folio object with just that id set.
     */
    @DatabaseField(foreign = true, columnName = FOLIO)
    protected Folio _folio = null;

    @DatabaseField(columnName = NAME)
    protected String _name = "";

    /**
     * Not a column: the folio fills it when it loads its parts.
     */
    private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

    /**
     * OrmLite requires this constructor be present but it doesn't have to be public
     */
    Section() {
    }

    Section(SectionDescriptor descriptor, Folio folio) {
        super(NEW_INSTANCE);

        _folio = folio;
        // The given folio is already complete, so getFolio must not replace it with a query
        // result.
        _haveLoadedFolio.set(true);
        // A null name becomes the default section "".
        _name = (descriptor.name != null) ? descriptor.name : "";
        _currentServerVersion = safeAssign(descriptor.serverVersion);
    }

    @Override
    public void postConstruct() {
        addToCache(Section.class);
        super.postConstruct();
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * Makes sure the folio has loaded its parts, since the folio is what fills this map.
     */
    @Override
    public SignalingMap<String, FolioPart<?>> getPartsMap() {
        Folio folio = getFolio();
        if (folio != null) {
            folio.loadChildren();
        }
        return _parts;
    }

    public void addPart(FolioPart<?> part) {
        // A part whose local storage id is already present replaces the part stored under it.
        _parts.put(part.getLocalStorageId(), part);
    }

    /**
     * Removes only this exact instance, never another part stored under the same key.
     */
    public void removePart(FolioPart<?> part) {
        // Iterates over a copy of the entries, so removing from _parts does not disturb the loop.
        for (Map.Entry<String, FolioPart<?>> entry : new ArrayList<Map.Entry<String, FolioPart<?>>>(_parts.entrySet())) {
            if (entry.getValue() == part) {
                _parts.remove(entry.getKey());
            }
        }
    }

    /**
     * Replaces the folio reference, e.g. a foreign object read from the table, and makes sure the
     * folio lists this section under its name.
     */
    public void associateFolio(Folio folio) {
        _writeLock.lock();
        try {
            // Only a move to a folio with a different id marks the row as unpersisted; associating
            // the same folio again leaves it as it was.
            if (_folio == null || !_folio.getLocalStorageId().equals(folio.getLocalStorageId())) {
                _persisted.set(false);
            }
            _folio = folio;
            _haveLoadedFolio.set(true);
        } finally {
            _writeLock.unlock();
        }

        // Runs after the write lock is released, and only adds the section when the folio does not
        // already map this name to this very instance.
        if (folio.getSections().get(getName()) != this) {
            folio.putSection(this);
        }
    }

    /**
     * The first caller reloads the full folio by id; the DAO hands back the cached instance.
     */
    public Folio getFolio() {
        synchronized (_haveLoadedFolio) {
            // getAndSet marks the folio as loaded before the query, so only one caller ever
            // queries; a failed query is not retried and _folio keeps the id-only object.
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null) {
                try {
                    _folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                } catch (SQLException e) {
                    // The exception is logged and not rethrown, so callers still get the id-only
                    // folio.
                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        _readLock.lock();
        try {
            return _folio;
        } finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sum of the known download sizes of the parts.
     */
    @Override
    public long getDownloadSize() {
        long size = 0;
        for (FolioPart<?> part : getPartsMap().values()) {
            // Parts whose size is unknown (0 or negative) are left out rather than lowering the
            // sum: sizes 100, -1 and 50 give 150.
            if (part.getDownloadSize() > 0) {
                size += part.getDownloadSize();
            }
        }
        return size;
    }

    /**
     * Used by the folio, which has already checked its key.
     */
    void setCurrentServerVersion(int version) {
        int oldVersion;
        Queue<Object> oldValues;
        _writeLock.lock();
        try {
            oldVersion = _currentServerVersion;
            // An unchanged version changes nothing and dispatches no signal.
            if (oldVersion == version) {
                return;
            }
            // Taken before the version changes, so getCalculatedChanges can compare the old
            // calculated values with the new ones.
            oldValues = getCalculatedPropertyValues();
            _currentServerVersion = version;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }

        // Built and dispatched after the write lock is released, so handlers run without holding
        // it.
        List<PropertyChange<Section>> changes = PropertyChange.createList(this, CURRENT_SERVER_VERSION, oldVersion, version);
        changes.addAll(getCalculatedChanges(oldValues));
        _changedSignal.dispatch(changes);
    }

    /**
     * A key that opens the folio also opens its sections.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        if (super.validateKey(modificationKey)) {
            return true;
        }
        Folio folio = getFolio();
        // A section without a folio accepts only keys its own check accepts.
        return folio != null && folio.validateKey(modificationKey);
    }

    /**
     * Orders by name, so the default section "" comes first.
     */
    @Override
    public int compareTo(Section other) {
        return getName().compareTo(other.getName());
    }

    @Override
    public String toString() {
        return "[Section " + getName() + "]";
    }
}
