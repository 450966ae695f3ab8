/*
 * Downloads one folio as a pausable, cancelable operation whose queues are kept in the database.
 * doWork runs the pre-download checks (quota, entitlement, format version, storage, space,
 * manifest, metadata). It then moves sections from a priority queue into a one-slot active set and
 * starts their operations, sleeping on _workLock until a section signal, cancel or resume wakes
 * it. Two signal handlers fold section byte counts into this progress and record failures, which
 * the loop rethrows. persist serializes both section collections into a column, and they are read
 * back lazily on first access.
 */
package com.telmevia.brochure.galapagos.library.operation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.telmevia.brochure.galapagos.LibraryActivity;
import com.telmevia.brochure.galapagos.MainApplication;
import com.telmevia.brochure.galapagos.R;
import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.analytics.TrackerService;
import com.telmevia.brochure.galapagos.configuration.SettingsService;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.distribution.DistributionService;
import com.telmevia.brochure.galapagos.distribution.EntitlementVerificationResponse;
import com.telmevia.brochure.galapagos.foliomodel.Overlay;
import com.telmevia.brochure.galapagos.foliomodel.Tile;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioReaderException;
import com.telmevia.brochure.galapagos.foliomodel.parser.FolioXmlReader;
import com.telmevia.brochure.galapagos.image.BitmapFactory;
import com.telmevia.brochure.galapagos.instantviewing.ContentProviderLocationReponse;
import com.telmevia.brochure.galapagos.instantviewing.InstantDownloadUtils;
import com.telmevia.brochure.galapagos.instantviewing.InstantViewingUtils;
import com.telmevia.brochure.galapagos.library.operation.exceptions.FolioDownloadException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.ManifestRetrievalFailedException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.MetadataRetrievalFailedException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.NetworkUnavailableException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.OperationException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.SectionDownloadException;
import com.telmevia.brochure.galapagos.library.preview.FolioPreviewProvider;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.model.vo.ArticleDescriptor;
import com.telmevia.brochure.galapagos.model.vo.FolioDescriptor;
import com.telmevia.brochure.galapagos.persistence.Persistable;
import com.telmevia.brochure.galapagos.persistence.PersistenceManager;
import com.telmevia.brochure.galapagos.persistence.PostConstruct;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.telmevia.brochure.galapagos.signal.collection.SignalingArrayList;
import com.telmevia.brochure.galapagos.utils.AlertUtils;
import com.telmevia.brochure.galapagos.utils.FileUtils;
import com.telmevia.brochure.galapagos.utils.NetworkUtils;
import com.telmevia.brochure.galapagos.utils.NotificationHelper;
import com.telmevia.brochure.galapagos.utils.concurrent.BackgroundExecutor;
import com.telmevia.brochure.galapagos.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * T is the concrete subclass type; persist and unpersist cast this object to T for the subclass's
 * DAO.
 */
