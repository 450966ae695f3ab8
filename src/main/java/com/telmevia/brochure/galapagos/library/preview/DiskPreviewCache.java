package com.telmevia.brochure.galapagos.library.preview;

import android.graphics.Bitmap;

import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.image.RefCountedBitmap;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Orientation;
import com.telmevia.brochure.galapagos.persistence.ApplicationOpenHelper;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An implementation of PreviewCache that stores files on the device's disk.
 * The cache maintains a record of which previews have been cached in a
 * database.
 */
class DiskPreviewCache implements PreviewCache {

    private static final String CACHED_IMAGE_PREFIX = "CachedImage";

    /**
     * The directory in which cached images are stored.
     */
    private final File _cacheDirectory;

    /**
     * Maintains access to the database that records information
     * about the contents of the cache.
     */
    private final RecordManager _recordManager;

    /**
     * Maintains a cache of hashes for folios for which the preview image
     * is cached. Evicting an entry from this cache won't result in subsequent
     * eviction operations getting orphaned files, it's only an optimization.
     * We avoid redundantly hitting the database unnecessarily by maintaining
     * this record as an in-memory cache.
     */
    private final Map<String, Boolean> _hashesForCachedFolios = new ConcurrentHashMap<String, Boolean>();

    /**
     * A boolean used to ensure the cache is initialized once. Set to
     * true when the init task is scheduled.
     */
    private final AtomicBoolean _initTaskStarted = new AtomicBoolean(false);

    /**
     * A task that initializes the cache. This task runs on the
     * background executor.
     */
    private final FutureTask<Void> _initTask = new FutureTask<Void>(new Callable<Void>() {
        @Override
        public Void call() throws SQLException {
            purgeStaleCacheFiles();
            return null;
        }
    });

    FileUtils _fileUtils;
    StreamFactory _streamFactory;
	BitmapFactory _bitmapFactory;
    BackgroundExecutor _executor;

    /**
     * Creates a new DiskPreviewCache that reads/writes files in the given
     * directory, uses the given RecordManager to manage its database
     * entries, and writes files with the provided StreamFactory.
     * @param cacheDirectory
     *            The directory that our preview images are stored in.
     * @param recordManager
     *            The RecordManager which maintains the database of our cache.
     * @param fileUtils
     *            A FileUtils instance which maintains our filesystem
     *            references.
     * @param streamFactory
     *            A StreamFactory which we can use to get file streams.
     * @param bitmapFactory
     *            A BitmapFactory which we use to decode bitmaps.
     * @param executor
     *            A background executor on which the init task will be run.
     */
    DiskPreviewCache(File cacheDirectory, RecordManager recordManager, FileUtils fileUtils, StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        // All three checks run once here; later removal of the directory or of its permissions is
        // not detected.
        if (!cacheDirectory.exists()) {
            throw new IllegalArgumentException(
                    "Attempted to create cache from file that doesn't exist!");
        }
        if (!cacheDirectory.isDirectory()) {
            throw new IllegalArgumentException(
                    "Attempted to create cache from file that isn't a directory!");
        }
        if (!cacheDirectory.canRead() || !cacheDirectory.canWrite()) {
            throw new IllegalArgumentException(
                    "Attempted to create cache in directory without read/write "
                            + "permissions!");
        }
        _cacheDirectory = cacheDirectory;
        _recordManager = recordManager;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        ensureCacheIsInitialized();

        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;

        // Taken from the folio now, so a record written under an older version is treated as
        // stale.
        int previewVersion = getPreviewVersion(folio, orientation);

        RefCountedBitmap bitmap = null;

        FolioPreviewRecord record = getImageRecord(folio, orientation, width, height);
        if (record == null) {
            DpsLog.w(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[Disk Cache] [%s] failed to load because there was no database entry.",
                    descriptor);
        } else if (record.version != previewVersion) {
            DpsLog.w(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[Disk Cache] [%s] failed to load because the cached image was out of date.",
                    descriptor);
        }

        if (record != null && record.version == previewVersion) {
            File imgFile = record.cachedImageFile;

            if (imgFile.exists()) {
                bitmap = _bitmapFactory.decodeFile(imgFile.getAbsolutePath());
            } else {
                DpsLog.w(
                        DpsLogCategory.PREVIEW_IMAGES,
                        "[Disk Cache] [%s] failed to load because the database referenced a missing file.",
                        descriptor);
            }

            // If a record existed but the file couldn't be loaded its record should be purged
            if (bitmap == null) {
                uncacheFileAndRecord(record);
            }
        }

        if (bitmap != null) {

            // Don't rely on the cache to tell us which dimensions to use. The
            // ones we provided may not match what we got back.
            String requestHash = getRequestHash(record.folioId, record.orientation, record.width,
                    record.height, record.version);
            _hashesForCachedFolios.put(requestHash, true);

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Successfully loaded.",
                    descriptor);
        }

