/*
 * Downloads a folio as a persisted operation, adding article prioritization and analytics tracking
 * to BaseFolioDownload. shouldDownloadSection accepts only sections that are not installed, and
 * each such section is downloaded by its own operation, started on the executor. watchOperation
 * subscribes once to each SectionDownload's priority-done signal, whose handler marks the folio
 * viewable and persists it on the executor. prioritizeArticle passes an article straight to an
 * active SectionDownload when the pre-download step is done and the article's section is active;
 * otherwise it queues the article, and preDownloadExtra later drains that queue into the first
 * active section's download. The track methods turn operation events and error codes into tracker
 * service calls.
 */
package com.telmevia.brochure.galapagos.library.operation;

import com.telmevia.brochure.galapagos.ViewerException;
import com.telmevia.brochure.galapagos.ViewerExceptionCode;
import com.telmevia.brochure.galapagos.analytics.AnalyticsFolioDownloadErrorType;
import com.telmevia.brochure.galapagos.analytics.AnalyticsFolioDownloadPathingState;
import com.telmevia.brochure.galapagos.analytics.PurchaseType;
import com.telmevia.brochure.galapagos.debug.log.DpsLog;
import com.telmevia.brochure.galapagos.debug.log.DpsLogCategory;
import com.telmevia.brochure.galapagos.library.operation.exceptions.FolioDownloadException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.ManifestRetrievalFailedException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.MetadataRetrievalFailedException;
import com.telmevia.brochure.galapagos.library.operation.exceptions.SectionDownloadException;
import com.telmevia.brochure.galapagos.model.Article;
import com.telmevia.brochure.galapagos.model.Folio;
import com.telmevia.brochure.galapagos.model.Section;
import com.telmevia.brochure.galapagos.persistence.ModelObjectCache;
import com.telmevia.brochure.galapagos.signal.Signal;
import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload>
{
    /**
     * Created on first use from the persistence manager.
     */
    private static Dao<FolioDownload, String> _dao = null;

    /**
     * Gets the default DAO
     */
    public static Dao<FolioDownload, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }

        return _dao;
    }


    /**
     * Articles asked for before a SectionDownload could take them, in order of their latest
     * request, each held once.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

    //------------------------------------------------
    //      Initialization
    //------------------------------------------------


    @Override
    public void postConstruct()
    {
        // The instance goes into the DAO's object cache under its id only when an id is set; this
        // happens before super.postConstruct runs, and the cast assumes the DAO's cache is a
        // ModelObjectCache.
        if (getId() != null)
        {
            // Note the operation's ownerId and id should be set by now.  If they are not set, we won't silentPut it into the cache.
            try
            {
                ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
                cache.silentPut(FolioDownload.class, getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }

        super.postConstruct();
    }



    /**
     * Prioritize the given {@link Article} object to be the next article that gets downloaded.  If
     * the containing Section of the article is not currently being downloaded the article
     * will be downloaded first when the Section is downloaded.
     *
     * If the Article object belongs to a Section that is currently being downloaded
     * then the Article object will be prioritized to be the next article downloaded.
     * That is, the download of the article will not have to wait for the lower priority
     * dependencies to finish before beginning to download.
     *
     * @param article The Article object to prioritize.
     * @return True if the article has been successfully prioritized.  False if the article can not
     * be prioritized at this time.
     */
    public boolean prioritizeArticle(Article article)
    {
        boolean result = false;

        Folio folio = _getFolio();

        // A folio that is not viewable yields false and nothing is queued.
        if (folio.isViewable() == true)
        {
            // _preDownloadComplete is set by preDownloadExtra.
            if(_preDownloadComplete)
            {
                Section section = article.getSection();

                if(_getActiveSections().contains(section))
                {
                    Operation sectionOperation = section.getCurrentStateChangingOperation();
                    // The instanceof test also rejects a section with no current operation.
                    if(sectionOperation instanceof SectionDownload && sectionOperation.isActive())
                    {
                        SectionDownload sectionDownload = (SectionDownload)sectionOperation;
                        // The article goes straight to the running section download and is not
                        // queued.
                        sectionDownload.reprioritizeArticle(article);
                        return true;
                    }
                }
            }

            // Removing before adding moves a repeated article to the tail, so each article is
            // queued once: with the queue [A, B], prioritizing A gives [B, A].
            _pendingPrioritizedArticleQueue.remove(article);
            _pendingPrioritizedArticleQueue.add(article);
            result = true;
        }

        return result;
    }

    //------------------------------------------------
    //      Overrides / Implements BaseFolioDownload
    //------------------------------------------------

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected void preDownloadExtra()
    {
        // The pre-download flag is set before the queue is drained, so from here on articles in
        // active sections go straight to their section download.
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;

        if(_getActiveSections().size() > 0)
        {
            // Only the first section in the active collection's iteration order receives the
            // pending articles.
            Section firstSection = (Section)_getActiveSections().toArray()[0];
            SectionDownload sectionDownload = (SectionDownload) firstSection.getCurrentStateChangingOperation();
            prioritizePendingArticles(sectionDownload);
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        return !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section)
    {
        // watchOperation runs before start and finds the download through the section's current
        // operation rather than through this local variable.
        final Operation sectionDownload = _operationFactory.createSectionDownload(section);

        watchOperation(section);

        try
        {
            sectionDownload.start(_executor);
        }
        catch (DoubleStartException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(Section section)
    {
        super.watchOperation(section);

        Operation sectionOperation = section.getCurrentStateChangingOperation();
        if(sectionOperation instanceof SectionDownload)
        {
            SectionDownload sectionDownload = (SectionDownload)sectionOperation;
            // addOnce registers the handler for a single dispatch from this section download.
            sectionDownload.getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    /**
     * Left empty, so nothing extra happens when a section download finishes.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
    {
    }





    //-------------------------------------------------
    //      Handles Prioritization of Articles
    //-------------------------------------------------




    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void value)
        {
            // Only the first dispatch has an effect; once the folio is viewable, later dispatches
            // do nothing.
            if(_getFolio().isViewable() == false)
            {
                _getFolio().setViewable(_key, true);

                // persist the folio on the background executor
                final Folio folioToPersist = _getFolio();
                // The folio is saved on the background executor, not on the thread that dispatched
                // the signal; a failed save is only logged.
                final Runnable persistTask = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            folioToPersist.persist();
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
                        }
                    }
                };

                _executor.execute(persistTask);
            }
        }
    };

    private void prioritizePendingArticles(SectionDownload sectionDownload)
    {
        synchronized (_pendingPrioritizedArticleQueue)
        {
            // re-prioritize any pending articles on the section download
            if(!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null)
            {
                for (Article article : _pendingPrioritizedArticleQueue)
                {
                    sectionDownload.reprioritizeArticle(article);
                }
            }

            _pendingPrioritizedArticleQueue.clear();
        }
    }

    //------------------------------------------------
    //      Overrides / Implements Tracked Operation
    //------------------------------------------------

    @Override
    protected void trackStartResume()
    {
        final Folio folio = _getFolio();
        // A download counts as resumed if any section is active or any bytes have been downloaded;
        // with no active sections and 0 bytes it is tracked as a new start.
        boolean isResume = !_getActiveSections().isEmpty() || _progress.getBytesDownloaded() != 0;

        if (!isResume)
        {
            final PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);

            // Stored on the folio so that trackComplete can read the entitlement type back when
            // the download finishes.
            folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());

            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(), purchaseType, folio.getSubscriberId(), folio.getSubscriberType());
        }
        else
        {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete()
    {
        final Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable exception)
    {
        if (exception instanceof MetadataRetrievalFailedException || exception instanceof ManifestRetrievalFailedException)
        {
            // The cast assumes that both metadata and manifest failures are ViewerExceptions.
            ViewerExceptionCode code = ((ViewerException)exception).getErrorCode();

            // NETWORK_UNAVAILABLE maps to NETWORK_ERROR, INTERNAL_SERVER_ERROR and PARSE_ERROR to
            // FULFILLMENT_ERROR, and every other code or exception type to VIEWER_ERROR.
            if (code == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            }
            else if (code == ViewerExceptionCode.INTERNAL_SERVER_ERROR || code == ViewerExceptionCode.PARSE_ERROR)
            {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            }
            else
            {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        }
        else
        {
            _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel()
    {
        // A cancel is tracked only if the download had begun, by the same test trackStartResume
        // uses.
        if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0)
        {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable error)
    {
        // Section errors map by their code; a FolioDownloadException is tracked only for
        // DOWNLOAD_COMPLETE_NOT_ACCEPTED, and any other error type falls back to VIEWER_ERROR
        // through firstNonNull.
        AnalyticsFolioDownloadErrorType errorType = null;
        if (error instanceof SectionDownloadException)
        {
            SectionDownloadException sectionException = (SectionDownloadException)error;
            switch (sectionException.getErrorCode())
            {
                case NETWORK_UNAVAILABLE:
                    errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                default:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
            }
        }
        else if (error instanceof FolioDownloadException)
        {
            FolioDownloadException folioException = (FolioDownloadException)error;

            if(folioException.getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED)
            {
                return;
            }

            errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }

        errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);

        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
    }

    @Override
    protected void trackPaused()
    {
        // Pauses are told apart by cause: here the user paused, while trackPausedByAnotherDownload
        // reports a pause caused by another download.
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