@ThreadSafe
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements PostConstruct, Persistable {

    /**
     * Capacity of the active-section set; processQueue never starts more sections than this at
     * once.
     */
    private static final int NUM_SIMULTANEOUS_SECTION_DOWNLOADS = 1;

    public static final String SERIALIZED_PERSISTENCE_DATA = "serializedPersistenceData";

    public static final String FOLIO = "folioId";

    /**
     * Stored as the folio's id only; _getFolio loads the full row on first use when setFolio was
     * not called.
     */
    @DatabaseField(columnName = FOLIO, foreign = true)
    @GuardedBy("this")
    private Folio _folio;

    /**
     * Base64 text holding the section queue followed by the active sections; persist writes it and
     * loadSerializedPersistenceData reads it back in that same order.
     */
    @DatabaseField(columnName = SERIALIZED_PERSISTENCE_DATA)
    protected String _serializedPersistenceData;

    @Inject PersistenceUtils _persistenceUtils;
    @Inject OperationFactory _operationFactory;
    @Inject DownloadManager _downloadManager;
    @Inject @GuardedBy("this") DistributionService _distributionService;
    @Inject NotificationHelper _notificationHelper;
    @Inject BitmapFactory _bitmapFactory;
    @Inject TrackerService _trackerService;
    @Inject BackgroundExecutor _executor;
    @Inject NetworkUtils _networkUtils;
    @Inject AlertUtils _alertUtils;
    @Inject FileUtils _fileUtils;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject SettingsService _settingsService;
    @Inject InstantDownloadUtils _instantDownloadUtils;
    @Inject StreamFactory _streamFactory;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject FolioPreviewProvider _folioPreviewProvider;

    /**
     * This field is static, so it is filled by the class-wide static injection rather than per
     * instance.
     */
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Set once the serialized queues have been read, so they are loaded at most once per instance.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Holds the sections still waiting to start, ordered by Section's natural ordering.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Bounded to the constant above, so an add beyond capacity throws; processQueue only adds
     * while the size is below it.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(NUM_SIMULTANEOUS_SECTION_DOWNLOADS);

    /**
     * True once _folio holds a full row, whether it came from setFolio or from the lazy load in
     * _getFolio.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Last progress seen from each running section operation; _progressHandler uses it to turn
     * absolute counts into deltas.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress =
        new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

    /**
     * A failure reported by a section operation; it is stored in the row, and checkForFailure
     * rethrows it on the worker thread.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;

    /**
     * Monitor that the worker thread waits on in doWork; doMoreWork and cancel notify it.
     */
    private final Object _workLock = new Object();
    private final Object _persistenceLock = new Object();
    /**
     * Set by unpersist so that a later persist cannot write the deleted row back.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Cleared by resume so the pre-download checks run again before any section continues.
     */
    protected boolean _preDownloadComplete = false;

    private WifiManager.WifiLock _wifiLock = null;
    private final Object _exceptionLock = new Object();
    /**
     * Entitlement response from preDownload; postDownload needs its completion nonce, so
     * preDownload must have succeeded first.
     */
    protected EntitlementVerificationResponse _er;

    /**
     * Marks the operation as cancelable, pausable and as having determinate progress.
     */
    public BaseFolioDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // if we detect that we were cancelled earlier/during this last loading session, we should reset the folio
        // and trigger completion again
        if (getState().equals(OperationState.CANCELLED)) {
            // Runs on the background executor: the folio is reset with the operation key, and the
            // forced completion then deletes this row whatever the state.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(_key);
                    try {
                        triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }

    /**
     * Marks the folio as loaded so _getFolio will not query the database for it, and records the
     * folio as this operation's owner.
     */
    public void setFolio(Folio folio) {
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> op);

    /**
     * Checked when a section is added and again when it is taken from the queue; a false result
     * skips the section.
     */
    protected abstract boolean shouldDownloadSection(Section section);

    @Override
    public FolioDownloadProgress getProgress() {
        // Built lazily under _progressLock from the state of the sections, because a download
        // restored from the database starts with no progress.
        synchronized (_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
            }

            return (FolioDownloadProgress) super.getProgress();
        }
    }

    @Override
    public void doWork() throws Throwable {
        try {
            boolean haveInitializedInstantViewing = false;
            _downloadManager.monitor(this);

            synchronized (_isFailureTerminalLock) {
                _isFailureTerminal = false;
            }

            // Fails fast with NetworkUnavailableException, before the Wi-Fi lock is taken or
            // anything is written.
            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }

            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }

            // A folio whose target viewer version is newer than this app supports is refused with
            // APP_VERSION_NOT_SUPPORTED.
            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                        "Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion() + ")" +
                                " than this viewer (V" + MainApplication.VIEWER_VERSION  + ") supports.");
            }

            // Held until the finally block, so Wi-Fi stays on for the whole download whether it
            // ends normally or by exception.
            acquireWifiLock();

            // The row is written before work starts so an interrupted download can be found and
            // restored; the check that follows lets a pause or cancel stop it early.
            persist();
            checkForInterruption(false);

            // The installed version is set to the server's current version before any section is
            // fetched.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

            long startTime = System.currentTimeMillis();

            // add sections if necessary
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                // Only a fresh download fills the queue with every folio section; a restored
                // download keeps its saved queue and active set.
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }

            // Loops while the checks are pending or any section is queued or running. For example,
            // once the checks are done with an empty queue and one active section, the loop keeps
            // waiting until that section's done handler removes it.
            while (!_preDownloadComplete || (_getSectionQueue().size() > 0 || _getActiveSections().size() > 0)) {
                preDownloadIfNecessary();

                // Instant viewing is set up once, after the checks pass: the first article's
                // manifest decides whether the folio is instant viewable. Every branch below sets
                // the flag, so a missing article, a missing id or an IOException from the manifest
                // is tried only once and does not stop the download.
                if (_preDownloadComplete && _settingsService.isInstantViewingTurnedOn() && !haveInitializedInstantViewing) {
                    SignalingArrayList<Article> articles = _folio.getArticles();
                    if (articles.size() > 0) {
                        Article firstArticle = articles.get(0);
                        if (firstArticle != null) {
                            String serverId = firstArticle.getServerId();
                            String version = String.valueOf(firstArticle.getCurrentServerVersion());

                            if (serverId != null) {
                                try {
                                    // Passes a null destination path, whereas
                                    // backgroundDownloadArticle passes the path of Folio.xml.
                                    ContentProviderLocationReponse response = _instantViewingUtils.downloadManifest(serverId, version, null);
                                    _folio.setInstantViewable(_key, response.getInstantViewable());
                                    haveInitializedInstantViewing = true;
                                } catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.INSTANTVIEWING, "BaseFolioDownload: downloadManifest Response failed %s", e);
                                    haveInitializedInstantViewing = true;
                                }
                            } else {
                                haveInitializedInstantViewing = true;
                            }
                        } else {
                            haveInitializedInstantViewing = true;
                        }
                    } else {
                        haveInitializedInstantViewing = true;
                    }
                }

                // Sections start only once the checks have passed; a PausedException from
                // processQueue just lets the loop fall through to wait.
                if (_preDownloadComplete) {
                    try {
                        processQueue();
                    } catch (PausedException e) {
                        // only happens when asked to pause, we can just eat this one
                    }
                }

                // only wait if we need to
                synchronized (_workLock) {
                    // Waits only while the checks are pending or a section is running and no
                    // section failure is recorded; otherwise it falls straight through to the
                    // checks below. The wait ends on doMoreWork, called from a done handler or
                    // from resume, or on cancel's notifyAll.
                    if ((!_preDownloadComplete || !_getActiveSections().isEmpty()) && _executionException == null) {
                        _workLock.wait();
                    }
                }

                checkForInterruption();  // here for us to skip the above IF and still be interruptable by client
                checkForFailure(); // if async requests fail, this will throw the appropriate exception
            }

            // Instant-viewable folios also fetch each article's assets after all sections finish
            // and before completion is reported.
            if (_folio.isInstantViewable()) {
                backgroundDownloadFolio(_getFolio());
            }

            postDownload();

            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms",
                    _getFolio().getId(), (System.currentTimeMillis() - startTime));
        } catch (Throwable t) {
            // Only a ViewerException marks the operation FAILED and may alert the user; the
            // throwable is rethrown in every case.
            handleDownloadException(t);
            throw t;
        } finally {
            releaseWifiLock();
        }
    }

    protected abstract void trackFailure(Throwable t);

    protected abstract void trackCancel();

    protected abstract void trackPausedByAnotherDownload();

    protected abstract void trackPaused();

    protected abstract void trackRecoverableError(Throwable t);

    protected abstract void trackStartResume();

    protected abstract void trackComplete();

    /**
     * Downloads the assets of every article that is not yet installed and adds the sizes of
     * installed articles to progress, then retries each failure once. retryCount starts at the
     * number of first-pass failures and drops by one per retry, so an article that fails again is
     * polled only after the count reaches zero, which throws. For example, with A and B failed: A
     * fails again and is re-queued (count 1), B succeeds (count 0), and polling A again throws
     * DOWNLOAD_ARTICLE_ASSETS_FAILED.
     */
    protected void backgroundDownloadFolio(final Folio folio) throws Throwable {
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.", folio.getId());

        if (!folio.getArticles().isEmpty()) {
            // Create list of articles that have not been operated on successfully.
            Queue<Article> failedArticles = new ArrayDeque<Article>();
            Queue<Article> pendingArticles = new ArrayDeque<Article>();
            pendingArticles.addAll(folio.getArticles());

            // Start background download process
            _instantDownloadUtils.initBackgroundDownload(getProgress().getBytesDownloaded(), getProgress().getTotalBytes());

            Article article = pendingArticles.poll();
            long processedBytes = 0;
            while (article != null) {
                checkForInterruption();
                if (!article.isInstalled()) {
                    if (!backgroundDownloadArticle(folio, article)) {
                        failedArticles.add(article);
                    } else {
                        // Marked installed and stored right away, so the retry pass or a later run
                        // skips it.
                        article.setInstalled(_key, true);
                        article.persist();
                    }
                } else {
                    // Installed articles are not fetched again; their sizes build a running total
                    // that is passed to resetProgress.
                    processedBytes += article.getDownloadSize();
                    _instantDownloadUtils.resetProgress(processedBytes);
                }
                article = pendingArticles.poll();
            }

            int retryCount = failedArticles.size();

            // Retry
            for (article = failedArticles.poll(); article != null; article = failedArticles.poll()) {
                checkForInterruption();
                // If there are files that are still failing, for now publish root error: FolioDownloadException
                if (retryCount <= 0) {
                    throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED,
                            "Articles failed to download.");
                }
                DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.", article.getServerId());
                if (!article.isInstalled()) {
                    if (!backgroundDownloadArticle(folio, article)) {
                        failedArticles.add(article);
                    } else {
                        article.setInstalled(_key, true);
                        article.persist();
                    }
                }
                retryCount--;
            }
        }

        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());
    }

    /**
     * Returns false if the folio is not instant viewable, or the article manifest cannot be
     * fetched or parsed. A parse failure deletes Folio.xml so the next attempt downloads it again.
     * Each tile loop ANDs every tile's result into success, so any tile failure is kept.
     */
    protected boolean backgroundDownloadArticle(final Folio folio, final Article article) throws InterruptedException {
        boolean success = true;
        List<Tile> portraitTiles = null;
        List<Tile> landscapeTiles = null;

        if (!article.getFolio().isInstantViewable()) {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.", article.getServerId());
            success = false;
        } else {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.", article.getServerId());
            // Populate object graph for other tiles/assets.
            if (!article.isArticleManifestLoaded()) {
                // Declared outside the try so the parse-failure branch can delete the file.
                File folioFile = null;
                try {
                    File articleRoot = article.getRoot();
                    folioFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
                    // An existing Folio.xml is reused; otherwise the manifest is first downloaded
                    // to that path.
                    if (!folioFile.exists()) {
                        String serverId = article.getServerId();
                        String version = String.valueOf(article.getCurrentServerVersion());
                        _instantViewingUtils.downloadManifest(serverId, version, folioFile.getPath());
                    }
                    InputStream articleStream = _streamFactory.createFileInputStream(folioFile);
                    ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(articleStream, articleRoot, folio.isRightBinding());

                    portraitTiles = articleDescriptor.portraitTiles;
                    landscapeTiles = articleDescriptor.landscapeTiles;
                } catch(FolioReaderException e) {
                    if (folioFile != null) {
                        folioFile.delete();
                    }
                    success = false;
                } catch(IOException e) {
                    // eat it and return not successful
                    success = false;
                }
            } else {
                // When the manifest is already loaded, the article already holds its tiles, so no
                // file is read.
                portraitTiles = article.getPortraitTiles();
                landscapeTiles = article.getLandscapeTiles();
            }

            if (success) {
                if (article.getTocThumbnail() != null) {
                    long bytesExtracted = _instantViewingUtils.backgroundDownloadAsset(folio, article.getTocThumbnail().getPath());
                    // A negative count from backgroundDownloadAsset marks failure; only a
                    // non-negative count is added to the downloaded total.
                    if (bytesExtracted < 0) {
                        success = false;
                    } else {
                        _instantDownloadUtils.incBytesDownloaded(bytesExtracted);
                    }
                }

                if (portraitTiles != null) {
                    for (Tile tile : portraitTiles) {
                        checkForInterruption();
                        // backgroundDownloadTile comes first in the expression, so every tile is
                        // still fetched after an earlier tile has failed.
                        success = backgroundDownloadTile(folio, tile) && success;
                        updateBackgroundDownloadProgress();
                    }
                }
                if (landscapeTiles != null) {
                    for (Tile tile : landscapeTiles) {
                        checkForInterruption();
                        success = backgroundDownloadTile(folio, tile) && success;
                        updateBackgroundDownloadProgress();
                    }
                }
                DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.", article.getServerId());
            }
        }

        return success;
    }

    /**
     * Fetches the browse thumbnail, the content and the scrubber thumbnail of one tile, skipping
     * any whose reference or uri is null, then handles each overlay; every part is attempted, and
     * any failure makes the result false.
     */
    private boolean backgroundDownloadTile(final Folio folio, final Tile tile) throws InterruptedException {
        boolean success = true;
        long bytesExtracted = 0;

        // Pull out tile assets: browseThumbnail, content, scrubberThumbnail, overlays
        if (tile.browseThumbnail != null && tile.browseThumbnail.uri != null) {
            bytesExtracted = _instantViewingUtils.backgroundDownloadAsset(folio, tile.browseThumbnail.uri.getPath());
            if (bytesExtracted < 0) {
                success = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(bytesExtracted);
            }
        }

        if (tile.content != null && tile.content.uri != null) {
            bytesExtracted = _instantViewingUtils.backgroundDownloadAsset(folio, tile.content.uri.getPath());
            if (bytesExtracted < 0) {
                success = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(bytesExtracted);
            }
        }

        if (tile.scrubberThumbnail != null && tile.scrubberThumbnail.uri != null) {
            bytesExtracted = _instantViewingUtils.backgroundDownloadAsset(folio, tile.scrubberThumbnail.uri.getPath());
            if (bytesExtracted < 0) {
                success = false;
            } else {
                _instantDownloadUtils.incBytesDownloaded(bytesExtracted);
            }
        }

        if (!tile.overlays.isEmpty()) {
            for (Overlay overlay : tile.overlays) {
                checkForInterruption();
                // Gives the same result as ANDing, but handleOverlays is always called first, so
                // every overlay runs even after a failure.
                success = _instantDownloadUtils.handleOverlays(folio, overlay) ? (success ? true : false) : false;
                updateBackgroundDownloadProgress();
            }
        }

        return success;
    }

    /**
     * Pushes progress only when the downloaded total enters a new 30000-byte block, which limits
     * updates. For example, at 65000 bytes the block is 2; if the last block was 1, the bar moves
     * and 2 is stored, and further bytes up to 89999 cause no update.
     */
    private void updateBackgroundDownloadProgress() {
        long bytesDownloaded =  _instantDownloadUtils.getBytesDownloaded();
        long blocksOf30K = bytesDownloaded / 30000L;
        if (blocksOf30K > _instantDownloadUtils.getPreviousBlock()) {
            _instantDownloadUtils.setPreviousBlock(blocksOf30K);
            FolioDownloadProgress progress = getProgress();
            long totalBytes = progress.getTotalBytes();
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "** updateBackgroundDownloadProgress: updating progress bar, bytesDownloaded = %d of %d", bytesDownloaded, totalBytes);
            // The one background count is used for downloaded, extracted and validated bytes
            // alike, and the total stays unchanged.
            progress = progress.cloneForUpdate(totalBytes, null, bytesDownloaded, bytesDownloaded, bytesDownloaded, FolioDownloadProgress.State.DOWNLOADING);
            // Skipped unless the operation is ACTIVE, so a paused or cancelled download's bar does
            // not move.
            if (OperationState.ACTIVE.equals(getState())) {
                updateProgress(progress);
            }
        }
    }

    /**
     * A PausedException leaves _preDownloadComplete false, so the loop waits and the checks run
     * again after resume.
     */
    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
        if (!_preDownloadComplete) {
            try {
                preDownload();
            } catch (PausedException e) {
                // only happens when asked to pause, we can just eat this one
            }
        }
    }

    /**
     * Handles only ViewerException: the state becomes FAILED, and if the exception carries a
     * user-facing message, an OK-only alert is posted to the UI thread when the current activity
     * is a LibraryActivity that allows native alerts. The activity is checked again on the UI
     * thread because it may have changed by then, and any error while showing the alert is
     * swallowed so it cannot replace the original exception.
     */
    private void handleDownloadException(final Throwable t) {
        if (t instanceof ViewerException) {
            setState(OperationState.FAILED);
            final ViewerException viewerException = (ViewerException) t;

            if (viewerException.getUserFacingErrorMessage() != null) {
                try {
                    Activity activity = MainApplication.getCurrentActivity();

                    if (activity instanceof LibraryActivity && !((LibraryActivity)activity).shouldDisableNativeAlert()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String errorMessage = viewerException.getUserFacingErrorMessage();
                                try {
                                    AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                                    if (builder != null) {
                                        builder.setMessage(errorMessage);
                                        builder.setNegativeButton(R.string.ok, null);
                                        AlertDialog dialog = builder.create();

                                        Activity activity = MainApplication.getCurrentActivity();
                                        if (activity instanceof LibraryActivity) {
                                            dialog.show();
                                        }
                                    }
                                } catch (Throwable ignore) {
                                    // don't care.
                                }
                            }
                        });
                    }
                } catch (Throwable ignore) {
                    // don't care
                }
            }
        }
    }

    @Override
    public boolean cancel() {
        boolean needNotification = false;
        if (super.cancel()) {
            for (Section section : _getActiveSections()) {
                Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                if (stateChangingOperation != null) {
                    stateChangingOperation.cancel();
                }
            }

            synchronized (_workLock) {
                _workLock.notifyAll();
                needNotification = true;
            }
        }

        return needNotification;
    }

    @Override
    public boolean suspend() {
        boolean needNotification = false;

        if (super.suspend()) {
            for (Section section : _getActiveSections()) {
                Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                if (stateChangingOperation != null) {
                    stateChangingOperation.suspend();
                }
            }
            needNotification = true;
        }

        return needNotification;
    }

    @Override
    public boolean pause() {
        boolean success = false;

        // not going to track this pause if this action is caused by a failure in execution
        if (_executionException == null) {
            trackPaused();
        }

        // Pauses each active section's operation and, once the download has started, saves the
        // queues so the pause is kept across a restart.
        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            for (Section section : _getActiveSections()) {
                Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                if (stateChangingOperation != null) {
                    stateChangingOperation.pause();
                }
            }

            persistIfStarted();

            success = true;
        }

        return success;
    }

    @Override
    public boolean resume() {
        boolean success = false;

        // trigger pre-download check on resume, successful resume, reset the previous exception.
        _preDownloadComplete = false;
        // Cleared before super.resume so the worker does not rethrow the failure that caused the
        // pause.
        _executionException = null;

        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            // Shows QUOTA_PENDING until preDownload sets QUOTA once it runs again.
            updateProgress(
                    getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING)
            );

            persistIfStarted();
            // Wakes the waiting worker so it reruns the checks and restarts section work.
            doMoreWork();

            success = true;
        }

        return success;
    }

    /**
     * Accepts only sections of this folio that the subclass wants; the section's size is added to
     * the requested total, and the queue is saved if the download has started. Locking the queue
     * keeps the add, the total and the save together against removeSection and the poll in
     * processQueue.
     */
    public boolean addSection(Section section) {
        boolean success = false;

        if (_getFolio().getSections().values().contains(section) && shouldDownloadSection(section)) {
            synchronized (_getSectionQueue()) {
                success = _getSectionQueue().add(section);
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                persistIfStarted();
            }
        }

        return success;
    }

    /**
     * Mirrors addSection for a section of this folio, subtracting the section's size from the
     * requested total.
     */
    public boolean removeSection(Section section) {
        boolean success = false;

        if (_getFolio().getSections().values().contains(section)) {
            synchronized (_getSectionQueue()) {
                success = _getSectionQueue().remove(section);
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() - section.getDownloadSize());
                persistIfStarted();
            }
        }

        return success;
    }

    /**
     * Both getters load the saved collections first, so callers never see them empty only because
     * the row's string has not been read yet.
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        loadSerializedPersistenceData();
        return _sectionQueue;
    }

    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * Reads the column at most once, under a lock on the flag. The text is Base64-decoded and read
     * as objects, first the queue and then the active set, with each entry turned back into a
     * Section by id through the Section DAO. A null or empty string loads nothing, and read errors
     * are only logged while the flag stays set, so reading is not retried.
     */
    private void loadSerializedPersistenceData() {
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true)) {
                ObjectInputStream ois = null;
                try {
                    // something to load
                    if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        byte[] decodedPersistenceData = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ois = new ObjectInputStream(new ByteArrayInputStream(decodedPersistenceData));

                        Queryable<Section> sectionQueryable = new Queryable<Section>() {
                            @Override
                            public Section queryForId(String id) throws SQLException {
                                return Section.getDao().queryForId(id);
                            }
                        };

                        _persistenceUtils.readPersistedObjectCollection(ois, _sectionQueue, sectionQueryable);
                        _persistenceUtils.readPersistedObjectCollection(ois, _activeSections, sectionQueryable);

                        ois.close();
                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }
        }
    }

    @Override
    public void persist() throws SQLException {
        // Skipped after unpersist. The queue goes at index 0 and the active set at index 1 to
        // match the read order. If serialization fails, the previous string is kept and the row is
        // still written; the DAO call runs under _persistenceLock so it cannot overlap the delete.
        if (!_unpersisted.get()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
            ArrayList<Collection<Section>> persistedCollections = new ArrayList<Collection<Section>>(2);
            persistedCollections.add(0, _getSectionQueue());
            persistedCollections.add(1, _getActiveSections());

            try {
                _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(persistedCollections);
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e,
                        "There was a problem serializing the Section collections for foliodownload [%s]", this);
            }
            synchronized (_persistenceLock) {
                getInternalDao().createOrUpdate((T) this);
            }
        }
    }

    @Override
    public void unpersist() throws SQLException {
        // getAndSet makes the delete happen at most once and blocks any later persist.
        if (!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getInternalDao().delete((T) this);
            }
        }
    }

    /**
     * Keeps Wi-Fi fully on for the download, using the DOWNLOAD log category name as the lock's
     * tag; nothing happens when there is no app context or no Wi-Fi service.
     */
    private void acquireWifiLock() {
        final Context context = MainApplication.getAppContext();
        if (null != context) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                _wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if (!_wifiLock.isHeld()) {
                    _wifiLock.acquire();
                }
            }
        }
    }

    private void releaseWifiLock() {
        // Does nothing if no lock was created or the lock is no longer held.
        if (null != _wifiLock && _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    /**
     * Runs the checks in order, each step preceded by an interruption check that may throw
     * PausedException: quota, entitlement (whose descriptor updates the folio), minimum format
     * version, mounted storage with a files directory, free space, then progress totals, manifest
     * and metadata. Each failed check throws a FolioDownloadException with its own code;
     * preDownloadExtra finally marks the checks done.
     */
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException {
        checkForInterruption(true);
        updateProgressState(FolioDownloadProgress.State.QUOTA);

        // verify the number of downloads available
        if (!_distributionService.verifyDownloadAllowed()) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED,
                    "It appears that this publisher account has run out of downloads.");
        }

        checkForInterruption(true);
        updateProgressState(FolioDownloadProgress.State.ENTITLEMENT);
        // verify the entitlement
        _er = _distributionService.verifyEntitlement(_getFolio());
        if (_er == null) {
            throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED,
                    "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
        } else {
            _getFolio().updateWith(_key, _er.folioDescriptor);
        }

        if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
            throw new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
                    "Attempting to downlaod a " + _folio + "which format version (" + _folio.getFormatVersion() + ")" +
                            " is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
        }

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            throw new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage is not present! Cannot download content.");
        }

        if (MainApplication.getAppContext().getExternalFilesDir(null) == null) {
            throw new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage appears to be mounted, " +
                    "but Android isn't revealing its location. You should reboot the device.");
        }

        // get the android file system block stats
        StatFs rootStats = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
        StatFs tempStats = _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());

        // Equal free-block counts on both paths are taken to mean one volume, so it must hold the
        // download and uncompressed sizes together; the casts to long keep the product from
        // overflowing an int. For example, 1000 free blocks of 4096 bytes give 4096000 bytes,
        // which is less than 3000000 + 2000000, so the download is refused.
        if (rootStats.getAvailableBlocks() == tempStats.getAvailableBlocks()) {
            if (((long)rootStats.getAvailableBlocks() * (long)rootStats.getBlockSize()) < (_getFolio().getDownloadSize() + _getFolio().calculateUncompressedSize())) {
                throw new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                        "There is not enough space to download " + _getFolio());
            }
        } else {
            // see if there is enough for the compressed
            long availableBlocks = tempStats.getAvailableBlocks();
            // Otherwise the temp volume must hold the compressed download and the root volume the
            // uncompressed content, each on its own.
            long availableBytes = tempStats.getBlockSize() * availableBlocks;

            long rootAvailableBlocks = rootStats.getAvailableBlocks();
            long rootAvailableBytes = rootStats.getBlockSize() * rootAvailableBlocks;

            // ensure we have BOTH the uncompressed and compressed
            if ((availableBytes < _getFolio().getDownloadSize()) || (rootAvailableBytes < _getFolio().calculateUncompressedSize())) {
                throw new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
                        "There is not enough space to download " + _getFolio());
            }
        }

        // The sum of the queued sections' sizes becomes the requested total only if addSection has
        // not already set one above zero.
        long sectionSizeSum = 0;
        for (Section section : _getSectionQueue()) {
            sectionSizeSum += section.getDownloadSize();
        }

        updateProgress(getProgress().cloneForUpdate(
                _getFolio().getDownloadSize(),
                getProgress().getTotalRequestedBytes() > 0 ? null : sectionSizeSum,
                null,
                null,
                null,
                FolioDownloadProgress.State.METADATA
        ));

        checkForInterruption(true);
        trackStartResume();
        retrieveManifest();
        checkForInterruption(true);

        retrieveMetadata();

        try {
            // A failure to save the folio is only logged, and the download continues.
            _getFolio().persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }

        preDownloadExtra();
    }

    /**
     * This version moves the state to DOWNLOADING and sets _preDownloadComplete, which lets doWork
     * start sections.
     */
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * Any failure, including a null descriptor treated as UNKNOWN_ERROR, is tracked before it is
     * thrown; on success the folio is updated from the manifest.
     */
    private void retrieveManifest() throws ManifestRetrievalFailedException {
        FolioDescriptor folioDescriptor = null;

        try {
            folioDescriptor = _distributionService.retrieveManifest(_folio);
        } catch (ManifestRetrievalFailedException mrfe) {
            trackFailure(mrfe);
            throw mrfe;
        } catch (IllegalArgumentException iae) {
            trackFailure(iae);
            throw iae;
        }

        if (null == folioDescriptor) {
            ManifestRetrievalFailedException mrfe = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
            trackFailure(mrfe);
            throw mrfe;
        }

        _getFolio().updateWith(_key, folioDescriptor);
    }

    /**
     * Follows the same pattern as retrieveManifest, for the folio metadata.
     */
    private void retrieveMetadata() throws MetadataRetrievalFailedException {
        FolioDescriptor folioDescriptor = null;

        try {
            folioDescriptor = _distributionService.retrieveMetadata(_folio);
        } catch (MetadataRetrievalFailedException mrfe) {
            trackFailure(mrfe);
            throw mrfe;
        } catch (IllegalArgumentException iae) {
            trackFailure(iae);
            throw iae;
        }

        if (null == folioDescriptor) {
            MetadataRetrievalFailedException mrfe = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
            trackFailure(mrfe);
            throw mrfe;
        }

        _getFolio().updateWith(_key, folioDescriptor);
    }

    /**
     * Sends the entitlement's completion nonce. If the service does not accept it,
     * DOWNLOAD_COMPLETE_NOT_ACCEPTED is thrown and the folio is not marked installed; otherwise
     * the state becomes COMPLETED, completion is tracked and the folio is marked installed and
     * viewable.
     */
    protected void postDownload() throws FolioDownloadException {
        updateProgressState(FolioDownloadProgress.State.NONCE);

        boolean successNotReported = !_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce);

        if (successNotReported) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        } else {
            updateProgressState(FolioDownloadProgress.State.COMPLETED);
            // track the download complete
            trackComplete();

            _getFolio().setInstalled(_key, true);
            _getFolio().setViewable(_key, true);
        }
    }

    protected abstract void downloadSection(Section section);

    /**
     * Starts section work under the object lock that guards _folio. Sections that are already
     * active, as after a restore, are reattached: an inactive operation gets the handlers and is
     * resumed, and any other case calls downloadSection. Free slots are then filled from the
     * priority queue, dropping sections the subclass no longer wants, and the collections are
     * saved.
     */
    private void processQueue() throws InterruptedException {
        checkForInterruption(true);

        synchronized (this) {
            // if there are active sections already (because of a resume), don't overwrite them
            if (!_getActiveSections().isEmpty()) {
                for (Section section : _getActiveSections()) {
                    Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                    if (stateChangingOperation != null && !stateChangingOperation.isActive()) {
                        watchOperation(section);
                        stateChangingOperation.resume();
                    } else {
                        downloadSection(section);
                    }
                }
            }

            while (_getActiveSections().size() < NUM_SIMULTANEOUS_SECTION_DOWNLOADS) {
                Section section;
                synchronized (_getSectionQueue()) {
                    section = _getSectionQueue().poll();
                }

                // An empty queue returns straight away, without the save below.
                if (section == null) {
                    return;
                } else if (!shouldDownloadSection(section)) {
                    continue;
                }
                _getActiveSections().add(section);

                Operation stateChangingOperation = section.getCurrentStateChangingOperation();
                if (stateChangingOperation != null) {
                    watchOperation(section);
                    stateChangingOperation.resume();
                } else {
                    downloadSection(section);
                }
            }
        }

        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e,
                    "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }
    }

    /**
     * Turns each section's absolute counts into deltas against the last progress stored for that
     * operation and adds them to the folio totals; for example, a section that last reported 100
     * bytes downloaded and now reports 250 adds 150. The method is synchronized, so events from
     * two sections cannot interleave the read and the put. Updates are dropped unless this
     * download is ACTIVE, but the stored progress still advances.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> dispatcher) {
            BaseSectionDownload.Progress currentProgress = _operationProgress.get(dispatcher);
            long oldDownloaded = (currentProgress == null) ? 0 : currentProgress.getBytesDownloaded();
            long oldExtracted = (currentProgress == null) ? 0 : currentProgress.getBytesExtracted();
            long oldValidated = (currentProgress == null) ? 0 : currentProgress.getBytesValidated();

            long newDownloaded = dispatcher.getProgress().getBytesDownloaded() - oldDownloaded;
            long newExtracted = dispatcher.getProgress().getBytesExtracted() - oldExtracted;
            long newValidated = dispatcher.getProgress().getBytesValidated() - oldValidated;


            FolioDownloadProgress folioProgress = getProgress().cloneForUpdate(null,
                    null,
                    getProgress().getBytesDownloaded() + newDownloaded,
                    getProgress().getBytesExtracted() + newExtracted,
                    getProgress().getBytesValidated() + newValidated,
                    null
            );

            _operationProgress.put(dispatcher, dispatcher.getProgress());

            if (OperationState.ACTIVE.equals(getState())) { // ensure we're active and not in a cleanUp mode
                updateDownloadProgress(folioProgress);
            }
        }
    };

    /**
     * Records a section failure and detaches both handlers. With no recorded failure, or with a
     * terminal one, the section leaves the active set and its stored progress; a terminal failure
     * also puts it back in the queue to restart later. A non-terminal failure leaves it active, so
     * processQueue can resume its own operation. The handler then lets the subclass react and
     * wakes the worker, which rethrows any recorded failure in checkForFailure.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> operation) {
            synchronized (_exceptionLock) {
                if (operation.getThrowable() != null) {
                    _executionException = operation.getThrowable();
                }
            }

            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);

            if (operation.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload) operation).getSection());
                _operationProgress.remove(operation);

                if (_executionException != null ) {
                    // add section back into queue for it to be restarted
                    _getSectionQueue().add((Section) operation.getOwner());
                }
            }

            onSectionDownloadDone(operation);

            doMoreWork();
        }
    };

    /**
     * Only section downloads have these signals; operations of other types are left unwatched.
     */
    protected void watchOperation(Section section) {
        Operation op = section.getCurrentStateChangingOperation();
        if (op instanceof BaseSectionDownload) {
            BaseSectionDownload sectionDownload = (BaseSectionDownload)op;

            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * notify wakes one waiter, the worker thread in doWork.
     */
    private void doMoreWork() {
        synchronized (_workLock) {
            _workLock.notify();
        }
    }

    /**
     * Copies the total and the byte counts from the given progress; the requested total and the
     * state are passed as null.
     */
    private void updateDownloadProgress(DownloadProgress downloadProgress) {
        synchronized(_progressLock) {
            updateProgress(getProgress().cloneForUpdate(downloadProgress.getTotalBytes(),
                    null,
                    downloadProgress.getBytesDownloaded(),
                    downloadProgress.getBytesExtracted(),
                    downloadProgress.getBytesValidated(),
                    null
            ));
        }
    }

    protected void updateProgressState(FolioDownloadProgress.State newState) {
        synchronized(_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null,
                    null,
                    null,
                    null,
                    null,
                    newState
                    )
            );
        }
    }

    protected void updateRequestedBytesProgress(long totalRequestedBytes) {
        synchronized(_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, totalRequestedBytes, null, null, null, null));
        }
    }

    /**
     * A FAILED state while this thread is still looping throws IllegalStateException. A recorded
     * section failure first pauses the download, which skips pause tracking because the failure is
     * set, then is tracked as recoverable and rethrown to end doWork.
     */
    private void checkForFailure() throws Throwable {
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }

        synchronized (_exceptionLock) {
            if (_executionException != null) {
                pause();

                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * Saves the queues and then resets the folio with the operation key; a failed save is only
     * logged, so the reset still runs.
     */
    @Override
    protected void cleanUp() {
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }

        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean forced) throws OperationException {
        super.triggerCompletion(forced);

        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }

        if (forced || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Rebuilds progress from the folio: downloaded bytes are the running section operations'
     * counts plus the full size of every installed section. For example, one active section at 400
     * bytes and installed sections of 1000 and 2000 give 3400. Each running operation's progress
     * is also stored in _operationProgress, so later events count as deltas from that point.
     */
    private void resetProgress() {
        FolioDownloadProgress folioDownloadProgress = new FolioDownloadProgress(_getFolio().getDownloadSize());

        long totalBytesDownloaded = 0;
        for (Section section : _getActiveSections() ) {
            section.associateFolio(_getFolio());

            if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                BaseSectionDownload sectionDownload = (BaseSectionDownload)section.getCurrentStateChangingOperation();
                BaseSectionDownload.Progress sectionProgress = sectionDownload.getProgress();
                totalBytesDownloaded += sectionProgress.getBytesDownloaded();
                _operationProgress.put(sectionDownload, sectionProgress);
            }
        }

        for (Section section : _getFolio().getSections().values()) {
            if (section.isInstalled()) {
                totalBytesDownloaded += section.getDownloadSize();
            }
        }

        folioDownloadProgress.setBytesDownloaded(totalBytesDownloaded);

        setProgress(folioDownloadProgress);
    }

    /**
     * Writes only after the operation has started, so changes to a download that has not started
     * yet are not saved.
     */
    protected void persistIfStarted() {
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Joins the title, product id and issue id with ": ".
     */
    public String getFolioName() {
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }

    /**
     * When the folio came from the database as an id-only reference, the first call replaces it
     * with the full row through setFolio; a query failure is logged and the id-only object is
     * returned. Locking on the flag makes this load happen once.
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }

        return _folio;
    }

    /**
     * Subclasses supply the DAO for their own table, which persist and unpersist use.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    public Folio getFolio() {
        return _getFolio();
    }
}