        return bitmap;
    }

    @Override
    public boolean isCached(PreviewDescriptor descriptor) {

        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;

        // The hash includes the folio's current preview version, so a version bump makes old map
        // entries miss and forces a database check.
        String requestHash = getRequestHash(folio, orientation, width, height);

        // Check the cached hashes map first. Optimization to avoid hitting the database
        // just to check if a preview is cached.
        Boolean cachedHash = _hashesForCachedFolios.get(requestHash);
        if (cachedHash == null) {
            FolioPreviewRecord record = getImageRecord(folio, orientation, width, height);

            // An empty file counts as not cached, so a write that left a zero-length file gets
            // rewritten.
            cachedHash = record != null && record.version == getPreviewVersion(folio, orientation)
                    && record.cachedImageFile.exists()
                    && record.cachedImageFile.length() > 0;
        }

        return cachedHash;
    }

    @Override
    public boolean cachePreview(RefCountedBitmap image, PreviewDescriptor descriptor) {
        boolean success = false;

        if (!isCached(descriptor)) {

            Folio folio = descriptor.folio;
            Orientation orientation = descriptor.orientation;
            int width = descriptor.dimensions.width;
            int height = descriptor.dimensions.height;

            int previewVersion = getPreviewVersion(folio, orientation);

            FolioPreviewRecord record = getImageRecord(folio, orientation, width, height);

            if (record != null) {
                // The old file must be removed before a new temp file replaces it in the record;
                // if the delete fails the method gives up so the record never loses track of a
                // file still on disk.
                if (record.cachedImageFile.exists() && !record.cachedImageFile.delete()) {
                    return false;
                }
            } else {
                record = new FolioPreviewRecord();
                record.folioId = folio.getId();
                record.orientation = orientation;
                record.width = width;
                record.height = height;
            }

            record.version = previewVersion;

            try {
                File outputFile = _fileUtils.createTempFile(
                        CACHED_IMAGE_PREFIX, ".png", _cacheDirectory);
                record.cachedImageFile = outputFile;

                // Update the db record. This ensures that the cache knows what
                // files are unique for cleanup on restore.
                _recordManager.createOrUpdate(record);

                // Set to true up front so that only a write or close failure below clears it.
                success = true;
                OutputStream outputStream = null;
                try {
                    outputStream = _streamFactory
                            .createFileOutputStream(outputFile, false);

                    // PNG is lossless, so the quality argument of 0 has no effect on the output.
                    image.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, outputStream);

                } catch (IOException e) {
                    // Failed to write the file. Will attempt to cleanup the db
                    // record.
                    success = false;
                } finally {
                    try {
                        if (outputStream != null)
                            outputStream.close();
                    } catch (IOException e) {
                        success = false;
                    }

                    // If we failed to write the file data we need to purge our db
                    // entry.
                    if (!success && (!outputFile.exists() || outputFile.delete())) {
                        _recordManager.delete(record);
                    }
                }

            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e,
                        "[Disk Cache] [%s] Failed to cache!", descriptor);
                success = false;
            }

            if (success) {
                String requestHash = getRequestHash(record.folioId, record.orientation, record.width,
                        record.height, record.version);
                _hashesForCachedFolios.put(requestHash, true);
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Disk Cache] [%s] Successfully cached!",
                        descriptor);
            }
        }

        return success;
    }

    @Override
    public boolean uncachePreviews(Folio folio) throws InterruptedException {
        boolean success = true;
        // Returns null if the query fails, in which case the loop throws NullPointerException.
        List<FolioPreviewRecord> records = getImageRecords(folio);
        for (FolioPreviewRecord record : records) {
            success = uncacheFileAndRecord(record) && success;

            // Interruption is checked after each record, so already-removed previews stay removed
            // when this throws.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
        }
        return success;
    }

    @Override
    public synchronized void trimCache(Collection<Folio> folios) {
        Set<String> folioIds = new HashSet<String>();
        for (Folio folio : folios) {
            folioIds.add(folio.getId());
        }

        try {
            List<FolioPreviewRecord> records = _recordManager.getAllPreviewRecords();
            if (records != null) {
                for (FolioPreviewRecord record : records) {
                    // Returns quietly on interrupt with the cache partly trimmed; the flag is
                    // cleared by this check.
                    if (Thread.interrupted()) {
                        return;
                    }

                    if (!folioIds.contains(record.folioId)) {
                        uncacheFileAndRecord(record);
                    }
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "SQLException while trimming cache.");
        }
    }

    private boolean uncacheFileAndRecord(FolioPreviewRecord record) {
        try {
            File fileToDelete = record.cachedImageFile;
            // The hash and record are dropped only when the file is already missing or was
            // deleted, so a record is never removed while its file remains.
            if (!fileToDelete.exists() || fileToDelete.delete()) {

                String requestHash = getRequestHash(record.folioId, record.orientation,
                        record.width, record.height, record.version);
                _hashesForCachedFolios.remove(requestHash);

                _recordManager.delete(record);

                return true;
            }
        } catch (SQLException e) {
            // Failed to delete the db record
        }
        return false;
    }

    /**
     * Ensures that the cache is ready for reading and writing. This action
     * is performed by scheduling, but not waiting for the completion of,
     * an async init task. The task is scheduled only once.
     */
    private void ensureCacheIsInitialized() throws InterruptedException {
    	if (_initTaskStarted.compareAndSet(false, true)) {
            _executor.execute(_initTask);
    	}
    }

    /**
     * Synchronously deletes any cached files for which we do not have a database entry.
     */
    void purgeStaleCacheFiles() {
        // Collect the files referenced by the database
        Set<File> filesInCache = new HashSet<File>();
        try {
            List<FolioPreviewRecord> records = _recordManager.getAllPreviewRecords();
            for (FolioPreviewRecord record : records) {
                filesInCache.add(record.cachedImageFile);
            }
        } catch (SQLException e) {
            // Will attempt to cleanup the cache directory
        }
        // The filter keeps the cache directory itself and every file a record points to; anything
        // else under the directory is deleted. If the record query failed the set is empty, so
        // every file under the directory is removed.
        _fileUtils.recursiveDelete(_cacheDirectory, new FileFilter() {
            public boolean accept(File child) {
                return !child.equals(_cacheDirectory) && !filesInCache.contains(child);
            }
        });
    }

    private FolioPreviewRecord getImageRecord(Folio folio, Orientation orientation, int width,
    		int height) {
    	try {
    		return _recordManager.getRecordForRequest(folio, orientation, width, height);
    	} catch (SQLException e) {
    		// failed to get the record
    		return null;
    	}
    }

    private List<FolioPreviewRecord> getImageRecords(Folio folio) {
        try {
            return _recordManager.getRecordsForFolio(folio);
        } catch (SQLException e) {
            // failed to get the records
            return null;
        }
    }

    /**
     * @return a hash of the request parameters that uniquely identifies the
     *         cached preview.
     */
    private static String getRequestHash(String folioId, Orientation orientation, int width,
            int height, int previewVersion) {
        return String.valueOf(width) + "x" + String.valueOf(height) + "-"
                + orientation.toString() + "-" + String.valueOf(previewVersion) + "-" + folioId;
    }

    /**
     * @return a hash of the request parameters that uniquely identifies the
     *         cached preview.
     */
    private static String getRequestHash(Folio folio, Orientation orientation, int width, int height) {
        return getRequestHash(folio.getId(), orientation, width, height, getPreviewVersion(folio,
                orientation));
    }

    /**
     * Any orientation other than PORTRAIT uses the landscape version.
     */
    private static int getPreviewVersion(Folio folio, Orientation orientation) {
        return (orientation == Orientation.PORTRAIT) ? folio.getPortraitPreviewVersion() : folio
                .getLandscapePreviewVersion();
    }

    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        List<FolioPreviewRecord> getAllPreviewRecords() throws SQLException {
            return getDao().queryForAll();
        }

        FolioPreviewRecord getRecordForRequest(Folio folio, Orientation orientation, int width,
                int height) throws SQLException {
            // Lookup ignores version, so at most one record per folio, orientation and size is
            // expected; a stale one is found here and overwritten by cachePreview.
            PreparedQuery<FolioPreviewRecord> preparedQuery = getDao().queryBuilder().where()
                    .eq("folioId", folio.getId()).and()
                    .eq("orientation", orientation).and()
                    .eq("width", width).and()
                    .eq("height", height).prepare();
            FolioPreviewRecord record = getDao().queryForFirst(preparedQuery);

            return record;
        }

        List<FolioPreviewRecord> getRecordsForFolio(Folio folio) throws SQLException {
            return getDao().queryForEq("folioId", folio.getId());
        }

        void createOrUpdate(FolioPreviewRecord record) throws SQLException {
            getDao().createOrUpdate(record);
        }

        void delete(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }

        /**
         * Synchronized so the table is created and the DAO built only once, even when several
         * threads make the first call. A failure leaves _dao null, so the next call tries again.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                ConnectionSource connectionSource = _helper.getConnectionSource();
                try {
                    TableUtils.createTableIfNotExists(connectionSource, FolioPreviewRecord.class);
                    _dao = DaoManager.createDao(connectionSource, FolioPreviewRecord.class);
                } catch (SQLException e) {
                    DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, "Unable to use the database!");
                    throw e;
                }
            }
            return _dao;
        }
    }
}
